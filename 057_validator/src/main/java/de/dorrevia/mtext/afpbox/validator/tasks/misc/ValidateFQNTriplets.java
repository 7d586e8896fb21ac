/*
 * Walks every triplet in a leaf node's structured field. For each FQN triplet that references a
 * code page, font character set or coded font, it checks the length of the name.
 */
package de.dorrevia.mtext.afpbox.validator.tasks.misc;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.triplets.parsed.AbstractParsedTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.FQNTriplet;
import de.dorrevia.mtext.afpbox.triplets.sf.ParsedTripletInfo;
import de.dorrevia.mtext.afpbox.triplets.sf.SFTripletUtil;
import de.dorrevia.mtext.afpbox.validator.AFPValidation;
import de.dorrevia.mtext.afpbox.validator.AFPValidationContext;
import de.dorrevia.mtext.afpbox.validator.InjectAFPValidationContext;
import de.dorrevia.mtext.afpbox.validator.WithAFPNodes;

/**
 * Validates the names in FQN triplets.
 */
public class ValidateFQNTriplets {

    /**
     * The validation context is injected by the framework; errors are logged through it against
     * the node.
     */
    @InjectAFPValidationContext
    private AFPValidationContext mContext;

    @AFPValidation
    public void validateNames(@WithAFPNodes AFPLeafNode node) throws Exception {

        ParsedTripletInfo parsedTripletInfo = SFTripletUtil.readAndParse(node.accessor());
        for (AbstractParsedTriplet trip : parsedTripletInfo.mTriplets) {
            if (trip instanceof FQNTriplet) {
                FQNTriplet fqn = (FQNTriplet) trip;
                // There is no default branch, so other FQN types pass through unchecked.
                switch (fqn.mFQNType) {

                    case CODE_PAGE_NAME_REFERENCE:
                    case FONT_CHARACTER_SET_NAME_REFERENCE:
                    case CODED_FONT_NAME_REFERENCE: {
                        // font and code page names must have exactly 8 characters
                        String name = fqn.mValue.getName();
                        // A null name is also reported; for example "ABC" fails and an 8-character
                        // name passes. Each offending triplet logs its own error.
                        if (name == null || name.length() != 8) {
                            mContext.logError(node, "The value of FQN Triplet of type %s must be exactly 8 characters long", fqn.mFQNType);
                        }
                    }
                }
            }
        }
    }
}
