/*
 * Properties map that collects update values from task results, filtered by a bit mask. addFrom
 * unwraps a document result into its header and its first content. For a header, it stores the
 * header itself, its changed timestamp and its locking session under fixed names, but only when
 * that item's bit is in the mask and the value is non-null.
 */
package de.dorrevia.mtext.client.impl.server;

import de.dorrevia.mtext.clientserver.TaskResult;
import de.dorrevia.mtext.clientserver.TaskResultDocHeader;
import de.dorrevia.mtext.clientserver.TaskResultDocument;

import java.util.Properties;

public class TransportableFormatUpdateProperties extends Properties
{
   public static final int UPDATE_TIMESTAMP = 0x0001;

   public static final int UPDATE_TASKRESULTDOCHEADER = 0x0002;

   public static final int UPDATE_LOCKGUID = 0x0004;

   /**
    * Sets all low 16 bits, so it includes all three item flags. UPDATE_NONE selects none of them.
    */
   public static final int UPDATE_ALL = 0x00FFFF;

   public static final int UPDATE_NONE = 0x00000;

   public static final String UPDATE_NAME_TIMESTAMP = "Timestamp";

   public static final String UPDATE_NAME_TASKRESULTDOCHEADER = "TaskResultDocHeader";

   public static final String UPDATE_NAME_LOCKGUID = "LockGUID";


   public TransportableFormatUpdateProperties()
   {
      super();
   }

   public TransportableFormatUpdateProperties(TaskResult result,
                                              int idMask)
   {
      super();

      addFrom(result, idMask);
   }


   public void addFrom(Object result, int idMask)
   {
      if (result instanceof TaskResultDocument)
      {
         final TaskResultDocument document = (TaskResultDocument) result;

         addFrom(document.getDocHeader(), idMask);
         // The content at index 0 is passed through addFrom as well. Only TaskResultDocument and
         // TaskResultDocHeader add entries; any other type is silently ignored.
         addFrom(document.getContent(0), idMask);
      }
      else if (result instanceof TaskResultDocHeader)
      {
         final TaskResultDocHeader header = (TaskResultDocHeader) result;

         putSafe(UPDATE_NAME_TASKRESULTDOCHEADER, UPDATE_TASKRESULTDOCHEADER, header, idMask);
         putSafe(UPDATE_NAME_TIMESTAMP, UPDATE_TIMESTAMP, header.getChanged(), idMask);
         putSafe(UPDATE_NAME_LOCKGUID, UPDATE_LOCKGUID, header.getLockedBySession(), idMask);
      }
   }


   private void putSafe(Object itemKey,
                        int itemId,
                        Object data,
                        int idMask)
   {
      // Example: with idMask 0x0003, the header (0x0002) and timestamp (0x0001) are stored and the
      // lock GUID (0x0004) is skipped. Null values are skipped as well; Properties, being a
      // Hashtable, would reject them.
      if (data != null && (itemId & idMask) != 0)
      {
         put(itemKey, data);
      }
   }
}
