/*
 * Result of a print or export call: an OperationResultImpl map plus a page count and a lazily
 * created map of per-destination sub-results. Reuse is reported with ResultReusedException, both
 * for this object and for each sub-result.
 */
package de.dorrevia.mtext.clientserver;

import de.dorrevia.mtext.api.ExportResult;
import de.dorrevia.mtext.api.MTextRuntimeException;
import de.dorrevia.mtext.api.OperationResult;
import de.dorrevia.mtext.api.PrintResult;
import de.dorrevia.mtext.api.ResultReusedException;

import java.util.HashMap;

public class PrintResultImpl extends OperationResultImpl implements PrintResult, ExportResult
{
  private int mNumberOfPages;
  private HashMap<String, OperationResult> mAdditionalDestResult;

  protected MTextRuntimeException newReusedException()
  {
    return new ResultReusedException("This instance of PrintResult has already been used in a " +
      "previous call of Job.printDocument()");
  }

  public int getNumberOfPages()
  {
    return mNumberOfPages;
  }

  public void setNumberOfPages(int numberOfPages)
  {
    mNumberOfPages = numberOfPages;
  }


  /**
   * Creates the map on the first call and a new empty sub-result for an unknown destination, then
   * stores it so that later calls with the same name return the same object. A null destination
   * also works as a key, because HashMap allows one.
   */
  public OperationResult getAdditionalDestinationResult(String destination)
  {
    if (mAdditionalDestResult == null)
    {
        mAdditionalDestResult = new HashMap<String, OperationResult>();
    }
    OperationResult result = mAdditionalDestResult.get(destination);
    if (result == null)
    {
      result = new OperationResultImpl()
      {
        @Override
        protected MTextRuntimeException newReusedException()
        {
          return new ResultReusedException("This instance of PrintResult has already been used in a " +
              "previous call of Job.printDocument()");
        }
      };
      mAdditionalDestResult.put(destination, result);
    }
    return result;
  }
}
