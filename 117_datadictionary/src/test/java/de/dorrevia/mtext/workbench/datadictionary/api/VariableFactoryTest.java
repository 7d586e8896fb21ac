/*
 * Reads a variable from an in-memory file whose XML carries a combobox dialog field with an item
 * source, and checks that the database name comes back from the parsed dialog field. The file is a
 * proxy that serves only its contents, so VariableFactory runs without a workspace.
 */
package de.dorrevia.mtext.workbench.datadictionary.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.resources.IFile;
import org.junit.jupiter.api.Test;

/**
 * A combobox variable file as exportVariable writes it keeps its database name when it is read
 * back.
 */
class VariableFactoryTest {

    /**
     * Namespace of the combobox dialog field. It is both the dialogField element's default
     * namespace and the one bound to the dialogField prefix on its children.
     */
    private static final String NS = "http://www.dorrevia.de/datadictionary/ext/dialogcontrol/COMBOBOX";

    @Test
    void theDatabaseNameOfAnExportedComboboxIsReadBack() throws Exception {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<variable xmlns=\"http://www.dorrevia.de/datadictionary-variable\" name=\"country\">\n"
                + "\t<description/>\n\t<type name=\"String\" required=\"false\"/>\n"
                + "\t<dialogField xmlns=\"" + NS + "\" editor=\"COMBOBOX\">\n"
                + "\t\t<dialogField:itemSource xmlns:dialogField=\"" + NS + "\">\n"
                + "\t\t\t<dialogField:databaseName>Countries</dialogField:databaseName>\n"
                + "\t\t</dialogField:itemSource>\n"
                + "\t\t<dialogField:COMBOBOX xmlns:dialogField=\"" + NS
                + "\" label=\"Country\" length=\"25\" dropSize=\"5\" editable=\"true\"/>\n"
                + "\t</dialogField>\n</variable>";

        DictionaryVariable variable = VariableFactory.getVariable(file(xml));

        // The dialog field must be an ItemSource for the cast to succeed, and its database name is
        // expected to be the text of the databaseName element.
        assertEquals("Countries", ((ItemSource) variable.getDialogField(true)).getDBName());
    }

    private static IFile file(String contents) {
        // Every call other than getContents returns null; each getContents call yields a fresh
        // stream over the UTF-8 bytes.
        return (IFile) java.lang.reflect.Proxy.newProxyInstance(IFile.class.getClassLoader(), new Class<?>[] { IFile.class },
                (proxy, method, args) -> "getContents".equals(method.getName())
                        ? new ByteArrayInputStream(contents.getBytes(StandardCharsets.UTF_8)) : null);
    }
}
