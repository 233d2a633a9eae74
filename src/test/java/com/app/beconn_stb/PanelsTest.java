package com.app.beconn_stb;

import static com.app.beconn_stb.AppHost.alertText;
import static com.app.beconn_stb.AppHost.idle;
import static com.app.beconn_stb.AppHost.imageRes;
import static com.app.beconn_stb.AppHost.next;
import static com.app.beconn_stb.AppHost.players;
import static com.app.beconn_stb.AppHost.touch;
import static com.app.beconn_stb.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.webkit.WebView;

import backend.BackendStandIn;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Pannelli, preferiti, ultimi, canali, risoluzione, operazioni, guida, uscita. */
@RunWith(RobolectricTestRunner.class)
public class PanelsTest {
    private BackendStandIn server;

    @Before
    public void setUp() throws Exception {
        server = AppHost.server();
    }

    private boolean sent(String ope, String dati) {
        return server.richieste.contains("/android_app_sendOperation.php {user=mario, ope=" + ope + ", dati=" + dati + "}");
    }

    /**
     * Reads the session the app stored, so assertions see the values it persisted.
     */
    private static HashMap<String, String> session(MediaPlayerM3u8 player) {
        return new SessionManager(player).getUserDetails();
    }

    @Test
    public void menusShowOnePanelAndColourTheChosenMenu() {
        MediaPlayerM3u8 player = AppHost.play("mario", "rossi1").get();
        touch(player, 100);
        int on = player.getResources().getColor(R.color.ESA_FF9C3B);
        int off = player.getResources().getColor(R.color.white);
        int[] menus = {R.id.menuTV, R.id.menuCanali, R.id.menuRec, R.id.menuConf};
        int[] panels = {R.id.panelTV, R.id.panelCanali, R.id.panelRec, R.id.panelConf};
        // The order 1, 2, 3, 0 switches away from each panel once and ends back on TV. Each pass
        // expects only the chosen menu in the ESA_FF9C3B colour and only its panel visible.
        for (int chosen : new int[]{1, 2, 3, 0}) {
            player.findViewById(menus[chosen]).performClick();
            for (int i = 0; i < menus.length; i++) {
                assertEquals(i == chosen ? on : off, ((TextView) player.findViewById(menus[i])).getCurrentTextColor());
                assertEquals(i == chosen ? View.VISIBLE : View.GONE, player.findViewById(panels[i]).getVisibility());
            }
        }
        // Clicking the background restores the TV panel.
        player.findViewById(R.id.panelBackground).performClick();
        assertEquals(View.VISIBLE, player.findViewById(R.id.panelTV).getVisibility());
    }

    @Test
    public void favouritesLoadIconsChangeChannelAndTakeTheCurrentOne() {
        MediaPlayerM3u8 player = AppHost.play("mario", "rossi1").get();
        View panelTV = player.findViewById(R.id.panelTV);
        ImageView pref12 = panelTV.findViewWithTag("12#12");
        waitFor(() -> pref12.getDrawable() != null);
        assertTrue(server.richieste.contains("/android_app_getIconCanale.php {id=12}"));

        panelTV.findViewWithTag("5#5").performLongClick();
        assertNotNull(panelTV.findViewWithTag("5#1"));
        assertEquals("1;2;3;4;1;6;7;8;9;10;11;12", session(player).get("preferiti"));
        waitFor(() -> sent("setPreferiti", "5#1"));
        assertEquals("1", server.utente("mario").preferiti[4]);

        // A short press changes channel and opens the buffering screen.
        panelTV.findViewWithTag("3#3").performClick();
        PreMediaPlayerM3u8 pre = next(player, PreMediaPlayerM3u8.class);
        assertEquals("Sport & Calcio", session(player).get("canale_nome"));

        // nella schermata di buffering: il preferito preso tiene il canale nuovo; il cambio canale suona il flusso nuovo
        View prePanel = pre.findViewById(R.id.panelTV);
        prePanel.findViewWithTag("6#6").performLongClick();
        assertNotNull(prePanel.findViewWithTag("6#3"));
        // The channel 4 stream is registered so the new player can load it; its source must be
        // that of the last player created.
        DataSource flusso = DataSource.toDataSource("http://127.0.0.1/live/4_5.m3u8");
        ShadowMediaPlayer.addMediaInfo(flusso, new ShadowMediaPlayer.MediaInfo(60000, 0));
        prePanel.findViewWithTag("4#4").performClick();
        waitFor(() -> "Notizie 24".equals(session(player).get("canale_nome")));
        assertEquals(flusso, players.get(players.size() - 1).getDataSource());
    }

