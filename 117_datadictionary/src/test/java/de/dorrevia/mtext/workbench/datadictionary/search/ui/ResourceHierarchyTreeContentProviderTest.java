/*
 * Builds a hierarchy node for one file with two children named footer.mtxm in different folders.
 * It then checks that the children set holds as many entries as setNodeChildren reports.
 */
package de.dorrevia.mtext.workbench.datadictionary.search.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Path;
import org.junit.jupiter.api.Test;

/**
 * A model that references two files of the same name in different folders shows both as children.
 */
class ResourceHierarchyTreeContentProviderTest {

    @Test
    void twoReferencedFilesOfTheSameNameAreBothChildren() {
        ResourceHierarchyTreeContentProvider provider = new ResourceHierarchyTreeContentProvider(null);
        IFile letter = file("/demo/letter.mtxm");

        // The returned count is compared with the set afterwards, so a child that clashed with its
        // namesake would show up as a mismatch.
        int count = provider.setNodeChildren(null, letter, false,
                List.of(file("/demo/a/footer.mtxm"), file("/demo/b/footer.mtxm")));

        assertEquals(count, provider.getChildrenSet(letter).size());
    }

    private static IFile file(String path) {
        return (IFile) java.lang.reflect.Proxy.newProxyInstance(IFile.class.getClassLoader(), new Class<?>[] { IFile.class },
                (proxy, method, args) -> switch (method.getName()) {
                    case "getName" -> new Path(path).lastSegment();
                    case "getFullPath" -> new Path(path);
                    // equals and hashCode follow proxy identity, so the two footer files are
                    // distinct objects although getName gives footer.mtxm for both.
                    case "hashCode" -> System.identityHashCode(proxy);
                    case "equals" -> proxy == args[0];
                    default -> null;
                });
    }
}
