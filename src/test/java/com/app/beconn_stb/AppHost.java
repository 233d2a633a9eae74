package com.app.beconn_stb;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import backend.BackendStandIn;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * La parte dell'host Android, per i test e per StartApp: lo stand-in del backend, le activity
 * avviate dall'app, la superficie video e il lettore del dispositivo.
 */
final class AppHost {
    /**
     * Built once and reused by every test; reset() in server() clears its state.
     */
    private static BackendStandIn server;
    /** i lettori che l'app ha creato, in ordine */
    static final List<ShadowMediaPlayer> players = new ArrayList<>();

    static BackendStandIn server() throws Exception {
        if (server == null) {
            server = new BackendStandIn(new File("stubs/icons"));
        }
        server.reset();
        players.clear();
        // Each new player's shadow is appended, so the last entry holds the most recent stream.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        return server;
    }

    /** fa girare il thread principale finche' la condizione vale (i task lavorano in background) */
    static void waitFor(BooleanSupplier condition) {
        // Twenty-second deadline in real time, because background tasks run on real threads.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condizione mai raggiunta");
            }
            try {
                // A short real sleep lets background threads progress between looper drains.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** il tempo passa sul thread principale */
    static void idle(int seconds) {
        // Advances the looper clock, running delayed posts that fall within it, such as Clock
        // ticks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** il testo dell'ultimo alert mostrato */
    static String alertText() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no alert has been shown yet.
        return alert == null ? null : ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
    }

    /** la risorsa da cui viene l'immagine mostrata */
    static int imageRes(ImageView v) {
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    /** un tocco rilasciato all'altezza y */
    static void touch(MediaPlayerM3u8 player, float y) {
        player.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, y, 0));
        player.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, y, 0));
    }

    /** l'activity che l'app ha avviato, creata come farebbe Android */
    static <T extends Activity> ActivityController<T> nextController(Activity from, Class<T> cls) {
        Intent[] started = new Intent[1];
        // Waits because the start may follow a background reply; the one-element array lets the
        // lambda hand the intent out.
        waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(cls.getName(), started[0].getComponent().getClassName());
        // Built from the captured intent, so its extras reach the new activity.
        return Robolectric.buildActivity(cls, started[0]).setup();
    }

    static <T extends Activity> T next(Activity from, Class<T> cls) {
        return nextController(from, cls).get();
    }

    /** il lettore del dispositivo conosce il flusso in sessione */
    static void mediaInfo(Activity a) {
        String url = "http://" + new SessionManager(a).getUserDetails().get("utente_flusso");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    /** la superficie video viene creata */
    static void createSurface(Activity a) {
        // Robolectric never creates surfaces itself, so every registered callback is told by hand.
        ShadowSurfaceView.FakeSurfaceHolder h = shadowOf((SurfaceView) a.findViewById(R.id.surface)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback cb : h.getCallbacks()) {
            cb.surfaceCreated(h);
        }
    }

    /** la prima view dell'albero che soddisfa la condizione */
    static View find(View root, Predicate<View> condition) {
        // Depth-first, parent before children, stopping at the first match.
        if (condition.test(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), condition);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** da una sessione salvata: SplashScreen, PreMediaPlayerM3u8 e MediaPlayerM3u8 con la lista canali */
    static ActivityController<MediaPlayerM3u8> play(String user, String pass) {
        BackendStandIn.Utente u = server.utente(user);
        // A saved session makes SplashScreen skip the login screen.
        new SessionManager(org.robolectric.RuntimeEnvironment.getApplication()).createLoginSession(u.id, u.hostLogin, user, pass);
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        PreMediaPlayerM3u8 pre = next(splash, PreMediaPlayerM3u8.class);
        // Media info and the surface are supplied before the player activity is awaited, since the
        // buffering screen is the one that starts it.
        mediaInfo(pre);
        createSurface(pre);
        ActivityController<MediaPlayerM3u8> controller = nextController(pre, MediaPlayerM3u8.class);
        MediaPlayerM3u8 player = controller.get();
        createSurface(player);
        // Returns only after adapter, adapterRec and adapterPrg are all set.
        waitFor(() -> player.adapter != null && player.adapterRec != null && player.adapterPrg != null);
        return controller;
    }
}
