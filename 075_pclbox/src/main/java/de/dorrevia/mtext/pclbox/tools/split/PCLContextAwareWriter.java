/*
 * Forwards every parsed element to a PCLRawHandlerWrite on the given stream, while tracking in one
 * flag whether the written output is in HPGL mode. Before a PCL command, raw text, or end of
 * stream, it inserts a switch back to PCL if needed. Before an HPGL command, it inserts a switch
 * into HPGL. Explicit mode-switch commands from the input are written only when they change the
 * mode.
 */
package de.dorrevia.mtext.pclbox.tools.split;

import de.dorrevia.mtext.pclbox.raw.PCLCommandName;
import de.dorrevia.mtext.pclbox.raw.PCLRawHandler;
import de.dorrevia.mtext.pclbox.raw.handlers.PCLRawHandlerWrite;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

/**
 * Ensures that we are in PCL or HPGL context when a command is written
 *
 */
public class PCLContextAwareWriter implements PCLRawHandler {

  private final PCLRawHandler mWriter;
  /**
   * Starts false, so output is assumed to begin in PCL mode. It reflects the mode of the written
   * stream, not of the input.
   */
  private boolean mInHPGL;


  public PCLContextAwareWriter(OutputStream outputStream) {
    mWriter = new PCLRawHandlerWrite(outputStream);
  }


  @Override
  public void pjlCommand(String command, String words, String commandModifier, String modifierValue,
        Map<String, String> options)
  throws IOException {
    mWriter.pjlCommand(command, words, commandModifier, modifierValue, options);
  }

  @Override
  public void pclCommand(String group, String value, char termination, byte[] data) throws IOException {
    PCLCommandName pclCommand = PCLCommandName.fromRaw(group, termination);
    // A repeated enter-HPGL while already in HPGL is dropped, as the output is already in that
    // mode.
    if (pclCommand == PCLCommandName.ENTER_HPGL_MODE) {
      if (!mInHPGL) {
        mInHPGL = true;
        mWriter.pclCommand(group, value, termination, data);
      }
    } else if (pclCommand == PCLCommandName.ENTER_PCL_MODE) {
      if (mInHPGL) {
        mInHPGL = false;
        mWriter.pclCommand(group, value, termination, data);
      }
    } else {
      pclEnsureMode();
      mWriter.pclCommand(group, value, termination, data);
    }
  }


  private void pclEnsureMode() throws IOException {
    if (mInHPGL) {
      // Writes the escape with group %, value 0 and termination A to return to PCL, only when the
      // output is in HPGL.
      mWriter.pclCommand("%", "0", 'A', null);
      mInHPGL = false;
    }
  }


  @Override
  public void pclRawText(byte[] data) throws IOException {
    pclEnsureMode();
    mWriter.pclRawText(data);
  }

  @Override
  public void hpglCommand(String mnemonic, List<byte[]> parameters) throws IOException {
    hpglEnsureMode();
    mWriter.hpglCommand(mnemonic, parameters);
  }


  private void hpglEnsureMode() throws IOException {
    if (!mInHPGL) {
      // The same escape with termination B, written only when the output is not yet in HPGL.
      mWriter.pclCommand("%", "0", 'B', null);
      mInHPGL = true;
    }
  }


  @Override
  public void rawBytes(byte[] data) throws IOException {
    mWriter.rawBytes(data);
  }


  @Override
  public void universalExitLanguage() throws IOException {
    // UEL leaves HPGL mode
    mWriter.universalExitLanguage();
    mInHPGL = false;
  }


  @Override
  public void eof() throws IOException {
    // Leaves the written stream in PCL mode before the end is passed on.
    pclEnsureMode();
    mWriter.eof();
  }
}
