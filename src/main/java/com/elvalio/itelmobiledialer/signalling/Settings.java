/*
 * Immutable switch settings that DialerService builds from preferences. SIPProvider keeps them in
 * a static field that every message path reads.
 */
package com.elvalio.itelmobiledialer.signalling;

/**
 * Where the switch is and how to speak to it: its ip and port, the transport (udp, tcp or tls),
 * byteSaver (2 for compact REGISTERs) and the length of the random header in front of messages.
 */
public final class Settings
{
    public final String switchIp;
    public final int switchPort;
    public final String transport;
    public final int byteSaver;
    /**
     * The count of random bytes prepended on send and stripped on receive; 0 means no header.
     */
    private final int headerLength;

    public Settings(String switchIp, int switchPort, String transport, int byteSaver, int headerLength)
    {
        this.switchIp = switchIp;
        this.switchPort = switchPort;
        this.transport = transport;
        this.byteSaver = byteSaver;
        this.headerLength = headerLength;
    }

    public final boolean invalidSwitchIpAndPort()
    {
        // Ports 1 to 65535 pass. The ip is checked only for being empty.
        return (this.switchIp.length() == 0) || (this.switchPort <= 0) || (this.switchPort > 65535);
    }

    public final int getHeaderLength()
    {
        return this.headerLength;
    }
}
