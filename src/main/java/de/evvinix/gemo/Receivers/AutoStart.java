/*
 * Starts the connection service and message polling when the receiver fires, and schedules
 * repeating PollNachrichten runs through AlarmManager. The static intervallState, kept between 0
 * and 20, is shared app-wide. Callers change it with kleinsterIntervall, naechsterIntervall or
 * setIntervall(int, Context), and each of these reschedules the alarm through the private
 * setIntervall(Context). stopPolling cancels that same alarm because it rebuilds a matching
 * PendingIntent with the same intent and request code.
 */
package de.evvinix.gemo.Receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import de.evvinix.gemo.Menue;
import de.evvinix.gemo.services.PollNachrichten;
import de.evvinix.gemo.services.Verbindung;

public class AutoStart extends WakefulBroadcastReceiver {


    public AutoStart() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        System.out.println("App wurde automatisch gestartet");
        Intent chatServer = new Intent(context, Verbindung.class);
        context.startService(chatServer);
        // Polling is started only when a network connection exists, while Verbindung is started
        // regardless.
        if(Verbindung.isNwConnected(context)) {
            AutoStart.restart(context);
        }

    }

    public static void restart(Context context) {
        Intent an = new Intent(context, PollNachrichten.class);
        context.startService(an);
    }

    /**
     * Starts at the slowest step, 20, and lives only in this static field.
     */
    public static int intervallState = 20;

    public static int getIntervall() {
        // Exponential curve in milliseconds: step 20 gives 1348.19·e^6.8 ≈ 1,210,000 ms (about 20
        // minutes), step 12 about 79,700 ms and step 11 about 56,800 ms.
        return (int)(1348.19 * Math.exp(0.34 * intervallState));
    }
    public static int getIntervall(int intervall) {
        return (int)(1348.19 * Math.exp(0.34 * intervall));
    }

    /**
     * Jumps to the fastest step; steps 0 to 11 all fall below 60,000 ms, so the scheduled alarm
     * uses the one-minute floor.
     */
    public static void kleinsterIntervall(Context context) {

        intervallState = 0;
        setIntervall(context);

    }

    /**
     * Slows polling by one step per call up to 20; once at 20 the alarm is not rescheduled.
     */
    public static void naechsterIntervall(Context context) {

        if(intervallState < 20) {
            intervallState++;
            setIntervall(context);
        }

    }

    /**
     * Clamps value into 1..20, so 0 or a negative value becomes 1, which still yields the
     * one-minute alarm.
     */
    public static void setIntervall(int value, Context context) {
        if(value <= 0) {
            intervallState = 1;
            setIntervall(context.getApplicationContext());
        } else if(value > 20) {
            intervallState = 20;
            setIntervall(context.getApplicationContext());
        } else {
            intervallState = value;
            setIntervall(context.getApplicationContext());
        }
    }

    public static void stopPolling(Context cntxt) {
        AlarmManager alarm = (AlarmManager) cntxt.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(cntxt, PollNachrichten.class);
        // FLAG_CANCEL_CURRENT, with the same intent and request code as setIntervall, gives a
        // PendingIntent that AlarmManager.cancel matches against the scheduled alarm.
        PendingIntent pendingIntent = PendingIntent.getService(cntxt,
                Menue.POLLNACHRICHTEN,
                intent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarm.cancel(pendingIntent);
        cntxt.stopService(new Intent(cntxt, PollNachrichten.class));
    }

    /**
     * With a null context this only logs. Otherwise the first trigger comes one interval from now,
     * not immediately, and both delay and period are raised to at least 60,000 ms.
     */
    private static void setIntervall(Context context) {

        if(context == null) {
            System.out.println("AutoStart setIntervall: Der Context wurde zerstört");
        } else {
        System.out.println("Poll Intervall wurde gesetzt:" + intervallState + "    " + (getIntervall() < 60*1000 ? 60*1000 : getIntervall()) + "    " + getIntervall());
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        final Intent intent = new Intent(context, PollNachrichten.class);
        // Same request code as stopPolling; FLAG_UPDATE_CURRENT replaces the existing
        // alarm instead of adding a second one.
        PendingIntent pendingIntent = PendingIntent.getService(context,
                                                               Menue.POLLNACHRICHTEN,
                                                               intent, PendingIntent.FLAG_UPDATE_CURRENT);
        long firstMillis = System.currentTimeMillis();
        // Intervall mindestens eine Minute; RTC_WAKEUP weckt das Telefon auf
        alarm.setRepeating(AlarmManager.RTC_WAKEUP, firstMillis + (getIntervall() < 60 * 1000 ? 60 * 1000 : getIntervall()),
                           getIntervall() < 60 * 1000 ? 60 * 1000 : getIntervall(),
                           pendingIntent);
    }
    }

}
