/*
 * Starts the Swing editor in its own JVM on a private Xvfb display and drives it with xdotool,
 * watching window titles. The test first builds a local document store with two documents in the
 * folder \DEMO\DEMO, shuts down its own Derby use and then starts the editor with an ini naming
 * that store. Each step waits for the expected window title, failing at once if the editor process
 * ends and attaching its output log. The finally block stops the editor, its child processes and
 * Xvfb even when a step fails.
 */
package de.dorrevia.mtext.editor.ui;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import de.dorrevia.mtext.docstore.provider.DocumentDatabaseResourceProvider;
import de.dorrevia.mtext.docstore.provider.IResourceStorage;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.ResourceType;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Swing editor started as its main method is, on an Xvfb display: it shows the document
 * list in the start folder, opens the document named on the command line from the local document
 * store and then the one picked in the list. Skipped where Xvfb or xdotool is missing.
 */
class MTextEditorStartTest {

    @TempDir
    File dir;

    @Test
    void showsTheStartFolderAndOpensTheDocumentNamedOnTheCommandLineAndOneFromTheList() throws Exception {
        assumeTrue(onPath("Xvfb") && onPath("xdotool"), "No display server here (apt-get install xvfb xdotool)");

        // The local document store lives in the folder that [M/Text] data names.
        File data = new File(dir, "data");
        File ini = new File(dir, "kwcontext.ini");
        Files.writeString(ini.toPath(), "[Logging]\nLevel = OFF\n[M/Text]\ndata = " + data.getPath() + "\n");
        System.setProperty("derby.stream.error.file", new File(dir, "derby.log").getPath());
        // Opens the same store folder that the ini names for the editor.
        DerbyDocumentDatabaseProvider database = new DerbyDocumentDatabaseProvider(data, null, null, null);
        // The folders as the document list creates them, then the documents.
        DocStoreServerSideProvider documents = DocStoreServerSideProvider.createDocStoreServerSideProvider(database);
        // Creates DEMO under the root and a second DEMO inside it, giving \DEMO\DEMO.
        documents.createFolder(documents.createFolder(documents.getRootDocumentFolder(), "DEMO"), "DEMO");
        IResourceStorage storage = new DocumentDatabaseResourceProvider(database).getStorage();
        for (String name : new String[] { "LETTER", "NOTE" }) {
            // Both documents get the same raw text; only their names differ.
            IResourceStorage.IResourceHandle handle = storage.storeResource(new DocumentName("\\DEMO\\DEMO\\" + name),
                    name, "A " + name, ResourceType.DOCUMENT,
                    new ByteArrayInputStream(".BASE Demo\r\n.PAR\r\nHello editor.\r\n".getBytes(StandardCharsets.UTF_8)),
                    IResourceStorage.NO_CONTENT_INPUTSTREAM, null);
            // Each stored resource is committed on its own.
            storage.commitResourceChanges(new IResourceStorage.IResourceHandle[] { handle }, null, true);
        }
        // Cleanup first, then the Derby shutdown URL, so this JVM lets go of the database before
        // the editor boots it.
        database.cleanup();
        try {
            DriverManager.getConnection("jdbc:derby:" + new File(data, "mxcsDb").getPath() + ";shutdown=true");
        } catch (SQLException e) {
            // Derby reports a completed shutdown as an exception; the editor's process opens the store next.
        }

        // -displayfd 1 makes Xvfb pick a free display and write its number on standard output once
        // it is ready, so reading that line also waits for the server.
        Process xvfb = new ProcessBuilder("Xvfb", "-displayfd", "1", "-screen", "0", "1280x1024x24", "-nolisten", "tcp")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        Process editor = null;
        try {
            // The number read from Xvfb becomes a display name such as ":5".
            String display = ":" + new BufferedReader(new InputStreamReader(xvfb.getInputStream(), StandardCharsets.US_ASCII)).readLine();
            File log = new File(dir, "editor.log");
            // Same Java and class path as the test, with the ini given as a system property of the
            // child process only.
            ProcessBuilder builder = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                    "-cp", System.getProperty("java.class.path"), "-Ddorrevia.env.globalcontext=" + ini.getPath(),
                    MTextEditor.class.getName(), "-L:\\DEMO\\DEMO", "\\DEMO\\DEMO\\LETTER")
                    .redirectErrorStream(true).redirectOutput(log);
            // The editor and every xdotool call get the same display, never the test's own.
            builder.environment().put("DISPLAY", display);
            editor = builder.start();

            awaitWindow(display, "^LETTER - M/TEXT$", editor, log);
            // The document list shows the start folder given with -L.
            assertTrue(hasWindow(display, "^Documents in .DEMO.DEMO - M/TEXT$"), "No document list in \\DEMO\\DEMO");
            // Back in the list (its title bar clicked), the row below LETTER is picked and opened with Enter.
            xdotool(display, "search", "--onlyvisible", "--name", "^Documents in", "windowraise", "mousemove", "--window", "%1", "300", "12", "click", "1");
            // Gives the raise and click time to move focus into the list before the keys are sent.
            Thread.sleep(1000);
            // Down moves from LETTER to the row below it, NOTE, and Return opens it.
            xdotool(display, "key", "Down", "Return");
            awaitWindow(display, "^NOTE - M/TEXT$", editor, log);
        } finally {
            if (editor != null) {
                // The children are destroyed first, while the editor's process handle can still
                // list them.
                editor.descendants().forEach(ProcessHandle::destroy);
                editor.destroy();
                // Waits at most 10 s, so a hanging editor can't stall the test.
                editor.waitFor(10, TimeUnit.SECONDS);
            }
            xvfb.destroy();
        }
    }

    private static void awaitWindow(String display, String nameRegex, Process editor, File log) throws Exception {
        // nanoTime doesn't jump with the wall clock, so the 90 s deadline holds.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(90);
        while (!hasWindow(display, nameRegex)) {
            // A dead editor fails at once with its log, rather than waiting for the deadline.
            assertTrue(editor.isAlive(), () -> "The editor ended:\n" + read(log));
            if (System.nanoTime() > end) {
                fail("No window " + nameRegex + ":\n" + read(log));
            }
            Thread.sleep(500);
        }
    }

    private static boolean hasWindow(String display, String nameRegex) throws Exception {
        // xdotool search prints one id per window it finds, so blank output means no match.
        return !xdotool(display, "search", "--onlyvisible", "--name", nameRegex).isBlank();
    }

    private static String xdotool(String display, String... args) throws Exception {
        ProcessBuilder builder = new ProcessBuilder(Stream.concat(Stream.of("xdotool"), Arrays.stream(args)).toArray(String[]::new))
                .redirectError(ProcessBuilder.Redirect.DISCARD);
        builder.environment().put("DISPLAY", display);
        Process process = builder.start();
        // Standard output is read to its end before waitFor, so a full pipe can't block xdotool.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.US_ASCII);
        process.waitFor();
        return out;
    }

    private static String read(File log) {
        try {
            // ISO-8859-1 maps every byte to a char, so any log content decodes without error.
            return Files.readString(log.toPath(), StandardCharsets.ISO_8859_1);
        } catch (java.io.IOException e) {
            // The exception text stands in for the log, so the failure message can still be built.
            return e.toString();
        }
    }

    private static boolean onPath(String command) {
        // Without PATH the split gives one empty entry, so only a command in the current directory
        // would be found.
        return Arrays.stream(System.getenv().getOrDefault("PATH", "").split(File.pathSeparator))
                .anyMatch(d -> Files.isExecutable(Paths.get(d, command)));
    }
}
