/*
 * Script handler that sends an embed request through LoadRequestBuilder.embedObject for the given
 * file spec and custom file name. The request carries the current document name, taken from the
 * CurrentDocumentPathContext in the ContextRegistry, as its source path. The call is
 * fire-and-forget: nothing is returned to the script, and errors are only logged.
 */
package de.dorrevia.mtext.tonic.data.script;

import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.http.client.Response;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.tonic.logger.ClientLoggerFactoryImpl;
import de.dorrevia.mtext.tonic.resource.LoadRequestBuilder;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.utils.shared.logger.Logger;
import de.dorrevia.mtext.tonic.utils.shared.service.Service;

@Service(platform=Service.Platform.GWT)
public class DocumentAttachmentHandlerGWT implements DocumentAttachmentHandler {
    
    private static final Logger LOGGER = ClientLoggerFactoryImpl.get().getLogger(DocumentAttachmentHandler.class);

    @Override
    public void addDocumentAttachment(String fileSpec, String customFileName) {

        try {
            // The context must already be registered, because its current document name becomes
            // the source path of the embed request.
            CurrentDocumentPathContext context = ContextRegistry.getInstance().get(CurrentDocumentPathContext.class);
            DocumentName sourcePath = context.getCurrentDocumentName();
            LoadRequestBuilder.embedObject(fileSpec, null, customFileName, sourcePath, null, false, new RequestCallback() 
            {
            
                @Override
                public void onResponseReceived(Request request, Response response) {
                }
            
                @Override
                public void onError(Request request, Throwable e) {
                    LOGGER.error("Error in 'addDocumentAttachment()' function", e);
                }
            });
        }
        catch (RequestException e) {
            // Thrown when the request cannot be built or sent; it is logged and swallowed, so the
            // calling script carries on.
            LOGGER.error("Error in 'addDocumentAttachment()' function", e);
        }
    }
}
