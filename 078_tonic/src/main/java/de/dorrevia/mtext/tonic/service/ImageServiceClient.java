/*
 * Loads image metadata for an image resource key, choosing one of four request paths: inline data,
 * an embedded document, the resource loader for other m-text names, and plain URLs. The loader
 * path reports back through ResourceLoaderCallback and the other three through ResourceRequest,
 * and each fires loaded or failed events on the base class. The base class remembers failed keys,
 * so later loads of the same key skip the request. Because results arrive asynchronously, load
 * returns a fixed placeholder ImageMetadata built from the key's URL. The exception is a key that
 * asks for errors and has already failed, in which case load throws instead.
 */
package de.dorrevia.mtext.tonic.service;

import com.google.gwt.core.client.Callback;
import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.http.client.Response;
import com.google.gwt.http.client.URL;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.tonic.client.ClientContext;
import de.dorrevia.mtext.tonic.dom.AbstractImage;
import de.dorrevia.mtext.tonic.dom.additional.ImageMetadata;
import de.dorrevia.mtext.tonic.event.AbstractDefaultResponseCallback;
import de.dorrevia.mtext.tonic.logger.ClientLoggerFactoryImpl;
import de.dorrevia.mtext.tonic.resource.DOMReader;
import de.dorrevia.mtext.tonic.resource.DefaultResponseCallback;
import de.dorrevia.mtext.tonic.resource.ErrorMessage;
import de.dorrevia.mtext.tonic.resource.LoadRequestBuilder;
import de.dorrevia.mtext.tonic.resource.ResourceLoader;
import de.dorrevia.mtext.tonic.resource.ResourceLoadingService;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;
import de.dorrevia.mtext.tonic.resource.loader.ResourceNotFoundException;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.utils.shared.logger.Logger;

/**
 * The client implementation of the image service which loads image metadata.
 */
public class ImageServiceClient extends ResourceLoadingServiceClient<AbstractImage.ImageResourceKey, ImageMetadata, ResourceLoadingService.ImageResourceListener> implements ResourceLoadingService.ImageService
{
   private static final Logger LOGGER = ClientLoggerFactoryImpl.get().getLogger(ImageServiceClient.class);

   // Fields =====================================================================================================
   /**
    * The {@link ResourceLoader} used to resolve the image metadata of m-text resources.
    */
   private final ResourceLoader mResourceLoader;

   // Constructors ===============================================================================================
   public ImageServiceClient(final ResourceLoader resourceLoader)
   {
      // The loader is only used for m-text names outside embedded folders; the other paths go
      // through LoadRequestBuilder.
      mResourceLoader = resourceLoader;
   }

   // Public Methods =============================================================================================

   @Override
   public ImageMetadata load(final AbstractImage.ImageResourceKey resourceKey) throws ResourceLoaderException
   {
      // Each key is requested at most once while pending, and never again after a failure, since
      // the base class only ever adds to its failed set.
      if (!hasPendingRequest(resourceKey) && !hasFailed(resourceKey))
      {
         // The key is marked pending before dispatching, so a second load call made while the
         // asynchronous request is running does not send a second request.
         addPendingRequest(resourceKey);
         try
         {
            if (resourceKey instanceof AbstractImage.InlineImageDataResourceKey)
            {
               AbstractImage.InlineImageDataResourceKey inlineDataResourceKey = (AbstractImage.InlineImageDataResourceKey)resourceKey;
               LoadRequestBuilder.loadInlineDataImageMetadata(
                  inlineDataResourceKey.getType(),
                  inlineDataResourceKey.getData(),
                  inlineDataResourceKey.getParams(),
                  new ResourceRequest(resourceKey));
            }
            else
            {
               String url = resourceKey.getURL();

               final boolean mtextUrl;
               if (url.startsWith(("mtx:")))
               {
                  mtextUrl = true;
                  url = url.substring("mtx:".length());
               }
               else
                  mtextUrl = url.indexOf(':') < 0;

               if (mtextUrl)
               {
                  DocumentName documentName = DocumentName.fromPath(url);
                  // Names in an embedded folder are resolved against the path of the current
                  // document taken from the client context.
                  if (documentName.getFolderName().isEmbeddedFolder())
                  {
                     String documentPath = ClientContext.get().getCurrentDocumentPath();
                     LoadRequestBuilder.loadEmbeddedImageMetadata(documentName.getFullName(), documentPath, new ResourceRequest(resourceKey));
                  }
                  else
                  {
                     // Other m-text names are resolved by the resource loader, which answers
                     // through a Callback rather than an HTTP response.
                     mResourceLoader.resolveImageMetadata(resourceKey.getBase(), documentName, null,
                        new ResourceLoaderCallback(resourceKey));
                  }
               }
               else
                  LoadRequestBuilder.loadImageMetadata(resourceKey.getBase(), url, null, new ResourceRequest(resourceKey));
            }
         }
         catch (RequestException e)
         {
            // A RequestException means the request could not be sent; firing the failure records
            // the key as failed.
            LOGGER.warn("ImageMetadata load failed for " + resourceKey, e);
            fireResourceLoadFailed(resourceKey);
         }
         catch (ResourceLoaderException e)
         {
            // The failure is fired before any rethrow, so the key counts as failed even when the
            // exception propagates. Only a not-found exception on a key that asks for errors
            // propagates; any other loader error is just logged.
            fireResourceLoadFailed(resourceKey);
            if (e instanceof ResourceNotFoundException && resourceKey.isThrowError())
               throw e;
            else
               LOGGER.warn("ImageMetadata load failed for " + resourceKey, e);
         }
      }

      // This also runs on later calls, so a key that asks for errors and failed in an earlier
      // asynchronous request throws every time load is called again; a failure reported after this
      // call returns is only seen on the next load.
      if (resourceKey.isThrowError() && hasFailed(resourceKey))
      {
         final String url;
         // Only the "mtx:" prefix is stripped here; unlike the dispatch above, there is no colon
         // test, so a plain URL passes unchanged.
         if (resourceKey.getURL().startsWith("mtx:"))
            url = resourceKey.getURL().substring("mtx:".length());
         else
            url = resourceKey.getURL();

         DocumentName resourceName;
         try
         {
            // If the folder part is rejected, the whole URL becomes the document name with a null
            // folder.
            resourceName = DocumentName.fromResourceName(url);
         }
         catch (InvalidFolderNameException e)
         {
            resourceName = new DocumentName(null, url);
         }
         throw new ResourceNotFoundException(resourceKey.getBase(), resourceName, null);
      }
      // This is also returned while a request is pending or after it succeeded; real metadata only
      // reaches listeners through fireResourceLoaded.
      return new ImageMetadata(resourceKey.getURL(), 1, 1, 72, 72, true);
   }

