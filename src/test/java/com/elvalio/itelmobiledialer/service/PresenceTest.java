/*
 * Tests the contact subscriptions made after registering as 1001. The last argument of
 * ExampleStart.start is a contact list of the form number:name, separated by commas. Progress is
 * polled through LAST_CONTACT.txt, where the dialer saves the numbers it has handled. What was
 * sent is read from the log lines tagged "kavi" that describe each outgoing subscription. The
 * presence results are read from the provider's presenceStore.
 */
package com.elvalio.itelmobiledialer.service;

import static com.elvalio.itelmobiledialer.service.SwitchProcess.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The contacts' presence, the saved contact list, and the changes since it. */
@RunWith(RobolectricTestRunner.class)
public class PresenceTest extends DialerTest
{

    @BeforeClass
    public static void startSwitch() throws Exception
    {
        switchStub = new SwitchProcess("--account", "1001:secret");
    }

    @Test
    public void contactsGetTheirPresenceAndTheListIsSaved() throws Exception
    {
        dialer = ExampleStart.start("tcp", switchStub.port, 0, 0, "1001", "secret", "1001:Me,1002:Bob");
        assertTrue(await(() -> savedContacts().equals(Set.of("1001", "1002")), 20));
        assertEquals(Set.of("1001"), dialer.get().provider.presenceStore);
    }

    @Test
    public void secondStartSendsOnlyTheChanges() throws Exception
    {
        dialer = ExampleStart.start("udp", switchStub.port, 0, 0, "1001", "secret", "1001:Me,1002:Bob");
        assertTrue(await(() -> savedContacts().equals(Set.of("1001", "1002")), 20));
        // Destroying the first dialer and clearing the log leaves only the second start's
        // subscription lines to inspect; @After still destroys the second dialer.
        dialer.destroy();
        ShadowLog.clear();

        // Against the saved list, 1001 is dropped, 1002 is kept and 1003 is new.
        dialer = ExampleStart.start("udp", switchStub.port, 0, 0, "1001", "secret", "1002:Bob,1003:Carol");
        assertTrue(await(() -> savedContacts().equals(Set.of("1002", "1003")), 20));
        List<String> sent = ShadowLog.getLogsForTag("kavi").stream().map(l -> l.msg)
                .filter(m -> m.startsWith("kavi testing sending subscription")).collect(Collectors.toList());
        // A dropped contact goes out as its bare number with type 1, and a new one as
        // "name"<number>; with type 0. The kept 1002 is not sent at all.
        assertTrue(sent.contains("kavi testing sending subscription1001 and type 1"));
        assertTrue(sent.contains("kavi testing sending subscription\"Carol\"<1003>; and type 0"));
        assertTrue(sent.stream().noneMatch(m -> m.contains("<1002>")));
        assertTrue(dialer.get().provider.presenceStore.isEmpty());
    }

    @Test
    public void longContactListGoesOutInBatchesUnder375Chars() throws Exception
    {
        // Five 100-character names alone come to 500 characters, more than one 375-character batch
        // can carry, so the list must be split. The test expects exactly two batches.
        String name = "n".repeat(100);
        dialer = ExampleStart.start("tcp", switchStub.port, 0, 0, "1001", "secret",
                "2001:" + name + ",2002:" + name + ",2003:" + name + ",2004:" + name + ",2005:" + name);
        assertTrue(await(() -> savedContacts().size() == 5, 20));
        List<String> batches = ShadowLog.getLogsForTag("kavi").stream().map(l -> l.msg)
                .filter(m -> m.startsWith("kavi testing sending subscription\"")).collect(Collectors.toList());
        assertEquals(2, batches.size());
        // Subtracting the fixed log text that surrounds the subscription leaves the length of the
        // subscription text itself.
        assertTrue(batches.stream().allMatch(m -> m.length() - "kavi testing sending subscription and type 0".length() < 375));
    }

    @SuppressWarnings("unchecked")
    private static Set<String> savedContacts()
    {
        // The file is a Java-serialized ArrayList of numbers in the app's files directory.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(RuntimeEnvironment.getApplication().getFileStreamPath("LAST_CONTACT.txt"))))
        {
            return new HashSet<>((ArrayList<String>) in.readObject());
        }
        catch (Exception e)
        {
            // A missing or partly written file counts as an empty set, so await simply polls
            // again.
            return Set.of();
        }
    }
}
