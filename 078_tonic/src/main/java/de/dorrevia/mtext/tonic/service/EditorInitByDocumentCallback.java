/*
 * Handles the server response that carries a document for the editor. A 200 response is wrapped in
 * a DocumentDataContainer, the editor is opened through FlowControl and the optional post action
 * runs. Any other status or a transport error hides the loading panel and reports the problem
 * through an error dialog or the widget listener.
 */
package de.dorrevia.mtext.tonic.service;

import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.Response;

import de.dorrevia.mtext.tonic.client.LoadingPanel;
import de.dorrevia.mtext.tonic.event.AbstractDefaultResponseCallback;
import de.dorrevia.mtext.tonic.event.WidgetEventListener;
import de.dorrevia.mtext.tonic.module.Action;
import de.dorrevia.mtext.tonic.navigation.DocumentDataContainer;
import de.dorrevia.mtext.tonic.navigation.FlowControl;
import de.dorrevia.mtext.tonic.utils.shared.logger.StaticLoggerFactory;

public class EditorInitByDocumentCallback extends AbstractDefaultResponseCallback implements RequestCallback
   {
   public static final String UNSUCCESSFUL_RESOURCE_LOAD = "Unsuccessful resource load.";
   private final Action mPostAction;
   private final WidgetEventListener mListener;
   private final boolean mReadOnly;

   /**
    * Without an explicit listener, error messages only go to the logger.
    */
   public EditorInitByDocumentCallback(Action postAction, boolean readOnly)
      {
      this(postAction, new LoggingWidgetEventListener(), readOnly);
      }

   public EditorInitByDocumentCallback(Action postAction, WidgetEventListener listener, boolean readOnly)
      {
      mPostAction = postAction;
      mListener = listener;
      mReadOnly = readOnly;
      }

   @Override
   public void onResponseReceived(Request request, Response response)
      {
      // The post action runs only after navigation to the editor has been started.
      if (response.getStatusCode() == 200)
         {
         DocumentDataContainer documentContainer = getDocumentDataContainer(response);
         initEditor(documentContainer);
         if (mPostAction != null)
            {
            mPostAction.perform();
            }
         }
      else
         {
         LoadingPanel.hideLoadingPanel();
         showErrorDialog(null, request, response);
         }
      }

   protected DocumentDataContainer getDocumentDataContainer(Response response)
      {
      boolean readOnly = mReadOnly;
      // The header can force read-only even when the caller asked for an editable document, but it
      // never lifts read-only.
      if ("true".equals(response.getHeader("x-kw-readonly")))
         {
         readOnly = true;
         }
      DocumentDataContainer documentContainer = new DocumentDataContainer(response.getText(), false, readOnly);
      documentContainer.loadInitProperties(response);
      return documentContainer;
      }

   /**
    * Overridable hook; the default opens the editor through the FlowControl singleton.
    */
   protected void initEditor(DocumentDataContainer documentContainer)
      {
      FlowControl.get().navigateToEditor(documentContainer);
      }

   @Override
   public void onError(Request request, Throwable exception)
      {
      LoadingPanel.hideLoadingPanel();
      // The inherited handler's formatted exception text is passed to the listener as a message.
      mListener.clientMessage(super.handleException(exception));
      }

   @Override
   protected void sendErrorInfo(Throwable throwable, boolean errorShown)
      {
      }

   private static final class LoggingWidgetEventListener implements WidgetEventListener
      {
      @Override
      public void clientMessage(String message)
         {
         StaticLoggerFactory.getLogger(EditorInitByDocumentCallback.class).error(message);
         }
      }
   }
