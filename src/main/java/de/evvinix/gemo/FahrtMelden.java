/*
 * Collects a journey for submission: departure and arrival station, platform, time and date, and
 * whether the user offers or needs help. Stations come back from StationWaehlen through
 * onActivityResult, which also starts a LookupTracks for the chosen station. Platforms are taken
 * from two spinners whose adapters start empty, and times and dates from picker dialogs that
 * rewrite the matching int fields and button labels. initContet presets departure to the next full
 * hour and arrival one hour later. Both submit buttons build calendars from the int fields and
 * check them in testFelder, then create one AddConNode for departure and one for arrival and close
 * the screen.
 */
package de.evvinix.gemo;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import de.evvinix.gemo.API.AutocompleteResponse;
import de.evvinix.gemo.Threads.AddConNode;
import de.evvinix.gemo.Threads.LookupTracks;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class FahrtMelden extends AppCompatActivity {
    /**
     * Extra key under which the chosen station is read back in onActivityResult.
     */
    public static final String STATION_EXTRA = "de.evvinix.gemo.station";
    /**
     * Request codes that let onActivityResult tell the departure pick (1) from the arrival pick
     * (2).
     */
    static final int STATION_VON_RESULT = 1;
    static final int STATION_NACH_RESULT = 2;
    /**
     * Set to the current instance in initContet; the click handlers use it for dialogs, toasts and
     * intents.
     */
    public static Activity context;
    public static SimpleDateFormat timeFormatter;
    public static SimpleDateFormat dateFormatter;
    /**
     * Platform texts last selected in the spinners; they are static and written only by the
     * spinner listeners.
     */
    public static String gleisVon;
    public static String gleisNach;
    /**
     * Chosen stations; each is null until a pick returns RESULT_OK, and testFelder rejects
     * submission while either is null.
     */
    AutocompleteResponse stationVon;
    AutocompleteResponse stationNach;
    Spinner ddGleisVon;
    Spinner ddGleisNach;
    Button btnStationVon;
    Button btnStationNach;
    Button btnAbfahrtZeit;
    Button btnAnkunftZeit;
    Button btnAbfahrtDatum;
    Button btnAnkunftDatum;
    Button btnHelfen;
    Button btnHilfeBrauchen;
    public static ArrayAdapter<CharSequence> adapterGleisVon;
    public static ArrayAdapter<CharSequence> adapterGleisNach;
    /**
     * Departure and arrival split into int parts in Calendar convention, with months 0 to 11;
     * every picker callback and both submit handlers rebuild a GregorianCalendar from them.
     */
    int abfahrtsZeitHour;
    int abfahrtsZeitMin;
    int ankunftsZeitHour;
    int ankunftsZeitMin;
    int abfahrtsDatumDay;
    int abfahrtsDatumMonth;
    int abfahrtsDatumYear;
    int ankunftsDatumDay;
    int ankunftsDatumMonth;
    int ankunftsDatumYear;

    private void initViews(){
        btnStationVon = (Button) findViewById(R.id.btnStationVon);
        btnStationNach = (Button) findViewById(R.id.btnStationNach);
        btnAbfahrtZeit = (Button) findViewById(R.id.btnAbfahrtZeit);
        btnAnkunftZeit = (Button) findViewById(R.id.btnAnkunftZeit);
        btnAbfahrtDatum = (Button) findViewById(R.id.btnAbfahrtDatum);
        btnAnkunftDatum = (Button) findViewById(R.id.btnAnkunftDatum);
        btnHelfen = (Button) findViewById(R.id.btnHelfen);
        btnHilfeBrauchen = (Button) findViewById(R.id.btnHilfeBrauchen);
        ddGleisVon = (Spinner) findViewById(R.id.ddGleisVon);
        ddGleisNach = (Spinner) findViewById(R.id.ddGleisNach);
    }
    /**
     * Sets the shared formatters and presets departure and arrival from the current time, rolling
     * over day, month and year. It then writes the button labels and attaches empty platform
     * adapters to both spinners.
     */
    private void initContet(){
        context = this;
        final String TIME_FORMAT = "HH:mm";
        // "HH:mm" gives 24-hour labels such as 07:00; the date format gives the short weekday
        // followed by dd.MM.yyyy.
        timeFormatter = new SimpleDateFormat(TIME_FORMAT);
        final String DATE_FORMAT = "EE dd.MM.yyyy";
        dateFormatter = new SimpleDateFormat(DATE_FORMAT);
        Calendar mcurrentTime = Calendar.getInstance();
        int hour  = mcurrentTime.get(Calendar.HOUR_OF_DAY);
        int day   = mcurrentTime.get(Calendar.DAY_OF_MONTH);
        int month = mcurrentTime.get(Calendar.MONTH);
        int year  = mcurrentTime.get(Calendar.YEAR);
        // Number of days in the current month, used to decide when the next day rolls over into
        // the next month.
        int max_days = mcurrentTime.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Departure is the next full hour. At hour 23 it becomes 0 on the following day, which may
        // also roll the month (11 to 0) and the year.
        abfahrtsZeitHour = (hour < 23) ? hour + 1 : 0;
        abfahrtsZeitMin = 0;
        abfahrtsDatumDay = (hour < 23) ? day : (day < max_days) ? day + 1 : 1;
        abfahrtsDatumMonth = (hour < 23) ? month : (day < max_days) ? month : (month < 11)? month + 1 : 0;
        abfahrtsDatumYear = (hour < 23) ? year : (day < max_days) ?  year : (month < 11) ?  year : year + 1;
        // Arrival is two hours ahead: hour 22 gives 0 and hour 23 gives 1, both on the following
        // day. Example: 22:40 on the last day of month 11 gives departure 23:00 that day and
        // arrival 0:00 on day 1 of month 0 of the next year.
        ankunftsZeitHour = (hour < 22) ? hour + 2 : (hour < 23) ? 0 : 1;
        ankunftsZeitMin = 0;
        ankunftsDatumDay = (hour < 22) ? day : (day < max_days) ? day + 1 : 1;
        ankunftsDatumMonth = (hour < 22) ? month : (day < max_days) ? month : (month < 11)? month + 1 : 0;
        ankunftsDatumYear = (hour < 22) ? year : (day < max_days) ?  year : (month < 11) ?  year : year + 1;

        // Minutes are 0, so both presets sit on a full hour in the default time zone.
        Date abfahrtDate = new GregorianCalendar(abfahrtsDatumYear, abfahrtsDatumMonth , abfahrtsDatumDay , abfahrtsZeitHour, abfahrtsZeitMin).getTime();
        Date ankunftDate = new GregorianCalendar(ankunftsDatumYear, ankunftsDatumMonth , ankunftsDatumDay , ankunftsZeitHour, ankunftsZeitMin).getTime();

        btnAbfahrtZeit.setText(getString(R.string.lbUm) + " " + timeFormatter.format(abfahrtDate));
        btnAnkunftZeit.setText(getString(R.string.lbUm) + " " + timeFormatter.format(ankunftDate));

        btnAbfahrtDatum.setText(getString(R.string.lbAm) + " " + dateFormatter.format(abfahrtDate));
        btnAnkunftDatum.setText(getString(R.string.lbAm) + " " + dateFormatter.format(ankunftDate));

        // Both spinner adapters start with no items and are public static.
        adapterGleisVon = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_dropdown_item);
        adapterGleisNach = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_dropdown_item);
        adapterGleisVon.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        adapterGleisNach.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ddGleisVon.setAdapter(adapterGleisVon);
        ddGleisNach.setAdapter(adapterGleisNach);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fahrt_melden);

        initViews();
        initContet();

        // Opens StationWaehlen with a departure title; its result arrives in onActivityResult
        // under STATION_VON_RESULT.
        btnStationVon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, StationWaehlen.class);
                intent.putExtra(StationWaehlen.TITEL_EXTRA, getString(R.string.titAbfahrtsStationWaehlen));
                startActivityForResult(intent, STATION_VON_RESULT);
            }
        });

        // Same as the departure pick, but with the arrival title and STATION_NACH_RESULT.
        btnStationNach.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, StationWaehlen.class);
                intent.putExtra(StationWaehlen.TITEL_EXTRA, getString(R.string.titAnkunftsStationWaehlen));
                startActivityForResult(intent, STATION_NACH_RESULT);
            }
        });

        btnAbfahrtZeit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerDialog mTimePicker;
                // The dialog starts at the stored time in 24-hour mode. On confirm only the hour
                // and minute fields change, and the label is rebuilt with the stored date.
                mTimePicker = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                        abfahrtsZeitHour = selectedHour;
                        abfahrtsZeitMin = selectedMinute;
                        Date abfahrtDate = new GregorianCalendar(abfahrtsDatumYear, abfahrtsDatumMonth, abfahrtsDatumDay, abfahrtsZeitHour, abfahrtsZeitMin).getTime();
                        btnAbfahrtZeit.setText(getString(R.string.lbUm) + " " + timeFormatter.format(abfahrtDate));
                    }
                }, abfahrtsZeitHour, abfahrtsZeitMin, true);//Yes 24 hour time

                mTimePicker.setTitle(getString(R.string.dilgAbfahrtZeit));
                mTimePicker.show();
            }
        });

        btnAnkunftZeit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerDialog mTimePicker;
                // Same flow as the departure time dialog, writing the arrival fields.
                mTimePicker = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                        ankunftsZeitHour = selectedHour;
                        ankunftsZeitMin = selectedMinute;
                        Date ankunftDate = new GregorianCalendar(ankunftsDatumYear, ankunftsDatumMonth, ankunftsDatumDay, ankunftsZeitHour, ankunftsZeitMin).getTime();
                        btnAnkunftZeit.setText(getString(R.string.lbUm) + " " + timeFormatter.format(ankunftDate));
                    }
                }, ankunftsZeitHour, ankunftsZeitMin, true);//Yes 24 hour time

                mTimePicker.setTitle(getString(R.string.dilgAnkunftZeit));
                mTimePicker.show();

            }
        });

        btnAbfahrtDatum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                DatePickerDialog mDatePicker;
                // DatePickerDialog reports monthOfYear 0-based like Calendar, so the values go
                // straight into the fields; the stored hour and minute stay as they are.
                mDatePicker = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        abfahrtsDatumYear = year;
                        abfahrtsDatumMonth = monthOfYear;
                        abfahrtsDatumDay = dayOfMonth;
                        Date abfahrtDate = new GregorianCalendar(abfahrtsDatumYear, abfahrtsDatumMonth, abfahrtsDatumDay, abfahrtsZeitHour, abfahrtsZeitMin).getTime();
                        btnAbfahrtDatum.setText(getString(R.string.lbAm) + " " + dateFormatter.format(abfahrtDate));
                    }
                }, abfahrtsDatumYear, abfahrtsDatumMonth, abfahrtsDatumDay);
                mDatePicker.setTitle(getString(R.string.dilgAbfahrtDatum));
                mDatePicker.show();
            }
        });
        btnAnkunftDatum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog mDatePicker;
                // Mirrors the departure date dialog for the arrival fields.
                mDatePicker = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        ankunftsDatumYear = year;
                        ankunftsDatumMonth = monthOfYear;
                        ankunftsDatumDay = dayOfMonth;
                        Date ankunftDate = new GregorianCalendar(ankunftsDatumYear, ankunftsDatumMonth, ankunftsDatumDay, ankunftsZeitHour, ankunftsZeitMin).getTime();
                        btnAnkunftDatum.setText(getString(R.string.lbAm) + " " + dateFormatter.format(ankunftDate));
                    }
                }, ankunftsDatumYear, ankunftsDatumMonth, ankunftsDatumDay);
                mDatePicker.setTitle(getString(R.string.dilgAnkunftDatum));
                mDatePicker.show();

            }
        });
        btnHelfen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GregorianCalendar abfahrtDate = new GregorianCalendar(abfahrtsDatumYear, abfahrtsDatumMonth, abfahrtsDatumDay, abfahrtsZeitHour, abfahrtsZeitMin);
                GregorianCalendar ankunftDate = new GregorianCalendar(ankunftsDatumYear, ankunftsDatumMonth, ankunftsDatumDay, ankunftsZeitHour, ankunftsZeitMin);
                // Seconds since the epoch come from integer division of the milliseconds; a 08:00
                // departure and a 10:00 arrival on the same day differ by 7200.
                long abfahrtDateStemp = abfahrtDate.getTimeInMillis() / 1000;
                long ankunftDateStemp = ankunftDate.getTimeInMillis() / 1000;
                // When testFelder fails, nothing is sent and the screen stays open; testFelder has
                // already shown the reason.
                if (testFelder(abfahrtDate.getTime(), ankunftDate.getTime())) {
                    // Two nodes per report. The third argument is true from this button and false
                    // from btnHilfeBrauchen; the fifth is true for the departure node and false
                    // for the arrival node.
                    new AddConNode(stationVon, abfahrtDateStemp, true, gleisVon, true, context.getApplicationContext());
                    new AddConNode(stationNach, ankunftDateStemp, true, gleisNach, false, context.getApplicationContext());
                    finish();
                }
            }
        });

        btnHilfeBrauchen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GregorianCalendar abfahrtDate = new GregorianCalendar(abfahrtsDatumYear, abfahrtsDatumMonth, abfahrtsDatumDay, abfahrtsZeitHour, abfahrtsZeitMin);
                GregorianCalendar ankunftDate = new GregorianCalendar(ankunftsDatumYear, ankunftsDatumMonth, ankunftsDatumDay, ankunftsZeitHour, ankunftsZeitMin);
                long abfahrtDateStemp = abfahrtDate.getTimeInMillis() / 1000;
                long ankunftDateStemp = ankunftDate.getTimeInMillis() / 1000;
                if (testFelder(abfahrtDate.getTime(), ankunftDate.getTime())) {
                    // Same as btnHelfen, except the third argument is false.
                    new AddConNode(stationVon, abfahrtDateStemp, false, gleisVon, true, context.getApplicationContext());
                    new AddConNode(stationNach, ankunftDateStemp, false, gleisNach, false, context.getApplicationContext());
                    finish();
                }
            }
        });

        ddGleisVon.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent,
                                       View view, int position, long id) {

                // Stores the chosen platform as text; it is passed as-is to AddConNode on submit.
                gleisVon = parent.getItemAtPosition(position).toString();
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        ddGleisNach.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent,
                                       View view, int position, long id) {

                // Arrival counterpart of gleisVon, written only here.
                gleisNach = parent.getItemAtPosition(position).toString();
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;

        // Handle item selection
        switch (item.getItemId()) {
            // The home button closes the form without submitting.
            case android.R.id.home:
                finish();
                break;

            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }
    /**
     * Checks in order: departure strictly before arrival, departure not before the current minute,
     * departure station chosen, arrival station chosen. Only the first failing check shows its
     * toast, and true is returned only when all pass.
     */
    private boolean testFelder(Date abfahrtDate, Date ankunftDate) {
        // Equal times fail too: a departure of 10:00 and an arrival of 10:00 give compareTo 0 and
        // the AbfahrtNachAnkunft toast.
        if (abfahrtDate.compareTo(ankunftDate) < 0) {
            Calendar mcurrentTime = Calendar.getInstance();
            int minutes = mcurrentTime.get(Calendar.MINUTE);
            int hour  = mcurrentTime.get(Calendar.HOUR_OF_DAY);
            int day   = mcurrentTime.get(Calendar.DAY_OF_MONTH);
            int month = mcurrentTime.get(Calendar.MONTH);
            int year  = mcurrentTime.get(Calendar.YEAR);
            // Current time truncated to the minute, so a departure set to the present minute still
            // passes.
            Date aktDate = new GregorianCalendar(year, month, day, hour, minutes).getTime();
            if (abfahrtDate.compareTo(aktDate) >= 0) {
                if (stationVon != null) {
                    if (stationNach != null) {
                        return true;
                    } else {
                        CharSequence text = getString(R.string.KeinAnkunft);
                        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    CharSequence text = getString(R.string.KeinAbfahrt);
                    Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
                }
            } else {
                CharSequence text = getString(R.string.AbfahrtInVergangenheit);
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }
        } else {
            CharSequence text = getString(R.string.AbfahrtNachAnkunft);
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    /**
     * Stores the returned station, appends its name to the matching button label and starts its
     * track lookup.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Prüfen, welche Anfrage wir beantworten
        if (requestCode == STATION_VON_RESULT) {
            if (resultCode == RESULT_OK) {
                // Cancelled results leave the previous station unchanged.
                stationVon = (AutocompleteResponse) data.getSerializableExtra(STATION_EXTRA);
                btnStationVon.setText(getString(R.string.btnStationVon) + " " + stationVon.name);
                // Starts a track lookup for the new station; true marks the departure side.
                new LookupTracks(stationVon.id, true, context.getApplicationContext());
            }
        } else if (requestCode == STATION_NACH_RESULT) {
            if (resultCode == RESULT_OK) {
                stationNach = (AutocompleteResponse) data.getSerializableExtra(STATION_EXTRA);
                btnStationNach.setText(getString(R.string.btnStationNach) + " " + stationNach.name);
                // false marks the arrival side for the track lookup.
                new LookupTracks(stationNach.id, false, context.getApplicationContext());
            }
        }
    }

}
