/*
 * Robolectric tests of signup that share one switch process, started with two header bytes. Each
 * test starts the dialer through ExampleStart.start with the same header count, an empty password
 * and its own transport. It then polls the static SIPProvider.registered flag or the SIPProvider
 * log tag, and checks what the service saved in its SharedPreferences. The @After in DialerTest
 * destroys each test's dialer. Tests that need a refusing switch open a second one in
 * try-with-resources, so it stops before that @After runs.
 */
package com.elvalio.itelmobiledialer.service;

import static com.elvalio.itelmobiledialer.service.SwitchProcess.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.receiver.AutoSignupTlsRecvThread;
import com.elvalio.itelmobiledialer.tls.TlsSocket;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** With no password saved, the switch gives an account and the dialer registers with it. */
@RunWith(RobolectricTestRunner.class)
public class AutoSignupTest extends DialerTest
{

    @BeforeClass
    public static void startSwitch() throws Exception
    {
        switchStub = new SwitchProcess("--header", "2");
    }

    @Test
    public void signsUpAndRegistersOverTcp() throws Exception
    {
        dialer = ExampleStart.start("tcp", switchStub.port, 2, 0, "", "", "");
        assertTrue(await(() -> SIPProvider.registered, 15));
        assertFalse(settings().getString("password", "").isEmpty());
    }

    @Test
    public void renewsTheNamedAccountOverTls() throws Exception
    {
        dialer = ExampleStart.start("tls", switchStub.tlsPort, 2, 0, "1234", "", "");
        assertTrue(await(() -> SIPProvider.registered, 15));
        assertEquals("1234", settings().getString("username", ""));
        assertFalse(settings().getString("password", "").isEmpty());
    }

    @Test
    public void refusedSignupLeavesNoAccount() throws Exception
    {
        try (SwitchProcess refusing = new SwitchProcess("--refuse-signup"))
        {
            dialer = ExampleStart.start("udp", refusing.port, 0, 0, "", "", "");
            // A refused signup flips no flag, so the test waits for the log line. Afterwards
            // nothing may have been saved and no registration may have happened.
            assertTrue(await(() -> ShadowLog.getLogsForTag("SIPProvider").stream().anyMatch(l -> l.msg.startsWith("Auto signup refused")), 15));
            assertEquals("", settings().getString("password", ""));
            assertFalse(SIPProvider.registered);
        }
    }

    @Test
    public void tlsSignupKeepsASocketChangedFromOutside() throws Exception
    {
        try (SwitchProcess refusing = new SwitchProcess("--refuse-signup"))
        {
            dialer = ExampleStart.start("tls", refusing.tlsPort, 0, 0, "", "", "");
            assertTrue(await(() -> ShadowLog.getLogsForTag("SIPProvider").stream().anyMatch(l -> l.msg.startsWith("Auto signup refused")), 15));
            SIPProvider provider = dialer.get().provider;
            // This swaps in a newly connected socket behind the receive thread's back, and then
            // tells that thread about it. After two seconds the provider must still hold this same
            // object, meaning the receive thread did not replace it.
            provider.autoSignupTlsSocket = new TlsSocket();
            provider.autoSignupTlsSocket.connect(provider.serverAddress);
            TlsSocket changed = provider.autoSignupTlsSocket;
            receiver(AutoSignupTlsRecvThread.class).changeSocket(changed, "test");
            Thread.sleep(2000);
            assertSame(changed, provider.autoSignupTlsSocket);
        }
    }

    private static SharedPreferences settings()
    {
        return RuntimeEnvironment.getApplication().getSharedPreferences(DialerService.PREFS, Context.MODE_PRIVATE);
    }
}
