/*
 * Stand-in for the switch (not the real one): a small SIP registrar and presence server on loopback
 * that speaks the dialer's framing. UDP and TCP share --port; TLS is on --tls-port, where a plain
 * connection that starts with the free-data prefix is served as one free-data request. It keeps
 * accounts (--account user:password, and those made by SIGNUP), challenges and checks REGISTER
 * digests, counts a user online while registered, acknowledges SUBSCRIBEs and NOTIFYs the subscriber
 * of each number named. --mute-tls reads TLS but never answers there; --refuse-signup answers
 * SIGNUP with 403. It prints every message it receives, and whether the dialer closed each
 * free-data connection after its reply.
 *
 *   java -Djavax.net.ssl.keyStore=target/switch.jks -Djavax.net.ssl.keyStorePassword=changeit \
 *       stubs/SwitchStub.java --port 5060 --tls-port 5061 [--header N] [--account user:password]...
 *       [--mute-tls] [--refuse-signup]
 */
package stubs;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLSocketFactory;

public class SwitchStub
{
    /** Sends one message back where the request came from, with or without the header bytes. */
    interface Channel
    {
        void send(String text, boolean withHeader) throws IOException;
    }

    static final byte[] FREE_DATA_PREFIX = { 'F', 'D', 'T' };
    static final Random random = new Random();
    static final String NONCE = Long.toHexString(random.nextLong());
    static final Map<String, String> passwords = new ConcurrentHashMap<>();
    static final Set<String> online = ConcurrentHashMap.newKeySet();
    static final Map<String, Set<String>> watched = new ConcurrentHashMap<>();
    static final AtomicInteger lastNumber = new AtomicInteger(7000);
    static int header;
    static boolean muteTls;
    static boolean refuseSignup;

    public static void main(String[] args) throws IOException
    {
        int port = 5060;
        int tlsPort = 5061;
        for (int i = 0; i < args.length; i++)
            switch (args[i])
            {
                case "--port": port = Integer.parseInt(args[++i]); break;
                case "--tls-port": tlsPort = Integer.parseInt(args[++i]); break;
                case "--header": header = Integer.parseInt(args[++i]); break;
                case "--account": String[] account = args[++i].split(":", 2); passwords.put(account[0], account[1]); break;
                case "--mute-tls": muteTls = true; break;
                case "--refuse-signup": refuseSignup = true; break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        InetAddress loopback = InetAddress.getLoopbackAddress();
        DatagramSocket udp = new DatagramSocket(port, loopback);
        ServerSocket tcp = new ServerSocket(port, 50, loopback);
        ServerSocket tls = new ServerSocket(tlsPort, 50, loopback);
        new Thread(() -> serveUdp(udp)).start();
        new Thread(() -> accept(tcp, false)).start();
        System.out.println("switch listening on " + loopback.getHostAddress() + ": " + port + " (udp, tcp), " + tlsPort + " (tls)");
        accept(tls, true);
    }

    static void serveUdp(DatagramSocket udp)
    {
        byte[] buffer = new byte[2000];
        while (true)
            try
            {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                SocketAddress from = packet.getSocketAddress();
                handle("udp", new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8), (text, withHeader) ->
                {
                    byte[] data = text.getBytes(StandardCharsets.UTF_8);
                    udp.send(new DatagramPacket(data, data.length, from));
                });
            }
            catch (Exception e)
            {
                System.out.println("udp: " + e);
            }
    }

    static void accept(ServerSocket server, boolean tlsPort)
    {
        while (true)
            try
            {
                Socket socket = server.accept();
                new Thread(() -> serve(socket, tlsPort)).start();
            }
            catch (IOException e)
            {
                System.out.println("accept: " + e);
            }
    }

    /**
     * TCP: [header][2-byte length][body], the body starting with header bytes too. The TLS port:
     * a free-data request ([17-byte header][body]), else TLS with [header][message] a write.
     */
    static void serve(Socket plain, boolean tlsPort)
    {
        try (Socket socket = plain)
        {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            if (!tlsPort)
                while (true)
                {
                    read(in, header);
                    byte[] body = read(in, in.readUnsignedShort());
                    handle("tcp", new String(body, header, body.length - header, StandardCharsets.UTF_8), (text, withHeader) ->
                    {
                        byte[] inner = payload(text, withHeader);
                        out.write(ByteBuffer.allocate(header + 2 + inner.length).put(randomBytes(header))
                                .putShort((short) inner.length).put(inner).array());
                    });
                }
            byte[] first = read(in, FREE_DATA_PREFIX.length);
            if (Arrays.equals(first, FREE_DATA_PREFIX))
            {
                read(in, 17 - FREE_DATA_PREFIX.length - 2);
                String request = new String(read(in, in.readUnsignedShort()), StandardCharsets.UTF_8);
                List<String> replies = new ArrayList<>();
                handle("free data", request, (text, withHeader) -> replies.add(text));
                // one request, one reply: what would follow it (a NOTIFY) has nowhere to go
                byte[] reply = replies.get(0).getBytes(StandardCharsets.UTF_8);
                out.write(ByteBuffer.allocate(17 + reply.length).put(FREE_DATA_PREFIX).put(randomBytes(17 - FREE_DATA_PREFIX.length - 2))
                        .putShort((short) reply.length).put(reply).array());
                // the dialer closes the connection once it has the reply
                System.out.println("free data connection closed: " + (in.read() < 0));
                return;
            }
            SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
            Socket tls = factory.createSocket(socket, new ByteArrayInputStream(first), true);
            InputStream tlsIn = tls.getInputStream();
            OutputStream tlsOut = tls.getOutputStream();
            byte[] buffer = new byte[2000];
            for (int n; (n = tlsIn.read(buffer)) > 0; )
            {
                String request = new String(buffer, header, n - header, StandardCharsets.UTF_8);
                if (muteTls)
                    System.out.println("<- tls, not answered:\n" + request);
                else
                    handle("tls", request, (text, withHeader) -> tlsOut.write(payload(text, withHeader)));
            }
        }
        catch (Exception e)
        {
            System.out.println("connection closed: " + e);
        }
    }

