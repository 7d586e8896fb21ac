/*
 * Serves as the base for providers that load DataWithDefinitionList results over GWT HTTP and
 * cache them by key. The cache and the pending-key set are static, so all instances of every
 * subclass share them. A subclass checks the cache and marks a key pending before sending a
 * request with one of the callbacks below. The callback parses the response into the cache and
 * reports completion through mExceptionHandler once no key is pending. On an error, it clears the
 * key and reports the failure.
 */
package de.dorrevia.mtext.tonic.user;

import com.google.gwt.core.client.GWT;
import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.Response;

import de.dorrevia.mtext.tonic.data.DataWithDefinitionList;
import de.dorrevia.mtext.tonic.data.script.UserExceptionHandler;
import de.dorrevia.mtext.tonic.resource.DOMReader;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public abstract class AbstractAttributeProvider {
  /**
   * Shared by every subclass, so role and user lookups use one key space. Failed loads add no
   * entry, which means a later call for that key sends a new request.
   */
  protected static HashMap<String, DataWithDefinitionList> mCache = new HashMap<String, DataWithDefinitionList>();
  
  /**
   * Subclasses set this from the ContextRegistry before sending a request. The callbacks read it
   * when the response arrives, so it must not be null by then.
   */
  protected UserExceptionHandler mExceptionHandler;

  //account for pending requests to prevent multiple calls
  // for the same key
  protected static Set<String> mPendingSet = new HashSet<String>();  

  protected AbstractAttributeProvider() {
  }

  /**
   * The name is lowercased but the value is not. For example, ("Dept", 42) gives "dept#42". A null
   * name or value throws NullPointerException.
   */
  protected static String getAttributeKey(
      final String attributeName, 
      final Object attributeValue) {
    return attributeName.toLowerCase() + "#" + attributeValue.toString();
  }

  /**
   * Formats the throwable's text with Utils, writes it to the GWT log and returns it. The callers
   * shown ignore the return value.
   */
  protected String handleException(
      final Throwable throwable) 
  {
    StringBuilder message = new StringBuilder();
    Utils.formatExceptionText(message, throwable);
    String finalMessage = message.toString();
    GWT.log(finalMessage);
    return finalMessage;
  }
  
  /**
   * Adds no behavior. It only gives role lookups their own callback type.
   */
  protected class ByNameOrAttributeRequestCallback extends ByAttributeRequestCallback {
    public ByNameOrAttributeRequestCallback(
        final String attributeKey) 
    {
      super(attributeKey);
    }
  }
  
  /**
   * Bound to a single cache key. It fills that key's cache entry and clears it from the pending
   * set.
   */
  protected class ByAttributeRequestCallback implements RequestCallback {
    private final String mAttributeKey;
    
    public ByAttributeRequestCallback(
        final String attributeKey) {
      mAttributeKey = attributeKey;
    }
    
    @Override
    public void onResponseReceived(
        final Request request, 
        final Response response) 
    {
      // Any status other than 200 goes to onError with a message naming the status, so it is
      // handled like a transport failure.
      if (response.getStatusCode() == 200) {
        try {
          // The key is cleared before parsing. A parse failure therefore leaves it not pending and
          // uncached, and a later call can retry.
          mPendingSet.remove(mAttributeKey);
          DataWithDefinitionList data = new DOMReader().read(response.getText(), DataWithDefinitionList.class);
          mCache.put(mAttributeKey, data);
          // Completion fires only once no key of any subclass is pending. With two keys in flight,
          // the first response stores its data but fires nothing, and the second response fires
          // the event.
          if(mPendingSet.isEmpty()) {
            mExceptionHandler.fireLoadCompleted();
          } 
        } catch (SerializationException sex) {
          mPendingSet.remove(mAttributeKey);
          handleException(sex);
          mExceptionHandler.fireLoadError(sex);
        }
      } else {
        onError(request, new Exception("Unexpected status " + response.getStatusCode()));
      }
    }
   
    @Override
    public void onError(
        final Request request, 
        final Throwable exception) 
    {
      // No cache entry is written, so a later lookup for the same key sends a new request.
      mPendingSet.remove(mAttributeKey);
      mExceptionHandler.fireLoadError(exception);
    }
  }
}
