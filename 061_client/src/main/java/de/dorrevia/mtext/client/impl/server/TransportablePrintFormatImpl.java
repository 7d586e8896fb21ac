/*
 * Print variant of the transportable format. It adds print-list tasks to a job, either for the
 * stored document or as temporary ones built from in-memory content, and records them as issued.
 * When the job reports execution, the print-list result is captured in mLstData. Until that result
 * arrives, the data accessors return null or -1, and getAsStream and getAsEncodedString throw
 * TransportableFormatNotAvailableException. Serialization appends the print-list result and the
 * preview-result entries after the base fields. Preview-result entries are supplied through
 * setApiExecutionResult.
 */
package de.dorrevia.mtext.client.impl.server;

import de.dorrevia.mtext.api.Configuration;
import de.dorrevia.mtext.api.TransportableFormat;
import de.dorrevia.mtext.api.TransportableFormatNotAvailableException;
import de.dorrevia.mtext.api.TransportablePrintFormat;
import de.dorrevia.mtext.client.PreviewResultImpl;
import de.dorrevia.mtext.clientserver.MTextTaskData;
import de.dorrevia.mtext.clientserver.PrintErrorResultSet;
import de.dorrevia.mtext.clientserver.RequestData;
import de.dorrevia.mtext.clientserver.RequestExecutionListener;
import de.dorrevia.mtext.clientserver.StreamParseable;
import de.dorrevia.mtext.clientserver.StreamParser;
import de.dorrevia.mtext.clientserver.StreamParserException;
import de.dorrevia.mtext.clientserver.TaskDocumentOpData;
import de.dorrevia.mtext.clientserver.TaskGetPrintLstData;
import de.dorrevia.mtext.clientserver.TaskGetTempPrintLstData;
import de.dorrevia.mtext.clientserver.TaskResult;
import de.dorrevia.mtext.clientserver.TaskResultPrintLst;
import de.dorrevia.mtext.clientserver.TaskResultSet;
import de.dorrevia.mtext.util.MultiProperties;

