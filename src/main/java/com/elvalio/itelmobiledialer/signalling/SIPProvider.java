/*
 * Runs the dialer's signalling with the switch. With no saved password, start() sends SIGNUP over
 * its own tcp or tls connection, and handleAutoSignupPacket saves the returned account and goes on
 * to startSignalling. Otherwise startSignalling runs directly: it opens the transport, starts the
 * receive thread, registers and starts the SubscriptionThread. Every request goes through send(),
 * which frames it for the transport or hands it to TransportHub once freeDataMode is set. Replies
 * come back through handleStreamPacket, handleUdpPacket or handleAutoSignupPacket. settings is
 * static, so the last provider constructed sets the header length that all framing uses.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.content.Context;
import android.util.Log;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.receiver.AutoSignupTcpRecvThread;
import com.elvalio.itelmobiledialer.signalling.receiver.AutoSignupTlsRecvThread;
import com.elvalio.itelmobiledialer.signalling.receiver.TcpRecvThread;
import com.elvalio.itelmobiledialer.signalling.receiver.TlsRecvThread;
import com.elvalio.itelmobiledialer.signalling.receiver.UdpRecvThread;
import com.elvalio.itelmobiledialer.tls.TlsSocket;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.RandomSource;

import java.io.IOException;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps the dialer registered with the switch over the configured transport (udp, tcp or tls),
 * asks the switch for an account when no password is saved, keeps the presence subscriptions going
 * and moves onto free data (TransportHub) when TLS replies stop coming.
 */
public final class SIPProvider
{
    private static final String TAG = "SIPProvider";

    /**
     * Static: reflects the latest REGISTER reply of any provider. stop() clears it.
     */
    public static volatile boolean registered = false;
    /**
     * Set by every constructor. The static helpers stripHeader and prependHeader read it, so they
     * need a provider to have been constructed.
     */
    private static Settings settings;

    public volatile boolean active = false;
    public volatile boolean reconnecting = false;
    public volatile boolean awaitingResponse = false;
    public volatile boolean freeDataMode = false;
    /**
     * The two request times hold when the oldest unanswered request was sent. send() sets them
     * only when awaitingResponse was false.
     */
    public volatile long tcpRequestTime;
    public volatile long tlsRequestTime;
    public InetSocketAddress serverAddress;
    public volatile Socket tcpSocket;
    public volatile TlsSocket tlsSocket;
    public volatile Socket autoSignupTcpSocket;
    public volatile TlsSocket autoSignupTlsSocket;
    /** The contacts' numbers that the switch says are online. */
    public final Set<String> presenceStore = Collections.synchronizedSet(new HashSet<String>());
    public final DialerService dialerService;

    private final Account account;
    private final TransportHub transportHub = new TransportHub(this);
    /**
     * Random and fixed for each provider. It serves as Call-ID and From tag, so all REGISTERs and
     * SUBSCRIBEs carry the same call id.
     */
    private final String callId = Integer.toHexString(RandomSource.nextInt());
    private DatagramSocket udpSocket;
    private UdpRecvThread udpRecvThread;
    private TcpRecvThread tcpRecvThread;
    private TlsRecvThread tlsRecvThread;
    private AutoSignupTcpRecvThread autoSignupTcpRecvThread;
    private AutoSignupTlsRecvThread autoSignupTlsRecvThread;
    private SubscriptionThread subscriptionThread;
    /**
     * Incremented by REGISTER and SIGNUP only. SUBSCRIBE sends the caller's id as its CSeq
     * instead.
     */
    private int cseq;
    /**
     * expires and compact are kept so that a 401 retry resends the same REGISTER. realm and nonce
     * stay null until the first 401, after which every REGISTER carries Authorization.
     */
    private int expires;
    private boolean compact;
    private String realm;
    private String nonce;

    public SIPProvider(DialerService paramDialerService, Settings paramSettings, Account paramAccount)
    {
        this.dialerService = paramDialerService;
        SIPProvider.settings = paramSettings;
        this.account = paramAccount;
    }

    public static Settings getSettings()
    {
        return settings;
    }

    public final Account getAccount()
    {
        return this.account;
    }

    /** Drops the getHeaderLength() header bytes from the front of a received message. */
    public static void stripHeader(ByteArray paramByteArray)
    {
        // With a 4-byte header, offset 0 and length 100 become offset 4 and length 96. Nothing
        // checks that the length covers the header.
        paramByteArray.offset += settings.getHeaderLength();
        paramByteArray.length -= settings.getHeaderLength();
    }

