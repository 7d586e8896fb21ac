package de.dorrevia.mtext.api.scripting;

import de.dorrevia.mtext.api.Configuration;
import de.dorrevia.mtext.api.client.MTextClient;
import de.dorrevia.mtext.api.editor.ExportFormat;
import de.dorrevia.mtext.api.editor.OperationFailedException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Context given to IProcedureScript.execute for controlling the client UI, exporting and printing.
 */
public interface IProcedureContext
{
   public void resetCua();

   /**
    * Cua items are addressed by command name, the same name used by setCuaProperty.
    */
   public void showCuaItem(String commandName, boolean visible);

   public void setCuaProperty(String commandName, String propertyName, Object propertyValue);

   public void setStatusBarMessage(String message, boolean allowTermination);

   /**
    * If the script is executed in the context of a batch or a document editor.
    */
   public WindowType getWindowContextType();

   /**
    * A reference to the current MText client or null.
    */
   public MTextClient getMTextClient();

   /**
    * Returns the name of the current document being edited (without folder).
    */
   public String getCurrentDocumentName();

   /**
    * Returns the folder of the current document being edited (including the trailing file separator) or null if no
    * document is open.
    */
   public String getCurrentFolderName();

   /**
    * Exports the current document to the given output stream.
    *
    * @param outputStream The stream to write the exported document to.
    */
   public void exportDocument(OutputStream outputStream)
      throws IOException, OperationFailedException;

   /**
    * Like exportDocument(OutputStream), but with an explicit ExportFormat; writing to the stream
    * can fail with IOException.
    */
   public void exportDocument(ExportFormat format, OutputStream outputStream)
      throws IOException, OperationFailedException;

   /**
    * Local printing takes LocalPrintParameters and remote printing RemotePrintParameters, whose
    * setters are documented as optional.
    */
   public void printDocumentOnLocalPrinter(LocalPrintParameters parameters)
      throws OperationFailedException;

   public void printDocument(RemotePrintParameters parameters)
      throws OperationFailedException;

   /**
    * Returns the client configuration.
    */
   public Configuration getConfiguration();
}
