package de.dorrevia.mtext.workbench.common.property;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.internal.resources.File;
import org.eclipse.core.internal.resources.Project;
import org.eclipse.core.internal.runtime.AdapterManager;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The Properties view of a model file or a project: the IDE registers its own property sources on
 * IFile and IProject before the plug-ins' factories are read, and the adapter manager asks the
 * types of a resource in its class order, so the rows of ModelPropertiesAdapterFactory show only
 * where the type that plugin.xml registers it on comes before those two.
 */
class ModelPropertiesAdapterFactoryTest {

    @Test
    void theFactoryIsAskedBeforeTheIdesPropertySources() throws Exception {
        NodeList factories = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(Path.of("plugin.xml").toFile()).getElementsByTagName("factory");
        String type = null;
        for (int i = 0; i < factories.getLength(); i++) {
            Element factory = (Element) factories.item(i);
            if (factory.getAttribute("class").equals(ModelPropertiesAdapterFactory.class.getName())) {
                type = factory.getAttribute("adaptableType");
            }
        }
        assertNotNull(type, "plugin.xml registers no ModelPropertiesAdapterFactory");

        Class<?>[][] resources = { { File.class, IFile.class }, { Project.class, IProject.class } };
        for (Class<?>[] resource : resources) {
            List<String> order = Arrays.stream(AdapterManager.getDefault().computeClassOrder(resource[0]))
                    .map(Class::getName).toList();
            int index = order.indexOf(type);
            assertTrue(index >= 0 && index < order.indexOf(resource[1].getName()),
                    type + " is not asked before " + resource[1].getName() + " in " + order);
        }
    }
}