    @Test
    public void lastChannelsChangeChannelAndShift() {
        MediaPlayerM3u8 player = AppHost.play("mario", "rossi1").get();
        // Last-channel tags are 0#id. Choosing channel 2 sends the change, leaves a stored list of
        // five entries ending with 2 and points the stream at channel 2.
        player.findViewById(R.id.tv_control).findViewWithTag("0#2").performClick();
        next(player, PreMediaPlayerM3u8.class);
        assertTrue(sent("cngChannel", "2"));
        assertEquals("3;4;5;6;2", session(player).get("ultimi"));
        assertEquals("2", session(player).get("canale_id"));
        assertEquals("127.0.0.1/live/2_5.m3u8", session(player).get("utente_flusso"));
    }

    @Test
    public void channelListFiltersByPrefixAndChangesChannel() {
        MediaPlayerM3u8 player = AppHost.play("mario", "rossi1").get();
        ListView list = player.findViewById(R.id.lista_canali);
        assertEquals(12, list.getAdapter().getCount());
        // Row 2 shows the third channel, tagged with id-status 3-1.
        View row = list.getAdapter().getView(2, null, list);
        assertEquals("Sport & Calcio", ((TextView) row.findViewById(R.id.label)).getText().toString());
        assertEquals("3-1", row.findViewById(R.id.label).getTag());

        EditText search = player.findViewById(R.id.inputSearch);
        // Filtering runs off the main thread, hence waitFor: CA matches two names, calcio none
        // because it is not a prefix, and empty text all twelve.
        search.setText("CA");
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("Canale Due", ((CanaleBeconn) list.getAdapter().getItem(1)).getName());
        search.setText("calcio");
        waitFor(() -> list.getAdapter().getCount() == 0);
        search.setText("");
        waitFor(() -> list.getAdapter().getCount() == 12);

        // Position 6, after the filter is cleared, is channel 7.
        list.performItemClick(list.getAdapter().getView(6, null, list), 6, 6);
        next(player, PreMediaPlayerM3u8.class);
        assertTrue(sent("cngChannel", "7"));
    }

    @Test
    public void channelChangeRefusedWhileRecording() {
        // A recording state of 1 makes the player refuse the change with an alert.
        server.utente("mario").recStato = "1";
        MediaPlayerM3u8 player = AppHost.play("mario", "rossi1").get();
        player.findViewById(R.id.tv_control).findViewWithTag("0#2").performClick();
        assertEquals("Prima ferma la registrazione!", alertText());
        // After a second there is still no change request and no new activity.
        idle(1);
        assertFalse(server.richieste.toString().contains("ope=cngChannel"));
        assertNull(shadowOf(player).getNextStartedActivity());
    }

    @Test
    public void resolutionsFollowTheSubscription() {
        // Another account's subscription, which the spinner and the res2 to res6 quality icons
        // follow.
        MediaPlayerM3u8 player = AppHost.play("anna", "verdi2").get();
        Spinner spinner = player.findViewById(R.id.cng_resolution);
        assertEquals(4, spinner.getCount());
        assertEquals("288 Kbps", spinner.getItemAtPosition(0));
        assertEquals("224 Kbps", spinner.getSelectedItem());
        View panelTV = player.findViewById(R.id.panelTV);
        int[] expected = {R.drawable.q_pieno, R.drawable.q_pieno, R.drawable.q_vuoto, R.drawable.q_vuoto};
        // Icons res2 to res5 show two full and two empty marks; res6 gets no image at all.
        for (int i = 2; i <= 5; i++) {
            assertEquals(expected[i - 2], imageRes((ImageView) panelTV.findViewWithTag("res" + i)));
        }
        assertNull(((ImageView) panelTV.findViewWithTag("res6")).getDrawable());
    }

    @Test
    public void choosingAResolutionAsksTheServer() {
        MediaPlayerM3u8 player = AppHost.play("mario", "rossi1").get();
        Spinner spinner = player.findViewById(R.id.cng_resolution);
        assertEquals("832 Kbps", spinner.getItemAtPosition(0));
        assertEquals("448 Kbps", spinner.getSelectedItem());
        // The configuration panel is opened and a second passes before the selection, which must
        // be the only one sending cngRes.
        player.findViewById(R.id.menuConf).performClick();
        idle(1);
        spinner.setSelection(0);
        next(player, PreMediaPlayerM3u8.class);
        assertEquals("7", session(player).get("res_n"));
        assertEquals("1024", session(player).get("res_w"));
        assertEquals(7, server.utente("mario").resN);
        assertEquals(1, new ArrayList<>(server.richieste).stream().filter(r -> r.contains("ope=cngRes")).count());
    }

    @Test
    public void operationRefusedByServerIsShown() {
        MediaPlayerM3u8 player = AppHost.play("mario", "rossi1").get();
        server.utente("mario").abboN = 3;
        player.findViewById(R.id.menuConf).performClick();
        idle(1);
        ((Spinner) player.findViewById(R.id.cng_resolution)).setSelection(0);
        waitFor(() -> alertText() != null);
        assertEquals("Risoluzione non consentita dall'abbonamento", alertText());
        // The refusal leaves the resolution at 5 and starts nothing.
        assertEquals("5", session(player).get("res_n"));
        assertNull(shadowOf(player).getNextStartedActivity());
    }

