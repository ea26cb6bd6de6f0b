/*
 * Receives signalling over the main TLS connection and hands each read, with any configured header
 * stripped, to SIPProvider.handleStreamPacket. Reads time out every 3 s. A reply still awaited
 * more than 5 s after tlsRequestTime switches the provider to free-data mode, unless it is already
 * in that mode. On an I/O failure of the current socket, the thread calls reconnectTls and swaps
 * in the provider's tlsSocket, re-registering through changeSocket. The loop runs while the
 * provider is active and running is set.
 */
package com.elvalio.itelmobiledialer.signalling.receiver;

import android.util.Log;

import com.elvalio.itelmobiledialer.tls.TlsSocket;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.io.IOException;
import java.net.SocketTimeoutException;

public final class TlsRecvThread extends Thread
{
    /**
     * Volatile because changeSocket may replace it from another thread while run reads it.
     */
    volatile TlsSocket socket = null;
    String label = "";

    private SIPProvider sip;
    /**
     * Set by the constructor and cleared by stopReceiving. It also gates the free-data switch and
     * the reconnect.
     */
    boolean running;

    public TlsRecvThread(SIPProvider paramSIPProvider, String paramString, TlsSocket paramTlsSocket)
    {
        this.sip = paramSIPProvider;
        Log.w("SIPRecvThreadTLS", " new SIPRecvThreadTLS() : " + paramString);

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
     * Swaps in a new socket and closes the old one. It re-registers when register is set and
     * the switch address and credentials are present, then interrupts and clears reconnecting.
     */
    public final void changeSocket(TlsSocket paramTlsSocket, boolean register, String paramString)
    {
        Log.w("SIPRecvThreadTLS", "changeSocket called from : " + paramString);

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
                // Closing the old socket makes a read blocked on it fail in run. run then sees the
                // socket changed and does not reconnect again.
                localTlsSocket.close();
            }
            catch (Exception localException2)
            {
                Log.e("SIPRecvThreadTLS", "In " + this.label + " Could not close Socket");
            }

        if ((register) && (!SIPProvider.getSettings().invalidSwitchIpAndPort())
                && (sip.getAccount().getUsername().length() > 0) && (sip.getAccount().getPassword().length() > 0))
        {
            Log.w("SIPRecvThreadTLS", "Sending registration message");

            if(SIPProvider.getSettings().byteSaver == 2)
                sip.sendByteSaverRegister(60);
            else
                sip.sendRegister(60);
        }

        interrupt();
        Log.w("SIPRecvThreadTLS", "Socket changing Done");
        sip.reconnecting = false;
    }

    public final void stopReceiving()
    {
        // Cleared first, so the failing read leads to neither a reconnect nor another turn.
        this.running = false;
        try
        {
            // The socket closed here is the provider's tlsSocket field, not this thread's socket
            // field.
            this.sip.tlsSocket.close();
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
                if (this.socket != null)
                {
                    // Each read is one packet: the whole buffer is offered, and the returned count
                    // becomes its length.
                    int i = this.socket.read(localByteArray.arr);
                    // A read that returns counts as the awaited reply.
                    this.sip.awaitingResponse = false;

                    localByteArray.length = i;

                    // With a configured header length, stripHeader is applied before the packet is
                    // handled.
                    if (SIPProvider.getSettings().getHeaderLength() > 0)
                        SIPProvider.stripHeader(localByteArray);

                    this.sip.handleStreamPacket(localByteArray);
                }
                else
                    Log.e("SIPRecvThreadTLS", "In " + this.label + " socket is null in SIPProvider");
            }
            catch (SocketTimeoutException localSocketTimeoutException)
            {
                // Idle timeouts do nothing. Only an overdue reply while running triggers the
                // switch, and the freeDataMode test skips it once that mode is set.
                if ((this.sip.awaitingResponse) && (System.currentTimeMillis() - this.sip.tlsRequestTime > 5000L) && (this.running) && (!this.sip.freeDataMode))
                {
                    Log.e("SIPRecvThreadTLS", "Going to switch to FREE_DATA ");
                    this.sip.switchToFreeData("SIPRecvThreadTLS->SocketTimeoutException");
                }
            }
            catch (Exception localException)
            {
                Log.e("SIPRecvThreadTLS", "In " + this.label + " SIPRecvThreadTLS->Exception: " + localException.getMessage());
                localException.printStackTrace();

                // On an I/O failure of the socket still in use, while connected and running, call
                // reconnectTls and swap in the new tlsSocket with re-registration. Other failures
                // only log, and the loop goes on.
                if ((localException instanceof IOException))
                    if ((localTlsSocket == this.socket) && (this.socket.isConnected()) && (this.running))
                    {
                        try
                        {
                            this.sip.reconnecting = true;
                            sip.reconnectTls();
                            changeSocket(this.sip.tlsSocket, true, "IOException");
                        }
                        catch (Exception localException2)
                        {
                            localException2.printStackTrace();
                        }
                    }
            }
        }
        Log.e("SIPRecvThreadTLS", "Closing thread " + this.label);
    }
}
