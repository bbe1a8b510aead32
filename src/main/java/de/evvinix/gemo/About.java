package de.evvinix.gemo;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Screen that only shows the activity_about layout; Menue's options menu opens it.
 */
public class About extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // AppCompat requires super.onCreate to run before the layout is set.
        setContentView(R.layout.activity_about);
    }

}
