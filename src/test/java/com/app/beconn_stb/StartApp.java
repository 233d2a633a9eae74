/*
 * Runs the whole start-up flow in one test, moving between activities with AppHost.next. At each
 * screen it calls show, which idles the main looper, prints visible texts through the recursive
 * print, echoes an open alert and renders the window's decor view to a PNG. NATIVE graphics mode
 * lets Canvas actually draw pixels, so the screenshots have content.
 */
package com.app.beconn_stb;

import static com.app.beconn_stb.AppHost.createSurface;
import static com.app.beconn_stb.AppHost.mediaInfo;
import static com.app.beconn_stb.AppHost.next;
import static com.app.beconn_stb.AppHost.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Avvio dell'app come la avvia un utente (mvn test -Dtest=StartApp, fuori dai test normali):
 * SplashScreen -> LoginActivity -> SplashScreen -> PreMediaPlayerM3u8 -> MediaPlayerM3u8, contro
 * lo stand-in del backend. Utente e password: -Dutente=... -Dpassword=... (mario / rossi1).
 * Per ogni schermata stampa i testi visibili e scrive un PNG in target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost.server();
        // Copies the host's wall time into the emulated clock so the player's clock shows the real
        // time.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); // l'orologio del dispositivo
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        show("1-splash", splash);
        // Two seconds covers the splash delay, which StartTest places between 1900 and 2000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        LoginActivity login = next(splash, LoginActivity.class);
        ((EditText) login.findViewById(R.id.email)).setText(System.getProperty("utente", "mario"));
        ((EditText) login.findViewById(R.id.password)).setText(System.getProperty("password", "rossi1"));
        show("2-login", login);
        login.findViewById(R.id.sign_in_button).performClick();

        SplashScreen splashSession = next(login, SplashScreen.class);
        show("3-splash-sessione", splashSession);

        PreMediaPlayerM3u8 pre = next(splashSession, PreMediaPlayerM3u8.class);
        // Media info is set before the surface exists, so preparation can complete and the
        // buffering screen can hand over.
        mediaInfo(pre);
        createSurface(pre);
        show("4-buffering", pre);

        MediaPlayerM3u8 player = next(pre, MediaPlayerM3u8.class);
        createSurface(player);
        // The screenshot waits until the channel adapter has been set.
        waitFor(() -> player.adapter != null);
        Thread.sleep(500);
        show("5-player", player);

        // un secondo dopo l'orologio segna l'ora; un tocco in alto apre il controllo TV
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Both ACTION_DOWN and ACTION_UP are sent at x=300, y=100.
        player.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 100, 0));
        player.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 300, 100, 0));
        show("6-controllo-tv", player);
        player.showPanelCanali(null);
        show("7-canali", player);
    }

    /**
     * Idling first lets posted UI work finish before texts are printed and the view is drawn.
     */
    private static void show(String name, Activity a) throws Exception {
        ShadowLooper.idleMainLooper();
        System.out.println("=== " + name + " (" + a.getClass().getSimpleName() + ")");
        print(a.getWindow().getDecorView());
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        // getLatestDialog may return a dialog already dismissed, so the message is printed only
        // while it is showing.
        if (alert != null && alert.isShowing()) {
            System.out.println("  [alert] " + ((TextView) alert.findViewById(android.R.id.message)).getText());
        }
        View root = a.getWindow().getDecorView();
        // The bitmap takes the decor view's current size, so the window must already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * A hidden view is skipped with its whole subtree. Empty text falls back to the hint, and
     * EditText lines get the "[campo] " prefix.
     */
    private static void print(View v) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            CharSequence s = t.getText().length() > 0 ? t.getText() : t.getHint();
            if (s != null && s.length() > 0) {
                System.out.println("  " + (v instanceof EditText ? "[campo] " : "") + s);
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
