/*
 * Writes small AFP files byte by byte into a temporary folder, runs the validator on each one with
 * a new config and the default tasks, and checks the report messages. The helper sf emits one
 * structured field. The helper document wraps page content in a one-page document, and
 * documentWithFont also places a Map Coded Font in the environment group. Most assertions match
 * message text, so they depend on the exact wording of the validator's messages.
 */
package de.dorrevia.mtext.afpbox.validator;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AFPValidatorTest {

    private static final Charset EBCDIC = Charset.forName("Cp500");

    /** One structured field: 0x5A, length, identifier, flags, sequence number, data. */
    private static void sf(ByteArrayOutputStream out, int id, byte[] data) {
        // The length field counts its own two bytes and the rest of the introducer (2 + 3 + 1 + 2
        // = 8) plus the data, but not the 0x5A byte. An 8-byte name gives 16.
        int length = 8 + data.length;
        out.write(0x5A);
        // write keeps only the low 8 bits, so shifting by 8 yields the high byte first. The field
        // therefore holds lengths up to 65535.
        out.write(length >> 8);
        out.write(length);
        out.write(id >> 16);
        out.write(id >> 8);
        out.write(id);
        // Writes the flags byte and then the two-byte sequence number, all zero.
        out.write(0);
        out.write(0);
        out.write(0);
        out.writeBytes(data);
    }

    private static byte[] name(String name) {
        // Cp500 is a single-byte EBCDIC charset, so an 8-character name gives 8 bytes.
        return name.getBytes(EBCDIC);
    }

    /** A document with one page; pageDescriptor is the data of its Page Descriptor, pageContent follows it. */
    private static File document(Path dir, String fileName, byte[] pageDescriptor, byte[]... pageContent) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        sf(out, 0xD3A8A8, name("DOC00001")); // Begin Document
        sf(out, 0xD3A8AF, name("PAG00001")); // Begin Page
        sf(out, 0xD3A8C9, name("AEG00001")); // Begin Active Environment Group
        sf(out, 0xD3A6AF, pageDescriptor);   // Page Descriptor
        sf(out, 0xD3A9C9, name("AEG00001")); // End Active Environment Group
        // Each element is already a complete run of fields and goes between the environment group
        // and End Page.
        for (byte[] content : pageContent) {
            out.writeBytes(content);
        }
        sf(out, 0xD3A9AF, name("PAG00001")); // End Page
        sf(out, 0xD3A9A8, name("DOC00001")); // End Document
        File file = dir.resolve(fileName).toFile();
        Files.write(file.toPath(), out.toByteArray());
        return file;
    }

    /** A document whose page maps one font, its font character set named as given (EBCDIC). */
    private static File documentWithFont(Path dir, String fileName, String characterSetName) throws Exception {
        byte[] name = name(characterSetName);
        ByteArrayOutputStream group = new ByteArrayOutputStream();
        // The repeating group length counts its own 2 bytes, the name triplet (a 4-byte header
        // plus the name) and two 4-byte triplets. That gives 22 for an 8-byte name and 20 for a
        // 6-byte one.
        int length = 2 + 4 + name.length + 4 + 4;
        group.write(length >> 8);
        group.write(length);
        // The triplet length byte covers the 4 header bytes plus the name: 12 for the padded name
        // and 10 for the unpadded one.
        group.writeBytes(new byte[] { (byte) (4 + name.length), 0x02, (byte) 0x86, 0x00 }); // FQN font character set name
        group.writeBytes(name);
        group.writeBytes(new byte[] { 0x04, 0x24, 0x05, 0x00 }); // Resource Local Identifier: coded font 0
        group.writeBytes(new byte[] { 0x04, 0x26, 0x00, 0x00 });   // Character Rotation
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // This is the same page descriptor data that the first test expects to validate without
        // messages.
        byte[] pageDescriptor = { 0, 0, 0x38, 0x40, 0x38, 0x40, 0, 0x2F, (byte) 0xD0, 0, 0x3D, (byte) 0xE0, 0, 0, 0 };
        sf(out, 0xD3A8A8, name("DOC00001"));
        sf(out, 0xD3A8AF, name("PAG00001"));
        sf(out, 0xD3A8C9, name("AEG00001"));
        sf(out, 0xD3AB8A, group.toByteArray()); // Map Coded Font
        sf(out, 0xD3A6AF, pageDescriptor);
        sf(out, 0xD3A9C9, name("AEG00001"));
        sf(out, 0xD3A9AF, name("PAG00001"));
        sf(out, 0xD3A9A8, name("DOC00001"));
        File file = dir.resolve(fileName).toFile();
        Files.write(file.toPath(), out.toByteArray());
        return file;
    }

    private static AFPValidationReport validate(File file) throws Exception {
        // Each call uses a new config and the default task list, so every file is checked the same
        // way.
        return AFPValidator.validate(file, new AFPValidationConfig(), AFPValidator.defaultTasks());
    }

    @Test
    void aPageDescriptorWithTooLittleDataIsReported(@TempDir Path dir) throws Exception {
        // 10 inches base, 1440 units per inch, 8.5 x 11 inches
        byte[] valid = { 0, 0, 0x38, 0x40, 0x38, 0x40, 0, 0x2F, (byte) 0xD0, 0, 0x3D, (byte) 0xE0, 0, 0, 0 };
        // Three bytes, against the fifteen of the valid descriptor.
        byte[] truncated = { 0, 0, 0x38 };

        AFPValidationReport good = validate(document(dir, "good.afp", valid));
        AFPValidationReport bad = validate(document(dir, "bad.afp", truncated));
        // The valid file must produce no message at all, so any new finding on this minimal page
        // fails the test. The supplier prints the messages when an assertion fails.
        assertTrue(good.getMessages().isEmpty(), good.getMessages()::toString);
        assertFalse(bad.passes(AFPValidationMessage.Severity.ERROR));
        // Failing at ERROR level is not enough: at least one of the errors must be located at the
        // Page Descriptor.
        assertTrue(bad.getMessages().stream().anyMatch(m -> m.getSeverity() == AFPValidationMessage.Severity.ERROR
                && m.getLocation().toString().endsWith("<Page Descriptor>")), bad.getMessages()::toString);
    }

    @Test
    void aFontNamePaddedToEightBytesIsNoWrongLength(@TempDir Path dir) throws Exception {
        // Trailing blanks pad the name to 8 bytes and must pass the length check, while the 6-byte
        // name must produce the "exactly 8" message.
        AFPValidationReport padded = validate(documentWithFont(dir, "padded.afp", "CZH200  "));
        AFPValidationReport shortName = validate(documentWithFont(dir, "short.afp", "CZH200"));
        assertFalse(padded.getMessages().stream().anyMatch(m -> m.toString().contains("exactly 8")), padded.getMessages()::toString);
        assertTrue(shortName.getMessages().stream().anyMatch(m -> m.toString().contains("exactly 8")), shortName.getMessages()::toString);
    }

    @Test
    void anImageWithAnEndSegmentButNoBeginSegmentIsValidated(@TempDir Path dir) throws Exception {
        byte[] pageDescriptor = { 0, 0, 0x38, 0x40, 0x38, 0x40, 0, 0x2F, (byte) 0xD0, 0, 0x3D, (byte) 0xE0, 0, 0, 0 };
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        // The image object goes straight into the page content, after the environment group.
        sf(image, 0xD3A8FB, name("IMG00001")); // Begin Image Object
        sf(image, 0xD3A8C7, name("OEG00001")); // Begin Object Environment Group
        sf(image, 0xD3A6FB, new byte[] { 0, 0x09, 0x60, 0x09, 0x60, 0, 1, 0, 1 }); // Image Data Descriptor
        sf(image, 0xD3A9C7, name("OEG00001")); // End Object Environment Group
        // With no Begin Segment before it, the picture data must still be validated, and it must
        // be reported for the missing IOCA function set.
        sf(image, 0xD3EEFB, new byte[] { 0x71, 0 }); // Image Picture Data: End Segment only
        sf(image, 0xD3A9FB, name("IMG00001")); // End Image Object

        AFPValidationReport report = validate(document(dir, "image.afp", pageDescriptor, image.toByteArray()));
        assertTrue(report.getMessages().stream().anyMatch(m -> m.toString().contains("IOCA function set not specified")), report.getMessages()::toString);
    }

    @Test
    void aRepeatedPreprintedFormOverlayKeywordIsAWarningOnly(@TempDir Path dir) throws Exception {
        byte[] pageDescriptor = { 0, 0, 0x38, 0x40, 0x38, 0x40, 0, 0x2F, (byte) 0xD0, 0, 0x3D, (byte) 0xE0, 0, 0, 0 };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        sf(out, 0xD3A8A8, name("DOC00001"));
        // The medium map comes before the page, at document level.
        sf(out, 0xD3A8CC, name("MMP00001")); // Begin Medium Map
        // Only message texts are checked, not severities: the data must produce the "expected only
        // once" message and no "must be sorted" finding.
        sf(out, 0xD3A788, new byte[] { 1, (byte) 0xFF, (byte) 0xD2, 1, (byte) 0xD2, 2 }); // Medium Modification Control
        sf(out, 0xD3A9CC, name("MMP00001")); // End Medium Map
        sf(out, 0xD3A8AF, name("PAG00001"));
        sf(out, 0xD3A8C9, name("AEG00001"));
        sf(out, 0xD3A6AF, pageDescriptor);
        sf(out, 0xD3A9C9, name("AEG00001"));
        sf(out, 0xD3A9AF, name("PAG00001"));
        sf(out, 0xD3A9A8, name("DOC00001"));
        File file = dir.resolve("mmc.afp").toFile();
        Files.write(file.toPath(), out.toByteArray());

        AFPValidationReport report = validate(file);
        assertTrue(report.getMessages().stream().anyMatch(m -> m.toString().contains("expected only once")), report.getMessages()::toString);
        assertFalse(report.getMessages().stream().anyMatch(m -> m.toString().contains("must be sorted")), report.getMessages()::toString);
    }
}
