/*
 * Mutable holder of optional settings for IProcedureContext.printDocumentOnLocalPrinter; each
 * field stays null or false until its setter is called.
 */
package de.dorrevia.mtext.api.scripting;

import javax.print.PrintService;

public class LocalPrintParameters
{
   private String mMfdDestinationName;
   private String[] mAdditionalDestinations;
   private boolean mShowPreview;
   private boolean mShowDialog;
   private PrintService mPrinter;

   public String getMfdDestinationName()
   {
      return mMfdDestinationName;
   }

   /**
    * Optional.
    */
   public void setMfdDestinationName(String mfdDestinationName)
   {
      mMfdDestinationName = mfdDestinationName;
   }

   public String[] getAdditionalDestinations()
   {
      // Hands out a copy so callers cannot change the stored array; null stays null. For example,
      // overwriting element 0 of the result leaves this object's destinations unchanged.
      return mAdditionalDestinations == null ? null : mAdditionalDestinations.clone();
   }

   /**
    * Optional for defining additional destinations to print to.
    */
   public void setAdditionalDestinations(String[] additionalDestinations)
   {
      // Stores a copy, so later edits to the caller's array do not reach this object; passing null
      // clears the setting.
      mAdditionalDestinations = additionalDestinations == null ? null : additionalDestinations.clone();
   }

   public boolean isShowPreview()
   {
      return mShowPreview;
   }

   /**
    * Optional.
    */
   public void setShowPreview(boolean showPreview)
   {
      mShowPreview = showPreview;
   }

   public boolean isShowDialog()
   {
      return mShowDialog;
   }

   /**
    * Optional.
    */
   public void setShowDialog(boolean showDialog)
   {
      mShowDialog = showDialog;
   }

   public PrintService getPrinter()
   {
      return mPrinter;
   }

   /**
    * Optional.
    */
   public void setPrinter(PrintService printer)
   {
      mPrinter = printer;
   }
}
