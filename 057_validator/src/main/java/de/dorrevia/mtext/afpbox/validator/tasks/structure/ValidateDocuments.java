/*
 * Restricts only which child types a TARGET node may contain. Unlike most classes in this suite it
 * checks neither order nor counts.
 */
package de.dorrevia.mtext.afpbox.validator.tasks.structure;

import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.validator.AFPValidation;
import de.dorrevia.mtext.afpbox.validator.AFPValidationContext;
import de.dorrevia.mtext.afpbox.validator.InjectAFPValidationContext;
import de.dorrevia.mtext.afpbox.validator.WithAFPNodes;
import de.dorrevia.mtext.afpbox.validator.tasks.AFPValidationHelper;

import java.util.Arrays;
import java.util.List;

public class ValidateDocuments
{
    private static final int TARGET = 13871272;

    /**
     * This list matches the list in ValidateNamedPageGroups except that 13869200 and 13871302 are
     * missing and 13871321 is added. Both lists include 13871277.
     */
    private static final List<Integer> CHILD_TYPES = Arrays.asList(13872076,
            13873071,
            13874320,
            13871308, // Medium Map
            13871321,
            13871279, // Page
            13871277 // Page Group
    );

    @InjectAFPValidationContext
    private AFPValidationContext mContext;

    @AFPValidation
    public void validateDocument(@WithAFPNodes(TARGET) AFPObjectNode node)
    {
        AFPValidationHelper helper = new AFPValidationHelper(mContext, node);
        helper.validateAllowedChildren(CHILD_TYPES);
    }
}
