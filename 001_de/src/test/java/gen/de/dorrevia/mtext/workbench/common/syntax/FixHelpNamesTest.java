/*
 * Checks that a help page whose h3 heading is followed by a non-breaking space entity is still
 * copied under a name built from the heading's command.
 */
package gen.de.dorrevia.mtext.workbench.common.syntax;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The help page fixer copies each page under the name of the command in its h3 heading.
 */
class FixHelpNamesTest {

    @Test
    void namesThePageAfterTheHeadingWhenANonBreakingSpaceFollowsIt(@TempDir Path dir) throws Exception {
        Path in = Files.createDirectory(dir.resolve("in"));
        Path out = Files.createDirectory(dir.resolve("out"));
        // The page is written as ISO-8859-1 with CRLF line ends, and the &nbsp; comes right after
        // the closing h3 tag, which is the case this test covers.
        Files.write(in.resolve("page1.htm"),
                "<html>\r\n<h3>.dsc key</h3>&nbsp;\r\n<p>Text</p>\r\n".getBytes(StandardCharsets.ISO_8859_1));

        FixHelpNames.main(new String[] { in.toString(), out.toString() });

        // The heading ".dsc key" is expected as "command.dsc_key.htm"; on failure the message
        // lists the output folder's files, so a wrong name shows what was written instead.
        assertTrue(Files.exists(out.resolve("command.dsc_key.htm")), () -> String.join(", ", out.toFile().list()));
    }
}