    /**
     * Opens the signalling of the configured transport, or first asks the switch for an account
     * when no password is saved. It does network work, so it runs off the main thread.
     */
    public final void start()
    {
        this.active = true;
        this.serverAddress = new InetSocketAddress(settings.switchIp, settings.switchPort);
        try
        {
            // The prefs supply "" by default, so an account never saved takes the signup path.
            if (this.account.getPassword().length() == 0)
                startAutoSignup();
            else
                startSignalling();
        }
        catch (Exception localException)
        {
            // A failed connect is only logged, with no retry here, and active stays true.
            Log.e(TAG, "Could not reach the switch at " + this.serverAddress + ": " + localException);
        }
    }

    /** Ends every receive thread and the subscriptions, and closes the sockets. */
    public final void stop()
    {
        // active is cleared first so that threads checking it stop.
        this.active = false;
        if (this.subscriptionThread != null)
            this.subscriptionThread.stopThread();
        stopAutoSignup();
        if (this.tcpRecvThread != null)
            this.tcpRecvThread.stopReceiving();
        if (this.tlsRecvThread != null)
            this.tlsRecvThread.stopReceiving();
        if (this.udpSocket != null)
            this.udpSocket.close();
        registered = false;
    }

    private void startSignalling() throws IOException
    {
        if ("tcp".equals(settings.transport))
        {
            reconnectTcp();
            // TcpRecvThread registers by itself.
            this.tcpRecvThread = new TcpRecvThread(this, "tcp", this.tcpSocket);
            this.tcpRecvThread.start();
        }
        else
        {
            if ("tls".equals(settings.transport))
            {
                reconnectTls();
                this.tlsRecvThread = new TlsRecvThread(this, "tls", this.tlsSocket);
                this.tlsRecvThread.start();
            }
            else
            {
                this.udpSocket = new DatagramSocket();
                this.udpRecvThread = new UdpRecvThread(this, "udp", this.udpSocket);
                this.udpRecvThread.start();
            }
            // udp and tls register only after their receive thread is running, so the reply has a
            // reader.
            register();
        }
        this.subscriptionThread = new SubscriptionThread(this);
        this.subscriptionThread.start();
    }

    private void startAutoSignup() throws IOException
    {
        // Only tls signs up over TLS. Both udp and tcp sign up over a TCP connection to the same
        // address.
        if ("tls".equals(settings.transport))
        {
            this.autoSignupTlsSocket = new TlsSocket();
            this.autoSignupTlsSocket.connect(this.serverAddress);
            this.autoSignupTlsRecvThread = new AutoSignupTlsRecvThread(this, "signup", this.autoSignupTlsSocket);
            this.autoSignupTlsRecvThread.start();
        }
        else
        {
            this.autoSignupTcpSocket = new Socket();
            this.autoSignupTcpSocket.connect(this.serverAddress, 10000);
            this.autoSignupTcpSocket.setTcpNoDelay(true);
            this.autoSignupTcpRecvThread = new AutoSignupTcpRecvThread(this, "signup", this.autoSignupTcpSocket);
            this.autoSignupTcpRecvThread.start();
        }
        // SIGNUP goes out after its receive thread is running, so the reply is read.
        sendSignup();
    }

    private void stopAutoSignup()
    {
        if (this.autoSignupTcpRecvThread != null)
            this.autoSignupTcpRecvThread.stopReceiving();
        if (this.autoSignupTlsRecvThread != null)
            this.autoSignupTlsRecvThread.stopReceiving();
    }

    /** Opens a new tcpSocket; nothing is pending on a new connection. */
    public final void reconnectTcp() throws IOException
    {
        Socket localSocket = new Socket();
        localSocket.connect(this.serverAddress, 10000);
        localSocket.setTcpNoDelay(true);
        // With awaitingResponse cleared, the next send() stamps a new request time.
        this.awaitingResponse = false;
        this.tcpSocket = localSocket;
    }

    public final void reconnectTls() throws IOException
    {
        TlsSocket localTlsSocket = new TlsSocket();
        localTlsSocket.connect(this.serverAddress);
        this.awaitingResponse = false;
        // The field changes only after connect and handshake succeed. A failure throws and leaves
        // the previous socket in place.
        this.tlsSocket = localTlsSocket;
    }

