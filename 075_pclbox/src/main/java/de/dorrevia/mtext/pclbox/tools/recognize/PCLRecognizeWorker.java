package de.dorrevia.mtext.pclbox.tools.recognize;

import de.dorrevia.mtext.pclbox.exceptions.PCLException;
import de.dorrevia.mtext.pclbox.raw.PCLRawHandler;
import de.dorrevia.mtext.pclbox.raw.PCLRawParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * Classifies a stream by adding up scores from the parser callbacks. The verdict is left in
 * mResult once run returns.
 */
public class PCLRecognizeWorker {


  // score per PJL command
  private static final int SCORE_PJL_COMMAND = 1;

  // score per PCL command
  private static final int SCORE_PCL_COMMAND = 1;

  // A character was found that is not valid in PCL - reject immediately
  private static final int SCORE_PCL_INVALID_CHARACTER = -1000;

  // scores for the control characters 0x00-0x1f; 0 for those allowed in text
  private static final int[] SCORES_PCL_CONTROL_CHARACTER =
      { -1, -1, -1, -1, -1, -1, -1, -1,  0, 0, 0, -1, 0, 0, 0, 0,
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, -1, -1, -1, -1 };

  // reject immediately when one of these is found
  private static final int SCORE_REJECT_NOW = -1000;

  // score per HPGL command
  private static final int SCORE_HPGL_COMMAND = 5;

  // score per PJL Universal Exit Language (UEL)
  private static final int SCORE_UNIVERSAL_EXIT_LANGUAGE = 5;

  // if this score is reached, accept immediately
  private static final int THRESHOLD_ACCEPT_NOW = 20;

  // accept this or a higher score being found (at least 1 regular PJL or PCL command)
  private static final int THRESHOLD_ACCEPT = 1;

  // if this score is reached, reject immediately
  private static final int THRESHOLD_REJECT_NOW = -5;


  private final InputStream mIn;

  /**
   * Stays null until run completes. An IOException out of run leaves it null.
   */
  public PCLRecognizeResult mResult = null;
  private int mScore = 0;
  /**
   * Incremented after each parsed element, so the handlers see 0 only while the first element is
   * being parsed.
   */
  int mNumSteps = 0;

  // raw text is no longer checked once a PCL command was seen
  private boolean mIgnoreRawText = false;

  // after UEL, the thresholds are not checked until the next command or text
  private boolean mIsAfterExit = false;

  // false once anything that is not plain text has been parsed
  private boolean mMayBeRawText = true;


  public PCLRecognizeWorker(InputStream in) {
    mIn = in;
  }


  public void run() throws IOException {
    PCLRawParser.PCLRawParserConfig parserConfig = PCLRawParser.PCLRawParserConfig.defaultWithMacroExpandingDisabled();
    try (PCLRawParser parser = new PCLRawParser(mIn, new PCLRawHandlerRecognize(), parserConfig)) {
      // Thresholds are checked only between elements, so a single element can push the score far
      // past either threshold.
      while (parser.parseNext()) {
        mNumSteps++;
        // After a UEL nothing is decided until a PCL or HPGL command or text arrives. PJL commands
        // do not end this state.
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
      // Plain text holding only allowed control characters (tab, LF, FF, CR and so on) scores 0
      // and yields RAW_TEXT.
      mResult = mScore >= THRESHOLD_ACCEPT ? PCLRecognizeResult.PCL
          : (mMayBeRawText ? PCLRecognizeResult.RAW_TEXT : PCLRecognizeResult.UNRECOGNIZED);
    } catch (PCLException e) {
      // data that cannot be parsed is not PCL
      mResult = PCLRecognizeResult.UNRECOGNIZED;
    }
  }


  private class PCLRawHandlerRecognize implements PCLRawHandler {

    @Override
    public void pjlCommand(String command, String words, String commandModifier, String modifierValue,
          Map<String, String> options)
    throws IOException {
      mMayBeRawText = false;
      mScore += SCORE_PJL_COMMAND;
    }


    @Override
    public void pclCommand(String group, String value, char termination, byte[] data) throws IOException {
      mMayBeRawText = false;
      mIsAfterExit = false;
      mScore += SCORE_PCL_COMMAND;

      // hack to ignore raw text after this (may be recognized as non-PCL)
      mIgnoreRawText = true;
    }

    @Override
    public void pclRawText(byte[] data) throws IOException {
      mIsAfterExit = false;

      // text after a PCL command is not checked
      if (mIgnoreRawText) {
        return;
      }

      handleInvalidCharacters(data);

      // only look for strings that should not be in a PCL file at all
      if (mMayBeRawText) {
        handleSpecialTexts(data);
      }
    }

    private void handleInvalidCharacters(byte[] data) {
      // Bytes 127 and 160-255 are not scored. Five disallowed control bytes, such as 0x01, add up
      // to -5 and reach THRESHOLD_REJECT_NOW.
      for (int i = 0; i < data.length; i++) {
        int codepoint = data[i] & 0xff;
        if (codepoint >= 128 && codepoint < 160) {
          // C1 control character: the file is not PCL
          mMayBeRawText = false;
          mScore += SCORE_PCL_INVALID_CHARACTER;
        } else if (codepoint < 32) {
          // MAY be invalid, but must be counted and constitutes some score penalty
          mMayBeRawText &= SCORES_PCL_CONTROL_CHARACTER[codepoint] >= 0;
          mScore += SCORES_PCL_CONTROL_CHARACTER[codepoint];
        }
      }
    }

    private void handleSpecialTexts(byte[] data) {
      // trim drops leading bytes up to 0x20, so the prefixes still match after leading whitespace
      // or control bytes.
      String text = new String(data, StandardCharsets.US_ASCII).trim();
      // The XML and PostScript prefixes count only in the first parsed element. DOCTYPE and svg
      // count in any text that is still checked.
      if (mNumSteps == 0 && text.startsWith("<?xml")) {
        mMayBeRawText = false;
        mScore += SCORE_REJECT_NOW;
      } else if (text.startsWith("<!DOCTYPE")) {
        mMayBeRawText = false;
        mScore += SCORE_REJECT_NOW;
      } else if (text.contains("<svg")) {
        // rare case that XML does not start the file
        mMayBeRawText = false;
        mScore += SCORE_REJECT_NOW;
      } else if (mNumSteps == 0 && text.startsWith("%!PS-Adobe")) {
        mMayBeRawText = false;
        mScore += SCORE_REJECT_NOW;
      }
    }


    @Override
    public void hpglCommand(String mnemonic, List<byte[]> parameters) throws IOException {
      mMayBeRawText = false;
      mIsAfterExit = false;
      mScore += SCORE_HPGL_COMMAND;
    }


    @Override
    public void rawBytes(byte[] data) throws IOException {
      // these bytes are not PCL but are ignored
    }

    @Override
    public void universalExitLanguage() throws IOException {
      mMayBeRawText = false;
      mIsAfterExit = true;
      mScore += SCORE_UNIVERSAL_EXIT_LANGUAGE;
    }


    @Override
    public void eof() throws IOException {
    }
  }

}
