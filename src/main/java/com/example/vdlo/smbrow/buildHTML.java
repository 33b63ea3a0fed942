/*
 * Turns the lists taken from 1C answers into HTML for the WebView. The order page is a full
 * document with its own CSS and a toggle script. Rooms, rack or cell counts, the goods of a cell
 * and a single good are bare paragraph fragments. Every method builds its result by concatenating
 * strings, and names, comments and GUIDs go into the markup as they come. Links use the room: and
 * order: schemes, which myWebClient catches instead of loading.
 */
package com.example.vdlo.smbrow;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class buildHTML {

    // начало страницы заказов, как в LoadPage
    public static final String orderHead = "<style>\n" +
        "    .container {\n" +
        "        width: 100%;\n" +
        "        text-align: center;\n" +
        "        padding: 10px;\n" +
        "    }\n" +
        "    .order-wrap {\n" +
        "        display: flex;\n" +
        "        font-family: sans-serif;\n" +
        "        font-size: 34px;\n" +
        "        line-height: 1.7;\n" +
        "        color: black;\n" +
        "        border: 3px solid #0b2e13;\n" +
        "        text-decoration: none;\n" +
        "        margin-bottom: 20px;\n" +
        "    }\n" +
        "    .order-wrap_selected {\n" +
        "        background-color: #b8e6ba;\n" +
        "    }\n" +
        "    .col-left {\n" +
        "        width: 30%;\n" +
        "        border-right: 1px solid black;\n" +
        "    }\n" +
        "    .order-number {\n" +
        "        border-bottom: 1px solid black;\n" +
        "    }\n" +
        "    .order-date {}\n" +
        "    .order-comment {\n" +
        "        width: 70%;\n" +
        "        font-size: 28px;\n" +
        "        line-height: 1.3;\n" +
        "        margin: auto;\n" +
        "    }\n" +
        "</style>\n" +
        "<script>\n" +
        "    function toggle(elem) {\n" +
        "        if (elem.classList.contains('order-wrap_selected')){\n" +
        "            elem.classList.remove('order-wrap_selected')\n" +
        "        } else {\n" +
        "            elem.classList.add('order-wrap_selected')\n" +
        "        }\n" +
        "    }\n" +
        "</script>\n" +
        "\n" +
        "<!DOCTYPE html>\n" +
        "<html lang='en'>\n" +
        "<head>\n" +
        "    <meta charset='UTF-8'>\n" +
        "    <title>Order-filters</title>\n" +
        "</head>\n" +
        "<body>\n" +
        "<div class='container'>\n";

    /**
     * Each order becomes one anchor whose href is order:<guid>. ordChecked adds the
     * order-wrap_selected class, so a rebuilt page shows earlier selections. The inline toggle
     * only flips the highlight on screen, while myWebClient flips ordChecked when it catches the
     * link. An empty list gives the head plus the closing tags.
     */
    public static String makeOrderList(ArrayList<orderListStructure> orders) {
        String html = orderHead;
        for (orderListStructure ord : orders) {
            // For example, an unchecked order with GUID ord-3 gives <a href='order:ord-3'
            // class='order-wrap' onclick='toggle(this)'>.
            html += "    <a href='order:" + ord.ordGuid + "' class='order-wrap" + (ord.ordChecked ? " order-wrap_selected" : "") + "' onclick='toggle(this)'>\n" +
                    "        <div class='col-left'>\n" +
                    "            <div class='order-number'>№ " + ord.ordNumber + "</div>\n" +
                    "            <div class='order-date'>" + ord.ordDate + "</div>\n" +
                    "        </div>\n" +
                    "        <div class='order-comment'>" + ord.ordComment + "</div>\n" +
                    "    </a>\n";
        }
        return html + "</div>\n</body>\n</html>";
    }

    /**
     * One paragraph link room:<guid> per room, labelled "id. name", e.g. room:room-c shown as "1.
     * Холодильник". An empty list gives an empty string and so a blank page.
     */
    public static String makeRoomList(ArrayList<roomsStructure> rooms) {
        String html = "";
        for (roomsStructure room : rooms) {
            html += "<p><a href='room:" + room.guid + "'>" + room.id + ". " + room.name + "</a></p>";
        }
        return html;
    }

    // стеллажи или ячейки: сколько в каждом собрать
    public static String makeCountList(JSONArray list) throws JSONException {
        // Each element must be an object with name and count, or JSONException is thrown, which
        // task turns into the "Error" page.
        String html = "";
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            html += "<p>" + item.getString("name") + ": " + item.getInt("count") + " шт.</p>";
        }
        return html;
    }

    /**
     * Uses goods already parsed into itemOfTask, giving the name, a line break, then "barcode:
     * count шт.", e.g. "Гвозди 100 мм<br>4600001: 3 шт.".
     */
    public static String makeGoodList(ArrayList<itemOfTask> goods) {
        String html = "";
        for (itemOfTask item : goods) {
            html += "<p>" + item.name + "<br>" + item.barcode + ": " + item.count + " шт.</p>";
        }
        return html;
    }

    /**
     * count is the number still to pick in the cell, as the server reported it after the scan.
     */
    public static String makeGood(String name, int count) {
        return "<h2>" + name + "</h2><p>Осталось собрать: " + count + " шт.</p>";
    }
}
