package de.dorrevia.mtext.workbench.modeldesigner.model.property;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.mtext.editor.model.ModelErrorType;
import de.dorrevia.mtext.workbench.common.syntax.VariableValueCheckings;
import de.dorrevia.mtext.workbench.modeldesigner.Messages;

import org.junit.jupiter.api.Test;

/**
 * The checkings label joins its parts with one ", ", also where the mandatory check follows a
 * type check in the array.
 */
class EditFieldCheckingsPropertyDescriptorTest {

    @Test
    void mandatoryAfterATypeCheckGetsOneSeparator() {
        VariableValueCheckings checkings = new VariableValueCheckings(
            new ModelErrorType[] { ModelErrorType.NUMERIC_ERROR, ModelErrorType.MANDATORY_ERROR }, new String[0], -1, null);
        assertEquals(Messages.getString("EditFieldCheckingsPropertyDescriptor.INTEGER") + ", "
            + Messages.getString("EditFieldCheckingsPropertyDescriptor.MANDATORY"),
            EditFieldCheckingsPropertyDescriptor.getCheckingsLabel(checkings));
    }
}
