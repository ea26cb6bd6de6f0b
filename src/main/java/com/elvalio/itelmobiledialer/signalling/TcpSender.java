/*
 * Sends one request over a fresh TCP connection and hands the reply to its TransportHub. The
 * constructor stores the request and starts the thread. run then connects, writes a header
 * followed by the body, and reads a reply framed the same way. It passes the reply body, with the
 * request kind, to handleTcpResponse.
 */
package com.elvalio.itelmobiledialer.signalling;

import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.RandomSource;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

final class TcpSender extends Thread
{
    /**
     * Receives the reply through handleTcpResponse.
     */
    final TransportHub owner;
    ByteArray data;
    InetSocketAddress address;
    /**
     * Passed unchanged to handleTcpResponse alongside the reply.
     */
    int kind;
    Socket socket;

    public TcpSender(TransportHub paramTransportHub, InetSocketAddress paramInetSocketAddress, ByteArray paramByteArray, int paramInt)
    {
        this.owner = paramTransportHub;
        this.data = paramByteArray;
        this.address = paramInetSocketAddress;
        this.kind = paramInt;
        // The thread starts as soon as the object is built. All fields are assigned before start,
        // so run sees them.
        start();
    }

    @Override
    public final void run()
    {
        try
        {
            this.socket = new Socket();
            // A connection attempt gives up after 10 s and each later read after 5 s. Either
            // failure ends in the catch below.
            this.socket.connect(this.address, 10000);
            this.socket.setTcpNoDelay(true);
            this.socket.setSoTimeout(5000);

            ByteArray header = new ByteArray(TransportHub.headerLength);
            byte[] prefix = TransportHub.headerPrefix();

            System.arraycopy(prefix, 0, header.arr, 0, prefix.length);

            // pad the header with random bytes, leaving room for the two-byte body length
            for (int i = prefix.length; i < -2 + TransportHub.headerLength; i++)
                header.arr[i] = ((byte)(0xFF & RandomSource.nextInt()));

            // Big-endian body length in the last two header bytes. It is taken before prepend, so
            // it counts only the body: 300 bytes gives 0x01 and 0x2C.
            header.arr[(-2 + TransportHub.headerLength)] = ((byte)(0xFF & this.data.length >> 8));
            header.arr[(-1 + TransportHub.headerLength)] = ((byte)(0xFF & this.data.length));
            header.length = TransportHub.headerLength;

            this.data.prepend(header);
            this.socket.getOutputStream().write(this.data.arr, this.data.offset, this.data.length);
            this.socket.getOutputStream().flush();

            ByteArray reply = new ByteArray(2000);
            int j = 0;

            // Reads the reply header whole, since read may return fewer bytes than asked. An early
            // end of stream throws EOFException.
            while (j < TransportHub.headerLength)
            {
                int r = this.socket.getInputStream().read(reply.arr, j, TransportHub.headerLength - j);
                if (r < 0)
                    throw new EOFException();
                j += r;
            }

            // The reply body length comes from the header's last two bytes and is rejected if it
            // is above the 2000-byte buffer.
            int k = (0xFF & reply.arr[(-2 + TransportHub.headerLength)]) << 8 | 0xFF & reply.arr[(-1 + TransportHub.headerLength)];
            if (k > reply.arr.length)
                throw new IOException("Response length " + k + " exceeds buffer size");
            int m = 0;
            // The body is read over the header bytes from offset 0, so the array handed on holds
            // only the body.
            reply.reset();

             while (true)
            {
                if (m >= k){
                    reply.length = k;
                    this.owner.handleTcpResponse(reply.arr, reply.length, this.kind);
                    return;
                }
                 int r = this.socket.getInputStream().read(reply.arr, m, k - m);
                 if (r < 0)
                     throw new EOFException();
                 m += r;
            }
        }
        catch (Exception localException)
        {
            localException.printStackTrace();
        }
        finally
        {
            // One connection a request: closed once the reply is handled or the request failed.
            try
            {
                this.socket.close();
            }
            catch (Exception localException2)
            {
                localException2.printStackTrace();
            }
        }
    }
}
