/*
 * Counts the triplets in each leaf of the annotated type and logs an error unless there is exactly
 * one FQN triplet of type ATTRIBUTE_GID and exactly one AttributeValueTriplet.
 */
package de.dorrevia.mtext.afpbox.validator.tasks.misc;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.triplets.parsed.AbstractParsedTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.AttributeValueTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.FQNTriplet;
import de.dorrevia.mtext.afpbox.triplets.sf.ParsedTripletInfo;
import de.dorrevia.mtext.afpbox.triplets.sf.SFTripletUtil;
import de.dorrevia.mtext.afpbox.validator.AFPValidation;
import de.dorrevia.mtext.afpbox.validator.AFPValidationContext;
import de.dorrevia.mtext.afpbox.validator.InjectAFPValidationContext;
import de.dorrevia.mtext.afpbox.validator.WithAFPNodes;

import java.io.IOException;

public class ValidateTagLogicalElementUsage {
    @InjectAFPValidationContext
    private AFPValidationContext mContext;

    @AFPValidation
    public void validate(@WithAFPNodes(13869200) AFPLeafNode tleNode) throws IOException {
        // Exactly one FQN triplet of type Attribute GID and exactly one Attribute Value triplet are required

        int fqnTriplets = 0;
        int valueTriplets = 0;

        ParsedTripletInfo parsedTripletInfo = SFTripletUtil.readAndParse(tleNode.accessor());
        // FQN triplets of any other type are neither counted nor reported. Triplets of unrelated
        // classes are ignored.
        for (AbstractParsedTriplet triplet : parsedTripletInfo.mTriplets) {
            if (triplet instanceof FQNTriplet fqnTriplet) {
                if (fqnTriplet.mFQNType == FQNTriplet.FQNType.ATTRIBUTE_GID) {
                    fqnTriplets++;
                }
            }
            else
            if (triplet instanceof AttributeValueTriplet) {
                valueTriplets++;
            }
        }

        // Both zero and more than one trigger the error. For example, two value triplets and one
        // GID triplet give valueTriplets 2, so only the second message is logged.
        if (fqnTriplets != 1) {
            mContext.logError(tleNode, "Mandatory Fully Qualified Name triplet (X'02') with the type Attribute Name (X'0B') must occur exactly once");
        }
        if (valueTriplets != 1) {
            mContext.logError(tleNode, "Mandatory Attribute Value triplet (X'36') must occur exactly once");
        }
    }
}
