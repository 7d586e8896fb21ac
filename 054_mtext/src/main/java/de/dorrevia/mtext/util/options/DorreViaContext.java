package de.dorrevia.mtext.util.options;

import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.util.context.Context;
import de.dorrevia.util.context.ContextBooleanFormatException;
import de.dorrevia.util.context.ContextException;
import de.dorrevia.util.context.ContextNumberFormatException;
import de.dorrevia.util.seriem.SerieMContext;

/**
 * This class implements IContext and in doing so provides access to the SerieM context.
 * 
 */
public class DorreViaContext implements IContext
{
   private final Context mContext;


   public DorreViaContext() throws DorreViaContextException
   {
      Context context = null;
      // Every failure to obtain the context, including an UnsatisfiedLinkError, surfaces as the
      // single checked DorreViaContextException.
      try
      {
         context = SerieMContext.getInstance();
      }
      catch (ContextException e)
      {
         throw new DorreViaContextException(e);
      }
      catch (UnsatisfiedLinkError e)
      {
         throw new DorreViaContextException(e);
      }
      catch (SecurityException e)
      {
         throw new DorreViaContextException(e);
      }

      mContext = context;
   }


   /**
    * @see de.dorrevia.mtext.util.options.IContext#getString(java.lang.String[], java.lang.String, java.lang.String)
    */
   public String getString(String section[], String key, String defaultValue)
   {
      // Strings have no format to check, so this call is passed through unchanged.
      return mContext.getString(section, key, defaultValue);
   }

   /**
    * @see de.dorrevia.mtext.util.options.IContext#getBoolean(java.lang.String[], java.lang.String, boolean)
    */
   public boolean getBoolean(String section[], String key, boolean defaultValue)
   {
      try
      {
         return mContext.getBoolean(section, key, defaultValue);
      }
      catch (ContextBooleanFormatException e)
      {
         // A malformed entry is logged and the default returned instead of failing the caller.
         Debug.message("Invalid context boolean value for key " + key + " in " + formatSectionForMessage(section), 3);
         return defaultValue;
      }
   }


   /**
    * Format a context section into a string used for the debug message. helper method for error messages
    * 
    * @return the string
    */
   private String formatSectionForMessage(String[] section)
   {
      StringBuffer result = new StringBuffer();
      result.append('[');
      // Sections are joined with '|': {"a", "b"} gives "[a|b]". section must not be null.
      for (int i = 0; i < section.length; i++)
      {
         if (i > 0)
            result.append('|');
         result.append(section[i]);
      }
      result.append(']');
      return result.toString();
   }


   /**
    * @see de.dorrevia.mtext.util.options.IContext#getInteger(java.lang.String[], java.lang.String, int)
    */
   public int getInteger(String section[], String key, int defaultValue)
   {
      try
      {
         return mContext.getInteger(section, key, defaultValue);
      }
      catch (ContextNumberFormatException e)
      {
         Debug.message("Invalid context integer value for key " + key + " in " + formatSectionForMessage(section), 3);
         return defaultValue;
      }
   }


   /**
    * @see de.dorrevia.mtext.util.options.IContext#getContext()
    */
   public Context getContext()
   {
      return mContext;
   }
}
