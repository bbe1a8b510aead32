/*
 * Shows a screen that only inflates the activity_bedingungen layout and has no logic of its own.
 */
package de.evvinix.gemo;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class Bedingungen extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bedingungen);
    }

}
