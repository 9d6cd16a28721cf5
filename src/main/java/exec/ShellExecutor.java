/*
 * Starts one process per call, collects stdout and stderr line by line into the caller's lists,
 * and returns the exit code.
 */
package exec;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Runs shell commands: ROOT pipes them into su, SYSTEM runs them with this app's own rights (sh -c).
 */
public enum ShellExecutor {
    ROOT,
    SYSTEM;

    public int execute(String commands, List<String> stdOut, List<String> stdErr) throws Exception {
        ProcessBuilder builder = this == ROOT ? new ProcessBuilder("su") : new ProcessBuilder("sh", "-c", commands);
        Process process = builder.start();
        // Closing stdin here, before any reading, sends su its script, then exit, then end of
        // input. For SYSTEM the commands are already on the command line and nothing is written.
        try (OutputStream in = process.getOutputStream()) {
            if (this == ROOT) {
                in.write((commands + "\nexit\n").getBytes(StandardCharsets.UTF_8));
            }
        }
        // Stderr is drained on its own thread while this thread reads stdout, so a full pipe on
        // either side cannot stall the child.
        Thread errReader = new Thread(() -> readLines(process.getErrorStream(), stdErr));
        errReader.start();
        readLines(process.getInputStream(), stdOut);
        errReader.join();
        return process.waitFor();
    }

    private static void readLines(InputStream stream, List<String> lines) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Locking the list keeps adds consistent if the caller passes the same list for
                // both streams.
                synchronized (lines) {
                    lines.add(line);
                }
            }
        } catch (Exception ignored) {
        }
    }
}
