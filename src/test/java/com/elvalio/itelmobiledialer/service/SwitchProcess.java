package com.elvalio.itelmobiledialer.service;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Runs the switch stand-in, stubs/SwitchStub.java, as a process of its own on free loopback ports. */
final class SwitchProcess implements AutoCloseable
{
    final int port = freePort();
    final int tlsPort = freePort();
    /** What the switch printed: each message it received. */
    final StringBuffer output = new StringBuffer();
    private final Process process;

    SwitchProcess(String... options) throws Exception
    {
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-Djavax.net.ssl.keyStore=target/switch.jks", "-Djavax.net.ssl.keyStorePassword=changeit",
                "stubs/SwitchStub.java", "--port", "" + port, "--tls-port", "" + tlsPort));
        command.addAll(Arrays.asList(options));
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        Thread copier = new Thread(() -> reader.lines().forEach(line -> output.append(line).append('\n')));
        copier.setDaemon(true);
        copier.start();
        if (!await(() -> output.indexOf("listening") >= 0, 60))
            throw new IllegalStateException("the switch did not start:\n" + output);
    }

    static boolean await(BooleanSupplier condition, int seconds) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 1000L * seconds;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
                return false;
            Thread.sleep(100);
        }
        return true;
    }

    private static int freePort()
    {
        try (ServerSocket socket = new ServerSocket(0))
        {
            return socket.getLocalPort();
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close()
    {
        process.destroy();
    }
}
