package de.dorrevia.mtext.workbench.common.syntax;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import de.dorrevia.mtext.editor.model.ModelErrorType;

/**
 * The checks of a variable as written back into the MText source.
 */
class VariableValueCheckingsTest {

    @Test
    void keepsTheDateFormatWhenAFurtherCheckIsAdded() {
        VariableValueCheckings checkings = new VariableValueCheckings("DD.MM.YYYY")
            .modify(ModelErrorType.MANDATORY_ERROR);

        assertEquals("M,F,DD.MM.YYYY", checkings.toMTextString());
    }
}
