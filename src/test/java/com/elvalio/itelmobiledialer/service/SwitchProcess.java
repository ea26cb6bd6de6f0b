/*
 * Each instance launches a separate JVM that runs stubs/SwitchStub.java as a single source file.
 * The launch passes the stub a keystore for its TLS side, the two ports and the caller's options.
 * Standard output and standard error both go to a log file named after the UDP/TCP port. The
 * constructor blocks until the stub prints its "listening" line. output rereads the whole log on
 * each call, and await polls such reads or any other condition. close stops the process.
 */
package com.elvalio.itelmobiledialer.service;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Runs the switch stand-in, stubs/SwitchStub.java, as a process of its own on loopback. */
final class SwitchProcess implements AutoCloseable
{
    final int port;
    final int tlsPort;
    private final File log;
    private final Process process;

    /** On free ports. */
    SwitchProcess(String... options) throws Exception
    {
        // Each port comes from binding port 0 and closing that socket again, so the stub binds it
        // afterwards.
        this(freePort(), freePort(), options);
    }

    SwitchProcess(int port, int tlsPort, String... options) throws Exception
    {
        this.port = port;
        this.tlsPort = tlsPort;
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-Djavax.net.ssl.keyStore=target/switch.jks", "-Djavax.net.ssl.keyStorePassword=changeit",
                "stubs/SwitchStub.java", "--port", "" + port, "--tls-port", "" + tlsPort));
        command.addAll(Arrays.asList(options));
        // redirectOutput with a File truncates it, so a switch restarted on the same ports writes
        // over the old log.
        log = new File("target/switch-" + port + ".log");
        process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
        // Sixty seconds leaves time for the child JVM to compile the source file before it can
        // listen.
        if (!await(() -> output().contains("listening"), 60))
            throw new IllegalStateException("the switch did not start:\n" + output());
    }

    /** What the switch printed: each message it received. */
    String output()
    {
        try
        {
            return Files.readString(log.toPath());
        }
        catch (Exception e)
        {
            // Before the file exists or when it can't be read, the result is empty text, so
            // contains checks fail and polling goes on.
            return "";
        }
    }

    static boolean await(BooleanSupplier condition, int seconds) throws InterruptedException
    {
        // The condition is tested before the deadline, every 100 ms. With seconds at 15 that is
        // about 150 checks, and the method returns true at the first one that holds.
        long end = System.currentTimeMillis() + 1000L * seconds;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
                return false;
            Thread.sleep(100);
        }
        return true;
    }

    private static int freePort() throws Exception
    {
        try (ServerSocket socket = new ServerSocket(0))
        {
            return socket.getLocalPort();
        }
    }

    @Override
    public void close() throws InterruptedException
    {
        process.destroy();
        // Waiting for exit means the ports are released before a following SwitchProcess binds the
        // same ones.
        process.waitFor();
    }
}
