/*
 * Robolectric tests that drive the buffering screen PreMediaPlayerM3u8 and the playing screen
 * MediaPlayerM3u8 against the server from AppHost.server(). They check that a player error leads
 * to a retry, that touches open the controls, that the clock works, how resume is timed, that
 * keep-alive requests are sent and that refresh works. Each test gets a logged-in session first,
 * through buffering() or AppHost.play. The shadow players are read from AppHost.players in
 * creation order, so index 0 is the first player and the last index is the newest. Player counts
 * and request logs are checked against the seconds passed to idle.
 */
package com.app.beconn_stb;

import static com.app.beconn_stb.AppHost.createSurface;
import static com.app.beconn_stb.AppHost.idle;
import static com.app.beconn_stb.AppHost.imageRes;
import static com.app.beconn_stb.AppHost.mediaInfo;
import static com.app.beconn_stb.AppHost.next;
import static com.app.beconn_stb.AppHost.players;
import static com.app.beconn_stb.AppHost.touch;
import static com.app.beconn_stb.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import backend.BackendStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Buffering, riproduzione, orologio, ripresa, keep-alive, refresh. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Reassigned before every test by setUp. Its richieste list logs each request path with its
     * fields, and the keep-alive test clears and searches it.
     */
    private BackendStandIn server;

    @Before
    public void setUp() throws Exception {
        server = AppHost.server();
    }

    private PreMediaPlayerM3u8 buffering() {
        new SessionManager(RuntimeEnvironment.getApplication()).createLoginSession("101", "127.0.0.1", "mario", "rossi1");
        return next(Robolectric.buildActivity(SplashScreen.class).setup().get(), PreMediaPlayerM3u8.class);
    }

    @Test
    public void bufferingShowsProgressThenHandsOver() {
        PreMediaPlayerM3u8 pre = buffering();
        // The expected source is mario's host with channel 1 and resolution 5, the same value
        // StartTest reads back as utente_flusso.
        DataSource flusso = DataSource.toDataSource("http://127.0.0.1/live/1_5.m3u8");
        // il flusso non e' ancora pronto: la preparazione non finisce, il thread principale non aspetta
        ShadowMediaPlayer.addMediaInfo(flusso, new ShadowMediaPlayer.MediaInfo(60000, -1));
        createSurface(pre);
        assertEquals(View.VISIBLE, pre.findViewById(R.id.probar).getVisibility());
        assertEquals(View.VISIBLE, pre.findViewById(R.id.progressbox).getVisibility());
        assertEquals(ShadowMediaPlayer.State.PREPARING, players.get(0).getState());
        // l'avvio fallisce: fra 1 secondo un nuovo lettore, il vecchio rilasciato
        players.get(0).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        // mediaInfo is called before the one-second idle. The assertions then show that the retry
        // reuses the same data source and that the new player goes on to hand over to
        // MediaPlayerM3u8.
        mediaInfo(pre);
        idle(1);
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertEquals(flusso, players.get(1).getDataSource());
        next(pre, MediaPlayerM3u8.class);
        assertTrue(pre.isFinishing());
    }

    @Test
    public void bufferingRetriesEverySecondThenGivesUp() {
        PreMediaPlayerM3u8 pre = buffering();
        createSurface(pre);
        assertEquals(1, players.size());
        // Worked count: one player when the surface is created, a second after 1 s. After another
        // 60 s the total is 60, not 62, so retries stop at sixty players.
        idle(1);
        assertEquals(2, players.size());
        idle(60);
        assertEquals(60, players.size());
        mediaInfo(pre);
        // Media info supplied after the retries have stopped changes nothing: five more seconds
        // create no player and start no activity.
        idle(5);
        assertEquals(60, players.size());
        assertNull(shadowOf(pre).getNextStartedActivity());
    }

    @Test
    public void playbackStartsAndTouchOpensControls() {
        MediaPlayerM3u8 player = AppHost.play("mario", "rossi1").get();
        ShadowMediaPlayer device = players.get(players.size() - 1);
        assertEquals(ShadowMediaPlayer.State.STARTED, device.getState());
        assertEquals(DataSource.toDataSource("http://127.0.0.1/live/1_5.m3u8"), device.getDataSource());

        // screenW / 2 - 1 opens tv_control, while screenW / 2 opens player_control, so the exact
        // middle pixel already counts as the right-hand side.
        touch(player, player.screenW / 2 - 1);
        assertEquals(View.VISIBLE, player.findViewById(R.id.tv_control).getVisibility());
        assertEquals(View.GONE, player.findViewById(R.id.player_control).getVisibility());
        player.findViewById(R.id.touch_background).performClick();
        assertEquals(View.GONE, player.findViewById(R.id.tv_control).getVisibility());

        touch(player, player.screenW / 2);
        View control = player.findViewById(R.id.player_control);
        ImageView toggle = player.findViewById(R.id.toggle_pause);
        assertEquals(View.VISIBLE, control.getVisibility());
        assertEquals(R.drawable.pause, imageRes(toggle));
        toggle.performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, device.getState());
        assertEquals(R.drawable.play, imageRes(toggle));
        toggle.performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, device.getState());

        ((SeekBar) player.findViewById(R.id.volumeBar)).setProgress(0);
        // Setting the volume bar to 0 from code is enough to switch the icon to volume_off.
        assertEquals(R.drawable.volume_off, imageRes(player.findViewById(R.id.player_volume)));
        // Six idle seconds are enough for the player controls to hide on their own.
        idle(6);
        assertEquals(View.GONE, control.getVisibility());

        // il lettore segnala un errore: fra 1 secondo un nuovo lettore riparte, il vecchio rilasciato
        device.invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, MediaPlayer.MEDIA_ERROR_IO);
        idle(1);
        assertEquals(ShadowMediaPlayer.State.END, device.getState());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(players.size() - 1).getState());
    }

    @Test
    public void clockShowsTimeWithFusoAndEpochSeconds() {
        MediaPlayerM3u8 player = AppHost.play("mario", "rossi1").get();
        // The clock needs one idle second before the first tick fills both fields.
        idle(1);
        long seconds = Long.parseLong(((TextView) player.findViewById(R.id.timestampSec)).getText().toString());
        Time now = new Time();
        now.setToNow();
        assertTrue(Math.abs(now.toMillis(true) / 1000 - seconds) <= 1);
        // The expected text adds 3600 s, one hour, to the epoch seconds shown and appends " IT",
        // so both text views come from the same instant.
        String expected = DateFormat.format("kk:mm:ss", seconds * 1000 + 3600 * 1000) + " IT";
        assertEquals(expected, ((TextView) player.findViewById(R.id.orario)).getText().toString());
    }

    @Test
    public void resumeAfterThreeMinutesGoesBackToSplash() {
        ActivityController<MediaPlayerM3u8> controller = AppHost.play("mario", "rossi1");
        idle(1);
        controller.pause().stop();
        // 181 s stopped sends the app back to SplashScreen, while 170 s in the next test does not,
        // so the three-minute limit lies between those two values.
        idle(181);
        controller.restart().resume();
        next(controller.get(), SplashScreen.class);
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void resumeSoonerShowsTvControl() {
        ActivityController<MediaPlayerM3u8> controller = AppHost.play("mario", "rossi1");
        idle(1);
        controller.pause().stop();
        idle(170);
        controller.restart().resume();
        MediaPlayerM3u8 player = controller.get();
        assertFalse(player.isFinishing());
        // A resume inside the limit reopens the TV control with panelTV showing, instead of
        // restarting.
        assertEquals(View.VISIBLE, player.findViewById(R.id.tv_control).getVisibility());
        assertEquals(View.VISIBLE, player.findViewById(R.id.panelTV).getVisibility());
    }

    @Test
    public void keepAliveEveryMinuteWhileLoggedIn() {
        MediaPlayerM3u8 player = AppHost.play("mario", "rossi1").get();
        server.richieste.clear();
        // Sixty idle seconds give at least one keep-alive request carrying user=mario.
        idle(60);
        waitFor(() -> server.richieste.contains("/login_control.php {user=mario}"));
        new SessionManager(player).logoutUser();
        // i task partiti prima del logout finiscono prima di questo (esecuzione seriale)
        AsyncTask<Void, Void, Void> marker = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }
        }.execute();
        // The log is cleared only after the marker task finishes. A keep-alive started before
        // logout that logged its request after the clear would fail the final check even though no
        // request followed the logout.
        waitFor(() -> marker.getStatus() == AsyncTask.Status.FINISHED);
        server.richieste.clear();
        idle(120);
        assertFalse(server.richieste.contains("/login_control.php {user=mario}"));
    }

    @Test
    public void refreshRestartsThePlayer() {
        MediaPlayerM3u8 player = AppHost.play("mario", "rossi1").get();
        player.showPanelConf(null);
        String label = player.getString(R.string.strReset);
        // The refresh button is found by its strReset label inside panelConf, not by an id.
        View refresh = AppHost.find(player.findViewById(R.id.panelConf),
                v -> v instanceof Button && ((Button) v).getText().toString().equals(label));
        // The click must start a new MediaPlayerM3u8 and finish the current one, so the refresh
        // goes through the activity lifecycle.
        refresh.performClick();
        Intent started = shadowOf(player).getNextStartedActivity();
        assertEquals(MediaPlayerM3u8.class.getName(), started.getComponent().getClassName());
        assertTrue(player.isFinishing());
    }
}
