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
    private final int headerLength;

    public Settings(String paramString1, int paramInt1, String paramString2, int paramInt2, int paramInt3)
    {
        this.switchIp = paramString1;
        this.switchPort = paramInt1;
        this.transport = paramString2;
        this.byteSaver = paramInt2;
        this.headerLength = paramInt3;
    }

    public final boolean invalidSwitchIpAndPort()
    {
        return (this.switchIp.length() == 0) || (this.switchPort <= 0) || (this.switchPort > 65535);
    }

    public final int getHeaderLength()
    {
        return this.headerLength;
    }
}
