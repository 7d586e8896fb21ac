/*
 * Loads page metadata for attachments as Pages and reports results to listeners of the inherited
 * resource-loading service. load sends one request per key and picks a direct paged-image metadata
 * request or the resource loader from the shape of the URL. Otherwise it returns an empty Pages
 * placeholder, or throws when the key asks for errors. Responses arrive in ResourceRequest, which
 * parses the Pages, caches those of keys with form fields and fires loaded or failed. A cached
 * form is served for a later key with the same attachment and section whatever its field values,
 * and this sets a stale flag until refreshStaleForms clears cache and flag.
 */
package de.dorrevia.mtext.tonic.service;

import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.http.client.Response;
import com.google.gwt.http.client.URL;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.tonic.client.ClientContext;
import de.dorrevia.mtext.tonic.dom.AttachmentSection.AttachmentResourceKey;
import de.dorrevia.mtext.tonic.dom.PDFFormField;
import de.dorrevia.mtext.tonic.dom.additional.Pages;
import de.dorrevia.mtext.tonic.logger.ClientLoggerFactoryImpl;
import de.dorrevia.mtext.tonic.resource.DOMReader;
import de.dorrevia.mtext.tonic.resource.DefaultResponseCallback;
import de.dorrevia.mtext.tonic.resource.LoadRequestBuilder;
import de.dorrevia.mtext.tonic.resource.ResourceLoader;
import de.dorrevia.mtext.tonic.resource.ResourceLoadingService.AttachmentResourceListener;
import de.dorrevia.mtext.tonic.resource.ResourceLoadingService.AttachmentService;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;
import de.dorrevia.mtext.tonic.resource.loader.ResourceNotFoundException;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.utils.shared.logger.Logger;
import de.dorrevia.mtext.util.FormDataSerializer.ValueSerializer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AttachmentServiceClient extends ResourceLoadingServiceClient<AttachmentResourceKey, Pages, AttachmentResourceListener> implements AttachmentService
   {
   private final static Logger LOGGER = ClientLoggerFactoryImpl.get().getLogger(AttachmentServiceClient.class);

   private final ResourceLoader mResourceLoader;
   /**
    * Pages of filled forms, keyed by the key stripped of its form fields plus its section id, so
    * changed field values still hit the same entry.
    */
   private Map<AttachmentResourceKeyWithId, Pages> mFilledForms = new HashMap<AttachmentResourceKeyWithId, Pages>();
   /**
    * Set when load answers from mFilledForms instead of sending a request; only refreshStaleForms
    * resets it.
    */
   private boolean mServedStaleForms;

   public AttachmentServiceClient(ResourceLoader resourceLoader)
      {
      mResourceLoader = resourceLoader;
      }

   @Override
   public Pages load(AttachmentResourceKey key) throws ResourceLoaderException
      {
      // A key with a request in flight or a recorded failure sends nothing and falls through to
      // the throw-or-empty result below.
      if (!hasPendingRequest(key) && !hasFailed(key))
         {
         AttachmentResourceKey keyWithoutFormData = null;
         if (key.hasFormFields())
            {
            keyWithoutFormData = key.removeFormFields();
            // A cached form for the same attachment and section is returned at once, even if its
            // field values differ from this key's.
            Pages result = mFilledForms.get(new AttachmentResourceKeyWithId(keyWithoutFormData));
            if (result != null)
               {
               mServedStaleForms = true;
               return result;
               }
            }

         // Marked pending before sending, so load calls while the request runs do not send a
         // duplicate.
         addPendingRequest(key);
         try
            {
            String formData = null;
            if (key.hasFormFields())
               {
               // Field names and values are serialized into one form-data string; keys without
               // fields send null.
               ValueSerializer serializer = new ValueSerializer();
               for (PDFFormField field : key.getFormFields())
                  {
                  serializer.append(field.getName(), field.getValue());
                  }
               formData = serializer.getResult();
               }

            ResourceRequest callback = new ResourceRequest(key);
            String url = key.getURL();
            boolean mtextUrl;
            if (url.startsWith("mtx:"))
               {
               url = url.substring(4);
               mtextUrl = true;
               }
            else
               {
               mtextUrl = url.indexOf(':') < 0;
               }

            // The resolved page range wins over the raw page range when it is set.
            String rangeString = key.getResolvedPageRange() != null ? key.getResolvedPageRange() : key.getPageRange();
            // External URLs and mtext paths in embedded folders use the direct metadata request;
            // other mtext paths are resolved as attachment documents by the resource loader.
            if (!mtextUrl || FolderName.isEmbeddedFolderPath(url))
               {
               String documentPath = mtextUrl ? ClientContext.get().getCurrentDocumentPath() : null;
               String base = normalizeBase(key.getBase());
               // Data URLs are passed unchanged; every other URL is query-encoded.
               String encode = url.startsWith("data:") ? url : URL.encodeQueryString(url);
               LoadRequestBuilder.loadPagedImageMetadata(base, encode, formData, rangeString, null, documentPath, callback);
               }
            else
               {
               DocumentName attachmentName = DocumentName.fromPath(url);
               mResourceLoader.resolveAttachmentMetadata(key.getBase(), attachmentName, null, formData, rangeString, callback);
               }
            }
         catch (RequestException e)
            {
            LOGGER.warn("Pages load failed for attachment " + key, e);
            fireResourceLoadFailed(key);
            }
         catch (ResourceLoaderException e)
            {
            // A not-found error is rethrown only for keys that ask for errors; any other loader
            // failure is logged and fired as a failure.
            if (e instanceof ResourceNotFoundException && key.isThrowError())
               {
               throw e;
               }
            LOGGER.warn("Pages load failed for attachment " + key, e);
            fireResourceLoadFailed(key);
            }
         }
      // Covers a failure recorded earlier or fired synchronously above. Callers who do not ask for
      // errors get an empty Pages while the real result arrives through listeners.
      if (key.isThrowError() && hasFailed(key))
         {
         throw new ResourceNotFoundException(key.getBase(), DocumentName.fromResourceName(key.getURL()), null);
         }
      else
         {
         return new Pages(new ArrayList<>());
         }
      }

   public boolean isServingStaleForms()
      {
      return mServedStaleForms;
      }

   /**
    * Drops every cached form and clears the stale flag, so the next load of a filled form sends a
    * fresh request.
    */
   public void refreshStaleForms()
      {
      mFilledForms.clear();
      mServedStaleForms = false;
      }

   /**
    * Keys without form fields are not cached; entries use the stripped key so they match the
    * lookup in load.
    */
   public void cacheFilledForm(AttachmentResourceKey key, Pages pages)
      {
      if (key.hasFormFields())
         {
         mFilledForms.put(new AttachmentResourceKeyWithId(key.removeFormFields()), pages);
         }
      }

   /**
    * Turns the base folder into the request string: null stays null, and a fragmented folder is
    * first reduced to its project fragment name.
    */
   private String normalizeBase(FolderName base)
      {
      if (base == null)
         {
         return null;
         }
      if (base.hasFragments())
         {
         base = base.getProjectFragmentName();
         }
      return base.toMTextString(false);
      }

   private class ResourceRequest extends DefaultResponseCallback
      {
      private final AttachmentResourceKey mKey;

      ResourceRequest(AttachmentResourceKey key)
         {
         mKey = key;
         }

      @Override
      public void onResponseReceived(Request request, Response response)
         {
         // Only status 200 is parsed; other statuses and parse failures go to onError, which fires
         // the failure event.
         if (response.getStatusCode() == 200)
            {
            try
               {
               Pages pages = new DOMReader().read(response.getText(), Pages.class);
               cacheFilledForm(mKey, pages);
               fireResourceLoaded(mKey, pages);
               }
            catch (SerializationException e)
               {
               onError(request, e);
               }
            }
         else
            {
            onError(request, new RequestException("Request failed with following response. " + response));
            }
         }

      @Override
      public void onError(Request request, Throwable throwable)
         {
         // The exception is stored on the key only for not-found errors on keys that ask for
         // errors.
         if (mKey.isThrowError() && throwable instanceof ResourceNotFoundException)
            {
            mKey.setException(throwable);
            }
         super.onError(request, throwable);
         fireResourceLoadFailed(mKey);
         }
      }

   /**
    * Map key pairing an attachment key with its section id, comparing the id explicitly in
    * addition to the key's own equals and hash.
    */
   public static class AttachmentResourceKeyWithId
      {
      private final AttachmentResourceKey mKey;
      private final String mSectionId;

      public AttachmentResourceKeyWithId(AttachmentResourceKey key)
         {
         mKey = key;
         mSectionId = key.getSectionId();
         }

      @Override
      public int hashCode()
         {
         final int prime = 31;
         int result = 1;
         result = prime * result + ((mKey == null) ? 0 : mKey.hashCode());
         result = prime * result + ((mSectionId == null) ? 0 : mSectionId.hashCode());
         return result;
         }

      @Override
      public boolean equals(Object obj)
         {
         if (this == obj)
            return true;
         if (obj == null)
            return false;
         if (getClass() != obj.getClass())
            return false;
         AttachmentResourceKeyWithId other = (AttachmentResourceKeyWithId)obj;
         if (mKey == null)
            {
            if (other.mKey != null)
               return false;
            }
         else if (!mKey.equals(other.mKey))
            return false;
         if (mSectionId == null)
            {
            if (other.mSectionId != null)
               return false;
            }
         else if (!mSectionId.equals(other.mSectionId))
            return false;
         return true;
         }
      }
   }
