/*
 * Forwards every handler callback to each handler of a fixed array, in array order, and rethrows
 * any IOException as a PCLHandlerException. That exception's message carries the last position
 * passed to setDebugPosition, so the position has to be set before a callback for the message to
 * match the failing input.
 */
package de.dorrevia.mtext.pclbox.raw;

import de.dorrevia.mtext.pclbox.exceptions.PCLException;
import de.dorrevia.mtext.pclbox.exceptions.PCLHandlerException;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Wrapper to call an array of PCLRawHandler instances.
 */
final class PCLRawHandlerWrapper implements PCLRawHandler
{
   private final PCLRawHandler[] mHandlers;
   /**
    * Zero until setDebugPosition is first called; it is read only when building error messages.
    */
   private int mDebugPosition;

   public PCLRawHandlerWrapper(PCLRawHandler... handlers)
   {
      // The array is kept as passed; no handler is added or removed later.
      mHandlers = handlers;
   }

   public void setDebugPosition(int debugPosition)
   {
      mDebugPosition = debugPosition;
   }

   @Override
   public void pjlCommand(String command, String words,
         String commandModifier, String modifierValue,
         Map<String, String> options) throws IOException
   {
      try
      {
         // A failing handler ends the loop, so handlers after it in the array do not see this
         // event.
         for (PCLRawHandler handler : mHandlers)
         {
            handler.pjlCommand(command, words, commandModifier, modifierValue, options);
         }
      }
      catch (IOException e)
      {
         throw wrapHandlerException(e);
      }
   }

   @Override
   public void pclCommand(String group, String value, char termination, byte[] data)
         throws IOException
   {
      try
      {
         for (PCLRawHandler handler : mHandlers)
         {
            handler.pclCommand(group, value, termination, data);
         }
      }
      catch (IOException e)
      {
         throw wrapHandlerException(e);
      }
   }

   @Override
   public void pclRawText(byte[] data) throws IOException
   {
      try
      {
         for (PCLRawHandler handler : mHandlers)
         {
            handler.pclRawText(data);
         }
      }
      catch (IOException e)
      {
         throw wrapHandlerException(e);
      }
   }

   @Override
   public void hpglCommand(String mnemonic, List<byte[]> parameters) throws IOException
   {
      try
      {
         for (PCLRawHandler handler : mHandlers)
         {
            handler.hpglCommand(mnemonic, parameters);
         }
      }
      catch (IOException e)
      {
         throw wrapHandlerException(e);
      }
   }

   @Override
   public void rawBytes(byte[] data) throws IOException
   {
      try
      {
         for (PCLRawHandler handler : mHandlers)
         {
            handler.rawBytes(data);
         }
      }
      catch (IOException e)
      {
         throw wrapHandlerException(e);
      }
   }

   @Override
   public void universalExitLanguage() throws IOException
   {
      try
      {
         for (PCLRawHandler handler : mHandlers)
         {
            handler.universalExitLanguage();
         }
      }
      catch (IOException e)
      {
         throw wrapHandlerException(e);
      }
   }

   @Override
   public void eof() throws IOException
   {
      try
      {
         for (PCLRawHandler handler : mHandlers)
         {
            handler.eof();
         }
      }
      catch (IOException e)
      {
         throw wrapHandlerException(e);
      }
   }

   /**
    * E.g. a failure while the position is 120 gives "Error at position 120: " followed by the
    * original message, with the original exception as cause.
    */
   private PCLException wrapHandlerException(IOException e)
   {
      return new PCLHandlerException(
            String.format("Error at position %s: %s", mDebugPosition, e.getMessage()), e);
   }
}
