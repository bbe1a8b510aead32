/*
 * Robolectric test of the path from a boot broadcast to polling: the broadcast makes the app start
 * the Verbindung and PollNachrichten services in that order, a PollNachrichten start with a due
 * chat schedules a repeating RTC_WAKEUP alarm, and a later Menue.NORMALERSTART broadcast with no
 * active network cancels that alarm and stops PollNachrichten. The chats table, the alarm manager
 * and the started-service queue all belong to the one Robolectric application, so the test starts
 * from TestHilfe.zuruecksetzen.
 */
package de.evvinix.gemo;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import de.evvinix.gemo.Receivers.AutoStart;
import de.evvinix.gemo.database.Save;
import de.evvinix.gemo.services.PollNachrichten;
import de.evvinix.gemo.services.Verbindung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The boot broadcast starts both services, polling sets the alarm, no network stops it. */
@RunWith(RobolectricTestRunner.class)
public class AutoStartTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        TestHilfe.zuruecksetzen();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void bootStartetDieDiensteUndDasPollenOhneNetzHoertEsAuf() throws Exception {
        // a chat that is due, so that polling has something to do
        Save.getDB(app).insert("chats", null, MenueTest.chatZeile("Köln Hbf", "3",
                System.currentTimeMillis() / 1000 + 3 * 3600, null));

        // setPackage limits the broadcast to this app's own receivers.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        // Receivers run on the main looper, so it has to be idled before the started-service queue
        // holds anything.
        ShadowLooper.idleMainLooper();
        Intent verbindung = shadowOf(app).getNextStartedService();
        assertEquals(Verbindung.class.getName(), verbindung.getComponent().getClassName());
        // getNextStartedService hands out starts in the order they happened, so these two checks
        // also fix Verbindung as the first start.
        Intent poll = shadowOf(app).getNextStartedService();
        assertEquals(PollNachrichten.class.getName(), poll.getComponent().getClassName());

        // Android runs the service that the receiver started
        Robolectric.buildService(PollNachrichten.class, poll).create().startCommand(0, 1);
        ShadowAlarmManager alarme = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarme.getNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // The expected interval is AutoStart.getIntervall() raised to at least one minute: a value
        // of 30000 ms would be expected as 60000, and 300000 ms as 300000.
        assertEquals(AutoStart.getIntervall() < 60000 ? 60000 : AutoStart.getIntervall(), alarm.getIntervalMs());

        // With no active network info the app sees itself offline when the next broadcast arrives.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(Menue.NORMALERSTART).setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();
        assertNull(alarme.getNextScheduledAlarm());
        assertEquals(PollNachrichten.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
