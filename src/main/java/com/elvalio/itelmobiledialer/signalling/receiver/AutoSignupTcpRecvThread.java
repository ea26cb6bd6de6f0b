/*
 * Receives auto-signup replies over a TCP socket and passes each frame body to
 * SIPProvider.handleAutoSignupPacket. A frame is a transport header of the configured length, a
 * two-byte big-endian body length and the body, each read with TcpRecvThread.readFully. Reads time
 * out every second. When the provider has awaited a reply more than 3 s after tcpRequestTime, the
 * thread opens a new socket to serverAddress and swaps it in with changeSocket. The loop runs
 * while the provider is active and running is set. stopReceiving, or any other failure on the
 * current socket, ends it.
 */
package com.elvalio.itelmobiledialer.signalling.receiver;

import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;

public final class AutoSignupTcpRecvThread extends Thread
{
    /**
     * Volatile because changeSocket and stopReceiving replace or close it from other threads while
     * run reads it.
     */
    volatile Socket socket = null;
    volatile boolean running = false;
    String label = "";

    private SIPProvider sip;

    public AutoSignupTcpRecvThread(SIPProvider paramSIPProvider, String paramString, Socket paramSocket)
    {
        this.sip = paramSIPProvider;
        Log.w("AutoSignupRecvThreadTCP"," new SIPRecvThreadTCP() : " + paramString);

        this.socket = paramSocket;

        try
        {
            // The 1 s read timeout lets the loop check the provider state and the reply deadline
            // between reads.
            this.socket.setSoTimeout(1000);
        }
        catch (Exception localException)
        {
            localException.printStackTrace();
        }
        this.label = paramString;
        this.running = true;
    }

    /**
     * Synchronized so that two swaps cannot interleave. Closing the old socket makes a read
     * blocked on it fail with a SocketException. The socket field has already changed by then, so
     * run's catch keeps the thread going.
     */
    public final synchronized void changeSocket(Socket paramSocket, String paramString)
    {
        Log.w("AutoSignupRecvThreadTCP","changeSocket called from : " + paramString);

        Socket localSocket = this.socket;
        this.socket = paramSocket;

        try
        {
            this.socket.setSoTimeout(1000);
        }
        catch (Exception localException1)
        {
            localException1.printStackTrace();
        }
        if (localSocket != null)
            try
            {
                localSocket.close();
            }
            catch (Exception localException2)
            {
                Log.e("AutoSignupRecvThreadTCP", "In " + this.label + " Could not close Socket");
            }
        interrupt();
    }

    public final void stopReceiving()
    {
        // Cleared first, so the loop takes no further turn once the close makes the blocked read
        // fail.
        this.running = false;
        try
        {
            this.socket.close();
        }
        catch (Exception localException1)
        {
            localException1.printStackTrace();
        }
        interrupt();
        try
        {
            // sleep is static and pauses the calling thread for 100 ms.
            sleep(100L);
        }
        catch (Exception localException2)
        {
            localException2.printStackTrace();
        }
    }

    @Override
    public final void run()
    {
        ByteArray localByteArray = new ByteArray(2000);
        // The loop ends when the provider turns inactive or running is cleared.
        for (this.running = true; (this.sip.active) && (this.running); )
        {

            localByteArray.reset();
            // changeSocket may swap the socket and close this one while it is being read.
            Socket localSocket = this.socket;
            try
            {
                if ((this.socket == null) || (this.socket.isClosed())) {
                    Log.e("AutoSignupRecvThreadTCP", "In " + this.label + " socket is null or closed. So closing thread in SIPProvider line number 5442");
                    break;
                }
                else
                {
                    // skip the transport header, then read the two-byte body length
                    TcpRecvThread.readFully(this.socket.getInputStream(), localByteArray.arr, 0, SIPProvider.getSettings().getHeaderLength(), false);

                    // The length read counts as mid-frame only when a header came before it. With
                    // a zero header length, the first readFully reads nothing and a timeout here
                    // is passed on.
                    TcpRecvThread.readFully(this.socket.getInputStream(), localByteArray.arr, 0, 2, SIPProvider.getSettings().getHeaderLength() > 0);

                    // Masking after the shift removes the sign extension of a negative byte.
                    // Example: bytes 0x01 and 0xF4 give 256 + 244 = 500.
                    int j = 0xFF00 & localByteArray.arr[0] << 8;
                    int k = j | localByteArray.arr[1] & 0xFF;
                    if (k > localByteArray.arr.length)
                        throw new IOException("Packet length " + k + " exceeds buffer size");
                    localByteArray.reset();

                    TcpRecvThread.readFully(this.socket.getInputStream(), localByteArray.arr, 0, k, true);

                    // Any complete frame counts as the awaited reply, which clears the flag that
                    // drives the reconnect below.
                    this.sip.awaitingResponse = false;
                    localByteArray.length = k;

                    // The body is handed on from offset 0 with length k. The transport header is
                    // not part of it.
                    this.sip.handleAutoSignupPacket(localByteArray.arr, localByteArray.length);
                }
            }
            catch (SocketTimeoutException localSocketTimeoutException)
            {
                // Timeouts are normal while idle. Only a reply still outstanding more than 3 s
                // after tcpRequestTime leads to a new connection.
                if ((!this.sip.awaitingResponse) || (System.currentTimeMillis() - this.sip.tcpRequestTime <= 3000L))
                    continue;
                Log.e("AutoSignupRecvThreadTCP", "In " + this.label + " AutoSignupRecvThreadTCP->SocketTimeoutException : " + localSocketTimeoutException.getMessage());
                try
                {
                    // The new socket is also stored on the provider, and its connect waits up to
                    // 10 s. If any step fails, the error is printed and the thread keeps its old
                    // socket.
                    this.sip.autoSignupTcpSocket = new Socket();
                    this.sip.autoSignupTcpSocket.connect(this.sip.serverAddress, 10000);
                    if (!this.sip.autoSignupTcpSocket.getTcpNoDelay())
                        this.sip.autoSignupTcpSocket.setTcpNoDelay(true);

                    changeSocket(this.sip.autoSignupTcpSocket, "SocketTimeoutException");
                }
                catch (Exception localException2)
                {
                    localException2.printStackTrace();
                }
                continue;
            }
            catch (Exception localException1)
            {
                localException1.printStackTrace();
                // Any other failure stops the thread, unless changeSocket has swapped the socket
                // meanwhile.
                if (localSocket == this.socket)
                    stopReceiving();
            }
        }
        Log.e("out of while", "grrrr:(");
    }
}
