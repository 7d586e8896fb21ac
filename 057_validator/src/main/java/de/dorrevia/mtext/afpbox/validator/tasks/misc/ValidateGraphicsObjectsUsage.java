/*
 * Registers the graphics object check under its own label and passes each annotated object node
 * unchanged to the inherited object-usage validation.
 */
package de.dorrevia.mtext.afpbox.validator.tasks.misc;

import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.validator.AFPValidation;
import de.dorrevia.mtext.afpbox.validator.WithAFPNodes;

import java.io.IOException;

/**
 * Validates the usage of graphics objects.
 */
public class ValidateGraphicsObjectsUsage extends AbstractValidateObjectsUsage {

    public ValidateGraphicsObjectsUsage() {
        super("graphics object");
    }

    @Override
    @AFPValidation
    public void validateObject(@WithAFPNodes(13871291) AFPObjectNode objectNode) throws IOException {
        // Only delegates; all checking happens in the base class.
        super.validateObject(objectNode);
    }
}
