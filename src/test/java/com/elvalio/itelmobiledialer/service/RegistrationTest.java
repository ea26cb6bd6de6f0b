/*
 * Tests registration through the service on each transport, against one switch holding account
 * 1001 with three header bytes. Most tests wait on the static SIPProvider.registered flag, on
 * "REGISTER nnn" lines under the SIPProvider log tag, or on what the switch printed. Two tests
 * swap the switch for a bare ServerSocket to script TCP framing by hand. They start the dialer
 * with no header bytes, so each frame is just a two-byte unsigned length followed by the body.
 */
package com.elvalio.itelmobiledialer.service;

import static com.elvalio.itelmobiledialer.service.SwitchProcess.await;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.receiver.TcpRecvThread;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Registration over each transport, through DialerService as the host starts it. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest extends DialerTest
{

    @BeforeClass
    public static void startSwitch() throws Exception
    {
        switchStub = new SwitchProcess("--header", "3", "--account", "1001:secret");
    }

    @Test
    public void registersOverTcpWithHeaderBytes() throws Exception
    {
        dialer = ExampleStart.start("tcp", switchStub.port, 3, 0, "1001", "secret", "");
        assertTrue(await(() -> SIPProvider.registered, 15));
    }

    @Test
    public void registersOverTls() throws Exception
    {
        dialer = ExampleStart.start("tls", switchStub.tlsPort, 3, 0, "1001", "secret", "");
        assertTrue(await(() -> SIPProvider.registered, 15));
    }

    @Test
    public void registersOverUdpWithCompactHeaders() throws Exception
    {
        dialer = ExampleStart.start("udp", switchStub.port, 3, 2, "1001", "secret", "");
        assertTrue(await(() -> SIPProvider.registered, 15));
        assertTrue(switchStub.output().contains("\nf: <sip:1001@"));
    }

    @Test
    public void wrongPasswordLeavesUnregistered() throws Exception
    {
        dialer = ExampleStart.start("tcp", switchStub.port, 3, 0, "1001", "wrong", "");
        assertTrue(await(() -> ShadowLog.getLogsForTag("SIPProvider").stream().anyMatch(l -> l.msg.startsWith("REGISTER 403")), 15));
        assertFalse(SIPProvider.registered);
    }

    @Test
    public void overdueTcpReplyReconnectsAndRegistersAgain() throws Exception
    {
        // Port 0 takes any free loopback port. The ten-second timeout makes accept throw instead
        // of hanging if the dialer never connects.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress()))
        {
            silent.setSoTimeout(10000);
            dialer = ExampleStart.start("tcp", silent.getLocalPort(), 0, 0, "1001", "secret", "");
            // This first connection gets no reply. The dialer has to give up on it and connect
            // again, and the first frame on that second connection must be a REGISTER.
            Socket first = silent.accept();
            DataInputStream again = new DataInputStream(silent.accept().getInputStream());
            byte[] body = new byte[again.readUnsignedShort()];
            again.readFully(body);
            assertTrue(new String(body).startsWith("REGISTER "));
            first.close();
        }
    }

    @Test
    public void tcpReplyArrivingSlowlyIsReadWhole() throws Exception
    {
        try (ServerSocket slow = new ServerSocket(0, 50, InetAddress.getLoopbackAddress()))
        {
            slow.setSoTimeout(10000);
            dialer = ExampleStart.start("tcp", slow.getLocalPort(), 0, 0, "1001", "secret", "");
            Socket socket = slow.accept();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // Reads and discards the REGISTER frame: the length first, then exactly that many
            // bytes.
            in.readFully(new byte[in.readUnsignedShort()]);
            byte[] reply = "SIP/2.0 200 OK\r\nCSeq: 1 REGISTER\r\n\r\n".getBytes();
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            // The length prefix covers the whole reply, but only "SIP/2.0 20", its first ten
            // bytes, is sent before a 1.5-second pause. The dialer must wait for the remaining
            // bytes rather than parse a part of the message.
            out.writeShort(reply.length);
            out.write(reply, 0, 10);
            Thread.sleep(1500);
            out.write(reply, 10, reply.length - 10);
            assertTrue(await(() -> SIPProvider.registered, 5));
            socket.close();
        }
    }

    @Test
    public void tcpKeepsReceivingWhenItsSocketIsChangedFromOutside() throws Exception
    {
        dialer = ExampleStart.start("tcp", switchStub.port, 3, 0, "1001", "secret", "");
        assertTrue(await(() -> SIPProvider.registered, 15));
        SIPProvider provider = dialer.get().provider;
        // reconnectTcp puts a new socket in tcpSocket, and the receive thread is then pointed at
        // it. A second REGISTER 200 line shows that replies still arrive on the new socket.
        provider.reconnectTcp();
        receiver(TcpRecvThread.class).changeSocket(provider.tcpSocket, true, "test");
        assertTrue(await(() -> ShadowLog.getLogsForTag("SIPProvider").stream().filter(l -> l.msg.startsWith("REGISTER 200")).count() == 2, 15));
    }

    @Test
    public void tlsRegistersAgainWhenTheSwitchComesBack() throws Exception
    {
        dialer = ExampleStart.start("tls", switchStub.tlsPort, 3, 0, "1001", "secret", "");
        assertTrue(await(() -> SIPProvider.registered, 15));
        // The arguments read the old ports before the field is reassigned, so the new process
        // listens where the dialer already points. It also has a fresh nonce, and its only account
        // comes from --account. The reassignment lets @AfterClass close this later process.
        switchStub.close();
        switchStub = new SwitchProcess(switchStub.port, switchStub.tlsPort, "--header", "3", "--account", "1001:secret");
        assertTrue(await(() -> ShadowLog.getLogsForTag("SIPProvider").stream().filter(l -> l.msg.startsWith("REGISTER 200")).count() == 2, 15));
    }

    @Test
    public void invalidSwitchAddressStartsNothing()
    {
        // Port 0 is no usable switch address, so the service starts without a provider.
        dialer = ExampleStart.start("tcp", 0, 0, 0, "1001", "secret", "");
        assertNull(dialer.get().provider);
    }
}
