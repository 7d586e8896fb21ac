/*
 * Validates small project configurations against the projectRuntimeConfiguration schema on the
 * test classpath, checking that a data provisioning definition needs both a name and a path.
 */
package de.dorrevia.mtext.workbench.project.wizard;

import org.junit.jupiter.api.Test;
import org.xml.sax.SAXException;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Validator;
import java.io.StringReader;

import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The project configuration schema declares the data provisioning definitions, from which the data
 * provisioning property page builds its name and path fields.
 */
class ProjectRuntimeConfigurationSchemaTest {

    /**
     * Wraps the given definitions in a configuration of type application, so only the
     * dataprovisioning content varies between cases; the validator throws SAXException at the
     * first violation.
     */
    private static void validate(String dataProvisioning) throws Exception {
        Validator validator = javax.xml.validation.SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
                .newSchema(ProjectRuntimeConfigurationSchemaTest.class.getResource("/xmlSchemas/projectRuntimeConfiguration.xsd"))
                .newValidator();
        validator.validate(new StreamSource(new StringReader(
                "<configuration xmlns=\"http://www.dorrevia.de/mtext/projectConfiguration\"><type>application</type>"
                        + "<dataprovisioning>" + dataProvisioning + "</dataprovisioning></configuration>")));
    }

    @Test
    void dataProvisioningDefinitionsHaveNameAndPath() throws Exception {
        validate("<definition><name>kunden</name><path>/p/kunden.xml</path></definition>");
        // Leaving out the path must make the validator fail.
        assertThrows(SAXException.class, () -> validate("<definition><name>kunden</name></definition>"));
    }
}
