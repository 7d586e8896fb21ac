/*
 * Tracks the parsing context: the current language mode, the HP-GL/2 transparent data mode, the
 * label terminator settings and whether a macro definition is open. The inner updater implements
 * PCLRawHandler and writes the outer instance's fields as commands arrive, so feeding it the
 * parsed events in order keeps these fields current. getState and setState snapshot and restore
 * exactly these five fields under the KEY_ constants.
 */
package de.dorrevia.mtext.pclbox.raw;

import de.dorrevia.mtext.pclbox.exceptions.PCLException;
import de.dorrevia.mtext.pclbox.exceptions.PCLRawException;
import de.dorrevia.mtext.pclbox.util.HPGLParameters;
import de.dorrevia.mtext.pclbox.util.PCLValues;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Keeps track of the current state while parsing a PCL file. Its updater is a PCLRawHandler
 * to get all the needed information.
 */
public final class PCLRawStateManager implements PCLStateful
{
   /**
    * These keys name the snapshot entries in both getState and setState, so changing one alters
    * the stored format.
    */
   public static final String KEY_CURRENT_MODE = "currentMode";
   public static final String KEY_TRANSPARENT_DATA_MODE = "transparentDataMode";
   public static final String KEY_LABEL_TERMINATOR = "labelTerminator";
   public static final String KEY_IS_INCLUDE_LABEL_TERMINATOR = "isIncludeLabelTerminator";
   public static final String KEY_IS_INSIDE_MACRO_DEFINITION = "isInsideMacroDefinition";

   /**
    * Bound to this manager: its callbacks change the fields below.
    */
   public final PCLRawStateUpdater mUpdater = new PCLRawStateUpdater();
   public PCLRawMode mCurrentMode = PCLRawMode.PCL;
   public HPGLTransparentDataMode mTransparentDataMode;
   public int mLabelTerminator;
   public boolean mIsIncludeLabelTerminator;
   public boolean mIsInsideMacroDefinition;

   public PCLRawStateManager()
   {
      // Only the HP-GL/2 fields get defaults here; the macro flag starts false.
      resetHPGLVariables();
   }

   @Override
   public Map<String, Object> getState(PCLStateType stateType)
   {
      // The state type is ignored; the map always holds the same five entries in insertion order.
      Map<String, Object> state = new LinkedHashMap<>();
      state.put(KEY_CURRENT_MODE, mCurrentMode);
      state.put(KEY_TRANSPARENT_DATA_MODE, mTransparentDataMode);
      state.put(KEY_LABEL_TERMINATOR, mLabelTerminator);
      state.put(KEY_IS_INCLUDE_LABEL_TERMINATOR, mIsIncludeLabelTerminator);
      state.put(KEY_IS_INSIDE_MACRO_DEFINITION, mIsInsideMacroDefinition);
      return state;
   }

   @Override
   public void setState(Map<String, Object> state)
   {
      // Absent keys leave the field unchanged, so a partial map applies only what it contains; a
      // value of the wrong type throws ClassCastException, and a null terminator or flag fails on
      // unboxing.
      if (state.containsKey(KEY_CURRENT_MODE))
      {
         mCurrentMode = (PCLRawMode) state.get(KEY_CURRENT_MODE);
      }
      if (state.containsKey(KEY_TRANSPARENT_DATA_MODE))
      {
         mTransparentDataMode = (HPGLTransparentDataMode) state.get(KEY_TRANSPARENT_DATA_MODE);
      }
      if (state.containsKey(KEY_LABEL_TERMINATOR))
      {
         mLabelTerminator = (Integer) state.get(KEY_LABEL_TERMINATOR);
      }
      if (state.containsKey(KEY_IS_INCLUDE_LABEL_TERMINATOR))
      {
         mIsIncludeLabelTerminator = (Boolean) state.get(KEY_IS_INCLUDE_LABEL_TERMINATOR);
      }
      if (state.containsKey(KEY_IS_INSIDE_MACRO_DEFINITION))
      {
         mIsInsideMacroDefinition = (Boolean) state.get(KEY_IS_INSIDE_MACRO_DEFINITION);
      }
   }

