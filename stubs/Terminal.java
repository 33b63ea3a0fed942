/* Stand-in for the barcode terminal (DataWedge scanner and touch screen): a console running MainActivity under Robolectric
   against Stock1c; it takes lines: pick N (dialog item from 0), scan CODE, tap LINK, menu, back, quit. */
package stubs;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.example.vdlo.smbrow.MainActivity;
import com.example.vdlo.smbrow.R;

import java.util.Arrays;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Terminal {
    public Stock1c service;
    public MainActivity app;
    public WebView webView;
    final AtomicInteger requests = new AtomicInteger();

    @Test
    public void console() throws Exception {
        start();
        Scanner in = new Scanner(System.in, "UTF-8");
        for (String line = ""; !app.isFinishing() && !line.equals("quit"); line = in.hasNextLine() ? in.nextLine() : "quit") {
            try {
                act(line);
            } catch (Exception e) {
                System.out.println("? " + e);
            }
            String page = shadowOf(webView).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(webView).getLastLoadDataWithBaseURL().data;
            System.out.println("== " + app.getSupportActionBar().getTitle() + page.replaceAll("(?s)<(style|script|title)>.*</\\1>|<(?!a )[^>]*>", "\n")
                    .replaceAll("\\s*\n\\s*", "\n"));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) System.out.println(shadowOf(dialog).getTitle() + ": " + Arrays.toString(shadowOf(dialog).getItems()));
            if (ShadowToast.getLatestToast() != null) System.out.println("! " + ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
    }

    public void start() throws Exception {
        service = new Stock1c();
        // AsyncTask's own serial executor, counting the requests under way
        ShadowPausedAsyncTask.overrideExecutor(request -> {
            requests.incrementAndGet();
            AsyncTask.SERIAL_EXECUTOR.execute(() -> { request.run(); requests.decrementAndGet(); });
        });
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("curBaseURL", service.url).commit();
        app = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = app.findViewById(R.id.webView);
        act("");
    }

    // one typed line, then waits until its request is answered
    public void act(String line) throws InterruptedException {
        String arg = line.replaceFirst("^\\S+\\s*", "");
        if (line.startsWith("pick")) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Integer.parseInt(arg));
        // Only the com.symbol.datawedge.data_string extra is put on this intent, whereas a real
        // DataWedge intent output also carries extras such as com.symbol.datawedge.label_type and
        // com.symbol.datawedge.source.
        if (line.startsWith("scan")) app.sendBroadcast(new Intent(MainActivity.BROADCAST_ACTION).putExtra("com.symbol.datawedge.data_string", arg));
        if (line.startsWith("tap")) shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, arg);
        if (line.startsWith("menu")) app.toolbar.getMenu().performIdentifierAction(R.id.orderListMenu, 0);
        if (line.startsWith("back")) app.onBackPressed();
        do {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        } while (requests.get() > 0);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
