package de.dorrevia.mtext.tonic.data.format;

import de.dorrevia.mtext.tonic.data.DataType;
import de.dorrevia.mtext.tonic.data.Language;

import java.util.HashMap;
import java.util.Map;

public class DataNodeFormatFactory
{
   /**
    * Created lazily by the first getInstance() call.
    */
   public static DataNodeFormatFactory INSTANCE = null;
   /**
    * Keyed by equals/hashCode, so equal formats map to the first instance registered.
    */
   private static Map<AbstractValueFormat, AbstractValueFormat> FORMAT_CACHE =
         new HashMap<AbstractValueFormat, AbstractValueFormat>();

   public static DataNodeFormatFactory getInstance()
   {
      if (INSTANCE == null)
         INSTANCE = new DataNodeFormatFactory();

      return INSTANCE;
   }

   /**
    * Create a new format for a data node. If the format is already used, no new format object is
    * created, but the cached format is returned.
    * 
    * @param format The default format to return.
    * @return The default data node format for a given type.
    */
   public AbstractValueFormat createDataNodeFormat(AbstractValueFormat format)
   {
      if (format == null)
         return null;

      // Equal formats are shared. Callers must not modify a returned format afterwards, since that
      // affects every user and changes the cache key's hash.
      AbstractValueFormat result = FORMAT_CACHE.get(format);
      if (result == null)
      {
         result = format;
         FORMAT_CACHE.put(format, format);
      }
      return result;
   }

   /**
    * Return the default formats for the data type.
    * 
    * @param dataType The data type of the data node.
    * @param output <code>true</code>, if the format should be the output format.
    * @param lang The current Locale to create the format for.
    * @return The default format for a data type.
    */
   public AbstractValueFormat createDefaultDataNodeFormat(DataType dataType, boolean output, Language lang)
   {
      // A null or unlisted data type leaves the format null, and null is returned.
      AbstractValueFormat format = null;

      if (dataType != null)
         switch (dataType)
         {
            case BOOLEAN:
               format = output ? BooleanValueFormat.createOutputDefault() : BooleanValueFormat.createInputDefault();
               break;

            case DATETIME:
               format = output ? DateValueFormat.createOutputDefault(lang) : DateValueFormat.createInputDefault(lang);
               break;

            case NUMBER:
               format = output ? NumberValueFormat.createOutputDefault(lang) : NumberValueFormat.createInputDefault(lang);
               break;

            case TEXT:
               // Text uses one default for both input and output.
               format = TextValueFormat.createDefault();
         }
      return createDataNodeFormat(format);
   }

}
