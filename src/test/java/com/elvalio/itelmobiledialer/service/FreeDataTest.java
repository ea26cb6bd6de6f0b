package com.elvalio.itelmobiledialer.service;

import static com.elvalio.itelmobiledialer.service.SwitchProcess.await;
import static org.junit.Assert.assertTrue;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** Job 6: when TLS replies stop coming, signalling and signup move onto free data. */
@RunWith(RobolectricTestRunner.class)
public class FreeDataTest
{
    private static SwitchProcess switchStub;
    private ServiceController<DialerService> dialer;

    @BeforeClass
    public static void startSwitch() throws Exception
    {
        switchStub = new SwitchProcess("--mute-tls", "--account", "1001:secret");
    }

    @AfterClass
    public static void stopSwitch() throws Exception
    {
        switchStub.close();
    }

    @After
    public void stopDialer()
    {
        dialer.destroy();
    }

    @Test
    public void registersThroughFreeDataWhenTlsIsSilent() throws Exception
    {
        dialer = ExampleStart.start("tls", switchStub.tlsPort, 0, 0, "1001", "secret", "");
        assertTrue(await(() -> SIPProvider.registered, 20));
        assertTrue(dialer.get().provider.freeDataMode);
    }

    @Test
    public void signsUpThroughFreeDataWhenTlsIsSilent() throws Exception
    {
        dialer = ExampleStart.start("tls", switchStub.tlsPort, 0, 0, "", "", "");
        assertTrue(await(() -> SIPProvider.registered, 20));
        assertTrue(switchStub.output().contains("<- free data:\nSIGNUP"));
    }
}
