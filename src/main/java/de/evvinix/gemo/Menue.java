/*
 * Acts as the app's main screen: it lists the chats, opens a chat on tap or from a CHAT_ID extra,
 * and offers menu entries for reporting a ride and the about page. Before building the list,
 * checkFirstTime checks the stored setup state in Identity and sends the user to Willkommen,
 * HierBleiben or LosGehts for the first step still missing. Each creation and resume calls
 * AutoStart.restart. The static isInForeground flag tracks whether this screen is between onResume
 * and onPause.
 */
package de.evvinix.gemo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ScrollView;

import de.evvinix.gemo.Adapters.ChatListeAdapter;
import de.evvinix.gemo.Receivers.AutoStart;
import de.evvinix.gemo.database.ChatPacket;
import de.evvinix.gemo.database.Identity;
import de.evvinix.gemo.services.PollNachrichten;

public class Menue extends AppCompatActivity {

    /**
     * Request code of the PendingIntent that AutoStart's poll alarm starts PollNachrichten with.
     */
    public final static int POLLNACHRICHTEN = 12398755;
    public static final String NORMALERSTART = "de.evvinix.gemo.normalerstart";
    public static final String CHAT_ID = "de.evvinix.gemo.chatid";
    public static final String CHATS = "de.evvinix.gemo.save.chats";
    public static final String SAVE = "de.evvinix.gemo.save";
    public static final String ERSTEMAL = "de.evvinix.gemo.save.erstemal";

    /**
     * True only between onResume and onPause; it is static, so it keeps the last value even after
     * this Activity is destroyed.
     */
    public static boolean isInForeground;

    ListView lvChats;

    public static ChatListeAdapter clAdapter;
    public static Activity context;
    public static ScrollView svHowToUse;

    // Hilfsmethode zum initializieren der Views
    private void initViews() {
        lvChats = (ListView) findViewById(R.id.lvChats);
        svHowToUse = (ScrollView) findViewById(R.id.svHowToUse);
    }

    // Hilfsmethode zum initializieren des Inhalts der App
    private void initContent() {
        context = this;
        // The NORMALERSTART broadcast is sent only while PollNachrichten has no context set;
        // otherwise only the restart below runs.
        if (PollNachrichten.context == null) {
            Intent intent = new Intent();
            intent.setAction(NORMALERSTART);
            sendBroadcast(intent);
        }
        AutoStart.restart(context.getApplicationContext());
        clAdapter = new ChatListeAdapter();
        lvChats.setAdapter(clAdapter);
        // With no chats, the how-to-use scroll view is made visible instead of leaving an empty
        // list.
        if(clAdapter.getCount() == 0) {
            svHowToUse.setVisibility(View.VISIBLE);
            svHowToUse.postInvalidate();
        }
        Intent intent = getIntent();
        // The -1 default means "no chat requested", so a launch without CHAT_ID just shows the
        // list, while for example CHAT_ID 7 opens Chat for chat 7 on top of it.
        int chatId = intent.getIntExtra(CHAT_ID, -1);
        if (chatId != -1) {
            Intent chat = new Intent(context, Chat.class);
            chat.putExtra(Menue.CHAT_ID, chatId);
            startActivity(chat);
        }
    }

    // Hilfsmethode zum anzeigen der Willkommenseite bzw. Setzen des Besnutzernames
    private void checkFirstTime() {
        // The checks run in setup order (splash, then the stay-or-leave choice, then the user
        // name), so only the first missing step is started. finish() does not return from this
        // method, so onCreate still runs initViews and initContent afterwards.
        if (Identity.getSplash(getApplicationContext()) == false) {
            Intent wellcome = new Intent(this, Willkommen.class);
            startActivity(wellcome);
            this.finish();
        } else if (Identity.getWillbenutzen(getApplicationContext()) == false) {
            Intent bleiben = new Intent(this, HierBleiben.class);
            startActivity(bleiben);
            this.finish();
        } else if (Identity.getBenutzername(getApplicationContext()) == null) {
            Intent los = new Intent(this, LosGehts.class);
            startActivity(los);
            this.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menue);
        checkFirstTime();
        initViews();
        initContent();

        lvChats.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // The position is first mapped to an id by the adapter, and that id is used to
                // fetch the ChatPacket.
                ChatPacket chat = clAdapter.getItem((int) clAdapter.getItemId(position));
                // Chats whose connection was not found ignore the tap and do not open.
                if (chat.verbindung.found) {
                    view.setSelected(true);
                    Intent chatspace = new Intent(context, Chat.class);
                    chatspace.putExtra(Menue.CHAT_ID, chat.id);
                    startActivity(chatspace);
                }
            }
        });
    }

    // Methode welche das Optionsmenü aus menu_menue aufbaut.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_menue, menu);
        return true;
    }

    // Methode welche das Verhalten bei einem Klick auf ein Item im
    // Optionsmenü regelt.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled entries return true; any other item falls through to the superclass result.
        switch (item.getItemId()) {

            case R.id.abFahrtMelden:
                Intent fahrtMelden = new Intent(context, FahrtMelden.class);
                startActivity(fahrtMelden);
                break;

            case R.id.menuAbout:
                Intent about = new Intent(context, About.class);
                startActivity(about);
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        isInForeground = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        isInForeground = true;
        // PollNachrichten may have deleted chats while the list was in the background
        ((ChatListeAdapter) lvChats.getAdapter()).notifyDataSetChanged();
        // Restarting here as well as in initContent keeps the poll alarm set whenever the list
        // comes back to the front.
        AutoStart.restart(context.getApplicationContext());
    }
}
