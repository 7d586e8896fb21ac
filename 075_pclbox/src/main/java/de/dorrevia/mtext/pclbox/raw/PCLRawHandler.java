package de.dorrevia.mtext.pclbox.raw;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Handler interface for raw PCL file parsing.
 */
public interface PCLRawHandler
{
   /**
    * options maps option names to values, such as LANGUAGE for ENTER.
    */
   void pjlCommand(String command, String words, String commandModifier,
         String modifierValue, Map<String, String> options) throws IOException;

   /**
    * @param group       The PCL command group.
    * @param value       The parameter value as given in the PCL file.
    * @param termination The termination character.
    * @param data        The binary data that follows the command.
    * @throws IOException
    */
   void pclCommand(String group, String value, char termination, byte[] data)
         throws IOException;

   /**
    * PCL raw text that is not part of a command.
    */
   void pclRawText(byte[] data) throws IOException;

   /**
    * Each parameter is passed as raw bytes; handlers parse them as they need.
    */
   void hpglCommand(String mnemonic, List<byte[]> parameters) throws IOException;

   void rawBytes(byte[] data) throws IOException;

   /**
    * Called for a Universal Exit Language sequence.
    */
   void universalExitLanguage() throws IOException;

   void eof() throws IOException;
}
