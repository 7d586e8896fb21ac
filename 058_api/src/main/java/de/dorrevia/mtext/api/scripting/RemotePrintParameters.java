package de.dorrevia.mtext.api.scripting;

/**
 * Settings for printDocument; fields never set stay null or false.
 */
public class RemotePrintParameters
{
   private String mDestination;
   private String[] mAdditionalDestinations;
   private boolean mShowDialog;
   private String mLocalPrinterName;

   public String getDestination()
   {
      return mDestination;
   }

   /**
    * Optional. Specifies a remote printer queue on the print server to print to.
    */
   public void setDestination(String printerQueueName)
   {
      mDestination = printerQueueName;
   }

   public String[] getAdditionalDestinations()
   {
      // The stored array itself is returned, unlike in LocalPrintParameters, so changes through it
      // alter these parameters.
      return mAdditionalDestinations;
   }

   /**
    * Optional for defining additional destinations to print to.
    */
   public void setAdditionalDestinations(String[] additionalDestinations)
   {
      // Keeps the caller's array itself, so later changes to it are visible here.
      mAdditionalDestinations = additionalDestinations;
   }

   public boolean isShowDialog()
   {
      return mShowDialog;
   }

   /**
    * Optional. Shows a remote printer selection dialog.
    */
   public void setShowDialog(boolean showDialog)
   {
      mShowDialog = showDialog;
   }

   public String getLocalPrinterName()
   {
      return mLocalPrinterName;
   }

   public void setLocalPrinterName(String localPrinterName)
   {
      mLocalPrinterName = localPrinterName;
   }
}