   private void resetHPGLVariables()
   {
      // Also reached for BP, IN and DF; the macro flag is not touched.
      mTransparentDataMode = HPGLTransparentDataMode.NORMAL;
      mLabelTerminator = 3;
      mIsIncludeLabelTerminator = false;
   }

   public final class PCLRawStateUpdater implements PCLRawHandler
   {
      @Override
      public void pjlCommand(String command, String words, String commandModifier,
            String modifierValue, Map<String, String> options) throws IOException
      {
         // Any PJL command sets the mode to PJL; only ENTER with LANGUAGE=PCL returns to PCL, and
         // any other or missing language throws.
         mCurrentMode = PCLRawMode.PJL;

         boolean isEnterCommand = Objects.equals(command, "ENTER");
         if (isEnterCommand)
         {
            String language = options.get("LANGUAGE");
            boolean isPCL = Objects.equals(language, "PCL");
            if (!isPCL)
            {
               throw new PCLRawException(String.format("Language %s is not supported.", language));
            }
            mCurrentMode = PCLRawMode.PCL;
            return;
         }
      }

      @Override
      public void pclCommand(String group, String value, char termination, byte[] data)
            throws IOException
      {
         // Every PCL event sets PCL first; the checks below may then change the mode or other
         // fields.
         mCurrentMode = PCLRawMode.PCL;

         // A reset clears the transparent data mode and the macro flag but keeps the label
         // terminator settings.
         boolean isReset = Objects.equals("E", group);
         if (isReset)
         {
            mTransparentDataMode = HPGLTransparentDataMode.NORMAL;
            mIsInsideMacroDefinition = false;
         }

         // E.g. group "%" ending in 'B' switches to HP-GL/2 and skips the remaining checks.
         boolean isEnterHPGLMode = Objects.equals("%", group) && termination == 'B';
         if (isEnterHPGLMode)
         {
            mCurrentMode = PCLRawMode.HPGL;
            return;
         }

         boolean isMacroControl = Objects.equals(group, "&f") && termination == 'X';
         if (isMacroControl)
         {
            // Value 0 opens a macro definition and 1 closes it; other values leave the flag as it
            // is.
            int macroControlValue = PCLValues.parseInt(value);
            switch (macroControlValue)
            {
               case 0:
                  mIsInsideMacroDefinition = true;
                  break;
               case 1:
                  mIsInsideMacroDefinition = false;
                  break;
            }
            return;
         }
      }

      @Override
      public void pclRawText(byte[] data) throws IOException
      {
         mCurrentMode = PCLRawMode.PCL;
      }

      @Override
      public void hpglCommand(String mnemonic, List<byte[]> parameters) throws IOException
      {
         mCurrentMode = PCLRawMode.HPGL;
         // Mnemonics not listed only set the mode.
         switch (mnemonic)
         {
            case "BP":
            case "IN":
            case "DF":
               resetHPGLVariables();
               break;
            case "DT":
               handleDefineLabelTerminator(parameters);
               break;
            case "TD":
               handleTransparentData(parameters);
               break;
            case "LM":
               handleLabelMode(parameters);
               break;
         }
      }

