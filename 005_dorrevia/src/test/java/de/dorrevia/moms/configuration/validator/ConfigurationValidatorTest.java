/*
 * Each test fills one configuration template, parses it into a DOM, runs ConfigurationValidator on
 * the root element and looks only at the errors that come back. A clean fill must give an empty
 * list. Every faulty fill must give exactly one error, and the node that error reports shows which
 * validator found it and where.
 */
package de.dorrevia.moms.configuration.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Runs the moms configuration validation on configurations written here: a clean one, and ones
 * with one fault each for the stack, parameter and marking validators. The stack also holds a
 * document modifier and an image extension as the marking designer saves them.
 */
class ConfigurationValidatorTest {

    /** %1$s: parameters, %2$s: marking, %3$s: sort parameter name. */
    private static final String CONFIGURATION = """
            <Configuration>
              <Parameter name="CUSTOMER" type="Character" length="20" indexed="true"/>
              %1$s
              <Stacks>
                <Stack name="Letters">
                  <StackExtensions>
                    <StackExtension name="Marks" className="de.dorrevia.moms.server.stack.extension.extensions.marking.MarkingExtension">
                      <ExtensionConfiguration>
                        <MarkingConfiguration>
                          <Marking name="OMR" %2$s pageDirection="FORWARD" pageNoOfFirstPageToPutMarking="1" incrementOfNextPagesToPutMarkings="1">
                            <OutputMarkingFormat name="f1" position="1" length="8"/>
                            <Command name="c1" className="de.dorrevia.moms.server.stack.extension.extensions.marking.commands.ConstantValue"
                                position="1" length="2" encoding="STRING">
                              <ExtensionConfiguration value="AB"/>
                            </Command>
                          </Marking>
                        </MarkingConfiguration>
                      </ExtensionConfiguration>
                    </StackExtension>
                    <StackExtension name="Modify" className="de.dorrevia.moms.server.stack.extension.extensions.docmodifier.DocumentModifierExtension">
                      <ExtensionConfiguration>
                        <DocumentModifierExtensionConfiguration groupBreakAllowed="false" grouping="true" changeGroupIfPreviousSortParametersChange="false" resetGroupNoAtDocumentCollectionStart="false" processInOnePstack="false">
                          <Modification name="Modification1" pageOrientation="BOTH"><ChangeFontOperation intersectionType="FULL" fontName="Serif" fontSize="10000" fontSizeDiff="-2000" fontStyle="1" adjustLineSpacing="false"><Rectangle x="1" y="2000" width="30000" height="4000"/></ChangeFontOperation></Modification>
                          <Modification name="Modification2" pageOrientation="LANDSCAPE"><HideAreaOperation intersectionType="PARTIAL"><Rectangle x="2" y="2000" width="30000" height="4000"/></HideAreaOperation></Modification>
                          <Modification name="Modification3" pageOrientation="BOTH"><MoveAreaOperation intersectionType="FULL" translateX="20000" translateY="20000"><Rectangle x="3" y="2000" width="30000" height="4000"/></MoveAreaOperation></Modification>
                        </DocumentModifierExtensionConfiguration>
                      </ExtensionConfiguration>
                    </StackExtension>
                    <StackExtension name="Image" className="de.dorrevia.moms.server.stack.extension.extensions.ImageExtension">
                      <ExtensionConfiguration>
                        <ImageExtensionConfiguration groupBreakAllowed="false" grouping="true" changeGroupIfPreviousSortParametersChange="false" resetGroupNoAtDocumentCollectionStart="false" processInOnePstack="false">
                          <PagePositionConfiguration sheetFrontPages="false" sheetBackPages="false" lastSheetFrontPage="false" lastSheetBackPage="false"><FixPosition>1</FixPosition></PagePositionConfiguration>
                          <DrawImageMetadata url="mtx://P/moms/a.png" width="-1" height="-1" maintainRatio="false" moveOrigin="false"/>
                          <DrawImageLocationPortrait orientation="0" position-x="284250" position-y="138000"/>
                          <DrawImageLocationLandscape orientation="0" position-x="0" position-y="0"/>
                        </ImageExtensionConfiguration>
                      </ExtensionConfiguration>
                    </StackExtension>
                  </StackExtensions>
                  <SortParameter name="%3$s" order="ASC"/>
                  <Select><Equal parameterName="CUSTOMER" value="Smith"/></Select>
                </Stack>
              </Stacks>
            </Configuration>
            """;

    /**
     * Fills the template by position. parameters go after the CUSTOMER parameter. markingLength is
     * raw attribute text placed inside the Marking tag, such as length="8", or empty to drop the
     * attribute. sortParameter becomes the SortParameter name. The formatted text is parsed
     * namespace-aware, its root is validated, and getErrors reduces the returned infos to the list
     * the tests check.
     */
    private static List<InvalidConfigurationInfo> errors(String parameters, String markingLength, String sortParameter)
            throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element root = factory.newDocumentBuilder()
                .parse(new ByteArrayInputStream(CONFIGURATION.formatted(parameters, markingLength, sortParameter)
                        .getBytes(StandardCharsets.UTF_8)))
                .getDocumentElement();
        Collection<InvalidConfigurationInfo> infos = new ConfigurationValidator().validate(root);
        return InvalidConfigurationInfo.getErrors(infos);
    }

    /**
     * Fails unless there is exactly one error, printing all of them if not. Returns the first node
     * that error points at, which may be an element or an attribute.
     */
    private static Node onlyNode(List<InvalidConfigurationInfo> errors) {
        assertEquals(1, errors.size(), errors.toString());
        return errors.get(0).getNodes().get(0);
    }

    @Test
    void cleanConfigurationHasNoErrors() throws Exception {
        // List.of() equals any empty list, so this passes only when validating the whole
        // configuration, with the marking, document modifier and image extensions in place,
        // reports no error.
        assertEquals(List.of(), errors("", "length=\"8\"", "CUSTOMER"));
    }

    @Test
    void stackValidatorReportsUnknownSortParameter() throws Exception {
        // UNKNOWN is not a declared parameter, so the stack validator reports the sort parameter.
        Node node = onlyNode(errors("", "length=\"8\"", "UNKNOWN"));

        // The reported node is the name attribute itself, so the test casts it to Attr and goes
        // through its owner element to check that it belongs to SortParameter.
        assertEquals("name", node.getNodeName());
        assertEquals("SortParameter", ((Attr) node).getOwnerElement().getNodeName());
        assertEquals("UNKNOWN", node.getNodeValue());
    }

    @Test
    void parameterValidatorReportsParameterWithoutType() throws Exception {
        // Adds a second parameter, AMOUNT, with no type attribute. Here the reported node is the
        // Parameter element, not an attribute.
        Node node = onlyNode(errors("<Parameter name=\"AMOUNT\"/>", "length=\"8\"", "CUSTOMER"));

        // Reading the name attribute shows which of the two parameters was reported.
        assertEquals("AMOUNT", ((Element) node).getAttribute("name"));
    }

    @Test
    void markingValidatorReportsMarkingWithoutLength() throws Exception {
        // An empty string leaves the Marking tag without a length attribute.
        List<InvalidConfigurationInfo> errors = errors("", "", "CUSTOMER");
        Node node = onlyNode(errors);

        // The missing attribute's name is carried separately from the node, and the error text
        // must name the marking.
        assertEquals("length", errors.get(0).getChildNodeName());
        assertEquals("OMR", ((Element) node).getAttribute("name"));
        assertTrue(errors.get(0).toString().contains("OMR"));
    }
}
