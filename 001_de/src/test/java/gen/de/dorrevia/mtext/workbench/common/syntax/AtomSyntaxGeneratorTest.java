package gen.de.dorrevia.mtext.workbench.common.syntax;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The syntax generator writes one class a syntax into the given folder and, one level above
 * it, the message bundle with the entries it loaded and a marked entry for each property name
 * that has none.
 */
class AtomSyntaxGeneratorTest {

    @Test
    void generatesSyntaxClassesAndMessages(@TempDir Path dir) throws Exception {
        Path out = Files.createDirectory(dir.resolve("syntax"));

        AtomSyntaxGenerator.main(new String[] { out.toString() });

        String chk = Files.readString(out.resolve("AtomChkSyntax.java"));
        assertTrue(chk.contains("class AtomChkSyntax"), chk);
        Properties messages = new Properties();
        try (InputStream in = Files.newInputStream(dir.resolve("messages.properties"))) {
            messages.load(in);
        }
        // loaded entries stay as they were
        assertEquals("Style", messages.getProperty("AtomParSyntax.Property.style"));
        assertEquals("Position and size", messages.getProperty("Category.Position size"));
        // a form field parameter without text gets the marked name
        assertEquals("TRANSLATE: onClick", messages.getProperty("Property.onClick"));
    }
}
