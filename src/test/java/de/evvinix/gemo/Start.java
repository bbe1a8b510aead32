/*
 * Launches the app as the Android launcher would, under Robolectric. It builds the launch activity
 * of the package. Then, while the current activity is finishing and has started another, it builds
 * that one. The screen that stays is reported on the real standard output, which is silenced in
 * the meantime: its class name, its title and each non-empty text of the visible views, depth
 * first.
 */
package de.evvinix.gemo;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.io.PrintStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android does: the MAIN/LAUNCHER activity of the manifest, followed to the
 * screen that it hands on to, which is then printed (README: mvn -q test -Dtest=Start).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        PrintStream ausgabe = System.out;
        System.setOut(new PrintStream(OutputStream.nullOutputStream()));
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = starte(intent);
        // Stops at the first activity that isn't finishing, or that finishes without starting
        // another; that activity is the one reported.
        for (Intent next; activity.isFinishing() && (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            activity = starte(next);
        }
        ausgabe.println("Aktivität: " + activity.getClass().getName());
        ausgabe.println("Titel: " + activity.getTitle());
        texte(activity.getWindow().getDecorView(), ausgabe);
        System.setOut(ausgabe);
    }

    private static Activity starte(Intent intent) {
        try {
            Class<? extends Activity> klasse = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(klasse, intent).setup().get();
            // Runs what setup posted to the main looper, so that a hand-off it queued has happened
            // before isFinishing is checked.
            ShadowLooper.idleMainLooper();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void texte(View view, PrintStream ausgabe) {
        // A view that isn't shown hides its whole subtree, so the walk stops here.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            ausgabe.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texte(((ViewGroup) view).getChildAt(i), ausgabe);
            }
        }
    }
}
