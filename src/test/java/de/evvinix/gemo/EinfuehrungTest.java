/*
 * Robolectric tests of the first-start screens. A Menue with no stored user forwards to Willkommen
 * and finishes; after 15 seconds of main-looper time Willkommen has stored the splash flag and a
 * 2048-bit RSA key and started HierBleiben. HierBleiben either opens a browser or records that the
 * app will be used and moves on to LosGehts, which leads to Menue only once a name is entered.
 * Each test starts from TestHilfe.zuruecksetzen and creates just the user state its screen needs.
 */
package de.evvinix.gemo;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.security.interfaces.RSAPublicKey;
import java.util.concurrent.TimeUnit;

import de.evvinix.gemo.database.Identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The first start leads a new user through Willkommen, HierBleiben and LosGehts. */
@RunWith(RobolectricTestRunner.class)
public class EinfuehrungTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        TestHilfe.zuruecksetzen();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void neuerNutzerSiehtWillkommenUndBekommtNach15SekundenSeinSchluesselpaar() {
        Menue menue = Robolectric.buildActivity(Menue.class).setup().get();
        // Menue started Willkommen and finished itself, since no user exists after the reset.
        Intent next = shadowOf(menue).getNextStartedActivity();
        assertEquals(Willkommen.class.getName(), next.getComponent().getClassName());
        assertTrue(menue.isFinishing());

        Willkommen willkommen = Robolectric.buildActivity(Willkommen.class, next).setup().get();
        // Fourteen seconds of looper time are one short of the delay, so neither the splash flag
        // nor the next screen may exist yet.
        ShadowLooper.idleMainLooper(14, TimeUnit.SECONDS);
        assertFalse(Identity.getSplash(app));
        assertNull(shadowOf(willkommen).getNextStartedActivity());

        // The fifteenth second runs Willkommen's delayed step.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(Identity.getSplash(app));
        assertEquals(HierBleiben.class.getName(),
                shadowOf(willkommen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(willkommen.isFinishing());
        // The stored public key must be RSA with a 2048-bit modulus.
        assertEquals(2048, ((RSAPublicKey) Identity.getPublicKey(app)).getModulus().bitLength());
        assertEquals(0, TestHilfe.offeneCursor());
    }

    @Test
    public void hierBleibenMerktSichDieWahlOderOeffnetDenBrowser() throws Exception {
        TestHilfe.schluesselAnlegen();
        HierBleiben browser = Robolectric.buildActivity(HierBleiben.class).setup().get();
        // The browser button starts an ACTION_VIEW intent for a web address, finishes the screen
        // and leaves Willbenutzen false.
        browser.findViewById(R.id.btnZumCarSharingDienst).performClick();
        Intent web = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Uri.parse("http://www.carsharing-dienst.example/"), web.getData());
        assertTrue(browser.isFinishing());
        assertFalse(Identity.getWillbenutzen(app));

        HierBleiben bleiben = Robolectric.buildActivity(HierBleiben.class).setup().get();
        // The other button records Willbenutzen as true and goes on to LosGehts.
        bleiben.findViewById(R.id.btnDieseAppNutzen).performClick();
        assertEquals(LosGehts.class.getName(),
                shadowOf(bleiben).getNextStartedActivity().getComponent().getClassName());
        assertTrue(bleiben.isFinishing());
        assertTrue(Identity.getWillbenutzen(app));
    }

    @Test
    public void losGehtsVerlangtEinenNamenUndFuehrtZumMenue() throws Exception {
        // The user exists but with an empty name, which LosGehts must refuse.
        TestHilfe.nutzerAnlegen("");
        ActivityController<LosGehts> controller = Robolectric.buildActivity(LosGehts.class).setup();
        LosGehts losGehts = controller.get();
        View los = losGehts.findViewById(R.id.btnLosGehts);

        // An empty name shows the setzeEinBenutzernae toast, and the screen neither finishes nor
        // starts another.
        los.performClick();
        assertEquals(app.getString(R.string.setzeEinBenutzernae), ShadowToast.getTextOfLatestToast());
        assertFalse(losGehts.isFinishing());
        assertNull(shadowOf(losGehts).getNextStartedActivity());

        // The terms label opens Bedingungen even while no name is set.
        losGehts.findViewById(R.id.lbZuBedingungen).performClick();
        assertEquals(Bedingungen.class.getName(),
                shadowOf(losGehts).getNextStartedActivity().getComponent().getClassName());

        ((EditText) losGehts.findViewById(R.id.tbBenutzername)).setText("Anna");
        // With a name entered, the same button stores it, opens Menue and finishes.
        los.performClick();
        assertEquals("Anna", Identity.getBenutzername(app));
        assertEquals(Menue.class.getName(),
                shadowOf(losGehts).getNextStartedActivity().getComponent().getClassName());
        assertTrue(losGehts.isFinishing());
    }
}
