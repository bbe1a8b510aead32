package de.evvinix.gemo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import de.evvinix.gemo.database.Identity;

/**
 * Asks for a user name; only a non-empty name lets the user continue to Menue.
 */
public class LosGehts extends AppCompatActivity {

    Button btnLosGehts;
    TextView lbZuBedingungen;
    EditText tbBenutzername;
    Activity context;

    // Hilfsmethode zum initializieren der Views
    private void initViews() {
        btnLosGehts = (Button) findViewById(R.id.btnLosGehts);
        lbZuBedingungen = (TextView) findViewById(R.id.lbZuBedingungen);
        tbBenutzername = (EditText) findViewById(R.id.tbBenutzername);
    }

    // Hilfsmethode zum initializieren des Inhalts der App
    private void initContent() {
        // Kept as an Activity so the listeners can reach both the activity and its application
        // context.
        context = this;
    }

    // Mehode welche das Verhalten beim Start von LosGehts beeinflusst
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_los_gehts);
        initViews();
        initContent();

        // Setzt einen clickListener für das Button mID:btnLosGehts
        // Bei setzen des Benutzernamens Start der Seite Menue,
        // Beenden von dieser Seite und Hinweis bei leerem Textfeld
        btnLosGehts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any text with at least one character passes, including text made only of spaces.
                if (tbBenutzername.getText().toString().length() > 0) {
                    // The name is saved before Menue starts, because Menue.checkFirstTime sends
                    // the user back here while Identity.getBenutzername returns null.
                    Identity.setBentzername(tbBenutzername.getText().toString(),
                            context.getApplicationContext());
                    Intent menue = new Intent(context.getApplicationContext(), Menue.class);
                    startActivity(menue);
                    // Closing this screen keeps Back in Menue from returning to name entry.
                    finish();
                } else {
                    // On empty input the screen stays open and only a short hint is shown.
                    CharSequence text = getString(R.string.setzeEinBenutzernae);
                    Toast.makeText(context.getApplicationContext(), text,
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Setzt einen clickListener für das Label mID:lbZuBedingungen
        // Start der Seite Bedingungen
        lbZuBedingungen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This screen is not finished, so Back returns here with the typed name still in
                // place.
                Intent bedingungen = new Intent(context, Bedingungen.class);
                startActivity(bedingungen);
            }
        });
    }
}
