/*
 * Validates a Medium Modification Control only after it parses. A parse failure turns the check
 * into a skip that defers to ValidateParsability. On success, checkOrder re-reads the raw data as
 * keyword ID and parameter byte pairs. It requires the IDs to ascend and allows a few IDs to
 * repeat. An out-of-order ID logs one error and stops; too many repeats only log warnings.
 */
package de.dorrevia.mtext.afpbox.validator.tasks.misc;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.sf.parsed.MediumModificationControl;
import de.dorrevia.mtext.afpbox.validator.AFPValidation;
import de.dorrevia.mtext.afpbox.validator.AFPValidationContext;
import de.dorrevia.mtext.afpbox.validator.AFPValidationSkippedException;
import de.dorrevia.mtext.afpbox.validator.InjectAFPValidationContext;
import de.dorrevia.mtext.afpbox.validator.WithAFPNodes;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Validates that the keyword IDs of a Medium Modification Control are in increasing sequence.
 */
public class ValidateMediumModificationControl {

    @InjectAFPValidationContext
    private AFPValidationContext mContext;

    @AFPValidation
    public void validate(@WithAFPNodes(13870984) AFPLeafNode node) throws IOException {
        try {
            new MediumModificationControl(node.accessor());
        } catch (IOException e) {
            throw new AFPValidationSkippedException(ValidateParsability.class);
        }

        // checkOrder runs only on data that parsed, so it does not have to handle malformed
        // layouts itself.
        checkOrder(node);
    }

    private void checkOrder(AFPLeafNode node) throws IOException {
        try (DataInputStream in = new DataInputStream(node.accessor().getSegmentedDataAsStream())) {
            // skip the two leading bytes
            in.readUnsignedByte();
            in.readUnsignedByte();

            int mediumPreprintedFormOverlayCount = 0;
            int mediumOverlayLocalIdCount = 0;
            int textSuppressionLocalIdCount = 0;

            int expectedMinKeywordID = 0;
            int keywordID;
            // read() returns -1 at the end of the stream, which ends the loop cleanly between
            // pairs.
            while ((keywordID = in.read()) >= 0) {
                // The first violation logs an error and ends the scan, so at most one order error
                // is reported per node.
                if (keywordID < expectedMinKeywordID) {
                    mContext.logError(node, "Invalid Medium Modification Control: Keyword IDs must be sorted incrementally, expected at least X'%02x', actual X'%02x'.",
                            expectedMinKeywordID, keywordID);
                    return;
                }
                // By default each ID must be strictly greater than the previous one; the cases
                // below lower this minimum for IDs that may repeat.
                expectedMinKeywordID = keywordID + 1;

                // some keywords may repeat
                switch (keywordID) {
                    case 160:
                        expectedMinKeywordID = 160;
                        break;

                    case 181:
                        // After 181 the minimum becomes 180, so either 180 or 181 may follow.
                        expectedMinKeywordID = 180;
                        break;

                    case 210:
                        expectedMinKeywordID = 210;
                        // The post-increment compares the old count: three 210 keywords give
                        // counts 0, 1 and 2, so only the second occurrence warns.
                        if (mediumPreprintedFormOverlayCount++ == 1) {
                            mContext.logWarning(node, "Medium Modification Control: Keyword ID X'%02x' is expected only once",
                                    210);
                        }
                        break;

                    case 242:
                        expectedMinKeywordID = 242;
                        // The warning fires when the old count is 8, that is on the ninth
                        // occurrence, and only then.
                        if (mediumOverlayLocalIdCount++ == /*MaximumEntryCount*/ 8) {
                            mContext.logWarning(node, "Medium Modification Control: Keyword ID X'%02x' is expected at most 8 times",
                                    242);
                        }
                        break;

                    case 243:
                        expectedMinKeywordID = 243;
                        if (textSuppressionLocalIdCount++ == /*MaximumEntryCount*/ 8) {
                            mContext.logWarning(node, "Medium Modification Control: Keyword ID X'%02x' is expected at most 8 times",
                                    243);
                        }
                        break;

                    default:
                        break;
                }

                // keyword parameter
                in.readUnsignedByte();
            }
        }
    }
}
