/*
 * Checks that RuntimeExecutor.executeProgram returns for a program that writes much to standard
 * error and nothing to standard output.
 */
package de.dorrevia.mtext.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.DisabledOnOs;
import org.junit.jupiter.api.condition.OS;
import org.junit.jupiter.api.io.TempDir;

class RuntimeExecutorTest
{
    @TempDir
    Path tempDir;

    @Test
    @DisabledOnOs(OS.WINDOWS)
    void aProgramWritingMuchToStandardErrorEnds() throws Exception
    {
        // The hash file is the shell script: it writes 200000 bytes to standard error only.
        File script = tempDir.resolve("edit.sh").toFile();
        // A child process whose error pipe fills blocks until that pipe is read, so the call can
        // end in time only if the error output is consumed.
        Files.write(script.toPath(), "head -c 200000 /dev/zero >&2\n".getBytes(StandardCharsets.US_ASCII));

        // The timeout turns a hang into a failure after 10 seconds instead of a stalled build.
        int rc = assertTimeoutPreemptively(Duration.ofSeconds(10),
            () -> RuntimeExecutor.executeProgram(script, "sh", ""));

        assertEquals(0, rc);
    }
}
