/*
 * Sends a JSON body by HTTP POST and returns the whole response text, or "" if any exception is
 * raised.
 */
package com.example.vdlo.smbrow;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

public class workWith1c {

    // POST текста JSON в http-сервис 1С, возвращает текст ответа ("" при ошибке связи)
    public static String post(String url, String body) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = conn.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            // The \A delimiter makes next() return the whole stream as one token. An empty body
            // makes next() throw, which also yields "".
            return new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        } catch (Exception e) {
            return "";
        }
    }
}
