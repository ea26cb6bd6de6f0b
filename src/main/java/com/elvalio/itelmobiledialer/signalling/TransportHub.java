/*
 * Hands each request to a new TcpSender with its kind and routes the reply by that kind. SIGNUP
 * replies go to handleAutoSignupPacket as raw bytes, others to handleStreamPacket as SIP text.
 */
package com.elvalio.itelmobiledialer.signalling;

import com.elvalio.itelmobiledialer.util.ByteArray;

/**
 * Free data: each request goes over a fresh TCP connection to the switch (a TcpSender) behind a
 * 17-byte header that starts with headerPrefix(), and its reply comes back to the provider.
 */
public final class TransportHub
{
    static final int headerLength = 17;
    /** Request kinds: SIP signalling, or the auto-signup request. */
    static final int SIP = 0;
    static final int SIGNUP = 1;
    /**
     * headerPrefix returns this array itself, so a caller that changes it changes every later
     * header.
     */
    private static final byte[] PREFIX = { 'F', 'D', 'T' };

    private final SIPProvider provider;

    TransportHub(SIPProvider paramSIPProvider)
    {
        this.provider = paramSIPProvider;
    }

    static byte[] headerPrefix()
    {
        return PREFIX;
    }

    final void send(ByteArray paramByteArray, int paramInt)
    {
        // Only the constructor is called; one TcpSender per request, and the kind travels with it
        // so the reply can be routed back.
        new TcpSender(this, this.provider.serverAddress, paramByteArray, paramInt);
    }

    final void handleTcpResponse(byte[] data, int length, int kind)
    {
        if (kind == SIGNUP)
            this.provider.handleAutoSignupPacket(data, length);
        else
        {
            // The window covers only the bytes read: a 4096-byte buffer with 312 read parses just
            // the first 312.
            ByteArray localByteArray = SIPProvider.wrap(data);
            localByteArray.length = length;
            this.provider.handleStreamPacket(localByteArray);
        }
    }
}
