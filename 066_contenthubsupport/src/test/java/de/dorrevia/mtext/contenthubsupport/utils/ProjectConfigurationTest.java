/*
 * Tests ProjectConfiguration.from, which parses a configuration XML stream together with a list of
 * ignored resources. For the whole class, the global context property points at a temporary ini
 * with logging off, and it is restored afterwards. One test checks how present, empty and missing
 * elements map to values. The other checks that a document with a DOCTYPE declaration fails with
 * SAXException.
 */
package de.dorrevia.mtext.contenthubsupport.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.SAXException;

class ProjectConfigurationTest {

    /**
     * Holds the property value from before the class set it, or null if there was none, so clear()
     * can restore or remove it.
     */
    private static String previousContext;

    @BeforeAll
    static void context(@TempDir File contextDir) throws Exception {
        // ProjectConfigUtils logs through the global context; logging stays off.
        File ini = new File(contextDir, "kwcontext.ini");
        Files.writeString(ini.toPath(), "[Logging]\nLevel = OFF\n");
        previousContext = System.setProperty("dorrevia.env.globalcontext", ini.toString());
    }

    @AfterAll
    static void clear() {
        if (previousContext == null) {
            System.clearProperty("dorrevia.env.globalcontext");
        } else {
            System.setProperty("dorrevia.env.globalcontext", previousContext);
        }
    }

    /**
     * Encodes the XML as UTF-8 bytes to feed the stream-based parser.
     */
    private static ProjectConfiguration parse(String xml, List<String> ignored) throws Exception {
        return ProjectConfiguration.from(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), ignored);
    }

    @Test
    void tenantsAndTenantIdAreReadOnlyWhereDefined() throws Exception {
        // "de;en;" with a trailing separator gives two languages, the bracketed tenants give t1
        // and t2, and an empty tenantId element gives an empty string.
        ProjectConfiguration config = parse("<configuration><type>FRAGMENT</type><languages>de;en;</languages>"
                + "<tenants>[t1][t2]</tenants><tenantId></tenantId></configuration>", List.of(".git"));
        assertEquals("FRAGMENT", config.getType());
        assertEquals(List.of("de", "en"), config.getLanguages());
        assertEquals(List.of("t1", "t2"), config.getTenants());
        assertEquals("", config.getTenantId());
        assertEquals(List.of(".git"), config.getIgnoredResources());

        // An empty tenants element and a missing tenantId both give null, an empty ignored list
        // gives null, and missing languages give an empty list.
        ProjectConfiguration bare = parse("<configuration><tenants></tenants></configuration>", List.of());
        assertNull(bare.getTenants());
        assertNull(bare.getTenantId());
        assertNull(bare.getIgnoredResources());
        assertEquals(List.of(), bare.getLanguages());
    }

    @Test
    void doctypeDeclarationsAreRefused() {
        assertThrows(SAXException.class, () -> parse("<!DOCTYPE configuration [<!ENTITY x \"y\">]><configuration/>", null));
    }
}
