package de.dorrevia.mtext.workbench.modeldesigner.wizards;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.mtext.workbench.modeldesigner.preference.PreferenceConstants;
import de.dorrevia.mtext.workbench.modeldesigner.preference.PreferenceInitializer;

import java.lang.reflect.Method;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.junit.jupiter.api.Test;

/**
 * The new model that ModelDesignerNewWizard writes starts from the template that the
 * preference initializer reads from the bundle (an empty file when the template is missing), and
 * the page takes the state and suffix placeholders of the done-model names from its messages (a
 * name starting with "#done" is checked against them).
 */
class ModelDesignerNewWizardTest {

    @Test
    void theNewModelTemplateIsReadFromTheBundle() throws Exception {
        IPreferenceStore store = new PreferenceStore();
        Method initTemplate = PreferenceInitializer.class.getDeclaredMethod("initTemplate", IPreferenceStore.class,
            String.class, String.class);
        initTemplate.setAccessible(true);
        initTemplate.invoke(new PreferenceInitializer(), store, "/templates/new_model.template",
            PreferenceConstants.NEW_MODEL_CONTENTS);
        assertEquals(".DSC " + System.lineSeparator(), store.getDefaultString(PreferenceConstants.NEW_MODEL_CONTENTS));
    }

    @Test
    void theDoneModelPlaceholdersComeFromTheMessages() {
        assertEquals("STATUS", ModelDesignerNewWizardPage.STATUS_PATTERN);
        assertEquals("SUFFIX", ModelDesignerNewWizardPage.SUFFIX_PATTERN);
    }
}
