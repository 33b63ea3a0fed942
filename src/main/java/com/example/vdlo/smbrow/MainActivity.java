/*
 * Runs a scan-driven screen that shows server-built HTML pages in a WebView and moves through
 * numbered steps held in currLevel. At start it posts to curBaseURL + "getWHlist", lets the user
 * pick a warehouse in a dialog, then requests the room list for that warehouse and the checked
 * orders. Each barcode that arrives by broadcast is routed by currLevel either to a task request
 * or, at step 4, to a match against goodList. The back button walks the steps in reverse. AsTask
 * carries the getWHlist, getRooms and getOrderList requests, parses their JSON replies in the
 * background and loads the resulting HTML, or the text "Error", into the WebView.
 */
package com.example.vdlo.smbrow;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    public Toolbar toolbar;
    public String WHname = "";
    public ArrayList<String> WHnameList = new ArrayList<>();
    public String[] WHStringArray;
     /**
      * Default server root. onCreate replaces it with the stored "curBaseURL" preference when one
      * exists, and every AsTask request appends its endpoint name to it.
      */
     public String curBaseURL = "http://203.0.113.10:82/dev1/hs/stock/" ;
    WebView webView;
    SoundPool sp;
    BroadcastReceiver br;
    int soundIdShot;
    int streamIDShot;
    public int fakeUrl;
    public String currRoom;
    /**
     * Current workflow step; barcodeScanned and goBack both switch on it. This class sets it to 0
     * at start, 1 when rooms are requested or a warehouse is picked, 4 when going back from step
     * 5, and 6 when the order list is requested.
     */
    public int currLevel;
    public String currBarcode;
    public String currUser;
    public String currRack;
    public String currCell;
    public String currCellGuid;
    public String currLine;
    /**
     * Barcode that goBack uses at step 4 to re-request the rack view; this class only reads it.
     */
    public String lastCellBarcode;
    private static final int NOTIFY_ID = 101;
    public static final String BROADCAST_ACTION = "scan.rcv.message";
    /**
     * Time in milliseconds of the last back press that did not close the screen. Because it is
     * static, it keeps its value across instances of the activity.
     */
    private static long back_pressed;

    /**
     * Goods expected at the current cell. Step 4 scans are matched against their barcodes, step 5
     * redraws the page from this list, and going back from step 4 empties it.
     */
    public ArrayList<itemOfTask> goodList;
    /**
     * Orders from the last getOrderList reply. The GUIDs of entries with ordChecked set are sent
     * with both getRooms and getOrderList.
     */
    public ArrayList<orderListStructure> orderList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        currUser = ""		;
        fakeUrl = 0;

        setContentView(R.layout.activity_main);

        webView = findViewById(R.id.webView);
        webView.setVerticalScrollBarEnabled(true);
        webView.setWebViewClient(new myWebClient(this));

        WebSettings webSetting = webView.getSettings();
        webSetting.setJavaScriptEnabled(true);
        // Allows up to five streams at once on the music stream; the id that load returns is kept
        // for PlayOk.
        sp = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        orderList =  new ArrayList<>();
        goodList =  new ArrayList<>();
        soundIdShot=sp.load(this, R.raw.shot, 1);
        // Read after the field initializer, so the hard-coded root is only the fallback when no
        // preference is stored.
        curBaseURL = PreferenceManager.getDefaultSharedPreferences(this).getString("curBaseURL", curBaseURL);

        // Each scan broadcast first clears every notification this app has posted, which removes
        // an earlier error from sayErr. It then passes the text of the
        // "com.symbol.datawedge.data_string" extra to barcodeScanned.
        br = new BroadcastReceiver() {
            // действия при получении сообщений
            public void onReceive(Context context, Intent intent) {
                String data = intent.getStringExtra("com.symbol.datawedge.data_string");
                NotificationManager mgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                mgr.cancelAll();
                barcodeScanned(data);
             }
        };
        IntentFilter intFilt = new IntentFilter(BROADCAST_ACTION);

        // Registered here and unregistered in onDestroy; the two calls must stay paired.
        registerReceiver(br, intFilt);
        // Starts the flow: the reply fills WHnameList, and onPostExecute then opens the warehouse
        // dialog.
        new AsTask().execute("getWHlist");

        currLevel = 0;
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Старт");
    }

    /**
     * Plays the shot sound once, at full volume on both channels, with no loop and at normal rate.
     */
    public void PlayOk(){
        sp.play(soundIdShot, 1, 1, 0, 0, 1);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.orderListMenu) {
            new AsTask().execute("getOrderList");
        }
        // Returns true for every item, so items this method does not handle are also reported as
        // consumed.
        return true;
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_mail, menu);
        return true;
    }

    /**
     * Routes a scan by currLevel. Steps 1 to 3 send the barcode to a task call ("autorize",
     * "getRack", "getCellTask"), step 4 checks it against goodList, step 6 only shows an error,
     * and any other step ignores the scan.
     */
    private void barcodeScanned(String info) {
        currBarcode = info ;
        switch (currLevel){
            case 1:
                new task(this,"autorize",currBarcode,webView).execute();
                break;
            case 2:
                new task(this,"getRack",currBarcode,webView).execute();
                break;
            case 3:
                new task(this,"getCellTask",currBarcode,webView).execute();
                break;
            case 4:
                // The first item whose barcode equals the scan wins. Its cellGuid is stored, then
                // the item's guid, not the barcode, is posted. For example, with goods whose
                // barcodes are A and B, scanning B sends the second item's guid. If nothing
                // matches, an error is shown.
                for (itemOfTask item: goodList) {
                    if (currBarcode.equals(item.barcode)) {
                        currCellGuid = item.cellGuid;
                        new task(this,"postGoodBarcode",item.guid,webView).execute();
                        return;
                    }
                }
                sayErr("Товар не требуется");
                break;
            case 6:
                sayErr("и шо ты собрался сканировать-заказы?");

                break;
        }
    }

    public void onBackPressed() {
        // Two presses within 500 ms close the screen through the default handler. For example, a
        // last press at 10000 ms and another at 10300 gives 10500 > 10300. Otherwise only the time
        // is stored, and goBack runs in both cases.
        if (back_pressed + 500 > System.currentTimeMillis()) super.onBackPressed();
        else back_pressed = System.currentTimeMillis();
        goBack();
    }
    /**
     * Undoes one step. Steps 2 and 6 reload the room list. Step 3 clears the rack and line and
     * reloads the map of currRoom. Step 4 empties goodList and reloads the rack of
     * lastCellBarcode. Step 5 redraws the goods list from memory with no request and returns to
     * step 4. Steps 0 and 1 do nothing.
     */
    private void goBack(){
        switch (currLevel) {
            case 2:
                new AsTask().execute("getRooms") ;
                break;
            case 3:
                currRack = "";
                currLine = "";
                new task(this,"getRoomMap",currRoom,webView).execute();
                break;
            case 4:
                goodList.clear();
                currCell = "";
                new task(this,"getRack",lastCellBarcode,webView).execute();
                break;
            case 5:
                getSupportActionBar().setTitle(currCell);
                webView.loadDataWithBaseURL(null, buildHTML.makeGoodList(goodList), "text/html", "UTF-8", null);
                currLevel = 4;
                break;
            case 6:
                new AsTask().execute("getRooms") ;
            break;
        }
    }
    /**
     * Reports an error both as a notification with sound and vibration and as a short toast. The
     * fixed NOTIFY_ID makes each new error replace the previous notification instead of stacking.
     */
    public void sayErr(String text){
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 0, new Intent(), PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContentIntent(pendingIntent)
                // обязательные настройки
                .setSmallIcon(R.drawable.ic_error)
                .setContentTitle("Ошибка")
                .setContentText(text) // Текст уведомления
                // необязательные настройки.
                ;
        // Removes the notification when the user taps it.
        builder.setAutoCancel(true);
        NotificationManager notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification  ;
        // Notification – то, что нужно показать
        notification = builder.build();
        // The flags are added after build, so vibration and sound are ORed into whatever defaults
        // the built notification already carries.
        notification.defaults |= Notification.DEFAULT_VIBRATE; // Vibro
        notification.defaults |= Notification.DEFAULT_SOUND;  // Sound
        notificationManager.notify(NOTIFY_ID, notification);
        Toast toast = Toast.makeText(getApplicationContext(),
                text, Toast.LENGTH_SHORT);
        toast.show();
    }


    private void LoadPage() {
        String chtml;
        chtml = buildHTML.orderHead +
                "    <a href='' class='order-wrap' onclick='toggle(this)'>\n" +
                "        <div class='col-left'>\n" +
                "            <div class='order-number'>№ 45310492</div>\n" +
                "            <div class='order-date'>12.11.2018\n" +
                "            </div>\n" +
                "        </div>\n" +
                "        <div class='order-comment'>\n" +
                "            заклейте ценник, доставьте в полночь девственницей\n" +
                "        </div>\n" +
                "    </a>\n" +
                "    <a href='' class='order-wrap' onclick='toggle(this)'>\n" +
                "        <div class='col-left'>\n" +
                "            <div class='order-number'>№ 45310493</div>\n" +
                "            <div class='order-date'>12.11.2018\n" +
                "            </div>\n" +
                "        </div>\n" +
                "        <div class='order-comment'>\n" +
                "\n" +
                "        </div>\n" +
                "    </a>\n" +
                "    <a href='' class='order-wrap' onclick='toggle(this)'>\n" +
                "        <div class='col-left'>\n" +
                "            <div class='order-number'>№ 45310494</div>\n" +
                "            <div class='order-date'>12.11.2018\n" +
                "            </div>\n" +
                "        </div>\n" +
                "        <div class='order-comment'>\n" +
                "\n" +
                "        </div>\n" +
                "    </a>\n" +
                "    <a  class='order-wrap' onclick='toggle(this)'>\n" +
                "        <div class='col-left'>\n" +
                "            <div class='order-number'>№ 45310495</div>\n" +
                "            <div class='order-date'>12.11.2018\n" +
                "            </div>\n" +
                "        </div>\n" +
                "        <div class='order-comment'>\n" +
                "           нужно больше пупырки\n" +
                "        </div>\n" +
                "    </a>\n" +
                "</div>\n" +
                "\n" +
                "</body>\n" +
                "</html>";
        webView.loadDataWithBaseURL(null, chtml, "text/html", "UTF-8", null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches registerReceiver in onCreate; releasing the sound pool frees the loaded sample.
        unregisterReceiver(br);
        sp.release();
    }

    /**
     * Shows WHStringArray as a pick list. Choosing an entry stores it in WHname, requests the
     * rooms for it and sets step 1. WHStringArray must already be filled, which onPostExecute does
     * before it calls this method.
     */
    protected void selectWHname(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Выбор склада");
        builder.setItems(WHStringArray,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which>=0){

                    WHname = WHStringArray[which];
                    new AsTask().execute("getRooms") ;

                    currLevel = 1;
                }
            }
        });
        builder.create().show();
    }

    /**
     * Runs one server request per execute call, chosen by the first parameter. doInBackground
     * returns HTML for the WebView, the marker "getWHlist", "Error" when building or parsing JSON
     * fails, or "end" for any other command. onPostExecute either opens the warehouse dialog or
     * loads the returned text as a page.
     */
    public class AsTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            String netStringJSON;
            String netStr = "";

            if (params[0] == "getOrderList") {
                String fullURL = curBaseURL + "getOrderList";
                currLevel = 6;
                // Only checked orders are sent, as a JSON array of their GUIDs. For example, three
                // orders with only the second one checked send a one-element array.
                ArrayList<String> selectedOrders = new ArrayList<>() ;
                for(int i = 0;i<orderList.size();i++){
                    if(orderList.get(i).ordChecked) {
                        selectedOrders.add(orderList.get(i).ordGuid) ;
                    }
                }
                netStringJSON = new JSONArray(selectedOrders).toString();
                netStr = workWith1c.post(fullURL,netStringJSON);
                try {
                    // The list is emptied before the reply is parsed, so a reply that fails to
                    // parse leaves orderList empty and the page shows "Error".
                    orderList.clear();
                    JSONArray jsn_mass = new JSONArray(netStr);
                    for (int i =0;i<jsn_mass.length();i++){
                        JSONObject json1 =jsn_mass.getJSONObject(i);
                        orderListStructure ord = new orderListStructure() ;
                        ord.ordGuid = json1.getString("ordGuid");
                        ord.ordDate = json1.getString("ordDate");
                        ord.ordNumber = json1.getString("ordNumber");
                        ord.ordComment = json1.getString("ordComment");
                        // The server's "checked" flag becomes ordChecked, which decides what the
                        // next getRooms and getOrderList requests send.
                        ord.ordChecked= json1.getBoolean("checked");
                        orderList.add(ord);
                    }
                    return buildHTML.makeOrderList(orderList);
                }  catch (Throwable error) {
                    return "Error";
                }
            }
            if (params[0] == "getRooms") {
                currLevel = 1;
                String fullURL = curBaseURL + "getRooms";
                currLevel = 1;
                // The request body is an object whose "WHname" key holds the chosen warehouse and
                // whose "orderlist" key holds the checked order GUIDs.
                JSONObject jsnObj = new JSONObject();
                ArrayList<String> selectedOrders = new ArrayList<>();

                for(int i = 0;i<orderList.size();i++){
                    if(orderList.get(i).ordChecked) {
                        selectedOrders.add(orderList.get(i).ordGuid) ;
                    }
                }
                JSONArray mJSONArray = new JSONArray(selectedOrders);


                try {
                    jsnObj.put("WHname", WHname);
                    jsnObj.put("orderlist", mJSONArray);
                }  catch (Throwable error) {
                    return "Error";
                }
                netStringJSON = jsnObj.toString();

                netStr = workWith1c.post(fullURL,netStringJSON);
                try {
                    JSONArray jsn_mass = new JSONArray(netStr);
                    ArrayList<roomsStructure> curList = new ArrayList<>();

                        for (int i =0;i<jsn_mass.length();i++){
                            JSONObject json1 =jsn_mass.getJSONObject(i);
                            // Each room needs the keys "id", "name" and "guid". A missing key
                            // throws, and the whole reply then yields "Error".
                            curList.add(new roomsStructure(json1.getString("id"),json1.getString("name"),json1.getString("guid")));
                        }

                        return buildHTML.makeRoomList(curList);

                    }  catch (Throwable error) {
                    return "Error";
                }
            }
            if (params[0] == "getWHlist") {
                currLevel = 1;
                String fullURL = curBaseURL + "getWHlist";
                currLevel = 0;
                // Posted with an empty body. The reply must be a JSON array of strings, each one a
                // warehouse name.
                netStr = workWith1c.post(fullURL,"");
                try {
                    JSONArray jsn_mass = new JSONArray(netStr);
                    WHnameList.clear();
                    for (int i =0;i<jsn_mass.length();i++){
                        WHnameList.add(jsn_mass.getString(i));
                    }
                    // Returns a marker instead of HTML so that onPostExecute knows to build the
                    // dialog.
                    return "getWHlist";
                }  catch (Throwable error) {
                    return "Error";
                }
            }
            return "end";
        }

        @Override
        protected void onPostExecute(String answer) {
            super.onPostExecute(answer);
            if(answer.equals("getWHlist")){
                WHStringArray = new String[WHnameList.size()];
                for (int i=0 ; i<WHnameList.size() ; i++){
                    WHStringArray[i] = WHnameList.get(i);
                }
                selectWHname();
            } else {
                webView.loadDataWithBaseURL(null, answer, "text/html", "UTF-8", null);
            }
        }
    }
}