import java.io.InputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class TransportablePrintFormatImpl extends TransportableFormatImpl implements TransportablePrintFormat,
                                                                                    RequestExecutionListener,
                                                                                    StreamParseable
{
   private TaskResultPrintLst mLstData = null;
   private final PreviewResultImpl mPreviewResult = new PreviewResultImpl();


   /**
    * Produces an instance with zero ids and null names, configuration, properties and user, whose
    * fields readFromStreamParser can then fill.
    */
   public TransportablePrintFormatImpl()
   {
      this(0, null, 0, null, 0, null, null, null);
   }

   TransportablePrintFormatImpl(long folderId,
                                String folderName,
                                long docId,
                                String docName,
                                long localDocId,
                                MultiProperties props,
                                Configuration config,
                                String userGUID)
   {
      // Passes a null document, so mDocument stays null for print formats, including in the
      // exception thrown when data is missing.
      super(null,
            folderId,
            folderName,
            docId,
            docName,
            localDocId,
            props,
            config,
            userGUID);
   }

   public TransportableType getType()
   {
      return TransportableType.PRINT;
   }


//***************************************
// Interface RequestExecutionListener
//***************************************

   public void executionFinished(RequestData data,
                                 TaskResultSet results,
                                 Collection errors,
                                 boolean finished)
   {
      // Walks the issued tasks and removes, through the iterator, each one that already carries a
      // result before handling it. Tasks without a result stay in the list for a later call. The
      // RequestData, results and errors arguments are not read here.
      Iterator it = mIssuedTasks.iterator();

      while (it.hasNext())
      {
         MTextTaskData taskData = (MTextTaskData) it.next();
         TaskResult result = taskData.getResult();

         if (result != null)
         {
            it.remove();

            handleResult(result, taskData);
         }
      }
   }


   protected void handleResult(TaskResult result, MTextTaskData taskData)
   {
      // A document operation task also refreshes the folder and document ids from the task itself,
      // even when the task is not a print-list task.
      if (taskData instanceof TaskDocumentOpData)
      {
         mFolderId = ((TaskDocumentOpData) taskData).getFolderId();
         mDocId = ((TaskDocumentOpData) taskData).getDocumentId();
      }

      // 20 and 23 are the exec ids of the print list tasks
      switch (taskData.getExecId())
      {
         case 20:
         case 23:
            // The result is cast to TaskResultPrintLst. A later matching result replaces an
            // earlier one; any other exec id leaves mLstData unchanged.
            mLstData = (TaskResultPrintLst)result;
            break;
      }
   }

//*****************************************************************************
// Internal API:
//*****************************************************************************

   void getPrintLst(JobImpl job, String printerName)
   {
      // Requests the print list for the stored document, not for preview. The result arrives later
      // through executionFinished once the job has run.
      final TaskGetPrintLstData aData = new TaskGetPrintLstData();

      aData.setFolder(mFolderName, mFolderId);
      aData.setDocument(mDocName, mDocId, mLocalDocId);
      aData.setPrinterName(printerName);
      aData.setForPreview(false);
      aData.setProperties(mProperties);

      aData.configure(mConfiguration, false);

      addIssuedTask(aData);
      job.addTaskData(aData);
   }

   void getTempPrintLst(JobImpl job,
                        DocumentContentImpl content,
                        String printerName,
                        boolean printPerPartes)
   {
      // Requests a temporary print list for in-memory content. collectDocumentContent attaches
      // that content to the task, honouring the per-parts flag.
      final TaskGetTempPrintLstData task = new TaskGetTempPrintLstData();

      task.setDocument(mDocName, mDocId, mLocalDocId);
      task.setFolder(mFolderName, mFolderId);
      task.setPrinterName(printerName);
      task.setPerPartes(printPerPartes);
      task.setProperties(mProperties);
      task.configure(mConfiguration, false);

      JobImpl.collectDocumentContent(content, task, printPerPartes);

      addIssuedTask(task);
      job.addTaskData(task);
   }

   public byte[] getLstData()
   {
      // Returns null until a print-list result has been stored by handleResult or
      // readFromStreamParser.
      if (isDataAvailable())
      {
         return mLstData.getData();
      }

      return null;
   }

   protected boolean isDataAvailable()
   {
      return mLstData != null;
   }


   public String getEncoding()
   {
      if (isDataAvailable())
      {
         return mLstData.getEncoding();
      }

      return null;
   }

   public String getOsName()
   {
      if (isDataAvailable())
      {
         return mLstData.getOsName();
      }

      return null;
   }

   public String getLstError()
   {
      if (isDataAvailable())
      {
         return mLstData.getError();
      }

      return null;
   }

   public int getReturnCode()
   {
      if (isDataAvailable())
      {
         return mLstData.getReturnCode();
      }

      // -1 signals that no print-list result is available yet.
      return -1;
   }

   public PrintErrorResultSet getErrorSet()
   {
      if (isDataAvailable())
      {
         return mLstData.getErrorSet();
      }

      return null;
   }

//**************************************
// Internal API: StreamParseable
//**************************************

   public void readFromStreamParser(StreamParser parser) throws StreamParserException
   {
	  // The TransportableFormatImpl's read method
	  // reads the fields of TransportableFormatImpl
	  super.readFromStreamParser(parser);

      // Stream layout after the base fields: the print-list result, then an int count, then that
      // many key and object pairs.
      mLstData = new TaskResultPrintLst(null);
      mLstData.readFromStreamParser(parser);

      // Read preview results
      final int count = parser.readIntData();

      for (int i = 0; i < count; i++)
      {
         final String key = parser.readStringData();
         final Object value = parser.readObjectData();

         // Entries are added to the existing preview result without clearing it first. Keys
         // already present are overwritten and all others are kept.
         mPreviewResult.put(key, value);
      }
   }

   public void writeToStreamParser(StreamParser parser) throws StreamParserException
   {
      // The TransportableFormatImpl's write method
      // writes the fields of TransportableFormatImpl
   	  super.writeToStreamParser(parser);

      // Requires mLstData to be set. getAsStream and getAsEncodedString check this first through
      // checkTransportableFormatNotAvailable.
      mLstData.writeToStreamParser(parser);

      // The count is written first so the reader knows how many key and value pairs follow.
      parser.writeIntData(mPreviewResult.size());

      final Iterator<Map.Entry<String, Object>> it = mPreviewResult.getEntries();

      while (it.hasNext())
      {
         final Map.Entry<String, Object> entry = it.next();

         parser.writeStringData(entry.getKey());
         parser.writeObjectData(entry.getValue());
      }
   }

   public int getStreamParseableId()
   {
      return 29;
   }


   public void checkTransportableFormatNotAvailable() throws TransportableFormatNotAvailableException
   {
      if (!isDataAvailable())
      {
         throw new TransportableFormatNotAvailableException("Transportable format not ready",
                                                            mDocument,
                                                            this);
      }
   }

   public String getAsEncodedString(TransportableEncoding encoding)
   {
      // Runs the availability check first, so encoding never starts without print-list data.
      checkTransportableFormatNotAvailable();

      return super.getAsEncodedString(encoding);
   }

   public InputStream getAsStream()
   {
      checkTransportableFormatNotAvailable();

      return super.getAsStream();
   }

   public PreviewResultImpl getPreviewResult()
   {
      return mPreviewResult;
   }

   public void setApiExecutionResult(String key, Object value)
   {
      // Values stored here land in mPreviewResult, which is serialized along with the format.
      mPreviewResult.put(key, value);
   }
}
