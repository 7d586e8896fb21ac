package de.dorrevia.mtext.workbench.forms.parts;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.mtext.workbench.forms.FormsEditorPlugin;

import java.lang.reflect.Field;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.junit.jupiter.api.Test;

/**
 * The form editor's Properties view groups a rectangle's, an edit field's and a radio button's rows
 * under the categories that the forms bundle words, not under texts that restate their keys; the
 * radio button's descriptors are built before any part hands them its group labels.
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
                PropertySourceDescriptors.RectangleShape.INSTANCE, PropertySourceDescriptors.EditFieldPropertyDescriptors.INSTANCE,
                PropertySourceDescriptors.RadioButtonPropertyDescriptors.INSTANCE }) {
            for (IPropertyDescriptor descriptor : descriptors.getPropertyDescriptors()) {
                categories.add(descriptor.getCategory());
            }
        }

        assertEquals(Set.of("Appearance", "Basic", "Editor", "Events", "Fill", "Line", "Position"), categories);
    }
}