    @Test
    public void infoShowsTheServerText() {
        MediaPlayerM3u8 player = AppHost.play("mario", "rossi1").get();
        player.findViewById(R.id.info_button).performClick();
        // While the request runs, the button is swapped for a loading view; both revert once the
        // alert shows the server text.
        assertEquals(View.VISIBLE, player.findViewById(R.id.info_loading).getVisibility());
        assertEquals(View.GONE, player.findViewById(R.id.info_button).getVisibility());
        waitFor(() -> alertText() != null);
        assertEquals("Canale Uno: in onda, 448 Kbps", alertText());
        assertEquals(View.VISIBLE, player.findViewById(R.id.info_button).getVisibility());
        assertEquals(View.GONE, player.findViewById(R.id.info_loading).getVisibility());
    }

    @Test
    public void restartCountsDownThenReloadsTheChannel() {
        MediaPlayerM3u8 player = AppHost.play("mario", "rossi1").get();
        player.findViewById(R.id.restartTV).performClick();
        View status = player.findViewById(R.id.reset_status);
        waitFor(() -> status.getVisibility() == View.VISIBLE);
        // The reset is sent, and the countdown starts at 25 seconds.
        assertTrue(sent("resetTV", ""));
        TextView countdown = player.findViewById(R.id.reset_countdown);
        assertEquals("25 secondi rimanenti", countdown.getText().toString());
        // 24.5 s later, one second remains and no reload has been sent; one more second ends the
        // countdown and reloads channel 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(24500));
        assertEquals("1 secondo rimanente", countdown.getText().toString());
        assertFalse(sent("cngChannel", "1"));
        idle(1);
        assertEquals("Riavvio del canale...", countdown.getText().toString());
        next(player, PreMediaPlayerM3u8.class);
        assertTrue(sent("cngChannel", "1"));
    }

    @Test
    public void stopRecordingGivesTheNewStream() {
        server.utente("mario").recStato = "1";
        MediaPlayerM3u8 player = AppHost.play("mario", "rossi1").get();
        player.findViewById(R.id.stopRecOff).performClick();
        PreMediaPlayerM3u8 pre = next(player, PreMediaPlayerM3u8.class);
        assertEquals("0", server.utente("mario").recStato);
        assertEquals("127.0.0.1/live/1_5.m3u8", session(player).get("utente_flusso"));
        // registrazione ferma: il cambio canale parte
        pre.findViewById(R.id.tv_control).findViewWithTag("0#2").performClick();
        waitFor(() -> sent("cngChannel", "2"));

        // fermata dalla schermata di buffering, che resta: i cambi canale partono
        server.utente("mario").recStato = "1";
        // A fresh SplashScreen with recording on again reaches a buffering screen, which stays
        // open after its own stop.
        PreMediaPlayerM3u8 buffering = next(Robolectric.buildActivity(SplashScreen.class).setup().get(), PreMediaPlayerM3u8.class);
        buffering.findViewById(R.id.stopRecOff).performClick();
        waitFor(() -> "0".equals(new SessionManager(pre).getUserDetails().get("rec_stato")));
        // l'ultimo canale scelto qui ha il tag "id-stato"
        View lastChannels = buffering.findViewById(R.id.tv_control);
        // Each click must reach the session's channel name, and no alert may appear.
        String[][] clicks = {{"0#3", "Sport & Calcio"}, {"0#4", "Notizie 24"}, {"3#3-1", "Sport & Calcio"}};
        for (String[] click : clicks) {
            lastChannels.findViewWithTag(click[0]).performClick();
            waitFor(() -> click[1].equals(new SessionManager(pre).getUserDetails().get("canale_nome")));
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void guideLoadsTheProgrammePage() {
        MediaPlayerM3u8 player = AppHost.play("mario", "rossi1").get();
        player.findViewById(R.id.prog_button).performClick();
        assertEquals(View.VISIBLE, player.findViewById(R.id.panelProgrammiTV).getVisibility());
        WebView guide = player.findViewById(R.id.programmiTV);
        assertEquals("http://127.0.0.1/android_app_programmi.php", shadowOf(guide).getLastLoadedUrl());
    }

    @Test
    public void exitDialogCancelsOrLogsOut() {
        MediaPlayerM3u8 player = AppHost.play("mario", "rossi1").get();
        player.findViewById(R.id.logout_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The exit dialog's neutral button reads Exit; the negative button keeps the player open.
        assertEquals("Exit", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(1);
        assertFalse(player.isFinishing());

        player.findViewById(R.id.logout_button).performClick();
        // The positive button finishes the player and ends the session.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(1);
        assertTrue(player.isFinishing());
        assertFalse(new SessionManager(player).isLoggedIn());
    }
}
