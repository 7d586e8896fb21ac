/*
 * Parses a one-element mapping twice, once per path form, through a SourceParser carrying a
 * DataMappingHandler, and records each model reference the handler passes on to its dependencies
 * handler. The recording handler ignores uses and finish, so only addModelReference calls show up.
 * Each is recorded as line, resource type, model name and the trimmed source line. Both forms must
 * yield the same //project/file name, while the source line keeps the form as written.
 */
package de.dorrevia.mtext.workbench.datadictionary.indexer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.mtext.editor.model.UsesInstance;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.workbench.common.nature.MTextCompiler;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.junit.jupiter.api.Test;

/**
 * References in Workspace on a data model: a mapping names its data model by workspace path,
 * /project/file as the mapping editor writes it or \\project\file; the index and the search are
 * handed the reference //project/file, which resolves to that project's file, with the line of the
 * DataModel element.
 */
class DataMappingHandlerTest {

    @Test
    void theMappingsDataModelIsReferencedWithItsProject() {
        // Collects one string per reported reference, in report order.
        List<String> references = new ArrayList<>();
        SourceParser parser = new SourceParser();
        parser.addSourceParserHandler(new DataMappingHandler(new AbstractModelDependenciesHandler() {
            @Override
            public void addModelReference(int lineNumber, int lineOffset, int lineLength, ResourceType resourceType,
                    String modelName, String originalLine, ArrayList<String> fragments) {
                // The original line is trimmed so the expectation does not depend on whitespace
                // around the element.
                references.add(lineNumber + " " + resourceType + " " + modelName + " in " + originalLine.trim());
            }

            @Override
            protected void addUses(int lineNumber, int lineOffset, int lineLength, String modelResourceName,
                    String modelPath, VariableName provider, UsesInstance kind, String originalLine) {
            }

            @Override
            public void finish() {
            }
        }));

        // In the Java source the second string reads as \\demo\models\customer.datamodel, the form
        // with a leading double backslash.
        for (String dataModel : new String[] { "/demo/models/customer.datamodel", "\\\\demo\\models\\customer.datamodel" }) {
            parser.parse(mapping("<Mapping>\n<DataModel root-path=\"\">" + dataModel + "</DataModel>\n</Mapping>"),
                    MTextCompiler.ChangeType.ADDED);
        }

        // The order follows the loop, with one reference per parse.
        assertEquals(List.of(
                "2 DATA_MODEL //demo/models/customer.datamodel in <DataModel root-path=\"\">/demo/models/customer.datamodel</DataModel>",
                "2 DATA_MODEL //demo/models/customer.datamodel in <DataModel root-path=\"\">\\\\demo\\models\\customer.datamodel</DataModel>"),
                references);
    }

    private static IFile mapping(String content) {
        // Answers name, extension and contents; any other call returns null, and each getContents
        // call gives a new stream.
        return (IFile) java.lang.reflect.Proxy.newProxyInstance(IFile.class.getClassLoader(), new Class<?>[] { IFile.class },
                (proxy, method, args) -> switch (method.getName()) {
                    case "getName" -> "customer.mapping";
                    case "getFileExtension" -> "mapping";
                    case "getContents" -> new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
                    default -> null;
                });
    }
}
