/*
 * Checks the keyword order in a Medium Modification Control after first making sure the node
 * parses. After two skipped leading bytes, the data is read as pairs of a keyword byte and one
 * value byte. Keyword IDs must rise, though a few may repeat. An order violation logs an error and
 * ends the scan, and too many repeats of some keywords give warnings.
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

public class ValidateMediumModificationControl {

  @InjectAFPValidationContext
  private AFPValidationContext mContext;

  @AFPValidation
  public void validate(@WithAFPNodes(13870984) AFPLeafNode node) throws IOException {

    try {
      // The parsed object is discarded because it is only built to prove the data is readable. On
      // failure the method throws AFPValidationSkippedException naming ValidateParsability, so no
      // order errors are logged for unreadable data.
      new MediumModificationControl(node.accessor());
    } catch (IOException e) {
      throw new AFPValidationSkippedException(ValidateParsability.class);
    }

    checkOrder(node);

  }

  private void checkOrder(AFPLeafNode node) throws IOException {

    try (DataInputStream in = new DataInputStream(node.accessor().getSegmentedDataAsStream())) {

      in.readUnsignedByte();
      in.readUnsignedByte();

      int mediumPreprintedFormOverlayCount = 0;
      int mediumOverlayLocalIdCount = 0;
      int textSuppressionLocalIdCount = 0;

      int keywordID;
      int expectedMinKeywordID = 0;
      // read() returns -1 at end of stream, which ends the loop. If a keyword has no value byte
      // after it, readUnsignedByte throws EOFException, which leaves the method.
      while ((keywordID = in.read()) >= 0) {

        if (keywordID < expectedMinKeywordID) {
          mContext.logError(node, "Invalid Medium Modification Control: Keyword IDs must be sorted " +
              "incrementally, expected at least X'%02x', actual X'%02x'.", expectedMinKeywordID, keywordID);
          break;
        }
        // By default the next keyword must be strictly greater: after X'B4', only X'B5' or higher
        // is accepted. The cases below lower this bound to allow repeats.
        expectedMinKeywordID = keywordID + 1;

        switch (keywordID) {
          // Keyword X'A0' may be repeated
          case 160:
            expectedMinKeywordID = 160;
            break;

          // After X'B5', X'B4' and X'B5' may follow again
          case 181:
            expectedMinKeywordID = 180;
            break;

          // This Keyword is expected only once; otherwise a warning will be logged.
          case 210:
            expectedMinKeywordID = 210;
            // The post-increment compares the old count, so the warning fires once, on the second
            // X'D2'. Later ones log nothing more.
            if (mediumPreprintedFormOverlayCount++ == 1) {
              mContext.logWarning(node, "Medium Modification Control: Keyword ID X'%02x' is expected only once", 210);
            }
            break;

          // These Keywords may be repeated, but at most 8 times; otherwise a warning will be logged.
          case 242:
            expectedMinKeywordID = 242;
            // The warning fires once, when the ninth X'F2' is seen; X'F3' below works the same
            // way.
            if (mediumOverlayLocalIdCount++ == 8) {
              mContext.logWarning(node, "Medium Modification Control: Keyword ID X'%02x' is expected at most " +
                  "8 times", 242);
            }
            break;

          case 243:
            expectedMinKeywordID = 243;
            if (textSuppressionLocalIdCount++ == 8) {
              mContext.logWarning(node, "Medium Modification Control: Keyword ID X'%02x' is expected at most " +
                  "8 times", 243);
            }
            break;

        }

        // Skips the value byte that belongs to each keyword.
        in.readUnsignedByte();
      }

    }

  }

}
