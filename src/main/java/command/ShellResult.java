/*
 * A plain holder that callers fill; output is final and starts empty, so lines are added to the
 * same list.
 */
package command;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of a shell run: success (exit code 0), the exit code, and stdout then stderr lines.
 */
public class ShellResult {
    public boolean success;
    public int exitCode;
    public final List<String> output = new ArrayList<>();
}