    /** From now on every request goes through TransportHub; registers again that way. */
    public final void switchToFreeData(String paramString)
    {
        Log.w(TAG, "Switching to free data, from " + paramString);
        this.freeDataMode = true;
        register();
    }

    private void register()
    {
        // byteSaver 2 gives compact header names; any other value gives full names. Both ask for a
        // 60-second registration.
        if (settings.byteSaver == 2)
            sendByteSaverRegister(60);
        else
            sendRegister(60);
    }

    /** Sends the pending SIGNUP again through TransportHub, as every request after it. */
    public final void switchAutoSignupToFreeData()
    {
        Log.w(TAG, "Switching auto signup to free data");
        this.freeDataMode = true;
        sendSignup();
    }

    public final void sendRegister(int expires)
    {
        sendRegister(expires, false);
    }

    /** The same REGISTER with SIP's compact header names. */
    public final void sendByteSaverRegister(int expires)
    {
        sendRegister(expires, true);
    }

    private void sendRegister(int expires, boolean compact)
    {
        this.expires = expires;
        this.compact = compact;
        String uri = "sip:" + settings.switchIp;
        String aor = "<sip:" + this.account.getUsername() + "@" + settings.switchIp + ">";
        StringBuilder localStringBuilder = new StringBuilder("REGISTER " + uri + " SIP/2.0\r\n")
                .append(compact ? "v: " : "Via: ").append("SIP/2.0/").append(settings.transport.toUpperCase())
                .append(" dialer;branch=z9hG4bK").append(Integer.toHexString(RandomSource.nextInt())).append("\r\n")
                .append(compact ? "f: " : "From: ").append(aor).append(";tag=").append(this.callId).append("\r\n")
                .append(compact ? "t: " : "To: ").append(aor).append("\r\n")
                .append(compact ? "i: " : "Call-ID: ").append(this.callId).append("\r\n")
                .append("CSeq: ").append(++this.cseq).append(" REGISTER\r\n")
                .append(compact ? "m: " : "Contact: ").append(aor).append("\r\n")
                .append("Expires: ").append(expires).append("\r\n");
        // HA1 = md5(user:realm:password) and HA2 = md5("REGISTER:" + uri). response =
        // md5(HA1:nonce:HA2), each as 32 lowercase hex digits.
        if (this.nonce != null)
        {
            // RFC 2617 digest without qop
            String response = md5(md5(this.account.getUsername() + ":" + this.realm + ":" + this.account.getPassword())
                    + ":" + this.nonce + ":" + md5("REGISTER:" + uri));
            localStringBuilder.append("Authorization: Digest username=\"").append(this.account.getUsername())
                    .append("\", realm=\"").append(this.realm).append("\", nonce=\"").append(this.nonce)
                    .append("\", uri=\"").append(uri).append("\", response=\"").append(response).append("\"\r\n");
        }
        localStringBuilder.append(compact ? "l: 0\r\n\r\n" : "Content-Length: 0\r\n\r\n");
        send(localStringBuilder.toString(), TransportHub.SIP);
    }

    /** Type 1 drops the one number in content; the id goes out as the CSeq. */
    public final void sendSubscribe(String content, int type, int id)
    {
        String aor = "<sip:" + this.account.getUsername() + "@" + settings.switchIp + ">";
        send("SUBSCRIBE sip:" + settings.switchIp + " SIP/2.0\r\nFrom: " + aor + "\r\nTo: " + aor
                + "\r\nCall-ID: " + this.callId + "\r\nCSeq: " + id + " SUBSCRIBE\r\nEvent: presence\r\nExpires: "
                + (type == 1 ? 0 : 3600) + "\r\nContent-Length: " + content.getBytes(StandardCharsets.UTF_8).length
                + "\r\n\r\n" + content, TransportHub.SIP);
    }

    private void sendSignup()
    {
        // SIGNUP shares cseq with REGISTER, so the first REGISTER after a signup continues its
        // numbering.
        send("SIGNUP sip:" + settings.switchIp + " SIP/2.0\r\nFrom: <sip:" + this.account.getUsername() + "@"
                + settings.switchIp + ">\r\nCSeq: " + ++this.cseq + " SIGNUP\r\nContent-Length: 0\r\n\r\n", TransportHub.SIGNUP);
    }

