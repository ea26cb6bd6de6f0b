/*
 * Base class for the service tests. Each subclass's @BeforeClass sets the static switch, and
 * @AfterClass closes it. Every test must assign dialer, because @After destroys it without a null
 * check.
 */
package com.elvalio.itelmobiledialer.service;

import org.junit.After;
import org.junit.AfterClass;
import org.robolectric.android.controller.ServiceController;

/** The switch stand-in that a test class starts, and the dialer that each test starts against it. */
abstract class DialerTest
{
    static SwitchProcess switchStub;
    ServiceController<DialerService> dialer;

    /** The dialer's receive thread of that class. */
    static <T extends Thread> T receiver(Class<T> type)
    {
        // Scans every live thread in the JVM and returns the first one of that type. It throws
        // NoSuchElementException if none is running.
        return type.cast(Thread.getAllStackTraces().keySet().stream().filter(type::isInstance).findFirst().get());
    }

    @After
    public void stopDialer()
    {
        dialer.destroy();
    }

    @AfterClass
    public static void stopSwitch() throws Exception
    {
        switchStub.close();
    }
}
