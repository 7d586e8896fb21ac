/*
 * Handles an HTTP response whose status-200 body is XML describing a ResponseString and passes
 * that string's text to the subclass's onSuccess. The body is parsed into a DOM and read through
 * the serialization Reader. Any parse or read error, and any status other than 200, goes to
 * handleException instead.
 */
package de.dorrevia.mtext.tonic.service;

import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.Response;
import com.google.gwt.xml.client.XMLParser;
import com.google.gwt.xml.client.impl.DOMParseException;

import de.dorrevia.mtext.tonic.resource.DOMInput;
import de.dorrevia.mtext.tonic.resource.DefaultResponseCallback;
import de.dorrevia.mtext.tonic.resource.ResponseString;
import de.dorrevia.mtext.tonic.serialize.Reader;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public abstract class StringAsyncCallback extends DefaultResponseCallback
{
   // Methods ====================================================================================================
   public void onResponseReceived(final Request request, final Response response)
   {
      // The default handling runs first, for every status, before the body is examined.
      super.onResponseReceived(request, response);

      if (response.getStatusCode() == 200)
      {
         final String xml = response.getText();

         final Reader reader = new Reader();
         try
         {
            DOMInput input = new DOMInput(XMLParser.parse(xml));
            final ResponseString responseMsg = reader.read(input, ResponseString.class);
            // A null read result calls neither onSuccess nor handleException, so the caller hears
            // nothing.
            if (responseMsg != null)
               onSuccess(responseMsg.getText());
         }
         catch (final SerializationException | DOMParseException e)
         {
            handleException(e);
         }
      }
      else
         handleException(new IllegalStateException("Unexpected status: " + response.getStatusCode() + "\n" + response.getText()));
   }

   /**
    * Called at most once per response, only with the text of a successfully read ResponseString.
    */
   protected abstract void onSuccess(String result);
}
