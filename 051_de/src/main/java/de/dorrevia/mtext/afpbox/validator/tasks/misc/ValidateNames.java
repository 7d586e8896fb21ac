/*
 * Checks that names in FQN triplets inside a structured field's repeating groups are exactly 8
 * characters long. The node's triplets are parsed, types in UNCHECKED_FQN_TYPES are skipped, and
 * checkName decides whether a wrong length is an error or only a warning.
 */
package de.dorrevia.mtext.afpbox.validator.tasks.misc;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.triplets.parsed.AbstractParsedTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.FQNTriplet;
import de.dorrevia.mtext.afpbox.triplets.sf.ParsedRepeatingGroupInfo;
import de.dorrevia.mtext.afpbox.triplets.sf.ParsedTripletInfo;
import de.dorrevia.mtext.afpbox.triplets.sf.SFTripletUtil;
import de.dorrevia.mtext.afpbox.validator.AFPValidation;
import de.dorrevia.mtext.afpbox.validator.AFPValidationContext;
import de.dorrevia.mtext.afpbox.validator.InjectAFPValidationContext;
import de.dorrevia.mtext.afpbox.validator.WithAFPNodes;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class ValidateNames {

  /**
   * FQN types whose names are never length-checked.
   */
  private static final Set<FQNTriplet.FQNType> UNCHECKED_FQN_TYPES =
          Collections.unmodifiableSet(new LinkedHashSet<FQNTriplet.FQNType>(
                  Arrays.asList(FQNTriplet.FQNType.DATA_OBJECT_EXTERNAL_RESOURCE_REFERENCE)));

  /**
   * FQN types for which a wrong name length is logged as a warning instead of an error.
   */
  private static final Set<FQNTriplet.FQNType> FQN_TYPES_WARNING_ONLY =
          Collections.unmodifiableSet(new LinkedHashSet<FQNTriplet.FQNType>(
                  Arrays.asList(FQNTriplet.FQNType.OTHER_OBJECT_DATA_REFERENCE)));

  @InjectAFPValidationContext
  private AFPValidationContext mContext;

  @AFPValidation
  public void validate(@WithAFPNodes AFPLeafNode node) throws IOException {

    ParsedTripletInfo tripletInfo = SFTripletUtil.readAndParse(node.accessor());

    // Only triplets inside repeating groups are visited; top-level triplets in mTriplets are not.
    for (ParsedRepeatingGroupInfo repeatingGroup : tripletInfo.mRepeatingGroups) {

      for (AbstractParsedTriplet triplet : repeatingGroup.mTriplets) {

        if (triplet instanceof FQNTriplet) {

          FQNTriplet fqnTriplet = (FQNTriplet) triplet;
          if (!UNCHECKED_FQN_TYPES.contains(fqnTriplet.mFQNType)) {
            checkName(fqnTriplet.mValue.getName(), fqnTriplet.mFQNType, node);
          }

        }

      }

    }

  }

  private void checkName(String name, FQNTriplet.FQNType type, AFPNode contextNode) {

    // A null name passes with no message. For "OVL001", with 6 characters, an error is logged, or
    // a warning if the type is OTHER_OBJECT_DATA_REFERENCE.
    if ((name != null) && (name.length() != 8)) {
      if (FQN_TYPES_WARNING_ONLY.contains(type)) {
        mContext.logWarning(contextNode, "Name must be exactly 8 characters long; name = '%s', FQN type = " +
                "'%s'", name, type);
      }
      else {
        mContext.logError(contextNode, "Name must be exactly 8 characters long; name = '%s', FQN type = " +
                "'%s'", name, type);
      }
    }

  }

}
