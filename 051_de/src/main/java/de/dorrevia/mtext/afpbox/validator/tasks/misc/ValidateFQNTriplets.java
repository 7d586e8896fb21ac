/*
 * Reports an error for each top-level FQN triplet of a code page, font character set or coded font
 * name reference whose name is null or not exactly 8 characters long. The node's triplets are read
 * and parsed once, and every other FQN type passes without a check.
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

public class ValidateFQNTriplets {

  @InjectAFPValidationContext
  private AFPValidationContext mContext;

  @AFPValidation
  public void validateNames(@WithAFPNodes AFPLeafNode node) throws Exception {



    ParsedTripletInfo parsedTripletInfo = SFTripletUtil.readAndParse(node.accessor());

    // Only mTriplets is walked, so FQN triplets inside repeating groups are not checked here.
    for (AbstractParsedTriplet parsedTriplet : parsedTripletInfo.mTriplets) {

      if (parsedTriplet instanceof FQNTriplet) {

        FQNTriplet fqnTriplet = (FQNTriplet) parsedTriplet;

        switch (fqnTriplet.mFQNType) {
          case CODE_PAGE_NAME_REFERENCE:
          case FONT_CHARACTER_SET_NAME_REFERENCE:
          case CODED_FONT_NAME_REFERENCE:

            String name = fqnTriplet.mValue.getName();
            // A null name is reported like a wrong length: "ABCD1234" passes, while "ABC" logs one
            // error.
            if ((name == null) || (name.length() != 8)) {
              mContext.logError(node, "The value of FQN Triplet of type %s must be exactly 8 characters " + "long", fqnTriplet.mFQNType);
            }

        }

      }

    }


  }

}