    /**
     * Frames and sends one request: over free data once it is on, else over the transport (the
     * signup socket for SIGNUP). The request time is that of the oldest request still unanswered,
     * and both are set before the write, so that a quick reply clears them.
     */
    private synchronized void send(String paramString, int paramInt)
    {
        ByteArray data = wrap(paramString.getBytes(StandardCharsets.UTF_8));
        boolean signup = paramInt == TransportHub.SIGNUP;
        boolean tls = "tls".equals(settings.transport);
        // tls stamps tlsRequestTime, while udp and tcp stamp tcpRequestTime. Only the first of
        // several pending requests sets the time.
        if ((!this.awaitingResponse) && (tls))
            this.tlsRequestTime = System.currentTimeMillis();
        else if (!this.awaitingResponse)
            this.tcpRequestTime = System.currentTimeMillis();
        this.awaitingResponse = true;
        try
        {
            // In free data mode the bytes go without random header or length prefix; TransportHub
            // adds its own header.
            if (this.freeDataMode)
                this.transportHub.send(data, paramInt);
            else if (tls)
            {
                // On tls the frame is random header plus message, with no length field.
                prependHeader(data);
                (signup ? this.autoSignupTlsSocket : this.tlsSocket).write(data.arr, data.offset, data.length);
            }
            else if ((signup) || ("tcp".equals(settings.transport)))
            {
                // TCP frame is header, 2-byte big-endian length of header plus message, then a
                // second random header and the message. With header 2 and a 300-byte message, 302
                // = 0x012E, so the frame is 2 random bytes, 0x01 0x2E, 2 random bytes and the
                // message: 306 bytes. Lengths above 65535 keep only their low 16 bits.
                prependHeader(data);
                ByteArray size = new ByteArray(2);
                size.arr[0] = (byte) (data.length >> 8);
                size.arr[1] = (byte) data.length;
                size.length = 2;
                data.prepend(size);
                prependHeader(data);
                (signup ? this.autoSignupTcpSocket : this.tcpSocket).getOutputStream().write(data.arr, data.offset, data.length);
            }
            else
                this.udpSocket.send(new DatagramPacket(data.arr, data.offset, data.length, this.serverAddress));
        }
        catch (Exception localException)
        {
            // On failure awaitingResponse stays set and the request time is kept.
            Log.e(TAG, "Could not send: " + localException);
        }
    }

    /** Puts getHeaderLength() random bytes in front of paramByteArray. */
    private static void prependHeader(ByteArray paramByteArray)
    {
        // A header length of 0 leaves the content unchanged. The bytes are drawn fresh for each
        // call, so the two headers in a TCP frame differ.
        ByteArray header = new ByteArray(settings.getHeaderLength());
        for (int i = 0; i < header.arr.length; i++)
            header.arr[i] = (byte) RandomSource.nextInt();
        header.length = header.arr.length;
        paramByteArray.prepend(header);
    }

    /** A ByteArray over all of paramArrayOfByte. */
    static ByteArray wrap(byte[] paramArrayOfByte)
    {
        // Shares the given array without copying, with offset 0.
        ByteArray localByteArray = new ByteArray(0);
        localByteArray.arr = paramArrayOfByte;
        localByteArray.length = paramArrayOfByte.length;
        return localByteArray;
    }

    public final void handleStreamPacket(ByteArray paramByteArray)
    {
        handleMessage(new String(paramByteArray.arr, paramByteArray.offset, paramByteArray.length, StandardCharsets.UTF_8));
    }

    public final void handleUdpPacket(ByteArray paramByteArray, InetSocketAddress paramInetSocketAddress)
    {
        // The sender's address is not used; a UDP reply is handled like a stream one.
        handleStreamPacket(paramByteArray);
    }

