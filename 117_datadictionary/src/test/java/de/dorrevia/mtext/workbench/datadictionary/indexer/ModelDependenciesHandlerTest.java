/*
 * Drives a ModelDependenciesHandler directly: prepare sets it up for a model file, then handleLine
 * feeds it single lines with line number, offset and length. An anonymous subclass overrides
 * addModelReference to record what the handler reports. The first test checks that two .USES path
 * forms give the same data model name. The second checks that calling prepare for a new file
 * clears the fragments gathered from the file before.
 */
package de.dorrevia.mtext.workbench.datadictionary.indexer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.mtext.resource.ResourceType;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Path;
import org.junit.jupiter.api.Test;

/**
 * References in Workspace on a data model: a .USES line names the data model as //project/file or,
 * as the workbench writes a model of another project, \\project\file; the index is handed both as
 * //project/file, which resolves to that project's file.
 */
class ModelDependenciesHandlerTest {

    @Test
    void aUsesLineInBackslashFormReferencesTheDataModelOfItsProject() throws Exception {
        List<String> references = new ArrayList<>();
        ModelDependenciesHandler handler = new ModelDependenciesHandler(null) {
            @Override
            public void addModelReference(int lineNumber, int lineOffset, int lineLength, ResourceType resourceType,
                    String modelName, String originalLine, ArrayList<String> fragments) {
                references.add(lineNumber + " " + resourceType + " " + modelName);
            }
        };
        // prepare comes before any handleLine and is handed the proxy model file.
        handler.prepare(model());

        for (String dataModel : new String[] { "//demo/models/customer.datamodel", "\\\\demo\\models\\customer.datamodel" }) {
            // For the first entry the line reads .USES //demo/models/customer.datamodel AS $cust.
            String line = ".USES " + dataModel + " AS $cust";
            // Line number 1, offset 0 and the full length of the line.
            handler.handleLine(line, 1, 0, line.length());
        }

        assertEquals(List.of("1 DATA_MODEL //demo/models/customer.datamodel", "1 DATA_MODEL //demo/models/customer.datamodel"),
                references);
    }

    @Test
    void theFragmentsOfOneFileDoNotReachTheReferencesOfTheNextFile() throws Exception {
        List<String> references = new ArrayList<>();
        ModelDependenciesHandler handler = new ModelDependenciesHandler(null) {
            @Override
            public void addModelReference(int lineNumber, int lineOffset, int lineLength, ResourceType resourceType,
                    String modelName, String originalLine, ArrayList<String> fragments) {
                // An empty fragment list prints as [], so the expected "#Main []" shows that
                // nothing from the previous file reached this reference.
                references.add(modelName + " " + fragments);
            }
        };
        handler.prepare(model());
        // 17 is the length of .FRAGMENT 'intro'; the expected list shows this line yields no
        // reference of its own.
        handler.handleLine(".FRAGMENT 'intro'", 1, 0, 17);
        // Starts a new file; the fragments of the first must not carry over.
        handler.prepare(model());
        // 5 is the length of #Main.
        handler.handleLine("#Main", 1, 0, 5);

        assertEquals(List.of("#Main []"), references);
    }

    private static IFile model() {
        // Answers name, extension and the workspace path /demo/models/letter.mtxm; any other call
        // returns null.
        return (IFile) java.lang.reflect.Proxy.newProxyInstance(IFile.class.getClassLoader(), new Class<?>[] { IFile.class },
                (proxy, method, args) -> switch (method.getName()) {
                    case "getName" -> "letter.mtxm";
                    case "getFileExtension" -> "mtxm";
                    case "getFullPath" -> new Path("/demo/models/letter.mtxm");
                    default -> null;
                });
    }
}
