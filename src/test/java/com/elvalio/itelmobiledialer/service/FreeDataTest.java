/*
 * Runs the dialer against a switch stub that reads TLS but never answers, and checks that
 * registration and signup still complete by falling back to free data.
 */
package com.elvalio.itelmobiledialer.service;

import static com.elvalio.itelmobiledialer.service.SwitchProcess.await;
import static org.junit.Assert.assertTrue;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** When TLS replies stop coming, signalling and signup move onto free data. */
@RunWith(RobolectricTestRunner.class)
public class FreeDataTest extends DialerTest
{

    @BeforeClass
    public static void startSwitch() throws Exception
    {
        // Both tests share this one switch, and account 1001 matches the credentials the first
        // test passes.
        switchStub = new SwitchProcess("--mute-tls", "--account", "1001:secret");
    }

    @Test
    public void registersThroughFreeDataWhenTlsIsSilent() throws Exception
    {
        dialer = ExampleStart.start("tls", switchStub.tlsPort, 0, 0, "1001", "secret", "");
        assertTrue(await(() -> SIPProvider.registered, 20));
        assertTrue(dialer.get().provider.freeDataMode);
        // The stub prints this line after its reply, once the connection ends, so true means the
        // dialer closed the connection.
        assertTrue(await(() -> switchStub.output().contains("free data connection closed: true"), 5));
    }

    @Test
    public void signsUpThroughFreeDataWhenTlsIsSilent() throws Exception
    {
        dialer = ExampleStart.start("tls", switchStub.tlsPort, 0, 0, "", "", "");
        assertTrue(await(() -> SIPProvider.registered, 20));
        // No wait is needed here because the stub logs SIGNUP when it arrives, before registration
        // can succeed.
        assertTrue(switchStub.output().contains("<- free data:\nSIGNUP"));
    }
}
