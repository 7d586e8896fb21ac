/*
 * Checks that an illegal charset name in a SerArchive configuration makes configure throw a
 * ConfigurationException, whose message must name the bad value.
 */
package de.dorrevia.moms.configuration.validator.stack.archive.ser;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrevia.moms.configuration.ConfigurationException;
import de.dorrevia.moms.configuration.model.stack.Stack;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

class SerArchiveExtensionValidatorTest {

    @Test
    void illegalCharsetNameIsReportedAsInvalidCharset() throws Exception {
        // A space is not allowed in a Java charset name, which makes UTF 8 illegal rather than
        // merely unknown. The filename and folder name formats are given as well.
        Element element = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(("<E><SerArchiveConfiguration charset=\"UTF 8\"><SerArchiveFilename format=\"a\"/>"
                        + "<SerArchiveFoldername format=\"b\"/></SerArchiveConfiguration></E>").getBytes(StandardCharsets.UTF_8)))
                .getDocumentElement();
        Stack stack = new Stack();
        stack.setName("Orders");

        ConfigurationException e = assertThrows(ConfigurationException.class, () -> new SerArchiveExtensionValidator()
                .configure(element, null, stack, "de.dorrevia.moms.server.stack.extension.extensions.SerArchive"));
        // The actual message is passed as the failure text, so a mismatch shows it.
        assertTrue(e.getMessage().contains("UTF 8 is not a valid character set."), e.getMessage());
    }
}
