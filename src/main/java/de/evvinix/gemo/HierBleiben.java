package de.evvinix.gemo;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import de.evvinix.gemo.database.Identity;

/**
 * Second onboarding step: the user either continues in this app or is sent to the car-sharing
 * service's web page; either way this screen closes.
 */
public class HierBleiben extends AppCompatActivity {

    Button btnDieseAppNutzen;
    Button btnZumCarSharingDienst;
    Context context;

    // Hilfsmethode zum initializieren der Views
    private void initViews() {
        btnDieseAppNutzen = (Button) findViewById(R.id.btnDieseAppNutzen);
        btnZumCarSharingDienst = (Button) findViewById(R.id.btnZumCarSharingDienst);
    }

    // Hilfsmethode zum initializieren des Inhalts der App
    private void initContent() {
        // Stored so the anonymous click listeners below can reach the activity as a Context.
        context = this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hier_bleiben);
        initViews();
        initContent();

        // Setzt einen clickListener für das Button mID:btnDieseAppNutzen
        // Merkt sich die Entscheidung und startet die Seite LosGehts.
        // Beenden von dieser Seite
        btnDieseAppNutzen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The choice is recorded before leaving, so that Menue.checkFirstTime no longer
                // routes back here once Identity.getWillbenutzen reports it.
                Identity.setHierBleiben(context.getApplicationContext());
                Intent losGehts = new Intent(context, LosGehts.class);
                startActivity(losGehts);
                // Finishing removes this screen from the back stack, so Back from LosGehts does
                // not return to the choice.
                finish();
            }
        });

        // Setzt einen clickListener für das Button mID:btnZumCarSharingDienst
        // Er Startet den Browser und läd die Seite des Car-Sharing-Dienstes im Browser
        // und beendet diese AppSeite
        btnZumCarSharingDienst.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_VIEW leaves the choice of app to the system; if no app can handle the
                // URI, startActivity throws before finish() runs.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://www.carsharing-dienst.example/"));
                startActivity(browserIntent);
                // The choice is not recorded on this path, so the next start of Menue shows this
                // screen again.
                finish();
            }
        });
    }
}
