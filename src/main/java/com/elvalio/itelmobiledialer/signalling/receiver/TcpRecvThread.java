/*
 * Receives signalling frames over the main TCP connection and hands each body to
 * SIPProvider.handleStreamPacket. A frame is a transport header of the configured length, a
 * two-byte big-endian body length and the body. readFully assembles each part from partial reads.
 * The constructor, and changeSocket when asked, send a registration through the provider. When a
 * reply is overdue by 3 s, the thread sets reconnecting, calls reconnectTcp and swaps in the
 * provider's tcpSocket with re-registration. The loop runs while the provider is active and
 * running is set, and any other failure of the current socket stops it.
 */
package com.elvalio.itelmobiledialer.signalling.receiver;

import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

public final class TcpRecvThread extends Thread
{
    /**
     * Volatile because changeSocket and stopReceiving act on it from other threads while run reads
     * it.
     */
    volatile Socket socket = null;
    String label = "";

    private SIPProvider sip;
    /**
     * Cleared by stopReceiving to end the loop.
     */
    boolean running;

    public TcpRecvThread(SIPProvider paramSIPProvider, String paramString, Socket paramSocket)
    {
        this.sip = paramSIPProvider;
        Log.w("SIPRecvThreadTCP", " new SIPRecvThreadTCP() : " + paramString);
        this.socket = paramSocket;

        try
        {
            // The 1 s read timeout lets the loop check the reply deadline between frames.
            this.socket.setSoTimeout(1000);
        }
        catch (Exception localException)
        {
            localException.printStackTrace();
        }
        this.label = paramString;
        this.running = true;

        // A registration is sent only when the switch address is valid and both username and
        // password are non-empty. A failed check returns with the thread built but nothing sent.
        if(SIPProvider.getSettings().invalidSwitchIpAndPort()){
            return;
        }

        if(sip.getAccount().getUsername().length()<=0)
            return;

        if(sip.getAccount().getPassword().length()<=0)
            return;

        Log.w("SIPRecvThreadTCP", "Sending registration message");

        // byteSaver 2 picks the byte-saver form of the registration. Both forms are passed 60.
        if(SIPProvider.getSettings().byteSaver == 2)
            sip.sendByteSaverRegister(60);
        else
            sip.sendRegister(60);
    }

    /**
     * Swaps in a new socket and closes the old one. When register is set, it re-registers
     * under the same conditions as the constructor, then clears reconnecting.
     */
    public final synchronized void changeSocket(Socket paramSocket, boolean register, String paramString)
    {
        Log.w("SIPRecvThreadTCP", "changeSocket called from : " + paramString);

        // Closing the old socket below makes a read blocked on it fail. run then sees that the
        // socket changed and keeps going.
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
                Log.e("SIPRecvThreadTCP", "In " + this.label + " Could not close Socket");
            }

        interrupt();

        if ((register) && (!SIPProvider.getSettings().invalidSwitchIpAndPort())
                && (sip.getAccount().getUsername().length() > 0) && (sip.getAccount().getPassword().length() > 0))
        {
            Log.w("SIPRecvThreadTCP", "Sending registration message");

            if(SIPProvider.getSettings().byteSaver == 2)
                sip.sendByteSaverRegister(60);
            else
                sip.sendRegister(60);
        }
        // Cleared whether or not a registration was sent.
        this.sip.reconnecting = false;
    }

    public final void stopReceiving()
    {
        // Cleared before the close, so the read that the close breaks does not start another turn.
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
        while ((this.sip.active) && (this.running))
        {
            localByteArray.reset();
            // changeSocket may swap the socket and close this one while it is being read.
            Socket localSocket = this.socket;
            try
            {
                if ((this.socket == null) || (this.socket.isClosed())) {
                    Log.e("SIPRecvThreadTCP", "In " + this.label + " socket is null or closed. So closing thread in SIPProvider line number 5442");
                    break;
                }
                else{
                    // skip the transport header, then read the two-byte body length
                    readFully(this.socket.getInputStream(), localByteArray.arr, 0, SIPProvider.getSettings().getHeaderLength(), false);

                    // The length read is mid-frame when a header preceded it, so its timeouts are
                    // waited through. With a zero header length, a timeout here is passed on to
                    // the handler below.
                    readFully(this.socket.getInputStream(), localByteArray.arr, 0, 2, SIPProvider.getSettings().getHeaderLength() > 0);

                    // Masking after the shift drops the sign extension of a negative byte.
                    // Example: bytes 0x01 and 0xF4 give 500.
                    int j = 0xFF00 & localByteArray.arr[0] << 8;
                    int k = j | localByteArray.arr[1] & 0xFF;
                    if (k > localByteArray.arr.length)
                        throw new IOException("Packet length " + k + " exceeds buffer size");

                    localByteArray.reset();

                    readFully(this.socket.getInputStream(), localByteArray.arr, 0, k, true);
                    // A complete frame counts as the awaited reply, so no reconnect follows.
                    this.sip.awaitingResponse = false;
                    localByteArray.length = k;
                    // When a header length is configured, stripHeader is also applied to the body
                    // before it is handed on.
                    if (SIPProvider.getSettings().getHeaderLength() > 0)
                        SIPProvider.stripHeader(localByteArray);
                    this.sip.handleStreamPacket(localByteArray);
                    continue;
                }
            }
            catch (SocketTimeoutException localSocketTimeoutException)
            {
                // Idle timeouts are normal. Only a reply still outstanding more than 3 s after
                // tcpRequestTime leads to reconnecting.
                if ((this.sip.awaitingResponse) && (System.currentTimeMillis() - this.sip.tcpRequestTime > 3000L)){

                    Log.e("SIPRecvThreadTCP", "In " + this.label + " SIPRecvThreadTCP->SocketTimeoutException : " + localSocketTimeoutException.getMessage());
                    try{
                        // reconnecting is set before reconnectTcp, and changeSocket clears it at
                        // its end.
                        this.sip.reconnecting = true;
                        sip.reconnectTcp();
                        changeSocket(this.sip.tcpSocket, true, "SocketTimeoutException");
                    }
                    catch (Exception localException3)
                    {
                        localException3.printStackTrace();
                    }
                }
            }
            catch (Exception localException)
            {
                Log.e("SIPRecvThreadTCP", "In " + this.label + " SIPRecvThreadTCP->Exception: " + localException);
                // Any other failure stops the thread, unless changeSocket has swapped the socket
                // meanwhile.
                if (localSocket == this.socket)
                    stopReceiving();
            }
        }
        Log.e("out of while", "grrrr:(");
    }

    /**
     * read may return fewer bytes than asked, so loop until length bytes are in; the stream ending
     * first throws EOFException. A read timeout is passed on only while no byte of the frame has come
     * (started false), so that a frame arriving slowly is still read whole. AutoSignupTcpRecvThread
     * reads its frames with it too.
     */
    static void readFully(InputStream in, byte[] buffer, int offset, int length, boolean started) throws IOException
    {
        while (length > 0)
        {
            int n;
            try
            {
                n = in.read(buffer, offset, length);
            }
            catch (SocketTimeoutException localSocketTimeoutException)
            {
                if (!started)
                    throw localSocketTimeoutException;
                continue;
            }
            if (n < 0)
                throw new EOFException();
            started = true;
            // Example: asked for 500 bytes, a read of 200 moves offset on by 200 and leaves 300.
            // The reads after that count as mid-frame.
            offset += n;
            length -= n;
        }
    }
}
