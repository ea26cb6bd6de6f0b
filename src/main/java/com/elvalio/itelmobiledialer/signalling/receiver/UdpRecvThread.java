/*
 * Receives datagrams on the provider's UDP socket and hands each one, with its sender address, to
 * SIPProvider.handleUdpPacket. The loop runs until the provider turns inactive. changeSocket swaps
 * the socket from another thread and closes the old one. Timeouts and other failures are only
 * logged, and the loop goes on.
 */
package com.elvalio.itelmobiledialer.signalling.receiver;

import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

public final class UdpRecvThread extends Thread
{
    /**
     * Volatile, so run sees a socket swapped in by changeSocket on its next turn.
     */
    volatile DatagramSocket socket = null;
    String label = "";

    private SIPProvider sip;

    public UdpRecvThread(SIPProvider paramSIPProvider, String paramString, DatagramSocket paramDatagramSocket)
    {
        this.sip = paramSIPProvider;
        this.socket = paramDatagramSocket;
        this.label = paramString;
    }

    /**
     * Synchronized so that two swaps cannot interleave. Closing the old socket makes a receive
     * blocked on it throw, which run logs before picking up the new socket on the next turn.
     */
    public final synchronized void changeSocket(DatagramSocket paramDatagramSocket)
    {
        DatagramSocket localDatagramSocket = this.socket;
        this.socket = paramDatagramSocket;
        if (localDatagramSocket != null)
            try
            {
                localDatagramSocket.close();
            }
            catch (Exception localException)
            {
                Log.e("SIPRecvThread", "In " + this.label + " Could not close Socket");
            }
        interrupt();
    }

    @Override
    public final void run()
    {
        ByteArray localByteArray = new ByteArray(2000);
        // The packet writes straight into the ByteArray's buffer, so received data is already in
        // place for handleUdpPacket.
        DatagramPacket localDatagramPacket = new DatagramPacket(localByteArray.arr, 2000);

        while (this.sip.active)
        {
            localByteArray.reset();
            try
            {
                if (this.socket != null)
                {
                    // receive shrinks the packet length to the size of the last datagram, so it is
                    // reset to the full 2000 bytes before each call.
                    localDatagramPacket.setLength(2000);
                    this.socket.receive(localDatagramPacket);
                    // A datagram longer than 2000 bytes is cut to the buffer size, and the length
                    // read here is the kept part.
                    localByteArray.length = localDatagramPacket.getLength();
                    this.sip.handleUdpPacket(localByteArray, (InetSocketAddress)localDatagramPacket.getSocketAddress());
                }
                else
                {
                    Log.e("SIPRecvThread", "In " + this.label + " socket is null in SIPProvider line number 4898");
                }
            }
            catch (SocketTimeoutException localSocketTimeoutException)
            {
                Log.e("SIPRecvThread", "In " + this.label + " SIPRecvThread->SocketTimeoutException : " + localSocketTimeoutException.getMessage());
            }
            catch (Exception localException)
            {
                Log.e("SIPRecvThread", "In " + this.label + " SIPRecvThread->Exception: "+ localException.getMessage());
            }
        }
        Log.e("out of while", "grrrr:(");
    }
}
