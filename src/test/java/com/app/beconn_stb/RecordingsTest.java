package com.app.beconn_stb;

import static com.app.beconn_stb.AppHost.alertText;
import static com.app.beconn_stb.AppHost.imageRes;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.squareup.timessquare.CalendarCellView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 15: pannello registrazioni. */
@RunWith(RobolectricTestRunner.class)
public class RecordingsTest {

    @Before
    public void setUp() throws Exception {
        AppHost.server();
    }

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
        assertEquals("32", label(programmed, 1).getTag());

        player.findViewById(R.id.listRecBut).performClick();
        assertEquals(View.VISIBLE, player.findViewById(R.id.listRec).getVisibility());
        ListView recorded = player.findViewById(R.id.lista_rec);
        assertEquals("Concerto & Balletto", label(recorded, 1).getText().toString());
        assertEquals("42-v", label(recorded, 1).getTag());
        int[] icons = {R.drawable.rec, R.drawable.video, R.drawable.subvideo};
        for (int i = 0; i < icons.length; i++) {
            View row = recorded.getAdapter().getView(i, null, recorded);
            assertEquals(icons[i], imageRes((ImageView) row.findViewById(R.id.icon)));
        }
    }

    @Test
    public void addFormPicksDateAndCurrentChannel() {
        MediaPlayerM3u8 player = AppHost.play("anna", "verdi2").get();
        player.findViewById(R.id.menuRec).performClick();
        player.findViewById(R.id.addPrgRecBut).performClick();
        assertEquals(View.VISIBLE, player.findViewById(R.id.addPrgRec).getVisibility());
        assertEquals("Notizie 24", ((Spinner) player.findViewById(R.id.newRecCanale)).getSelectedItem());
        assertEquals(25, ((Spinner) player.findViewById(R.id.newRecHour)).getCount());
        assertEquals("59", ((Spinner) player.findViewById(R.id.newRecMin)).getItemAtPosition(60));
        assertEquals("durata mm", ((Spinner) player.findViewById(R.id.newRecDurata)).getItemAtPosition(0));

        player.findViewById(R.id.newRecDate).performClick();
        View calendar = player.findViewById(R.id.calendar);
        assertEquals(View.VISIBLE, calendar.getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        AppHost.find(calendar, v -> v instanceof CalendarCellView && v.isSelected()).performClick();
        assertEquals(View.GONE, calendar.getVisibility());
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(new Date()),
                ((TextView) player.findViewById(R.id.newRecDate)).getText().toString());

        player.findViewById(R.id.SavePrgBut).performClick();
        assertEquals("Save Prog Rec", ShadowToast.getTextOfLatestToast());
        player.findViewById(R.id.startRecOn).performClick();
        assertEquals("Work in progress", alertText());
    }
}