    static void handle(String channel, String request, Channel reply) throws IOException
    {
        System.out.println("<- " + channel + ":\n" + request);
        String method = request.substring(0, request.indexOf(' '));
        String from = header(request, "From", "f");
        String user = from.substring(from.indexOf("sip:") + 4, from.indexOf('@'));
        String cseq = header(request, "CSeq", "CSeq");
        switch (method)
        {
            case "REGISTER":
                String auth = header(request, "Authorization", "Authorization");
                String password = passwords.get(user);
                // no credentials yet, or a nonce from before a restart: challenge afresh
                if ((password != null) && ((auth == null) || (!NONCE.equals(param(auth, "nonce")))))
                    answer(reply, "401 Unauthorized", cseq, "WWW-Authenticate: Digest realm=\"switch\", nonce=\"" + NONCE + "\"\r\n", "", true);
                else if ((password != null) && (digestMatches(auth, user, password)))
                {
                    if ("0".equals(header(request, "Expires", "Expires")))
                        online.remove(user);
                    else
                        online.add(user);
                    answer(reply, "200 OK", cseq, "", "", true);
                }
                else
                    answer(reply, "403 Forbidden", cseq, "", "", true);
                break;
            case "SUBSCRIBE":
                if (!online.contains(user))
                {
                    answer(reply, "403 Forbidden", cseq, "", "", true);
                    break;
                }
                answer(reply, "200 OK", cseq, "", "", true);
                String body = request.substring(request.indexOf("\r\n\r\n") + 4);
                boolean drop = "0".equals(header(request, "Expires", "Expires"));
                Set<String> numbers = watched.computeIfAbsent(user, k -> ConcurrentHashMap.newKeySet());
                List<String> named = new ArrayList<>();
                if (body.equals("*"))
                    named.addAll(numbers);
                else if (drop)
                    named.add(body);
                else
                    for (Matcher m = Pattern.compile("<([^>]*)>").matcher(body); m.find(); )
                        named.add(m.group(1));
                StringBuilder presence = new StringBuilder();
                for (String number : named)
                {
                    if (drop)
                        numbers.remove(number);
                    else
                        numbers.add(number);
                    presence.append(number).append((!drop) && online.contains(number) ? ":online\r\n" : ":offline\r\n");
                }
                if (presence.length() > 0)
                    reply.send("NOTIFY sip:" + user + " SIP/2.0\r\nEvent: presence\r\nContent-Length: " + presence.length()
                            + "\r\n\r\n" + presence, true);
                break;
            case "SIGNUP":
                // signup replies travel without the header bytes in front of the message
                if (refuseSignup)
                {
                    answer(reply, "403 Forbidden", cseq, "", "", false);
                    break;
                }
                String number = user.isEmpty() ? String.valueOf(lastNumber.incrementAndGet()) : user;
                String fresh = Long.toHexString(random.nextLong());
                passwords.put(number, fresh);
                answer(reply, "200 OK", cseq, "", "username=" + number + "\r\npassword=" + fresh + "\r\n", false);
                break;
            default:
                answer(reply, "405 Method Not Allowed", cseq, "", "", true);
        }
    }

    static void answer(Channel reply, String status, String cseq, String headers, String body, boolean withHeader) throws IOException
    {
        reply.send("SIP/2.0 " + status + "\r\nCSeq: " + cseq + "\r\n" + headers + "Content-Length: " + body.length()
                + "\r\n\r\n" + body, withHeader);
    }

    static boolean digestMatches(String auth, String user, String password)
    {
        String expected = md5(md5(user + ":" + param(auth, "realm") + ":" + password) + ":" + param(auth, "nonce")
                + ":" + md5("REGISTER:" + param(auth, "uri")));
        return expected.equals(param(auth, "response"));
    }

    /** The value of the header named name or, in a compact message, short. */
    static String header(String message, String name, String shortName)
    {
        for (String line : message.split("\r\n"))
        {
            if (line.isEmpty())
                break;
            for (String n : new String[] { name, shortName })
                if (line.regionMatches(true, 0, n + ":", 0, n.length() + 1))
                    return line.substring(n.length() + 1).trim();
        }
        return null;
    }

    static String param(String header, String name)
    {
        Matcher m = Pattern.compile(name + "=\"([^\"]*)\"").matcher(header);
        return m.find() ? m.group(1) : null;
    }

    static String md5(String text)
    {
        try
        {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    static byte[] payload(String text, boolean withHeader)
    {
        byte[] message = text.getBytes(StandardCharsets.UTF_8);
        return withHeader ? ByteBuffer.allocate(header + message.length).put(randomBytes(header)).put(message).array() : message;
    }

    static byte[] randomBytes(int n)
    {
        byte[] bytes = new byte[n];
        random.nextBytes(bytes);
        return bytes;
    }

    static byte[] read(DataInputStream in, int n) throws IOException
    {
        byte[] bytes = new byte[n];
        in.readFully(bytes);
        return bytes;
    }
}
