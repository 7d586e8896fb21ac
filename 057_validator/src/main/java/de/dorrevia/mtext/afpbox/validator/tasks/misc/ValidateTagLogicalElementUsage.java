/*
 * Parses the triplets of each tag logical element leaf with SFTripletUtil and counts the two kinds
 * that must appear once. It logs a separate error for each count that is not exactly one.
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

/**
 * Checks the triplets of a TLE:
 *
 * <ul>
 *   <li>Fully Qualified Name triplet (X'02') with the type Attribute Name (X'0B') must occur
 *       exactly once
 *   <li>Attribute Value triplet (X'36') must occur exactly once
 * </ul>
 */
public class ValidateTagLogicalElementUsage {

  @InjectAFPValidationContext private AFPValidationContext mContext;

  @AFPValidation
  public void validate(@WithAFPNodes(13869200) AFPLeafNode tleNode)
      throws IOException {
    // Only FQN triplets of type ATTRIBUTE_GID are counted; FQN triplets of other types are
    // ignored.
    int fqnTriplets = 0;
    int valueTriplets = 0;

    ParsedTripletInfo parsedTripletInfo = SFTripletUtil.readAndParse(tleNode.accessor());
    for (AbstractParsedTriplet triplet : parsedTripletInfo.mTriplets) {
      if (triplet instanceof FQNTriplet) {
        FQNTriplet fqnTriplet = (FQNTriplet) triplet;
        if (fqnTriplet.mFQNType == FQNTriplet.FQNType.ATTRIBUTE_GID) {
          fqnTriplets++;
        }

      } else if (triplet instanceof AttributeValueTriplet) {
        valueTriplets++;
      }
    }

    // Both zero and more than one fail. The two checks are independent, so a node with no FQN
    // triplet and two value triplets gets both errors.
    if (fqnTriplets != 1) {
      mContext.logError(
          tleNode,
          "Mandatory Fully Qualified Name triplet (X'02') with the type Attribute Name (X'0B') must occur exactly once");
    }
    if (valueTriplets != 1) {
      mContext.logError(
          tleNode, "Mandatory Attribute Value triplet (X'36') must occur exactly once");
    }
  }
}