   // Inner Classes ==============================================================================================
   private class ResourceLoaderCallback extends DefaultResponseCallback implements Callback<ImageMetadata, Throwable>
   {
      private final AbstractImage.ImageResourceKey mKey;

      // Constructors ===============================================================================================
      ResourceLoaderCallback(final AbstractImage.ImageResourceKey key)
      {
         mKey = key;
      }

      // Methods ====================================================================================================
      public void onFailure(final Throwable reason)
      {
         // Only not-found reasons are stored on the key, and only for keys that ask for errors.
         if (mKey.isThrowError() && reason instanceof ResourceNotFoundException)
            mKey.setException(reason);

         // Default error handling runs first; firing the failure then records the key, so the next
         // load of it throws or returns the placeholder.
         handleException(reason);
         fireResourceLoadFailed(mKey);
      }

      @Override
      public void onSuccess(final ImageMetadata result)
      {
         fireResourceLoaded(mKey, result);
      }
   }

   /**
    * HTTP response handler shared by the inline-data, embedded and plain-URL paths.
    */
   private class ResourceRequest extends DefaultResponseCallback
   {
      private final AbstractImage.ImageResourceKey mKey;

      // Constructors ===============================================================================================
      ResourceRequest(final AbstractImage.ImageResourceKey key)
      {
         mKey = key;
      }

      public void onResponseReceived(final Request request, final Response response)
      {
         // Only status 200 counts as success. The body is URL-decoded before it is read as
         // ImageMetadata XML, and a read failure is routed through onError so the key is marked
         // failed.
         if (response.getStatusCode() == 200)
         {
            try
            {
               String xml = response.getText();

               DOMReader reader = new DOMReader();
               ImageMetadata metadata = reader.read(URL.decode(xml), ImageMetadata.class);
               fireResourceLoaded(mKey, metadata);
            }
            catch (SerializationException e)
            {
               onError(request, e);
            }
         }
         else
         {
            // An XML error body yields a specific message only for barcode keys; otherwise
            // getErrorMessage returns null and the generic RequestException below is reported.
            if (AbstractDefaultResponseCallback.isXmlContentType(response))
            {
               try
               {
                  final String messageText = getErrorMessage(response);
                  if (messageText != null)
                  {
                     ResourceLoaderException exception = new ResourceLoaderException(messageText);
                     // This message exception is stored on the key whether or not the key asks for
                     // errors, unlike onError, which stores only not-found exceptions.
                     mKey.setException(exception);

                     onError(request, exception);
                     return;
                  }
               }
               catch (SerializationException e)
               {
                  // Ignore and report generic error
               }
            }

            onError(request, new RequestException("Request failed with following response. " + response));
         }
      }

      /**
       * Reads the server's ErrorMessage. For a barcode inline key it returns "Error loading
       * barcode. " followed by the server message when the code is ILLEGAL_ARGUMENT, or followed
       * by "Unknown error." for any other code. It returns null for every other key.
       */
      private String getErrorMessage(final Response response) throws SerializationException
      {
         DOMReader reader = new DOMReader();
         ErrorMessage errorMessage = reader.read(response.getText(), ErrorMessage.class, null);

         StringBuilder messageText = new StringBuilder();

         if (mKey instanceof AbstractImage.InlineImageDataResourceKey && "de.dorrevia.mtext.tonic.barcode".equals(
            ((AbstractImage.InlineImageDataResourceKey)mKey).getType()))
         {
            messageText.append("Error loading barcode. ");

            if (errorMessage.getCode() == ErrorMessage.Code.ILLEGAL_ARGUMENT)
               messageText.append(errorMessage.getMessage());
            else
               messageText.append("Unknown error.");

            return messageText.toString();
         }

         return null;

      }

      /**
       * All error branches of onResponseReceived end here, so after the default handling the key
       * is always marked failed.
       */
      public void onError(final Request request, final Throwable throwable)
      {
         if (mKey.isThrowError() && throwable instanceof ResourceNotFoundException)
            mKey.setException(throwable);

         super.onError(request, throwable);
         fireResourceLoadFailed(mKey);
      }
   }
}