    /**
     * A REGISTER 401 is answered with the digest, 200 sets registered and anything else clears it;
     * a SUBSCRIBE 200 ends that subscription's resending; a NOTIFY's number:online and
     * number:offline lines fill presenceStore.
     */
    private void handleMessage(String paramString)
    {
        if (paramString.startsWith("NOTIFY "))
        {
            // The body starts after the first blank line; without one, indexOf gives -1 and
            // parsing starts at the message's fourth char. "555:online" adds 555, "555:offline" or
            // any other status removes it, and lines with no colon or more than one are skipped.
            for (String line : paramString.substring(paramString.indexOf("\r\n\r\n") + 4).split("\r\n"))
            {
                String[] parts = line.split(":");
                if ((parts.length == 2) && ("online".equals(parts[1])))
                    this.presenceStore.add(parts[0]);
                else if (parts.length == 2)
                    this.presenceStore.remove(parts[0]);
            }
            return;
        }
        String cseqHeader = header(paramString, "CSeq");
        if ((!paramString.startsWith("SIP/2.0 ")) || (cseqHeader == null))
        {
            Log.w(TAG, "Unhandled message: " + paramString);
            return;
        }
        // The status is read from fixed chars 8 to 10: "SIP/2.0 401 Unauthorized" gives 401.
        // Non-digits there throw NumberFormatException to the caller.
        int status = Integer.parseInt(paramString.substring(8, 11));
        if (cseqHeader.endsWith(" SUBSCRIBE"))
        {
            if ((status == 200) && (this.subscriptionThread != null))
                this.subscriptionThread.unsubscribe(Integer.parseInt(cseqHeader.split(" ")[0]));
        }
        else if (cseqHeader.endsWith(" REGISTER"))
        {
            if (status == 401)
            {
                String challenge = header(paramString, "WWW-Authenticate");
                this.realm = param(challenge, "realm");
                this.nonce = param(challenge, "nonce");
                // The retry reuses the stored expires and compact, so a retried unregister
                // (expires 0) stays an unregister.
                sendRegister(this.expires, this.compact);
                return;
            }
            // A 200 to an Expires 0 request counts as not registered. Other statuses, such as 403,
            // clear the flag.
            registered = (status == 200) && (this.expires > 0);
            Log.i(TAG, "REGISTER " + status + ", registered: " + registered);
        }
    }

    /**
     * A 200 OK with username= and password= lines sets and saves the account, ends the signup and
     * starts the signalling; any other reply leaves the account as it is.
     */
    public final void handleAutoSignupPacket(byte[] paramArrayOfByte, int paramInt)
    {
        String reply = new String(paramArrayOfByte, 0, paramInt, StandardCharsets.UTF_8);
        // (?m) lets ^ match at each line start, and each value runs to the line end, so a
        // "password=abc" line yields abc.
        Matcher username = Pattern.compile("(?m)^username=([^\r\n]*)").matcher(reply);
        Matcher password = Pattern.compile("(?m)^password=([^\r\n]*)").matcher(reply);
        if ((!reply.startsWith("SIP/2.0 200")) || (!username.find()) || (!password.find()))
        {
            Log.w(TAG, "Auto signup refused: " + reply.split("\r\n")[0]);
            return;
        }
        this.account.username = username.group(1);
        this.account.password = password.group(1);
        // commit() saves the account, so the next onCreate finds a password and skips signup.
        this.dialerService.getSharedPreferences(DialerService.PREFS, Context.MODE_PRIVATE).edit()
                .putString("username", this.account.username).putString("password", this.account.password).commit();
        Log.i(TAG, "Auto signup saved the account " + this.account.username);
        // The signup receive threads stop before the normal signalling opens its own connection.
        stopAutoSignup();
        try
        {
            startSignalling();
        }
        catch (Exception localException)
        {
            Log.e(TAG, "Could not reach the switch at " + this.serverAddress + ": " + localException);
        }
    }

    private static String header(String message, String name)
    {
        for (String line : message.split("\r\n"))
        {
            // The search ends at the blank line, so only headers are looked at, never the body.
            if (line.length() == 0)
                break;
            // Matches "name:" ignoring case, so "cseq: 7 SUBSCRIBE" is found as CSeq. Compact
            // names such as "i:" do not match full ones.
            if (line.regionMatches(true, 0, name + ":", 0, name.length() + 1))
                return line.substring(name.length() + 1).trim();
        }
        return null;
    }

    private static String param(String header, String name)
    {
        // Only quoted values match: realm="x" gives x, while an unquoted value gives null.
        Matcher localMatcher = Pattern.compile(name + "=\"([^\"]*)\"").matcher(header);
        return localMatcher.find() ? localMatcher.group(1) : null;
    }

    private static String md5(String paramString)
    {
        try
        {
            byte[] digest = MessageDigest.getInstance("MD5").digest(paramString.getBytes(StandardCharsets.UTF_8));
            // BigInteger(1, …) keeps the digest positive, and %032x pads leading zeros to exactly
            // 32 hex digits.
            return String.format("%032x", new BigInteger(1, digest));
        }
        catch (Exception localException)
        {
            // Every Java platform must provide MD5, so this is not reached in practice.
            throw new IllegalStateException(localException);
        }
    }
}
