/*
 * Checks ConfigurationParser on two paths: loading a whole configuration from a stream into the
 * model, and writing a Select to text and loading it again.
 */
package de.dorrevia.moms.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrevia.moms.configuration.extension.stack.GroupingExtensionConfiguration;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.select.EqualCondition;
import de.dorrevia.moms.configuration.model.select.InCondition;
import de.dorrevia.moms.configuration.model.select.Select;
import de.dorrevia.moms.configuration.model.stack.Stack;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class ConfigurationParserTest {

    /**
     * One declared parameter and one stack that uses it for sorting, grouping and selecting, with
     * one stack extension whose configuration is an empty MarkingConfiguration.
     */
    private static final String CONFIGURATION = """
            <Configuration timestampFormat="yyyy-MM-dd HH:mm">
              <Parameter name="CUSTOMER" type="Character" length="20" indexed="true"/>
              <Stacks>
                <Stack name="Letters" maxParallelStacks="2">
                  <StackExtensions>
                    <StackExtension name="Marks" className="de.example.Marking">
                      <ExtensionConfiguration><MarkingConfiguration/></ExtensionConfiguration>
                    </StackExtension>
                  </StackExtensions>
                  <SortParameter name="CUSTOMER" order="ASC"/>
                  <Group name="PerCustomer" groupChangeCausingSortParameterName="CUSTOMER" processInOnePstack="true"
                         resetGroupNoAtDocumentCollectionStart="true" changeGroupIfPreviousSortParametersChange="true"/>
                  <Select><Equal parameterName="CUSTOMER" value="Smith"/></Select>
                </Stack>
              </Stacks>
            </Configuration>
            """;

    @Test
    void readsConfigurationAndPutsSystemParametersFirst() throws Exception {
        Configuration configuration = new ConfigurationParser().loadMomsConfigurationFromStream(
                new ByteArrayInputStream(CONFIGURATION.getBytes(StandardCharsets.UTF_8)));

        assertEquals("yyyy-MM-dd HH:mm", configuration.getTimestampFormat());
        // Only CUSTOMER is declared, yet the first parameter is a system one, so the parser adds
        // system parameters ahead of the declared ones.
        assertTrue(configuration.getParameters().get(0).getSystem());
        // The declared parameter ends up last in the list.
        assertEquals("CUSTOMER", configuration.getParameters().get(configuration.getParameters().size() - 1).getName());

        Stack stack = configuration.getStackByName("Letters");
        assertEquals(2, stack.getMaxParallelStacks());
        assertEquals("de.example.Marking", stack.getStackExtensions().get(0).getClassName());
        assertEquals("CUSTOMER", stack.getSortParameters().get(0).getName());
        // The Equal element is read as the first condition of the stack's Select, as an
        // EqualCondition.
        EqualCondition condition = (EqualCondition) stack.getSelect().getConditions().get(0);
        assertEquals("Smith", condition.getValue());
        // The Group element is looked up by name, and each of its three boolean attributes, all
        // true in the text, must be read.
        GroupingExtensionConfiguration group = stack.getGroupByName("PerCustomer");
        assertEquals("CUSTOMER", group.getGroupChangeCausingSortParameterName());
        assertTrue(group.isProcessInOnePstack());
        assertTrue(group.isResetGroupNoAtDocumentCollectionStart());
        assertTrue(group.isChangeGroupIfPreviousSortParametersChange());
    }

    @Test
    void selectSurvivesSerialization() throws Exception {
        Select select = new Select();
        InCondition inCondition = new InCondition();
        inCondition.setParameterName("KW_SPLIT_ID");
        // Two values make sure the whole list passes through, not only its first entry.
        inCondition.getValues().add("188966");
        inCondition.getValues().add("188967");
        select.getConditions().add(inCondition);

        ConfigurationParser parser = new ConfigurationParser();
        // serializeSelect produces the text that loadSelect reads; chaining them means a change on
        // either side breaks the test.
        Select loaded = parser.loadSelect(parser.serializeSelect(select));

        // The comparison goes through toString, so it is only as thorough as Select.toString is.
        assertEquals(select.toString(), loaded.toString());
    }
}
