package de.dorrevia.launch;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * An Xvfb display for the tests, with xdotool to find and key windows, and the starts of
 * launch/start.sh on it. The tests are skipped where Xvfb or xdotool is missing.
 */
final class Display implements AutoCloseable {

    static final Path START_SCRIPT = Paths.get("..", "start.sh").toAbsolutePath().normalize();

    private final Process mXvfb;

    private final String mName;

    private final List<Process> mStarts = new ArrayList<>();

    Display() throws IOException {
        assumeTrue(onPath("Xvfb") && onPath("xdotool"),
            "No display server here: the launch tests need Xvfb and xdotool (apt-get install xvfb xdotool)");
        // Xvfb picks a free display number and writes it to the given file descriptor.
        mXvfb = new ProcessBuilder("Xvfb", "-displayfd", "1", "-screen", "0", "1280x1024x24", "-nolisten", "tcp")
            .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String number = new BufferedReader(new InputStreamReader(mXvfb.getInputStream(), StandardCharsets.US_ASCII)).readLine();
        assertTrue(number != null && number.matches("\\d+"), "Xvfb gave no display number");
        mName = ":" + number;
    }

    private static boolean onPath(String command) {
        return Arrays.stream(System.getenv().getOrDefault("PATH", "").split(File.pathSeparator))
            .anyMatch(dir -> Files.isExecutable(Paths.get(dir, command)));
    }

    /** The display's name, e.g. ":1". */
    String name() {
        return mName;
    }

    /** Runs launch/start.sh with the arguments on this display; its output goes to the given file. */
    Process start(Path output, String... arguments) throws IOException {
        List<String> command = new ArrayList<>(Arrays.asList("bash", START_SCRIPT.toString()));
        command.addAll(Arrays.asList(arguments));
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output.toFile());
        builder.environment().put("DISPLAY", mName);
        Process process = builder.start();
        mStarts.add(process);
        return process;
    }

    /** The id of a window whose name matches the regular expression, or null. */
    String findWindow(String nameRegex, boolean onlyVisible) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(Arrays.asList("search"));
        if (onlyVisible) {
            command.add("--onlyvisible");
        }
        command.addAll(Arrays.asList("--name", nameRegex));
        String out = xdotool(command);
        return out.isBlank() ? null : out.lines().findFirst().orElse(null);
    }

    /** Waits until such a window exists and gives its id; fails when the start ends or time runs out. */
    String awaitWindow(String nameRegex, boolean onlyVisible, Process start, Path output, long seconds) throws Exception {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        while (System.nanoTime() < end) {
            String id = findWindow(nameRegex, onlyVisible);
            if (id != null) {
                return id;
            }
            assertTrue(start.isAlive(), () -> "The start ended before a window \"" + nameRegex + "\" opened:\n" + read(output));
            Thread.sleep(500);
        }
        throw new AssertionError("No window \"" + nameRegex + "\" within " + seconds + " s:\n" + read(output));
    }

    void pressReturn(String windowId) throws IOException, InterruptedException {
        xdotool(Arrays.asList("windowfocus", "--sync", windowId));
        xdotool(Arrays.asList("key", "--window", windowId, "Return"));
    }

    private String xdotool(List<String> arguments) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(arguments);
        command.add(0, "xdotool");
        ProcessBuilder builder = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD);
        builder.environment().put("DISPLAY", mName);
        Process process = builder.start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor(10, TimeUnit.SECONDS);
        return out;
    }

    static String read(Path file) {
        try {
            return Files.exists(file) ? Files.readString(file, StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            return "(" + file + " unreadable: " + e + ")";
        }
    }

    @Override
    public void close() throws InterruptedException {
        for (Process start : mStarts) {
            start.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
        }
        mXvfb.destroy();
        mXvfb.waitFor(10, TimeUnit.SECONDS);
    }
}
