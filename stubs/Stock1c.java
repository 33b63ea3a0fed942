/* Stand-in for the 1C HTTP service that the app reaches at curBaseURL: an HTTP server on 127.0.0.1 answering
   /dev1/hs/stock/<method> for the app's eight methods from stubs/stock.json. Picks change its state in memory. */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

public class Stock1c {
    public final JSONObject stock;
    public final String url;
    final List<JSONObject[]> cells = new ArrayList<>(); // {warehouse, room, rack, cell}

    public Stock1c() throws Exception {
        stock = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/stock.json")), UTF_8));
        for (JSONObject wh : each(stock.getJSONArray("warehouses")))
            for (JSONObject room : each(wh.getJSONArray("rooms")))
                for (JSONObject rack : each(room.getJSONArray("racks")))
                    for (JSONObject cell : each(rack.getJSONArray("cells"))) cells.add(new JSONObject[]{wh, room, rack, cell});
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/dev1/hs/stock/", exchange -> {
            String answer;
            try {
                answer = answer(exchange.getRequestURI().getPath().substring(15), new String(exchange.getRequestBody().readAllBytes(), UTF_8)).toString();
            } catch (JSONException e) {
                answer = new JSONObject(Collections.singletonMap("error", e.getMessage())).toString();
            }
            byte[] bytes = answer.getBytes(UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/dev1/hs/stock/";
    }

    // the answer (its text is sent); a refusal throws
    synchronized Object answer(String method, String body) throws JSONException {
        JSONArray list = new JSONArray();
        if (method.equals("getWHlist")) {
            for (JSONObject wh : each(stock.getJSONArray("warehouses"))) list.put(wh.getString("name"));
            return list;
        }
        if (method.equals("getOrderList")) {
            for (JSONObject order : each(stock.getJSONArray("orders"))) list.put(order.put("checked", body.contains(order.getString("ordGuid"))));
            return list;
        }
        JSONObject req = new JSONObject(body);
        JSONObject wh = place(null, 0, "name", req.getString("WHname"))[0];
        String param = req.optString("param");
        JSONObject badges = stock.getJSONObject("badges");
        if (method.equals("getRooms")) {
            for (JSONObject room : each(wh.getJSONArray("rooms"))) if (req.getJSONArray("orderlist").length() == 0 || count(1, room, body, null) > 0) list.put(room);
            return list;
        }
        if (method.equals("autorize")) {
            if (!badges.has(param)) throw new JSONException("Пропуск " + param + " не найден");
            return new JSONObject().put("user", badges.getString(param));
        }
        JSONObject answer = new JSONObject();
        switch (method) {
            case "getRoomMap":
                JSONObject room = place(wh, 1, "guid", param)[1];
                for (JSONObject rack : each(room.getJSONArray("racks"))) list.put(counted(2, rack));
                return answer.put("title", room.getString("name")).put("racks", list);
            case "getRack":
                JSONObject rack = place(wh, 3, "barcode", param)[2];
                for (JSONObject cell : each(rack.getJSONArray("cells"))) list.put(counted(3, cell));
                return answer.put("title", rack.getString("name")).put("rack", rack.getString("name"))
                        .put("line", rack.getString("line")).put("cells", list);
            case "getCellTask":
                JSONObject cell = place(wh, 3, "barcode", param)[3];
                JSONObject goods = stock.getJSONObject("goods");
                for (Iterator<String> goodGuids = goods.keys(); goodGuids.hasNext(); ) {
                    String good = goodGuids.next();
                    int count = count(3, cell, null, good);
                    if (count > 0) list.put(goods.getJSONObject(good).put("guid", good).put("count", count).put("cellGuid", cell.getString("guid")));
                }
                return answer.put("title", cell.getString("name")).put("goods", list);
            case "postGoodBarcode":
                cell = place(wh, 3, "guid", req.optString("cellGuid"))[3];
                List<JSONObject> lines = lines(3, cell, null, param);
                if (lines.isEmpty()) throw new JSONException("Товар в ячейке не требуется");
                lines.get(0).put("count", lines.get(0).getInt("count") - 1);
                answer.put("title", stock.getJSONObject("goods").getJSONObject(param).getString("name"));
                return answer.put("count", count(3, cell, null, param));
        }
        throw new JSONException("Нет метода " + method);
    }

    static List<JSONObject> each(JSONArray array) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) list.add(array.getJSONObject(i));
        return list;
    }

    // the first {warehouse, room, rack, cell} in the warehouse (null: in any) whose part at level has key = value
    JSONObject[] place(JSONObject wh, int level, String key, String value) throws JSONException {
        for (JSONObject[] place : cells) if ((wh == null || place[0] == wh) && place[level].getString(key).equals(value)) return place;
        throw new JSONException("Не найдено: " + value);
    }

    // the lines still to pick in the cells whose room (level 1), rack (2) or cell (3) is node,
    // of the orders named in the JSON text orders and of the good (null: of all)
    List<JSONObject> lines(int level, JSONObject node, String orders, String good) throws JSONException {
        List<JSONObject> lines = new ArrayList<>();
        for (JSONObject order : each(stock.getJSONArray("orders"))) {
            for (JSONObject line : each(order.getJSONArray("lines"))) {
                for (JSONObject[] place : cells) {
                    if (place[level] == node && place[3].getString("guid").equals(line.getString("cell")) && line.getInt("count") > 0
                            && (orders == null || orders.contains(order.getString("ordGuid"))) && (good == null || good.equals(line.getString("good")))) lines.add(line);
                }
            }
        }
        return lines;
    }

    int count(int level, JSONObject node, String orders, String good) throws JSONException {
        return lines(level, node, orders, good).stream().mapToInt(line -> line.optInt("count")).sum();
    }

    // a rack (level 2) or a cell (3): its name and the pieces to pick in it
    JSONObject counted(int level, JSONObject place) throws JSONException {
        return new JSONObject().put("name", place.getString("name")).put("count", count(level, place, null, null));
    }
}
