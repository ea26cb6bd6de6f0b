/*
 * Reads the switch settings and account from the "settings" preferences and stops early when the
 * switch ip or port is unusable. Otherwise it reads the saved subscription list, then starts
 * contact loading and the SIPProvider, each on its own thread. Results are shared through static
 * fields. contactBook stays null until loading ends, then it is set and announced under
 * contactLock, so readers must wait on that lock while it is null. onDestroy stops the provider.
 */
package com.elvalio.itelmobiledialer.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.IBinder;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.Account;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.Settings;

import java.io.ObjectInputStream;
import java.util.ArrayList;

/**
 * The service the host starts: it loads the settings, the account, the saved contact list and the
 * phone's contacts, and runs the SIPProvider until it is destroyed.
 */
public class DialerService extends Service
{
    public static final String PREFS = "settings";
    /**
     * Static and volatile: null while loading, reset in every onCreate.
     */
    public static volatile ContactBook contactBook;
    public static final Object contactLock = new Object();
    /** The numbers subscribed when the list was last saved, from LAST_CONTACT.txt. */
    public static ArrayList<String> lastContacts;

    /**
     * Stays null when onCreate returned early. It is package-private so the example can read
     * presenceStore.
     */
    SIPProvider provider;

    @Override
    public IBinder onBind(Intent paramIntent)
    {
        // Null return: the service is only started, never bound.
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        Settings settings = new Settings(prefs.getString("switchIp", ""), prefs.getInt("switchPort", 0),
                prefs.getString("transport", "udp"), prefs.getInt("byteSaver", 0), prefs.getInt("headerLength", 0));
        // For example, switchPort 0 (the default when nothing is saved) or 70000 fails. provider
        // then stays null, so onDestroy skips stop().
        if (settings.invalidSwitchIpAndPort())
        {
            Log.e("DialerService", "No valid switch ip and port in the settings, so nothing is started");
            return;
        }
        lastContacts = readLastContacts();
        // Clearing the static field before loading starts keeps readers from taking a book left by
        // an earlier service instance.
        contactBook = null;
        new Thread(this::loadContacts).start();
        this.provider = new SIPProvider(this, settings, new Account(prefs.getString("username", ""), prefs.getString("password", "")));
        // The provider may start before the contact book is ready, so anything that needs the book
        // waits on contactLock.
        new Thread(this.provider::start).start();
    }

    @Override
    public void onDestroy()
    {
        if (this.provider != null)
            this.provider.stop();
        super.onDestroy();
    }

    @SuppressWarnings("unchecked")
    private ArrayList<String> readLastContacts()
    {
        // A missing file and an unreadable one both give null, so readers of lastContacts must
        // handle null.
        if (!getFileStreamPath("LAST_CONTACT.txt").exists())
            return null;
        try (ObjectInputStream in = new ObjectInputStream(openFileInput("LAST_CONTACT.txt")))
        {
            // At run time the cast checks only for ArrayList. Another stored type throws
            // ClassCastException, which the catch below turns into null.
            return (ArrayList<String>) in.readObject();
        }
        catch (Exception localException)
        {
            Log.e("DialerService", "Could not read LAST_CONTACT.txt: " + localException);
            return null;
        }
    }

    /** Reads the phone's numbers and names, then hands the book to whoever waits on contactLock. */
    private void loadContacts()
    {
        ContactBook book = new ContactBook();
        try (Cursor cursor = getContentResolver().query(Phone.CONTENT_URI, new String[] { Phone.NUMBER, Phone.DISPLAY_NAME }, null, null, null))
        {
            // A null cursor or a failed query still publishes the book, possibly empty or partial,
            // so waiters on contactLock are always woken.
            while ((cursor != null) && (cursor.moveToNext()))
                book.add(cursor.getString(0), cursor.getString(1));
        }
        catch (Exception localException)
        {
            Log.e("DialerService", "Could not read the contacts: " + localException);
        }
        synchronized (contactLock)
        {
            contactBook = book;
            contactLock.notifyAll();
        }
    }
}
