/*
 * Looks up a DataProvisioningService through java.util.ServiceLoader, taking the first one that
 * supports Datenquelle_aus_ID. It runs the service with an ID, a repository path and a file
 * extension as parameters. For a file named from ID and extension in a temp directory, the service
 * must return a stream source with the file's bytes. A missing file or a missing PfadInRepository
 * parameter must raise DataProvisioningException.
 */
package de.dorrevia.mtext.tonic.example;

import de.dorrevia.mtext.api.databinding.DataSource;
import de.dorrevia.mtext.tonic.api.provisioning.DataProvisioningContext;
import de.dorrevia.mtext.tonic.api.provisioning.DataProvisioningException;
import de.dorrevia.mtext.tonic.api.provisioning.DataProvisioningService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.xml.transform.stream.StreamSource;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.ServiceLoader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The example provisioning is found through the SPI, as the provisioning executor looks it up,
 * and serves the customer's data file named by the ID.
 */
class DataProvisioningServiceImplementationTest {

    /**
     * A lambda context that returns null, passed to both supports and execute.
     */
    private static final DataProvisioningContext CONTEXT = () -> null;

    private static DataProvisioningService lookUp() {
        // ServiceLoader creates the providers registered on the classpath as the loop iterates;
        // the first that supports the name is used.
        for (DataProvisioningService service : ServiceLoader.load(DataProvisioningService.class)) {
            if (service.supports(CONTEXT, "Datenquelle_aus_ID", "project")) {
                return service;
            }
        }
        // Reached only if no registered provider supports the name.
        throw new AssertionError("no provisioning service supports Datenquelle_aus_ID");
    }

    @Test
    void servesCustomerFileById(@TempDir Path dir) throws Exception {
        String xml = "<Kunde><Name>Muster</Name></Kunde>";
        // The file name is the ID plus the extension, 4711 and .xml.
        Files.writeString(dir.resolve("4711.xml"), xml);
        DataProvisioningService service = lookUp();

        // Here PfadInRepository is a file: URL ending in a slash; the missing-file test passes a
        // plain path instead.
        DataSource data = service.execute(CONTEXT, "Datenquelle_aus_ID", "project",
                Map.of("ID", "4711", "PfadInRepository", "file://" + dir + "/", "DatenquelleExtension", ".xml"));

        // The result must be a StreamSource whose input stream is read fully and compared as
        // UTF-8.
        StreamSource source = (StreamSource) data.getSource();
        assertEquals(xml, new String(source.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    void missingCustomerFileIsReported(@TempDir Path dir) {
        DataProvisioningException e = assertThrows(DataProvisioningException.class, () -> lookUp().execute(CONTEXT,
                "Datenquelle_aus_ID", "project",
                Map.of("ID", "0815", "PfadInRepository", dir + "/", "DatenquelleExtension", ".xml")));
        // The message names the file looked for, 0815.xml.
        assertTrue(e.getMessage().contains("0815.xml"));
    }

    @Test
    void missingRepositoryPathIsReported() {
        // PfadInRepository is left out of the parameter map.
        assertThrows(DataProvisioningException.class, () -> lookUp().execute(CONTEXT, "Datenquelle_aus_ID",
                "project", Map.of("ID", "0815", "DatenquelleExtension", ".xml")));
    }
}
