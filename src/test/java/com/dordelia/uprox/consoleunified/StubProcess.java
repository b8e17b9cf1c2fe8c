package com.dordelia.uprox.consoleunified;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

/**
 * A stand-in from stubs/ run as its own process; the lines it prints are kept to be waited for.
 */
public final class StubProcess implements AutoCloseable {
    private final Process process;
    public final List<String> lines = new CopyOnWriteArrayList<>();
    private final PrintWriter input;

    /**
     * A Java stand-in from stubs/, run from its source with the tests' class path.
     */
    public static StubProcess java(String source, String... args) throws Exception {
        List<String> command = new java.util.ArrayList<>(List.of(
                ProcessHandle.current().info().command().orElse("java"), "-cp", System.getProperty("java.class.path"), source));
        command.addAll(List.of(args));
        return new StubProcess(command.toArray(new String[0]));
    }

    /**
     * Writes one line to the stand-in's standard input.
     */
    public void send(String line) {
        input.println(line);
    }

    public StubProcess(String... command) throws Exception {
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        input = new PrintWriter(process.getOutputStream(), true);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    System.out.println("[stub] " + line);
                    lines.add(line);
                }
            } catch (Exception ignored) {
                // the process ended
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * Waits up to the given seconds for count lines that match, and returns those lines.
     */
    public List<String> await(int count, int seconds, Predicate<String> match) throws InterruptedException {
        for (int i = 0; i < seconds * 10; i++) {
            List<String> found = lines.stream().filter(match).toList();
            if (found.size() >= count) {
                return found;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Expected " + count + " matching lines, got " + lines);
    }

    @Override
    public void close() {
        process.destroy();
    }
}
