/*
 * Parses an inline moms configuration with StackHelper.getStackModel and checks that the stack
 * named "Letters" is returned. It also checks that the stack's extension order holds the single
 * extension from the referenced pack, and that this extension maps back to the pack's name.
 */
package de.dorrevia.mtext.workbench.stackdesigner.views.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.moms.configuration.viewmodel.stack.Extension;
import de.dorrevia.moms.configuration.viewmodel.stack.Stack;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The stack view reads a stack of a moms configuration whose stacks and extension packs stand in
 * their wrapper elements, with the stack's extensions coming from a referenced pack.
 */
class StackHelperTest {

    /**
     * "Other" comes before "Letters", so the lookup must match the stack by name and not take the
     * first one. "Letters" declares no extension of its own, only an ExtensionPackReference to
     * "Marks", whose one packed extension is OMR; its Select uses the CUSTOMER parameter declared
     * above.
     */
    private static final String CONFIGURATION = """
            <Configuration xmlns="http://www.dorrevia.de/moms/conf">
              <Parameter name="CUSTOMER" type="Character" length="20" indexed="true"/>
              <ExtensionPacks>
                <ExtensionPack name="Marks">
                  <PackedStackExtensions>
                    <StackExtension name="OMR" className="de.dorrevia.moms.server.stack.extension.extensions.marking.MarkingExtension">
                      <ExtensionConfiguration><MarkingConfiguration/></ExtensionConfiguration>
                    </StackExtension>
                  </PackedStackExtensions>
                </ExtensionPack>
              </ExtensionPacks>
              <Stacks>
                <Stack name="Other"/>
                <Stack name="Letters">
                  <StackExtensions><ExtensionPackReference extensionPackName="Marks"/></StackExtensions>
                  <Select><Equal parameterName="CUSTOMER" value="Smith"/></Select>
                </Stack>
              </Stacks>
            </Configuration>
            """;

    @Test
    void readsStackWithItsPackedExtensions() throws Exception {
        Stack stack = StackHelper.getStackModel(
                new ByteArrayInputStream(CONFIGURATION.getBytes(StandardCharsets.UTF_8)), "Letters");

        assertEquals("Letters", stack.getName());
        List<Extension> extensions = stack.getExtensionOrder();
        assertEquals(List.of("OMR"), extensions.stream().map(Extension::getName).toList());
        // getExtensionPackNameFor returns an Optional, and orElseThrow fails the test if the
        // extension is not linked to a pack.
        assertEquals("Marks", stack.getExtensionPackNameFor(extensions.get(0)).orElseThrow());
    }
}
