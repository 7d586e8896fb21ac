package de.dorrevia.mtext.workbench.forms.parts;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.mtext.format.FormFieldProperty.PrintRepresentation;
import de.dorrevia.mtext.workbench.common.syntax.AtomFormFieldRadioGroupSyntax;
import de.dorrevia.mtext.workbench.common.syntax.FormFieldContainerSyntax;
import de.dorrevia.mtext.workbench.forms.FormsEditorPlugin;
import de.dorrevia.mtext.workbench.forms.XvfbDisplay;
import de.dorrevia.mtext.workbench.forms.model.RadioButtonObject;

import java.lang.reflect.Field;

import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;

/**
 * A radio button's Properties rows write to the radio group that the button names. SWT runs on the
 * Xvfb display that the surefire configuration names (a form field reads the display's DPI);
 * skipped where Xvfb is missing.
 */
class RadioButtonEditorPartTest {

    @Test
    void theInteractiveRepresentationRowSetsTheGroups() throws Exception {
        Display swt = XvfbDisplay.open();
        Field plugin = FormsEditorPlugin.class.getDeclaredField("PLUGIN");
        plugin.setAccessible(true);
        plugin.set(null, new FormsEditorPlugin());
        try {
            FormFieldContainerSyntax container = new FormFieldContainerSyntax();
            AtomFormFieldRadioGroupSyntax group = new AtomFormFieldRadioGroupSyntax(container, container.getSnippet(),
                "g", null, null, null);
            RadioButtonObject button = new RadioButtonObject();
            container.addChild(button.getElement());
            button.setGroup("g");

            // the row's combo hands over the index of the chosen representation
            new RadioButtonEditorPart(button).setPropertyValue("INTERACTIVE_REPRESENTATION_PROPERTY", 1);
            assertEquals(PrintRepresentation.values()[1], group.getInteractiveRepresentation());
        } finally {
            swt.dispose();
        }
    }
}
