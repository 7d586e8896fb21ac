/*
 * Forwards every element to the wrapped handler unchanged, except a printer reset that directly
 * follows another printer reset. The only state is the last PCL command name. Every non-PCL
 * element sets it to null, so two resets separated by text, PJL, HPGL, raw bytes or UEL are both
 * written.
 */
package de.dorrevia.mtext.pclbox.tools.split;

import de.dorrevia.mtext.pclbox.raw.PCLCommandName;
import de.dorrevia.mtext.pclbox.raw.PCLRawHandler;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Passes the content on to another handler, dropping repeated printer resets
 *
 */
public class PCLFilteringWriter implements PCLRawHandler {

  private final PCLRawHandler mWriter;
  private PCLCommandName mLastPCLCommand;


  public PCLFilteringWriter(PCLRawHandler handler) {
    mWriter = handler;
  }


  @Override
  public void pjlCommand(String command, String words, String commandModifier, String modifierValue,
        Map<String, String> options)
  throws IOException {
    mLastPCLCommand = null;
    mWriter.pjlCommand(command, words, commandModifier, modifierValue, options);
  }

  @Override
  public void pclCommand(String group, String value, char termination, byte[] data) throws IOException {
    PCLCommandName pclCommand = PCLCommandName.fromRaw(group, termination);
    // A reset is dropped only when the previous element was also a reset. For example, reset,
    // reset, reset writes one reset.
    if (pclCommand != PCLCommandName.PRINTER_RESET || mLastPCLCommand != PCLCommandName.PRINTER_RESET) {
      mWriter.pclCommand(group, value, termination, data);
    }
    // Updated even for a dropped reset, so a run of any length collapses to its first reset.
    mLastPCLCommand = pclCommand;
  }


  @Override
  public void pclRawText(byte[] data) throws IOException {
    mLastPCLCommand = null;
    mWriter.pclRawText(data);
  }

  @Override
  public void hpglCommand(String mnemonic, List<byte[]> parameters) throws IOException {
    mLastPCLCommand = null;
    mWriter.hpglCommand(mnemonic, parameters);
  }


  @Override
  public void rawBytes(byte[] data) throws IOException {
    mLastPCLCommand = null;
    mWriter.rawBytes(data);
  }


  @Override
  public void universalExitLanguage() throws IOException {
    mLastPCLCommand = null;
    mWriter.universalExitLanguage();
  }


  @Override
  public void eof() throws IOException {
    mLastPCLCommand = null;
    mWriter.eof();
  }
}
