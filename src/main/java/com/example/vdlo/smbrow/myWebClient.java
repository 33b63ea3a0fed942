/*
 * Catches link taps in the WebView. A room: link stores the room GUID as currRoom and fetches that
 * room's rack map through task. An order: link flips ordChecked on every order in orderList with
 * that GUID.
 */
package com.example.vdlo.smbrow;

import android.webkit.WebView;
import android.webkit.WebViewClient;

// ссылки страниц: room:GUID открывает комнату, order:GUID отмечает заказ
public class myWebClient extends WebViewClient {
    MainActivity activity;

    public myWebClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith("room:")) {
            activity.currRoom = url.substring(5);
            new task(activity, "getRoomMap", activity.currRoom, view).execute();
        } else if (url.startsWith("order:")) {
            for (orderListStructure ord : activity.orderList) {
                if (ord.ordGuid.equals(url.substring(6))) ord.ordChecked = !ord.ordChecked;
            }
        }
        // Returning true stops the WebView from navigating, for these schemes and for any other
        // URL.
        return true;
    }
}
