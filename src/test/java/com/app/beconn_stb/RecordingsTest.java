/*
 * Robolectric tests of the recordings panel. They cover the programmed and recorded lists with
 * their filters, and the add form in both PreMediaPlayerM3u8 and MediaPlayerM3u8. The expected
 * rows come from the server's user data (mario: programmed 31 and 32, recordings 41, 42 and 43
 * with states r, v and s; anna on channel 4). Each test gets the server in setUp and opens the
 * panel by clicking menuRec.
 */
package com.app.beconn_stb;

import static com.app.beconn_stb.AppHost.alertText;
import static com.app.beconn_stb.AppHost.imageRes;
import static com.app.beconn_stb.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import backend.BackendStandIn;

import com.squareup.timessquare.CalendarCellView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Pannello registrazioni. */
@RunWith(RobolectricTestRunner.class)
public class RecordingsTest {

    private BackendStandIn server;

    @Before
    public void setUp() throws Exception {
        server = AppHost.server();
    }

    /**
     * Builds a fresh row from the adapter with no view to recycle, so text and tag can be read
     * without the ListView ever being laid out.
     */
    private static TextView label(ListView list, int position) {
        return list.getAdapter().getView(position, null, list).findViewById(R.id.label);
    }

    @Test
    public void listsShowProgrammedAndRecordedWithStatusIcons() {
        MediaPlayerM3u8 player = AppHost.play("mario", "rossi1").get();
        player.findViewById(R.id.menuRec).performClick();
        player.findViewById(R.id.listPrgRecBut).performClick();
        assertEquals(View.VISIBLE, player.findViewById(R.id.listPrgRec).getVisibility());
        assertEquals(View.GONE, player.findViewById(R.id.panelRec).getVisibility());
        ListView programmed = player.findViewById(R.id.lista_prog);
        assertEquals(2, programmed.getAdapter().getCount());
        assertEquals("Partita di domenica", label(programmed, 1).getText().toString());
        // The tag holds the entry id, here 32 for the second programmed recording.
        assertEquals("32", label(programmed, 1).getTag());

        player.findViewById(R.id.listRecBut).performClick();
        assertEquals(View.VISIBLE, player.findViewById(R.id.listRec).getVisibility());
        ListView recorded = player.findViewById(R.id.lista_rec);
        // The server sends names HTML-escaped ("&amp;"), so this checks that the list shows the
        // decoded ampersand. The tag "42-v" joins the id and the state.
        assertEquals("Concerto & Balletto", label(recorded, 1).getText().toString());
        assertEquals("42-v", label(recorded, 1).getTag());
        // Row icons follow the recording states in order: r gives rec, v gives video, s gives
        // subvideo.
        int[] icons = {R.drawable.rec, R.drawable.video, R.drawable.subvideo};
        for (int i = 0; i < icons.length; i++) {
            View row = recorded.getAdapter().getView(i, null, recorded);
            assertEquals(icons[i], imageRes((ImageView) row.findViewById(R.id.icon)));
        }
        // una ricerca che nessun nome inizia svuota le liste
        player.adapterRec.getFilter().filter("zz");
        player.adapterPrg.getFilter().filter("zz");
        // Adapter filtering completes asynchronously, so the emptied counts are polled rather than
        // asserted at once.
        waitFor(() -> recorded.getAdapter().getCount() == 0 && programmed.getAdapter().getCount() == 0);
    }

    @Test
    public void addFormOpensBeforeTheChannelListArrives() {
        new SessionManager(RuntimeEnvironment.getApplication()).createLoginSession("101", "127.0.0.1", "mario", "rossi1");
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // The next activity is only peeked here, because it is taken and built by hand inside the
        // lock below.
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        PreMediaPlayerM3u8 pre;
        // handle on the server is synchronized on the same object, so while this block holds the
        // monitor no request can be answered.
        synchronized (server) { // lo stand-in non risponde finche' il modulo non e' aperto
            pre = Robolectric.buildActivity(PreMediaPlayerM3u8.class, shadowOf(splash).getNextStartedActivity()).setup().get();
            pre.findViewById(R.id.menuRec).performClick();
            pre.findViewById(R.id.addPrgRecBut).performClick();
            assertEquals(View.VISIBLE, pre.findViewById(R.id.addPrgRec).getVisibility());
        }
        // Once the lock is released, the channel request can complete and channel_id is expected
        // to be filled.
        waitFor(() -> pre.channel_id != null);
    }

    @Test
    public void addFormPicksDateAndCurrentChannel() {
        MediaPlayerM3u8 player = AppHost.play("anna", "verdi2").get();
        player.findViewById(R.id.menuRec).performClick();
        player.findViewById(R.id.addPrgRecBut).performClick();
        assertEquals(View.VISIBLE, player.findViewById(R.id.addPrgRec).getVisibility());
        // anna's current channel is 4, "Notizie 24", and the form preselects it.
        assertEquals("Notizie 24", ((Spinner) player.findViewById(R.id.newRecCanale)).getSelectedItem());
        // The hour and minute lists are offset by one: 24 hours give 25 items, and minute 59 sits
        // at position 60.
        assertEquals(25, ((Spinner) player.findViewById(R.id.newRecHour)).getCount());
        assertEquals("59", ((Spinner) player.findViewById(R.id.newRecMin)).getItemAtPosition(60));
        assertEquals("durata mm", ((Spinner) player.findViewById(R.id.newRecDurata)).getItemAtPosition(0));

        player.findViewById(R.id.newRecDate).performClick();
        View calendar = player.findViewById(R.id.calendar);
        assertEquals(View.VISIBLE, calendar.getVisibility());
        // Idling lets the calendar lay out its cells before the selected cell, today's date, is
        // searched for.
        shadowOf(Looper.getMainLooper()).idle();
        AppHost.find(calendar, v -> v instanceof CalendarCellView && v.isSelected()).performClick();
        assertEquals(View.GONE, calendar.getVisibility());
        // Picking the cell hides the calendar and writes the date as dd/MM/yyyy.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(new Date()),
                ((TextView) player.findViewById(R.id.newRecDate)).getText().toString());

        player.findViewById(R.id.SavePrgBut).performClick();
        // Saving gives only a toast, and starting a recording only an alert with that text.
        assertEquals("Save Prog Rec", ShadowToast.getTextOfLatestToast());
        player.findViewById(R.id.startRecOn).performClick();
        assertEquals("Work in progress", alertText());
    }
}
