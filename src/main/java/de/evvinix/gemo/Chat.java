/*
 * Displays one chat and lets the user send messages in it. onCreate inflates the layout and binds
 * the views. initContent then resolves the chat from the CHAT_ID extra through Menue.clAdapter,
 * attaches a new ChatAdapter, cancels that chat's notification and picks the title. The send
 * listener is registered only when the chat's connection is found: it prefixes the text with "M",
 * wraps it with both tokens in a MessageSend and hands it to SendMsg. The public static fields
 * hold the most recently created chat screen, and isInForeground follows onResume and onPause.
 */
package de.evvinix.gemo;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import de.evvinix.gemo.API.MessageSend;
import de.evvinix.gemo.Adapters.ChatAdapter;
import de.evvinix.gemo.Receivers.AutoStart;
import de.evvinix.gemo.Threads.SendMsg;
import de.evvinix.gemo.database.ChatPacket;
import de.evvinix.gemo.database.Save;

import java.nio.charset.Charset;

public class Chat extends AppCompatActivity {
    public static ListView lvNachrichten;
    public static ChatAdapter adapter;
    /**
     * List position of this chat in Menue.clAdapter, or -1 when the launching intent carries no
     * CHAT_ID extra.
     */
    public static int chatId;
    /**
     * True only between onResume and onPause of a chat screen.
     */
    public static boolean isInForeground = false;
    public static Activity context;
    public static ChatPacket chatPacket;
    private final Charset UTF8_CHARSET = Charset.forName("UTF-8");
    private EditText tbNachricht;
    private Button btnSenden;

    private void initViews() {
        tbNachricht = (EditText) findViewById(R.id.tbNachricht);
        lvNachrichten = (ListView) findViewById(R.id.lvNachrichten);
        btnSenden = (Button) findViewById(R.id.btnSenden);
    }

    private void initContent() {
        context = this;
        chatId = getIntent().getIntExtra(Menue.CHAT_ID, -1);
        if (chatId == -1)
            finish();
        // chatId doubles as the item position in Menue.clAdapter, so the intent must carry a valid
        // position.
        chatPacket = Menue.clAdapter.getItem(chatId);
        adapter = new ChatAdapter();
        lvNachrichten.setAdapter(adapter);

        //Das Extra für die NotificationId verwenden um alle Notifications der ChatId zu entfernen
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(chatId);
        SQLiteDatabase dbCheck = Save.getDB(context.getApplicationContext());
        // Looks up the stored partner name of this chat by the packet's database id; the column
        // holds a UTF-8 blob.
        Cursor cursorBenutzername = dbCheck.rawQuery("Select bentzername FROM chats WHERE _id = " + chatPacket.id + ";", null);
        cursorBenutzername.moveToFirst();

        // Title rule: a non-empty stored name wins. A missing row, a null blob or an empty name
        // falls back to lbPartnerBrauchtHilfe when isHelping is set, else to lbPartnerHelfer.
        if (cursorBenutzername.getCount() > 0) {
            if (cursorBenutzername.getBlob(cursorBenutzername.getColumnIndexOrThrow("bentzername")) != null) {
                String benutzername = new String(cursorBenutzername.getBlob(cursorBenutzername.getColumnIndexOrThrow("bentzername")), UTF8_CHARSET);
                if (!benutzername.isEmpty()) setTitle(benutzername);
                else
                if (chatPacket.isHelping) setTitle(getString(R.string.lbPartnerBrauchtHilfe));
                else setTitle(getString(R.string.lbPartnerHelfer));
            } else {
                if (chatPacket.isHelping) setTitle(getString(R.string.lbPartnerBrauchtHilfe));
                else setTitle(getString(R.string.lbPartnerHelfer));
            }

        } else {
            if (chatPacket.isHelping) setTitle(getString(R.string.lbPartnerBrauchtHilfe));
            else setTitle(getString(R.string.lbPartnerHelfer));
        }
        cursorBenutzername.close();
        // Without a found connection the input stays disabled, matching onCreate, which then
        // registers no send listener.
        if (!this.chatPacket.verbindung.found){
            this.btnSenden.setEnabled(false);
            this.tbNachricht.setEnabled(false);
        }
        // Scrolls to the last row of the adapter.
        lvNachrichten.setSelection(lvNachrichten.getCount() - 1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        initViews();
        initContent();
        if (this.chatPacket.verbindung.found) {
            btnSenden.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Typing "Hallo" yields "MHallo". The emptiness check is on the raw field, so
                    // an empty field sends nothing even though the prefix alone would be
                    // non-empty.
                    String nachricht = "M" + tbNachricht.getText().toString();
                    if (!TextUtils.isEmpty(tbNachricht.getText().toString())) {
                        MessageSend chatNachricht = new MessageSend(chatPacket.verbindung.private_token,
                                chatPacket.verbindung.foreign_token,
                                nachricht);
                        new SendMsg(chatNachricht, chatPacket.id, context.getApplicationContext());
                        tbNachricht.setText("");
                    }
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;

        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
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
        // Calls AutoStart.restart with the application context on every return to the foreground.
        AutoStart.restart(context.getApplicationContext());
    }
}
