/*
 * Runs a command and gathers its combined output as text, and verify then judges that text.
 * run(cmd, ARGS) appends -c id, so a shell prints the identity it runs as.
 */
package exec;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import uk.org.galrivio.log.LogManager;

/**
 * Asks a shell who it runs as, to learn whether root is available.
 */
public final class RootProbe {
    public static final String[] ARGS = {"-c", "id"};

    private RootProbe() {
    }

    public static String run(String cmd, String[] args) {
        List<String> command = new ArrayList<>();
        command.add(cmd);
        for (String arg : args) {
            command.add(arg);
        }
        StringBuilder out = new StringBuilder();
        try {
            // Merging stderr into stdout lets one reader drain everything, so the child cannot
            // block on a full error pipe.
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            // Closing stdin at once gives the process end of input, so nothing waits for typed
            // commands.
            process.getOutputStream().close();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    out.append(line).append("\n");
                }
            }
            process.waitFor();
        } catch (Exception e) {
            LogManager.getLogger("RootProbe").debug("run: %s cannot run, e = %s", cmd, e.getMessage());
            // Any failure to start or read gives an empty string, which verify reports as false.
            return "";
        }
        return out.toString();
    }

    public static boolean verify(String output, boolean checkRoot) {
        if (output == null || output.trim().isEmpty()) {
            return false;
        }
        // Blank output is false either way. Without checkRoot any text passes, and with it the
        // text must contain uid=0.
        return !checkRoot || output.contains("uid=0");
    }
}
