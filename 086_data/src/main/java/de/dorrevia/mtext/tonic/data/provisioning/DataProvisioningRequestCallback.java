/*
 * Receives the HTTP outcome of a data provisioning request and turns it into either a parsed
 * result node or a DataProvisioningException. A 200 response is read as XML into a
 * DataProvisioningResultNode. Any other status, a parse failure or a transport error becomes a
 * failure carrying the provisioning name. Both outcomes go to the global handler, together with
 * the result handler, when one is set, and otherwise straight to the result handler.
 */
package de.dorrevia.mtext.tonic.data.provisioning;

import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.Response;

import de.dorrevia.mtext.tonic.resource.DOMReader;
import de.dorrevia.mtext.tonic.resource.ErrorMessage;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class DataProvisioningRequestCallback implements RequestCallback
{
    private final DataProvisioningResultHandler mResultHandler;
    private final DataProvisioningGlobalHandler mGlobalHandler;
    private final String                        mProvisioningName;
    
    public DataProvisioningRequestCallback(String                      provisioningName,
                                           DataProvisioningResultHandler resultHandler,
                                           DataProvisioningGlobalHandler globalHandler) {
        mResultHandler = resultHandler;
        mGlobalHandler = globalHandler;
        mProvisioningName = provisioningName;
    }

    public void onResponseReceived (Request  request, Response response) 
    {
        // Only status 200 counts as success; a 204 or 302, for example, goes to the error branch.
        if (response.getStatusCode() == 200) {
            String xml = response.getText();
            try {
                DataProvisioningResultNode data = new DOMReader().read(xml, DataProvisioningResultNode.class);
                handleResult(data);
            } catch (SerializationException e)
            {
                handleFailure(new DataProvisioningException(mProvisioningName, "Unexpected exception when reading the data provisioning result", e));
            } 
        } 
        else
        {
            DOMReader reader = new DOMReader();
            String errorMessage;
            // The error body is first read as an ErrorMessage; if that throws for any reason, the
            // raw response text becomes the message, so a plain-text body still yields a failure.
            try {
                ErrorMessage msg = reader.read(response.getText(), ErrorMessage.class);
                errorMessage = msg.getMessage();
            }
            catch (Throwable e) {
                errorMessage = response.getText();
            }
            handleFailure(new DataProvisioningException(mProvisioningName, errorMessage));
        }           
    }

    private void handleResult(DataProvisioningResultNode data) {
        // The global handler takes precedence and decides how to forward to the result handler;
        // with neither set, the result is dropped without notice.
        if (mGlobalHandler != null) {
            mGlobalHandler.handleResult(data, mResultHandler);
        }
        else {
            if (mResultHandler != null) {
                mResultHandler.handleResult(data);
            } 
        }
    }

    public void onError (Request request, Throwable exception) 
    {
        // Reached when the request itself fails rather than returning a status, so the cause is
        // wrapped with the provisioning name.
        DataProvisioningException error = new DataProvisioningException(mProvisioningName, "Unexpected exception when sending the data provisioning request", exception);
        handleFailure(error);
    }

    private void handleFailure(DataProvisioningException error) {
        // Same routing as handleResult: global handler first, then the result handler, and with
        // neither the failure is silently lost.
        if (mGlobalHandler != null) {
            mGlobalHandler.handleFailure(error, mResultHandler);
        }
        else {
            if (mResultHandler != null) {
                mResultHandler.handleFailure(error);
            }
        }
    }
}
