/*
 * Checks that every name carried in the FQN triplets of a structured-field leaf node is 8
 * characters long. The node's triplets are read twice, once raw and once parsed. Each parsed FQN
 * triplet is matched back to its raw counterpart by repeating-group and triplet index to get the
 * written byte length. checkName reports a name only when both its parsed length and its written
 * length differ from 8: as a warning for types in the warning-only set, as an error otherwise.
 * Types in the unchecked set are skipped.
 */
package de.dorrevia.mtext.afpbox.validator.tasks.misc;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.triplets.parsed.AbstractParsedTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.FQNTriplet;
import de.dorrevia.mtext.afpbox.triplets.sf.ParsedRepeatingGroupInfo;
import de.dorrevia.mtext.afpbox.triplets.sf.ParsedTripletInfo;
import de.dorrevia.mtext.afpbox.triplets.sf.RawTripletInfo;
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

/**
 * Validates the length of names referenced by FQN triplets.
 */
public class ValidateNames {

    /**
     * FQN types whose names are never length-checked; the loop skips them before checkName is
     * called.
     */
    private static final Set<FQNTriplet.FQNType> UNCHECKED_FQN_TYPES = Collections.unmodifiableSet(new LinkedHashSet<FQNTriplet.FQNType>(Arrays.asList(
        FQNTriplet.FQNType.DATA_OBJECT_EXTERNAL_RESOURCE_REFERENCE
    )));

    /**
     * FQN types whose bad-length names are logged as warnings instead of errors.
     */
    private static final Set<FQNTriplet.FQNType> FQN_TYPES_WARNING_ONLY = Collections.unmodifiableSet(new LinkedHashSet<FQNTriplet.FQNType>(Arrays.asList(
        FQNTriplet.FQNType.OTHER_OBJECT_DATA_REFERENCE
    )));

    @InjectAFPValidationContext
    private AFPValidationContext mContext;

    @AFPValidation
    public void validate(@WithAFPNodes AFPLeafNode node) throws IOException {

        // The parsed names lose their blank padding, so the written length comes from the raw
        // triplets, which the parser turns into parsed ones one by one and in order.
        final RawTripletInfo rawInfo = SFTripletUtil.readRaw(node.accessor());
        // Parsing works from the raw bytes already read, together with the accessor's triplet
        // context, instead of reading the accessor again.
        final ParsedTripletInfo tripletInfo = SFTripletUtil.parse(rawInfo, node.accessor().getTripletContext());
        for (int group = 0; group < tripletInfo.mRepeatingGroups.size(); group++) {
            final ParsedRepeatingGroupInfo repeatingGroup = tripletInfo.mRepeatingGroups.get(group);
            for (int index = 0; index < repeatingGroup.mTriplets.size(); index++) {
                final AbstractParsedTriplet triplet = repeatingGroup.mTriplets.get(index);
                if (triplet instanceof FQNTriplet) {
                    final FQNTriplet fqnTriplet = (FQNTriplet) triplet;
                    if (!UNCHECKED_FQN_TYPES.contains(fqnTriplet.mFQNType)) {
                        // The group and index found in the parsed lists select the same raw
                        // triplet. Its content length minus 2 is taken as the written name length,
                        // so a 10-byte content gives 8 and passes.
                        checkName(fqnTriplet.mValue.getName(), rawInfo.mRepeatingGroups.get(group).mTriplets.get(index).mContent.length - 2,
                            fqnTriplet.mFQNType, node);
                    }
                }
            }
        }

    }

    private void checkName(String name, int writtenLength, FQNTriplet.FQNType type, AFPNode contextNode) {
        // A null name is not reported. Length counts Java chars, so "ABCDEFG" (7) is reported and
        // "ABCDEFGH" (8) passes, as does "ABCDEF" written blank-padded to 8 bytes.
        if (name != null && name.length() != 8 && writtenLength != 8) {
            // Example: an OTHER_OBJECT_DATA_REFERENCE name 'ABC' written as 3 bytes gives a
            // warning; the same name under any other checked type gives an error.
            if (FQN_TYPES_WARNING_ONLY.contains(type)) {
                mContext.logWarning(contextNode, "Name must be exactly 8 characters long; name = '%s', FQN type = '%s'", name, type);
            } else {
                mContext.logError(contextNode, "Name must be exactly 8 characters long; name = '%s', FQN type = '%s'", name, type);
            }
        }
    }

}
