/*
 * Scores an input stream to decide whether it is PCL, plain raw text or neither. A PCLRawParser
 * with macro expansion disabled calls the inner handler, whose callbacks change the shared score
 * and flags; after each parse step run checks the score against the thresholds and may stop early.
 * If the stream ends first, the final score and the raw-text flag pick the result, and a
 * PCLException always yields UNRECOGNIZED. mResult stays null until run returns.
 */
package de.dorrevia.mtext.pclbox.tools.recognize;

import de.dorrevia.mtext.pclbox.exceptions.PCLException;
import de.dorrevia.mtext.pclbox.raw.PCLRawHandler;
import de.dorrevia.mtext.pclbox.raw.PCLRawParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

public class PCLRecognizeWorker {
    private static final int SCORE_PJL_COMMAND = 1;
    private static final int SCORE_PCL_COMMAND = 1;
    private static final int SCORE_PCL_INVALID_CHARACTER = -1000;
    /**
     * Indexed by byte values 0 to 31: an entry of 0 adds nothing and keeps raw text possible, a
     * negative entry lowers the score by one and rules raw text out.
     */
    private static final int[] SCORES_PCL_CONTROL_CHARACTER =
            { -1, -1, -1, -1, -1, -1, -1, -1, 0, -1, 0, -1, 0, 0, 0, 0,
              -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, -1, -1, -1, -1 };
    private static final int SCORE_REJECT_NOW = -1000;
    private static final int SCORE_HPGL_COMMAND = 5;
    private static final int SCORE_UNIVERSAL_EXIT_LANGUAGE = 5;
    /**
     * Example: five UELs or four HPGL commands reach 20 and accept at the next step check, while
     * one byte from 0x80 to 0x9F adds -1000 and rejects at once.
     */
    private static final int THRESHOLD_ACCEPT_NOW = 20;
    private static final int THRESHOLD_ACCEPT = 1;
    private static final int THRESHOLD_REJECT_NOW = -5;

    private final InputStream mIn;

    public PCLRecognizeResult mResult = null;

    private int mScore = 0;
    /**
     * Incremented only after parseNext returns, so callbacks from the first parse step see 0;
     * handleSpecialTexts relies on this to test headers only at the very start.
     */
    int mNumSteps = 0;

    /**
     * Set once a PCL command has been seen; raw text after that is no longer
     * checked for invalid characters or special texts.
     */
    private boolean mIgnoreRawText = false;

    /**
     * Set after a UEL. While set, the score thresholds are not checked; it is
     * cleared again by the next PCL command, HPGL command or raw text.
     */
    private boolean mIsAfterExit = false;

    /**
     * Cleared by PJL, PCL, HPGL and UEL events and by disallowed bytes, and never set again; at
     * end of input it separates RAW_TEXT from UNRECOGNIZED when the score is below 1.
     */
    private boolean mMayBeRawText = true;

    public PCLRecognizeWorker(InputStream in) {
        mIn = in;
    }

    public void run() throws IOException {

        PCLRawParser.PCLRawParserConfig parserConfig =
                PCLRawParser.PCLRawParserConfig.defaultWithMacroExpandingDisabled();
        try (PCLRawParser parser = new PCLRawParser(mIn,
                new PCLRawHandlerRecognize(), parserConfig)) {
            while (parser.parseNext()) {
                mNumSteps++;
                // While the flag is set no threshold is checked, so a run of UELs alone cannot
                // accept or reject until a later PCL command, HPGL command or raw text clears it.
                if (mIsAfterExit) {
                    continue;
                }
                if (mScore >= THRESHOLD_ACCEPT_NOW) {
                    mResult = PCLRecognizeResult.PCL;
                    return;
                }
                if (mScore <= THRESHOLD_REJECT_NOW) {
                    mResult = PCLRecognizeResult.UNRECOGNIZED;
                    return;
                }
            }
            // Reached EOF before we could determine anything.
            mResult = (mScore >= THRESHOLD_ACCEPT ? PCLRecognizeResult.PCL :
                          (mMayBeRawText ? PCLRecognizeResult.RAW_TEXT :
                               PCLRecognizeResult.UNRECOGNIZED));
        } catch (PCLException e) {
            mResult = PCLRecognizeResult.UNRECOGNIZED;
        }
    }


    private class PCLRawHandlerRecognize implements PCLRawHandler {

        @Override
        public void pjlCommand(String command, String words, String commandModifier,
                               String modifierValue, Map<String, String> options) throws IOException {
            mMayBeRawText = false;
            mScore += SCORE_PJL_COMMAND;
        }

        @Override
        public void pclCommand(String group, String value,
                               char termination, byte[] data) throws IOException {
            mMayBeRawText = false;
            mIsAfterExit = false;
            mScore += SCORE_PCL_COMMAND;
            mIgnoreRawText = true;
        }

        @Override
        public void pclRawText(byte[] data) throws IOException {
            mIsAfterExit = false;
            if (mIgnoreRawText) {
                return;
            }
            handleInvalidCharacters(data);
            if (mMayBeRawText) {
                handleSpecialTexts(data);
            }
        }

        private void handleInvalidCharacters(byte[] data) {
            for (int i = 0; i < data.length; i++) {
                int codepoint = data[i] & 0xff;
                // Bytes 0x80 to 0x9F each add -1000, far below the reject threshold.
                if (codepoint >= 0x80 && codepoint < 0xa0) {
                    mMayBeRawText = false;
                    mScore += SCORE_PCL_INVALID_CHARACTER;
                } else if (codepoint < 32) {
                    // Control characters
                    mMayBeRawText &= (SCORES_PCL_CONTROL_CHARACTER[codepoint] >= 0);
                    mScore += SCORES_PCL_CONTROL_CHARACTER[codepoint];
                }
            }
        }

        private void handleSpecialTexts(byte[] data) {
            String text = new String(data, StandardCharsets.US_ASCII).trim();
            // XML and PostScript headers count only in text from the first step, while DOCTYPE and
            // svg markers count in any text checked before the first PCL command.
            if (mNumSteps == 0 && text.startsWith("<?xml")) {
                mMayBeRawText = false;
                mScore += SCORE_PCL_INVALID_CHARACTER;
                return;
            }
            if (text.startsWith("<!DOCTYPE")) {
                mMayBeRawText = false;
                mScore += SCORE_PCL_INVALID_CHARACTER;
                return;
            }
            if (text.contains("<svg")) {
                mMayBeRawText = false;
                mScore += SCORE_PCL_INVALID_CHARACTER;
                return;
            }

            if (mNumSteps == 0 && text.startsWith("%!PS-Adobe")) {
                mMayBeRawText = false;
                mScore += SCORE_PCL_INVALID_CHARACTER;
            }
        }

        @Override
        public void hpglCommand(String mnemonic, List<byte[]> parameters) throws IOException {
            mMayBeRawText = false;
            mIsAfterExit = false;
            mScore += SCORE_HPGL_COMMAND;
        }

        @Override
        public void universalExitLanguage() throws IOException {
            mMayBeRawText = false;
            mIsAfterExit = true;
            mScore += SCORE_UNIVERSAL_EXIT_LANGUAGE;
        }

        @Override
        public void rawBytes(byte[] data) throws IOException {
        }

        @Override
        public void eof() throws IOException {
        }

    }

}
