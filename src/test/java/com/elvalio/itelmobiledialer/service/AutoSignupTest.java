package com.elvalio.itelmobiledialer.service;

import static com.elvalio.itelmobiledialer.service.SwitchProcess.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Job 5: with no password saved, the switch gives an account and the dialer registers with it. */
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
            assertTrue(await(() -> ShadowLog.getLogsForTag("SIPProvider").stream().anyMatch(l -> l.msg.startsWith("Auto signup refused")), 15));
            assertEquals("", settings().getString("password", ""));
            assertFalse(SIPProvider.registered);
        }
    }

    private static SharedPreferences settings()
    {
        return RuntimeEnvironment.getApplication().getSharedPreferences(DialerService.PREFS, 0);
    }
}
