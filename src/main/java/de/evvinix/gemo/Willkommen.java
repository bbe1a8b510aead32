/*
 * Shows a splash screen and, after a fixed delay, creates the user's RSA key pair. The keys are
 * stored through Identity.setWillkommen, then HierBleiben is started and the splash closes. If RSA
 * is unavailable, a toast is shown and the splash stays open.
 */
package de.evvinix.gemo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import de.evvinix.gemo.database.Identity;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;

public class Willkommen extends AppCompatActivity {

    /**
     * The delay in milliseconds: 15000 ms keeps the splash visible for 15 seconds.
     */
    private static int SPLASH_TIME_OUT = 15000;

    Context context;

    // Hilfsmethode zum initializieren der Views
    private void initViews() {

    }

    // Hilfsmethode zum initializieren des Inhalts der App
    private void initContent() {
        context = this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_willkommen);
        initViews();
        initContent();

        // Handler() binds to the looper of the thread running onCreate, so run() and the key
        // generation execute on the UI thread after the delay.
        new Handler().postDelayed(new Runnable() {

            /*
             * Aktion, welche gemacht wird, wenn der Splash bildschirm abgelaufen ist
             */
            @Override
            public void run() {
                try {
                    KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
                    // A 2048-bit key size; generation happens only once the timer has expired.
                    keyGen.initialize(2048);
                    KeyPair keyPair = keyGen.genKeyPair();
                    PrivateKey privateKey = keyPair.getPrivate();
                    PublicKey publicKey = keyPair.getPublic();
                    // The keys are stored before HierBleiben starts, so the following setup
                    // screens run after the identity exists.
                    Identity.setWillkommen(publicKey, privateKey, context.getApplicationContext());
                    Intent intent = new Intent(context, HierBleiben.class);
                    startActivity(intent);

                    // Ende der Splash Activity
                    finish();
                } catch (NoSuchAlgorithmException e) {
                    // On failure nothing is stored and no next screen starts, so the user remains
                    // on the splash.
                    CharSequence text = getString(R.string.FehlerSchuessel);
                    Toast.makeText(context, text, Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
        }, SPLASH_TIME_OUT);
    }
}
