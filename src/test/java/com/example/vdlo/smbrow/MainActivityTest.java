/*
 * Drives MainActivity through Terminal's typed lines (pick, scan, tap, menu, back). After each
 * step it checks currLevel, the action-bar title, the last loaded page, toasts, dialogs and
 * notifications. Terminal.act waits until each request is answered, so the assertions see the
 * state after the reply has been applied. The expected names, codes and counts come from the data
 * Stock1c reads, and picks change that data. Each test gets a fresh Terminal from the field
 * initializer and replays the steps it needs from start.
 */
package com.example.vdlo.smbrow;

import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.Terminal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// The jobs through MainActivity, as typed on the terminal stand-in, against the 1C stand-in.
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    Terminal t = new Terminal();

    void act(String... lines) throws Exception {
        for (String line : lines) {
            if (line.equals("back")) Thread.sleep(501); // one back, not two within 500 ms
            t.act(line);
        }
    }

    String page() {
        return shadowOf(t.webView).getLastLoadDataWithBaseURL().data;
    }

    /**
     * Level and title must match exactly. Each text only has to occur in the last page, and a
     * failed check reports that text.
     */
    void expect(int level, String title, String... onPage) {
        assertEquals(level, t.app.currLevel);
        assertEquals(title, t.app.getSupportActionBar().getTitle());
        for (String text : onPage) assertTrue(text, page().contains(text));
    }

    void start(String... lines) throws Exception {
        t.start();
        act(lines);
    }

    // signed in at cell А1-1, then the lines
    void inCell(String... lines) throws Exception {
        // Warehouse 0, badge 1001 and room A, then cell 2000011 scanned twice. As the other tests
        // show, one cell scan from the rack map opens the rack (level 3) and the next opens the
        // cell's goods (level 4).
        start("pick 0", "scan 1001", "tap room:room-a", "scan 2000011", "scan 2000011");
        act(lines);
    }

    @Test
    public void startAsksForTheWarehouse() throws Exception {
        start();
        assertEquals("Старт", t.app.getSupportActionBar().getTitle());
        assertEquals("Выбор склада", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertArrayEquals(new String[]{"Склад 1", "Склад 2"}, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
    }

    @Test
    public void warehouseShowsItsRooms() throws Exception {
        start("pick 1");
        // After picking warehouse 1 with no badge scanned, the title is still Старт, and room-a,
        // which warehouse 0 shows, is absent.
        expect(1, "Старт", "<a href='room:room-c'>1. Холодильник</a>");
        assertFalse(page().contains("room-a"));
    }

    @Test
    public void badgeSignsInAndAnUnknownOneIsRefused() throws Exception {
        // The unknown badge 9999 is refused with the server's message as a toast, and the name
        // from badge 1001 remains the title.
        start("pick 0", "scan 1001", "scan 9999");
        assertEquals("Пропуск 9999 не найден", ShadowToast.getTextOfLatestToast());
        expect(1, "Иванов И.И.");
    }

    @Test
    public void roomShowsItsRacks() throws Exception {
        start("pick 0", "scan 1001", "tap room:room-a");
        expect(2, "Комната А", "Стеллаж А1: 4 шт.", "Стеллаж А2: 4 шт.");
    }

    @Test
    public void cellOfTheRoomShowsItsRack() throws Exception {
        start("pick 0", "scan 1001", "tap room:room-a", "scan 2000012");
        // currLine comes from the getRack answer. Cell А1-2 is listed with 0 pieces, so cells with
        // nothing to pick still appear.
        expect(3, "Стеллаж А1", "А1-1: 4 шт.", "А1-2: 0 шт.");
        assertEquals("Ряд 1", t.app.currLine);
    }

    @Test
    public void cellOfTheRackShowsItsGoods() throws Exception {
        inCell();
        expect(4, "А1-1", "Гвозди 100 мм<br>4600001: 3 шт.", "Клей ПВА<br>4600002: 1 шт.");
    }

    @Test
    public void pickTakesOnePieceAndTheLastOneLeavesTheList() throws Exception {
        // 4600003 is refused first. Then 4600001 leaves 2 of 3, and one scan of 4600002 empties it
        // so it leaves goodList, leaving one item.
        inCell("scan 4600003");
        assertEquals("Товар не требуется", ShadowToast.getTextOfLatestToast());
        act("scan 4600001");
        expect(5, "Гвозди 100 мм", "Осталось собрать: 2 шт.");
        assertEquals(2, t.app.goodList.get(0).count);
        act("back", "scan 4600002");
        assertEquals(1, t.app.goodList.size());
    }

    @Test
    public void checkedOrdersKeepTheRoomsOfTheirLines() throws Exception {
        start("pick 0", "menu");
        // Level 6 is the order page, and ord-3 starts without the selected class.
        expect(6, "Старт", "<a href='order:ord-3' class='order-wrap' onclick='toggle(this)'>");
        // With the order page open, a badge scan is rejected with a toast instead of signing in.
        act("tap order:ord-3", "scan 1001");
        assertEquals("и шо ты собрался сканировать-заказы?", ShadowToast.getTextOfLatestToast());
        act("back");
        // Back reloads the rooms, now only those holding lines of the checked order: room-b but
        // not room-a.
        expect(1, "Старт", "room:room-b");
        assertFalse(page().contains("room-a"));
        act("menu");
        // A rebuilt order page keeps ord-3 selected.
        expect(6, "Старт", "<a href='order:ord-3' class='order-wrap order-wrap_selected'");
    }

    @Test
    public void backStepsUpALevelAndTwoQuickOnesLeave() throws Exception {
        // After one pick, each back climbs one level and refetches the counts, so 2 goods left
        // show as 3 pieces in А1-1 and 3 in rack А1. The title stays Комната А at level 1.
        inCell("scan 4600001", "back");
        expect(4, "А1-1", "4600001: 2 шт.");
        act("back");
        expect(3, "Стеллаж А1", "А1-1: 3 шт.");
        act("back");
        expect(2, "Комната А", "Стеллаж А1: 3 шт.");
        act("back");
        expect(1, "Комната А", "room:room-a", "room:room-b");
        assertFalse(t.app.isFinishing());
        // Two presses with no pause between them finish the activity, whereas the earlier backs
        // each waited 501 ms.
        t.app.onBackPressed();
        t.app.onBackPressed();
        assertTrue(t.app.isFinishing());
    }

    @Test
    public void refusalNotifiesAndKeepsThePageAndAnUnreadableAnswerShowsError() throws Exception {
        start("pick 0", "scan 1001", "tap room:room-a", "scan 2999999");
        // 2999999 matches no cell, so the refusal gives both a notification with the error icon
        // and a toast, while level 2 and its page remain.
        assertEquals(R.drawable.ic_error, shadowOf((NotificationManager) t.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0).icon);
        assertEquals("Не найдено: 2999999", ShadowToast.getTextOfLatestToast());
        expect(2, "Комната А", "Стеллаж А1: 4 шт.");
        // A path the server has no handler for makes the request fail, so post returns "", the
        // page becomes "Error" and currLevel stays 2.
        t.app.curBaseURL = t.service.url.replace("stock", "none");
        act("scan 2000011");
        assertEquals("Error", page());
        assertEquals(2, t.app.currLevel);
    }
}
