package de.dorrevia.mtext.clientserver;

import de.dorrevia.mtext.api.MomsMfdDocument;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Collection;

public class MomsMfdDocumentImpl implements MomsMfdDocument, RequestExecutionListener
{
  final Long mSplitId;
  byte[] mData;
  InputStream mReturnedStream = null;
  private TaskGetMfdDocumentData mTask;

  public MomsMfdDocumentImpl(Long splitId, byte[] data)
  {
    mSplitId = splitId;
    mData = data;
  }

  public Long getSplitId()
  {
    return mSplitId;
  }

  public InputStream getData()
  {
    return mReturnedStream != null ? mReturnedStream
      : (mData == null ? null : new ByteArrayInputStream(mData));
  }

  public byte[] getDataBytes()
  {
    return mData;
  }

  /**
   * Implementation of the RequestExecutionListener interface, that is called when the request
   * containing the issued task has been executed.
   */
  public void executionFinished(RequestData data, TaskResultSet results,
                                Collection errors, boolean finished)
  {
    TaskResult result = mTask.getResult();
    if (result instanceof TaskResultGetMfdDocument)
    {
      handleResult(result, mTask);
    }
  }


  /**
   * Sets the issued task whose result is picked up in executionFinished.
   */
  public void setIssuedTask(TaskGetMfdDocumentData task)
  {
    mTask = task;
  }

  protected void handleResult(TaskResult result, MTextTaskData taskData)
  {
    if (taskData.getExecId() == 103)
    {
      MomsMfdDocumentImpl omsMfdDocument = ((TaskResultGetMfdDocument)result).getOmsMfdDocument();
      mReturnedStream = (omsMfdDocument != null ? omsMfdDocument.getData() : null);
    }
  }

  /**
   * Replaces the stored document data.
   */
  public void setDataBytes(byte[] data)
  {
    mData = data;
  }

}
