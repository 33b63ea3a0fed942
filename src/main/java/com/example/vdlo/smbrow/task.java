/*
 * Runs one 1C method in the background. doInBackground builds the JSON request from the activity's
 * warehouse, user and current cell GUID plus param, and POSTs it. onPostExecute then runs on the
 * main thread: it parses the answer, updates the activity state for that method and loads the
 * resulting HTML into the WebView. Any failure turns into the text "Error", which fails JSON
 * parsing and so is shown as the page. A server "error" field goes to sayErr and leaves the
 * current page and level as they were.
 */
package com.example.vdlo.smbrow;

import android.os.AsyncTask;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;

// запрос {"WHname","user","param","cellGuid"} к 1С на curBaseURL + method
public class task extends AsyncTask<Void, Void, String> {
    MainActivity activity;
    String method;
    String param;
    WebView webView;

    public task(MainActivity activity, String method, String param, WebView webView) {
        this.activity = activity;
        this.method = method;
        this.param = param;
        this.webView = webView;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            JSONObject jsnObj = new JSONObject().put("WHname", activity.WHname).put("user", activity.currUser)
                    .put("param", param).put("cellGuid", activity.currCellGuid);
            // Catching Throwable keeps every failure off the worker thread. A network error never
            // reaches here, because post already returns "", which onPostExecute cannot parse.
            return workWith1c.post(activity.curBaseURL + method, jsnObj.toString());
        } catch (Throwable error) {
            return "Error";
        }
    }

    @Override
    protected void onPostExecute(String answer) {
        // If method matches no case, page stays "" and an empty page is loaded.
        String page = "";
        try {
            JSONObject jsn = new JSONObject(answer);
            if (jsn.has("error")) {
                activity.sayErr(jsn.getString("error"));
                // This return skips loadDataWithBaseURL, so the page and currLevel from before the
                // request stay on screen.
                return;
            }
            switch (method) {
                case "autorize":
                    activity.currUser = jsn.getString("user");
                    activity.getSupportActionBar().setTitle(activity.currUser);
                    // Sign-in only sets the user name as the title and returns early, keeping the
                    // current page.
                    return;
                case "getRoomMap":
                    page = buildHTML.makeCountList(jsn.getJSONArray("racks"));
                    // currLevel tracks how deep the screen is: 2 racks of a room, 3 cells of a
                    // rack, 4 goods of a cell, 5 one good.
                    activity.currLevel = 2;
                    break;
                case "getRack":
                    page = buildHTML.makeCountList(jsn.getJSONArray("cells"));
                    activity.currRack = jsn.getString("rack");
                    activity.currLine = jsn.getString("line");
                    activity.currLevel = 3;
                    break;
                case "getCellTask":
                    JSONArray goods = jsn.getJSONArray("goods");
                    // goodList is cleared and refilled to match this cell, and postGoodBarcode
                    // later edits this same list.
                    activity.goodList.clear();
                    for (int i = 0; i < goods.length(); i++) {
                        JSONObject json1 = goods.getJSONObject(i);
                        itemOfTask item = new itemOfTask();
                        item.guid = json1.getString("guid");
                        item.barcode = json1.getString("barcode");
                        item.name = json1.getString("name");
                        item.count = json1.getInt("count");
                        item.cellGuid = json1.getString("cellGuid");
                        activity.goodList.add(item);
                    }
                    page = buildHTML.makeGoodList(activity.goodList);
                    activity.currCell = jsn.getString("title");
                    // param here is the scanned cell barcode.
                    activity.lastCellBarcode = param;
                    activity.currLevel = 4;
                    break;
                case "postGoodBarcode":
                    activity.PlayOk();
                    int count = jsn.getInt("count");
                    // Walking backwards lets remove(i) drop an item without skipping the next one.
                    // Items whose guid equals param take the server's remaining count, and any
                    // item at 0 is removed. For example, a good needing 1 piece goes to 0 after
                    // one scan and leaves the list.
                    for (int i = activity.goodList.size() - 1; i >= 0; i--) {
                        itemOfTask item = activity.goodList.get(i);
                        if (item.guid.equals(param)) item.count = count;
                        if (item.count == 0) activity.goodList.remove(i);
                    }
                    page = buildHTML.makeGood(jsn.getString("title"), count);
                    activity.currLevel = 5;
                    break;
            }
            // Every case that breaks sets the title from the answer. A missing title throws and
            // replaces the built page with "Error".
            activity.getSupportActionBar().setTitle(jsn.getString("title"));
        } catch (Throwable error) {
            page = "Error";
        }
        // This also runs after the catch, so an unreadable answer shows "Error". The base URL is
        // null.
        webView.loadDataWithBaseURL(null, page, "text/html", "UTF-8", null);
    }
}
