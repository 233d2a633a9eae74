/*
 * Robolectric tests of start-up: the no-network alert, login through LoginActivity, the saved
 * session and the init call that fills it, the host change for a moved box, and init errors. The
 * helpers loginScreen and type reach the login form and submit it. SessionManager reads back what
 * was stored, and the server's richieste log shows which requests were made and in what order.
 */
package com.app.beconn_stb;

import static com.app.beconn_stb.AppHost.alertText;
import static com.app.beconn_stb.AppHost.next;
import static com.app.beconn_stb.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;

import backend.BackendStandIn;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Avvio, login, sessione salvata. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private BackendStandIn server;
    /**
     * Application context shared by SessionManager and the connectivity shadow.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = AppHost.server();
    }

    private LoginActivity loginScreen() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // Worked timing: no activity is started after 1900 ms but LoginActivity is after 100 ms
        // more, so the splash waits more than 1900 ms and at most 2000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return next(splash, LoginActivity.class);
    }

    private void type(LoginActivity login, String user, String pass) {
        ((EditText) login.findViewById(R.id.email)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(pass);
        login.findViewById(R.id.sign_in_button).performClick();
    }

    @Test
    public void noNetworkShowsAlertAndEnds() {
        // A null active network makes the splash show its alert at creation.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        assertTrue(alertText().startsWith("Per accedere al servizio"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling after the button click lets the splash finish.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
    }

    @Test
    public void loginSignsInAndSplashStartsThePlayer() {
        LoginActivity login = loginScreen();
        type(login, "mario", "rossi1");
        // login_status is visible right after the click, while the request is still running.
        assertEquals(android.view.View.VISIBLE, login.findViewById(R.id.login_status).getVisibility());
        SplashScreen splash = next(login, SplashScreen.class);
        assertTrue(login.isFinishing());
        HashMap<String, String> user = new SessionManager(app).getUserDetails();
        // The session stores the id returned by login.php, 101 for mario.
        assertEquals("101", user.get("utente_id"));
        assertEquals("mario", user.get("utente_usr"));
        next(splash, PreMediaPlayerM3u8.class);
    }

    @Test
    public void emptyFieldIsRefusedWithoutRequest() {
        LoginActivity login = loginScreen();
        type(login, "mario", "");
        EditText password = login.findViewById(R.id.password);
        // Only the empty password field gets the required-field error, and the email keeps none.
        assertEquals(login.getString(R.string.error_field_required), password.getError().toString());
        assertNull(((EditText) login.findViewById(R.id.email)).getError());
        // The whole request log is searched as one string, so any login.php call would fail the
        // check.
        assertFalse(server.richieste.toString().contains("login.php"));
    }

    @Test
    public void refusedLoginShowsServerText() {
        LoginActivity login = loginScreen();
        type(login, "mario", "sbagliata");
        waitFor(() -> alertText() != null);
        // The server's refusal text is shown verbatim, no session is stored and the login screen
        // stays open.
        assertEquals("Utente o password errati", alertText());
        assertFalse(new SessionManager(app).isLoggedIn());
        assertFalse(login.isFinishing());
    }

    @Test
    public void savedSessionInitSavesEveryField() {
        // The old host "vecchio.host" must be replaced by the host init reports.
        new SessionManager(app).createLoginSession("101", "vecchio.host", "mario", "rossi1");
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        next(splash, PreMediaPlayerM3u8.class);
        assertTrue(splash.isFinishing());
        HashMap<String, String> user = new SessionManager(app).getUserDetails();
        assertEquals("127.0.0.1", user.get("utente_host"));
        assertEquals("127.0.0.1/live/1_5.m3u8", user.get("utente_flusso"));
        assertEquals("1;2;3;4;5;6;7;8;9;10;11;12", user.get("preferiti"));
        assertEquals("2;3;4;5;6", user.get("ultimi"));
        assertEquals("Canale Uno", user.get("canale_nome"));
        // Worked values: res_n 5 gives res_w 640 and res_h 360.
        assertEquals("5", user.get("res_n"));
        assertEquals("640", user.get("res_w"));
        assertEquals("360", user.get("res_h"));
        assertEquals("5", user.get("abbo_n"));
        assertEquals("1", user.get("fuso"));
        assertEquals("0", user.get("rec_stato"));
    }

    @Test
    public void movedBoxGetsNewHostAndInitAgain() {
        new SessionManager(app).createLoginSession("102", "127.0.0.1", "anna", "verdi2");
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        next(splash, PreMediaPlayerM3u8.class);
        // The synchronized log is copied before streaming, because iterating it directly is not
        // locked. Splitting at the first space keeps only the path.
        List<String> calls = new ArrayList<>(server.richieste).stream().map(r -> r.split(" ")[0]).filter(r -> r.contains("init") || r.contains("/android_app/")).collect(Collectors.toList());
        // anna's login.php names another host, so the first init gets beConnCngHost. The app then
        // calls cng_host.php and repeats init, which succeeds.
        assertEquals(Arrays.asList("/android_app/login.php", "/android_app_init.php", "/android_app/cng_host.php", "/android_app_init.php"), calls);
        assertEquals("127.0.0.1", new SessionManager(app).getUserDetails().get("utente_host"));
    }

    @Test
    public void initErrorIsShownAndPlayerNotStarted() {
        // With boxAcceso off, init answers with an error text instead of beConnOk.
        server.utente("mario").boxAcceso = false;
        new SessionManager(app).createLoginSession("101", "127.0.0.1", "mario", "rossi1");
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        waitFor(() -> alertText() != null);
        assertEquals("Il set-top box non risponde", alertText());
        // The init error text appears as an alert and no player activity is started.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
