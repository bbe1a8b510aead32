package de.evvinix.gemo;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.evvinix.gemo.API.AutocompleteResponse;
import stubs.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** StationWaehlen asks the server for stations; the picked one gives FahrtMelden its tracks. */
@RunWith(RobolectricTestRunner.class)
public class StationWaehlenTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = TestHilfe.nutzerMitServer();
    }

    @After
    public void tearDown() throws Exception {
        TestHilfe.zuruecksetzen();
        server.stoppe();
    }

    @Test
    public void stationSuchenWaehlenUndIhreGleiseLaden() throws Exception {
        FahrtMelden fahrt = Robolectric.buildActivity(FahrtMelden.class).setup().get();
        fahrt.findViewById(R.id.btnStationVon).performClick();
        Intent auswahl = shadowOf(fahrt).getNextStartedActivity();
        StationWaehlen waehlen = Robolectric.buildActivity(StationWaehlen.class, auswahl).setup().get();
        assertEquals(fahrt.getString(R.string.titAbfahrtsStationWaehlen), waehlen.getTitle().toString());

        EditText eingabe = (EditText) waehlen.findViewById(R.id.tbStation);
        eingabe.setText("hbf");
        TestHilfe.warte(() -> StationWaehlen.aaStation.getCount() == 5);
        eingabe.setText("köln");
        TestHilfe.warte(() -> StationWaehlen.aaStation.getCount() == 2);
        assertEquals("Köln Hbf", ((AutocompleteResponse) StationWaehlen.aaStation.getItem(0)).name);
        assertEquals("Köln Messe/Deutz", ((AutocompleteResponse) StationWaehlen.aaStation.getItem(1)).name);

        ListView liste = (ListView) waehlen.findViewById(R.id.lvStation);
        // Measuring and laying out the list creates the row views that getChildAt(0) hands to the
        // click.
        liste.measure(0, 0);
        liste.layout(0, 0, 1000, 2000);
        liste.performItemClick(liste.getChildAt(0), 0, 0);
        assertTrue(waehlen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(waehlen).getResultCode());

        // Robolectric doesn't deliver the result by itself, so it is passed to FahrtMelden
        // together with the intent that started the picker.
        shadowOf(fahrt).receiveResult(auswahl, Activity.RESULT_OK, shadowOf(waehlen).getResultIntent());
        assertEquals(fahrt.getString(R.string.btnStationVon) + " Köln Hbf",
                ((Button) fahrt.findViewById(R.id.btnStationVon)).getText().toString());
        Spinner gleise = (Spinner) fahrt.findViewById(R.id.ddGleisVon);
        TestHilfe.warte(() -> gleise.getAdapter().getCount() == 11);
        assertEquals("1", gleise.getAdapter().getItem(0).toString());
        assertEquals("11", gleise.getAdapter().getItem(10).toString());
        // The stored departure track is the spinner's first entry, "1".
        assertEquals("1", FahrtMelden.gleisVon);
    }
}
