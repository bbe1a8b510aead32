/*
 * Lets the user pick a station by typing: every text change starts an Autocomplete with the
 * current text, and the list shows the aaStation adapter's entries. Tapping an entry hands it back
 * to the calling Activity as STATION_EXTRA with RESULT_OK and closes the screen. The screen title
 * comes from the TITEL_EXTRA of the starting Intent.
 */
package de.evvinix.gemo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import de.evvinix.gemo.API.AutocompleteResponse;
import de.evvinix.gemo.Adapters.AutocompleteAdapter;
import de.evvinix.gemo.Threads.Autocomplete;

public class StationWaehlen extends AppCompatActivity {

    /**
     * Public and static, so the adapter created in initContet for the latest instance can be
     * reached without a reference to this Activity.
     */
    public static AutocompleteAdapter aaStation;
    public static final String TITEL_EXTRA = "de.evvinix.gemo.titel";
    public static Activity context;
    ListView lvStation;
    EditText tbStation;

    // Hilfsmethode zum initializieren der Views
    private void initViews() {
        tbStation = (EditText) findViewById(R.id.tbStation);
        lvStation = (ListView) findViewById(R.id.lvStation);
    }

    // Hilfsmethode zum initializieren des Inhalts
    private void initContet() {
        context = this;
        aaStation = new AutocompleteAdapter(context, R.layout.custom_list_view);
        lvStation.setAdapter(aaStation);
        Intent intent = getIntent();
        // The caller sets the title through TITEL_EXTRA, so the same screen can serve different
        // station prompts.
        setTitle(intent.getStringExtra(TITEL_EXTRA));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_station_waehlen);
        initViews();
        initContet();

        // Registriert einen listener um eine funktion auszuführen wenn sich der Text ändert
        tbStation.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable mEdit) {
                // A new Autocomplete is created after every single edit, so typing three letters
                // starts three lookups. Deleting all text also starts one, with an empty string.
                new Autocomplete(mEdit.toString(),
                        context.getApplicationContext());
            }
        });

        // Mit Klick auf ein Element der Liste dieses mittels setResult an vorher Activity
        // und schließen dieser Seite
        lvStation.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                view.setSelected(true);
                AutocompleteResponse station = (AutocompleteResponse) parent.getItemAtPosition(position);
                // This Intent only carries the result data back to the caller; the class it names
                // is never started.
                Intent intent = new Intent(context, StationWaehlen.class);
                // AutocompleteResponse must be storable as an extra.
                intent.putExtra(FahrtMelden.STATION_EXTRA, station);
                // setResult must come before finish so the caller's result handler receives
                // RESULT_OK and the station.
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });

    }

    // Methode welches das Verhalten bei einem Klick auf ein Item im
    // Optionsmenü der ActionBar Regelt
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Leaving through the home button finishes without setResult, so the caller gets
            // Activity.RESULT_CANCELED and no station.
            case android.R.id.home:
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
