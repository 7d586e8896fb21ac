/*
 * An operation failure that can carry any number of underlying exceptions as reasons, added at
 * construction or later.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.api.editor.OperationFailedException;

import java.util.ArrayList;
import java.util.List;

public class DocumentExportException extends OperationFailedException {

   private final ArrayList<Exception> mReasons = new ArrayList<Exception>();

   public DocumentExportException(String message, String localizedMessage) {
      super(message, localizedMessage);
   }

   public DocumentExportException(String message, String localizedMessage, List<Exception> reasons) {
      this(message, localizedMessage);
      // Copies the list's elements, so later changes to that list are not seen here.
      mReasons.addAll(reasons);
   }

   public Exception[] getReasons() {
      // Builds a new array on each call, so changing the array leaves the stored reasons as they
      // are.
      return mReasons.toArray(new Exception[mReasons.size()]);
   }

   public void addReason(Exception reason) {
      mReasons.add(reason);
   }
}