      private void handleDefineLabelTerminator(List<byte[]> parameters) throws PCLException
      {
         // The first parameter must be exactly one byte; bytes 0, 5, 27 and 59 are accepted but
         // ignored, keeping the previous terminator, and no parameters restore the default 3.
         if (parameters.size() >= 1)
         {
            byte[] terminatorBytes = parameters.get(0);
            if (terminatorBytes.length != 1)
            {
               throw new PCLRawException(
                     String.format("Illegal label terminator: %s", new Object[] { terminatorBytes }));
            }
            int terminator = terminatorBytes[0] & 0xFF;
            if (terminator != 0 && terminator != 5 && terminator != 27 && terminator != 59)
            {
               mLabelTerminator = terminator;
            }
         }
         else
         {
            mLabelTerminator = 3;
         }

         if (parameters.size() >= 2)
         {
            // Second parameter: 0 includes the terminator, 1 excludes it and anything else throws;
            // when absent, the terminator is excluded.
            int includeLabelTerminator = HPGLParameters.parseInt(parameters.get(1));
            switch (includeLabelTerminator)
            {
               case 0:
                  mIsIncludeLabelTerminator = true;
                  break;
               case 1:
                  mIsIncludeLabelTerminator = false;
                  break;
               default:
                  throw new PCLRawException(
                        String.format("Illegal Define Label Terminator parameter: %s",
                              includeLabelTerminator));
            }
         }
         else
         {
            mIsIncludeLabelTerminator = false;
         }

         // Checked last, so with three or more parameters the first two are already applied when
         // this throws.
         if (parameters.size() > 2)
         {
            throw new PCLRawException(
                  String.format("Illegal number of Define Label Terminator parameters: %s",
                        parameters.size()));
         }
      }

      private void handleTransparentData(List<byte[]> parameters) throws PCLException
      {
         // TD with no parameters returns to normal mode; otherwise exactly one parameter, 0 or 1,
         // is allowed.
         if (parameters.isEmpty())
         {
            mTransparentDataMode = HPGLTransparentDataMode.NORMAL;
            return;
         }

         if (parameters.size() != 1)
         {
            throw new PCLRawException(
                  String.format("Illegal number of Transparent Data parameters: %s",
                        parameters.size()));
         }

         int parameter = HPGLParameters.parseInt(parameters.get(0));
         switch (parameter)
         {
            case 0:
               mTransparentDataMode = HPGLTransparentDataMode.NORMAL;
               break;
            case 1:
               mTransparentDataMode = HPGLTransparentDataMode.TRANSPARENT;
               break;
            default:
               throw new PCLRawException(
                     String.format("Illegal Transparent Data parameter: %s", parameter));
         }
      }

      private void handleLabelMode(List<byte[]> parameters) throws PCLException
      {
         if (parameters.isEmpty())
         {
            // LM with no parameters resets the transparent data mode, not a label mode field.
            mTransparentDataMode = HPGLTransparentDataMode.NORMAL;
            return;
         }

         if (parameters.size() > 2)
         {
            throw new PCLRawException(
                  String.format("Illegal number of Label Mode parameters: %s", parameters.size()));
         }

         // Only the first parameter is read: 0 is accepted without change and any other value
         // throws; a second parameter is allowed but ignored.
         int parameter = HPGLParameters.parseInt(parameters.get(0));
         switch (parameter)
         {
            case 0:
               return;
            default:
               // TODO Implement these modes as needed.
               throw new PCLRawException("Advanced text extension not supported.");
         }
      }

      @Override
      public void rawBytes(byte[] data) throws IOException
      {
         // Not important.
      }

      @Override
      public void universalExitLanguage() throws IOException
      {
         // Leaves the HP-GL/2 variables as they are; only the mode and the macro flag change.
         mCurrentMode = PCLRawMode.AFTER_EXIT;
         mIsInsideMacroDefinition = false;
      }

      @Override
      public void eof() throws IOException
      {
         // Not important.
      }
   }

   public enum PCLRawMode
   {
      /**
       * toString gives these descriptions, so HPGL prints as "HP-GL/2".
       */
      AFTER_EXIT("AFTER EXIT"), PJL("PJL"), PCL("PCL"), HPGL("HP-GL/2");

      private final String mDescription;

      PCLRawMode(String description)
      {
         mDescription = description;
      }

      @Override
      public String toString()
      {
         return mDescription;
      }
   }

   public enum HPGLTransparentDataMode
   {
      NORMAL,
      TRANSPARENT,
   }
}
