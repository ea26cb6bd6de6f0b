/*
 * Wraps an SSLSocket for signalling. It is created unconnected, and connect() must run before read
 * or write. connect() does the TCP connect and TLS handshake, so network and certificate failures
 * surface there. Reads return bytes as they arrive, and writes flush after each message.
 */
package com.elvalio.itelmobiledialer.tls;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * A TLS connection to the switch from the default SSLSocketFactory, whose trust store decides
 * which switch certificates are accepted.
 */
public final class TlsSocket
{
    private final SSLSocket socket;

    public TlsSocket() throws IOException
    {
        // The socket starts unconnected so that connect() can apply its timeout.
        this.socket = (SSLSocket) SSLSocketFactory.getDefault().createSocket();
    }

    /** Connects within 10 s and completes the handshake. */
    public final void connect(InetSocketAddress paramInetSocketAddress) throws IOException
    {
        // The 10-second limit covers the TCP connect only; no read timeout applies to the
        // handshake unless setTimeout ran first.
        this.socket.connect(paramInetSocketAddress, 10000);
        this.socket.setTcpNoDelay(true);
        // An explicit handshake makes certificate failures throw here rather than at the first
        // write.
        this.socket.startHandshake();
    }

    public final void setTimeout(int paramInt) throws IOException
    {
        // 0 means reads block forever; otherwise a read throws SocketTimeoutException after
        // paramInt ms.
        this.socket.setSoTimeout(paramInt);
    }

    /** Reads what one record brings; the stream's end throws EOFException. */
    public final int read(byte[] paramArrayOfByte) throws IOException
    {
        // Returns between 1 and the buffer's length. The end of stream (-1) becomes EOFException,
        // so callers can tell a closed connection from data.
        int i = this.socket.getInputStream().read(paramArrayOfByte);
        if (i < 0)
            throw new EOFException();
        return i;
    }

    /** Writes one message in one go, so that it travels as one record. */
    public final void write(byte[] buffer, int offset, int length) throws IOException
    {
        OutputStream localOutputStream = this.socket.getOutputStream();
        localOutputStream.write(buffer, offset, length);
        localOutputStream.flush();
    }

    public final boolean isConnected()
    {
        // Stays true after the peer or close() ends the connection; it tells only that connect
        // succeeded.
        return this.socket.isConnected();
    }

    public final void close() throws IOException
    {
        this.socket.close();
    }
}
