/*
 * Checks the validation of a marking command that looks up MDO document parameters. A
 * configuration template holds a JOB_ID parameter and one marking command, and each test can
 * insert extra parameter declarations into it. The template is parsed into DOM and validated with
 * a URI resolver that always answers with the in-memory MDO configuration. Without a TARIFFID
 * parameter the test expects exactly one error, reported on parameterName. Declaring TARIFFID as a
 * Long leaves no errors.
 */
package de.dorrevia.moms.configuration.validator.stack.marking.commands.mdo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrevia.moms.configuration.validator.ConfigurationValidator;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/**
 * Validates a marking with an MDO partner number command. The M/OMS DO configuration that the
 * validator reads through the URI resolver maps the document parameter MDOJOBID to JOB_ID.
 */
class MdoPartnerNoValidatorTest {

    /**
     * The resolver in errors returns this document for every href and base. Its single version
     * entry maps MDOJOBID to JOB_ID, and JOB_ID is declared in the template, so the JOB_ID side of
     * the check always has a target.
     */
    private static final String MDO_CONFIGURATION = """
            <mdo:Configuration xmlns:mdo="http://www.dorrevia.de/moms.mdo/conf"
                xmlns:sys="http://www.dorrevia.de/moms.mdo/conf/masterdata/system">
              <sys:SystemMasterData>
                <sys:Versions>
                  <sys:Version objectType="DOCCOLUMN" objectName="MDOJOBID" realObject="JOB_ID" validFrom="2020-01-01" versionNumber="1"/>
                </sys:Versions>
              </sys:SystemMasterData>
            </mdo:Configuration>
            """;

    /** %s: further parameters. */
    private static final String CONFIGURATION = """
            <Configuration>
              <Parameter name="JOB_ID" type="Long" length="10" indexed="true"/>
              %s
              <Stacks>
                <Stack name="Letters">
                  <StackExtensions>
                    <StackExtension name="Marks" className="de.dorrevia.moms.server.stack.extension.extensions.marking.MarkingExtension">
                      <ExtensionConfiguration>
                        <MarkingConfiguration>
                          <Marking name="OMR" length="8" pageDirection="FORWARD" pageNoOfFirstPageToPutMarking="1" incrementOfNextPagesToPutMarkings="1">
                            <OutputMarkingFormat name="f1" position="1" length="8"/>
                            <Command name="partner" className="de.dorrevia.moms.server.stack.extension.extensions.marking.commands.mdo.MdoPartnerNo"
                                position="1" length="8" encoding="STRING"/>
                          </Marking>
                        </MarkingConfiguration>
                      </ExtensionConfiguration>
                    </StackExtension>
                  </StackExtensions>
                </Stack>
              </Stacks>
            </Configuration>
            """;

    /**
     * The parameters text replaces the %s, which sits after the JOB_ID declaration and before
     * Stacks. An empty string therefore leaves JOB_ID as the only declared parameter.
     */
    private static List<InvalidConfigurationInfo> errors(String parameters) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // With namespace awareness on, parsed nodes carry local names and namespace URIs rather
        // than only qualified names.
        factory.setNamespaceAware(true);
        Element root = factory.newDocumentBuilder()
                .parse(new ByteArrayInputStream(CONFIGURATION.formatted(parameters).getBytes(StandardCharsets.UTF_8)))
                .getDocumentElement();
        ConfigurationValidator validator = new ConfigurationValidator();
        // The lambda ignores both arguments and builds a new stream on each call, so every
        // resolution reads the MDO configuration from its first byte.
        validator.setURIResolver((href, base) -> new StreamSource(
                new ByteArrayInputStream(MDO_CONFIGURATION.getBytes(StandardCharsets.UTF_8))));
        // Only what InvalidConfigurationInfo.getErrors keeps from the validation result is
        // compared, not the full result.
        return InvalidConfigurationInfo.getErrors(validator.validate(root));
    }

    @Test
    void reportsMissingTariffIdParameter() throws Exception {
        List<InvalidConfigurationInfo> errors = errors("");

        // errors.toString() is the failure message, so an unexpected count prints every reported
        // entry.
        assertEquals(1, errors.size(), errors.toString());
        assertEquals("parameterName", errors.get(0).getChildNodeName());
        assertTrue(errors.get(0).getLocalizedMessage().contains("TARIFFID"));
    }

    @Test
    void mappedJobIdAndTariffIdOfRightTypeAreValid() throws Exception {
        // An empty List.of() equals any empty list, so this asserts that no error is reported.
        assertEquals(List.of(), errors("<Parameter name=\"TARIFFID\" type=\"Long\" length=\"10\"/>"));
    }
}
