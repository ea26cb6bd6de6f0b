/*
 * Receives auto-signup replies over a TlsSocket and passes each read, taken as one packet with no
 * length prefix, to SIPProvider.handleAutoSignupPacket. Reads time out every 3 s. When a reply has
 * been awaited more than 5 s, the provider is asked to switch auto-signup to free-data mode. On an
 * I/O failure of the current socket, a new TLS connection to serverAddress is swapped in with
 * changeSocket. The loop runs while the provider is active and running is set.
 */
package com.elvalio.itelmobiledialer.signalling.receiver;

import android.util.Log;

import com.elvalio.itelmobiledialer.tls.TlsSocket;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.io.IOException;
import java.net.SocketTimeoutException;

public final class AutoSignupTlsRecvThread extends Thread
{
    /**
     * Volatile because changeSocket may replace it from another thread while run reads it.
     */
    volatile TlsSocket socket = null;
    String label = "";

    private SIPProvider sip;
    /**
     * Set by the constructor and cleared by stopReceiving. Both the loop and the reconnect check
     * test it.
     */
    boolean running;

    public AutoSignupTlsRecvThread(SIPProvider paramSIPProvider, String paramString, TlsSocket paramTlsSocket)
    {
        this.sip = paramSIPProvider;
        Log.w("AutoSignupRecvThreadTLS"," new SIPRecvThreadTLS() : " + paramString);

        this.socket = paramTlsSocket;

        try
        {
            this.socket.setTimeout(3000);
        }
        catch (Exception localException)
        {
            localException.printStackTrace();
        }
        this.label = paramString;
        this.running = true;
    }

    /**
     * Replaces the socket, closes the old one and interrupts the thread. An exception the closed
     * socket then raises in run is not treated as a failure of the current socket, because run
     * compares against the new one.
     */
    public final void changeSocket(TlsSocket paramTlsSocket, String paramString)
    {
        Log.w("AutoSignupRecvThreadTLS","changeSocket called from : " + paramString);

        TlsSocket localTlsSocket = this.socket;
        this.socket = paramTlsSocket;

        try
        {
            this.socket.setTimeout(3000);
        }
        catch (Exception localException1)
        {
            localException1.printStackTrace();
        }
        if (localTlsSocket != null)
            try
            {
                localTlsSocket.close();
            }
            catch (Exception localException2)
            {
                Log.e("AutoSignupRecvThreadTLS", "In " + this.label + " Could not close Socket");
            }
        interrupt();
        Log.w("AutoSignupRecvThreadTLS","Socket changing Done");
    }

    public final void stopReceiving()
    {
        // Cleared first, so no reconnect is tried and no further turn is taken after the close
        // makes the read fail.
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
        while ((this.sip.active) && (this.running)) {
            localByteArray.reset();
            // changeSocket may swap the socket and close this one while it is being read.
            TlsSocket localTlsSocket = this.socket;
            try
            {
                if (this.socket != null) {
                    // The whole buffer is offered, and the returned count is used as the packet
                    // length.
                    int i = this.socket.read(localByteArray.arr);

                    // A read that returns counts as the awaited reply.
                    this.sip.awaitingResponse = false;
                    localByteArray.length = i;
                    this.sip.handleAutoSignupPacket(localByteArray.arr, localByteArray.length);
                }
                else
                {
                     Log.e("AutoSignupRecvThreadTLS", "In " + this.label + " socket is null in SIPProvider");

                    // With no socket, the loop only logs and tries again.
                    continue;
                }
            } catch (SocketTimeoutException localSocketTimeoutException) {
                    // Only a reply overdue by more than 5 s, while running, triggers the switch.
                    // The freeDataMode test skips it once that mode is set.
                    if ((this.sip.awaitingResponse) && (System.currentTimeMillis() - this.sip.tlsRequestTime > 5000L) && (this.running) && (!this.sip.freeDataMode))
                    {
                        Log.e("AutoSignupRecvThreadTLS", "Going to switch to FREE_DATA ");
                        this.sip.switchAutoSignupToFreeData();
                    }
            }
            catch (Exception localException)
            {
                Log.e("AutoSignupRecvThreadTLS", "In " + this.label + " AutoSignupRecvThreadTLS->Exception: " + localException.getMessage());
                localException.printStackTrace();
                // On an I/O failure of the socket still in use, while connected and running, open a
                // new TLS connection to serverAddress and swap it in. Other failures only log.
                if ((localException instanceof IOException))
                    if ((localTlsSocket == this.socket) && (this.socket.isConnected()) && (this.running))
                    {
                        try
                        {
                            // The new socket is also stored on the provider. If connecting fails,
                            // the thread keeps its old socket.
                            this.sip.autoSignupTlsSocket = new TlsSocket();
                            this.sip.autoSignupTlsSocket.connect(this.sip.serverAddress);

                            changeSocket(this.sip.autoSignupTlsSocket, "IOException");
                        }
                        catch (Exception localException2)
                        {
                            localException2.printStackTrace();
                        }
                    }
            }
        }
        Log.e("AutoSignupRecvThreadTLS", "Closing thread " + this.label);
    }
}
