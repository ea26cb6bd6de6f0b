/*
 * The example start: gives the contacts stand-in its rows, writes the settings and account, starts
 * DialerService under Robolectric, lets it run, prints what it reached and destroys it. It carries
 * LAST_CONTACT.txt across runs in dialer.saved. The default test run skips it; the README shows it.
 */
package com.elvalio.itelmobiledialer.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.ContactsContract;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import stubs.ContactsStub;

/**
 * RobolectricTestRunner provides an application context, SharedPreferences and content providers
 * in the JVM, so DialerService can run here without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleStart
{
    @Test
    public void run() throws Exception
    {
        // Sending ShadowLog to stdout shows the service's Log lines during the wait, such as
        // REGISTER results and a refused signup.
        ShadowLog.stream = System.out;
        File saved = new File(System.getProperty("dialer.saved", "target/LAST_CONTACT.txt"));
        // Each Robolectric run starts with an empty files dir, so onCreate finds LAST_CONTACT.txt
        // only if it is copied in here first. Without a saved file, lastContacts stays null.
        File inApp = RuntimeEnvironment.getApplication().getFileStreamPath("LAST_CONTACT.txt");
        if (saved.exists())
            Files.copy(saved.toPath(), inApp.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // With the defaults the transport is udp on port 5060, with no header, byteSaver 0 and an
        // empty password. An empty password makes SIPProvider.start ask for an account instead of
        // registering.
        ServiceController<DialerService> dialer = start(System.getProperty("dialer.transport", "udp"),
                Integer.getInteger("dialer.port", 5060), Integer.getInteger("dialer.header", 0),
                Integer.getInteger("dialer.byteSaver", 0), System.getProperty("dialer.username", ""),
                System.getProperty("dialer.password", ""), System.getProperty("dialer.contacts", ""));
        // Contact loading and the provider run on their own threads, so the printout shows only
        // what they reached within dialer.seconds seconds (10 by default).
        Thread.sleep(1000L * Integer.getInteger("dialer.seconds", 10));
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(DialerService.PREFS, Context.MODE_PRIVATE);
        // provider is null when onCreate gave up on the switch port (for example dialer.port=0),
        // and then "-" is printed. The printed username and password show an account that auto
        // signup saved.
        System.out.println("registered: " + SIPProvider.registered + "\naccount in the settings: "
                + prefs.getString("username", "") + " / " + prefs.getString("password", "")
                + "\ncontacts online: " + (dialer.get().provider == null ? "-" : dialer.get().provider.presenceStore)
                + "\nsaved contact list: " + DialerService.lastContacts);
        // destroy runs onDestroy, which stops the provider before the file is copied back for the
        // next run.
        dialer.destroy();
        if (inApp.exists())
            Files.copy(inApp.toPath(), saved.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** contacts: number:name pairs, comma-separated. The switch is on this machine. */
    static ServiceController<DialerService> start(String transport, int port, int header, int byteSaver,
            String username, String password, String contacts)
    {
        // Registering ContactsStub under the contacts authority lets loadContacts' query on
        // Phone.CONTENT_URI reach it.
        ContactsStub phone = Robolectric.setupContentProvider(ContactsStub.class, ContactsContract.AUTHORITY);
        // split(":", 2) keeps later colons in the name, so "100:A:B" adds number 100 under "A:B".
        // Rows without a colon, including the empty default, are skipped.
        for (String row : contacts.split(","))
            if (row.contains(":"))
                phone.add(row.split(":", 2)[0], row.split(":", 2)[1]);
        // commit() writes synchronously, so onCreate, run by create() below, reads these values.
        RuntimeEnvironment.getApplication().getSharedPreferences(DialerService.PREFS, Context.MODE_PRIVATE).edit()
                .putString("switchIp", "127.0.0.1").putInt("switchPort", port).putString("transport", transport)
                .putInt("headerLength", header).putInt("byteSaver", byteSaver)
                .putString("username", username).putString("password", password).commit();
        return Robolectric.buildService(DialerService.class).create();
    }
}
