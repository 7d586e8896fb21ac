package de.dorrevia.mtext.workbench.forms.parts;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.mtext.workbench.forms.FormsEditorPlugin;

import java.lang.reflect.Field;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.junit.jupiter.api.Test;

/**
 * The form editor's Properties view groups a rectangle's and an edit field's rows under the
 * categories that the forms bundle words, not under texts that restate their keys.
 */
class PropertySourceDescriptorsTest {

    @Test
    void formObjectRowsAreGroupedUnderWordedCategories() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Field plugin = FormsEditorPlugin.class.getDeclaredField("PLUGIN");
        plugin.setAccessible(true);
        plugin.set(null, new FormsEditorPlugin());
        Set<String> categories = new TreeSet<>();
        for (PropertySourceDescriptors descriptors : new PropertySourceDescriptors[] {
                PropertySourceDescriptors.RectangleShape.INSTANCE, PropertySourceDescriptors.EditFieldPropertyDescriptors.INSTANCE }) {
            for (IPropertyDescriptor descriptor : descriptors.getPropertyDescriptors()) {
                categories.add(descriptor.getCategory());
            }
        }

        assertEquals(Set.of("Appearance", "Basic", "Editor", "Events", "Fill", "Line", "Position"), categories);
    }
}
