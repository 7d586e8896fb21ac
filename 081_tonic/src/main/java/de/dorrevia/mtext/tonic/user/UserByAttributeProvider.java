/*
 * Loads a user list matching an attribute name and value, sharing the inherited cache and pending
 * set with the role lookups. Cached data is returned directly. Otherwise the first caller starts
 * one request and gets a UserLoadPendingException, and callers get null while that request is
 * pending or if sending failed.
 */
package de.dorrevia.mtext.tonic.user;

import com.google.gwt.http.client.RequestException;

import de.dorrevia.mtext.tonic.data.DataWithDefinitionList;
import de.dorrevia.mtext.tonic.data.script.UserExceptionHandler;
import de.dorrevia.mtext.tonic.data.script.UserLoadPendingException;
import de.dorrevia.mtext.tonic.resource.LoadRequestBuilder;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;

public class UserByAttributeProvider extends AbstractAttributeProvider {
  public DataWithDefinitionList getByAttribute(
      final String name,
      final Object value) throws UserLoadPendingException {
    // The key has the form "name#value" with the name lowercased, so ("Dept", 4) and ("dept", 4)
    // share one entry.
    String attributeKey = getAttributeKey(name, value);
    
    if(!mCache.containsKey(attributeKey)) {
      //account for pending requests to prevent multiple calls
      // for the same key
      if(mPendingSet.contains(attributeKey)) {
        // A duplicate call during a load returns null instead of sending again.
        return null;
      } 
      
      mExceptionHandler = ContextRegistry.getInstance().get(UserExceptionHandler.class);
    
      try {
        mPendingSet.add(attributeKey);
        LoadRequestBuilder.loadUsersByAttribute(name, value, new ByAttributeRequestCallback(
            getAttributeKey(name, value)));
        // Only RequestException is caught below, so this exception reaches the caller after the
        // request is sent.
        throw new UserLoadPendingException(null);
      } catch (RequestException rex) {
        handleException(rex);
        mExceptionHandler.fireLoadError(rex);
      }
      return null;
    }
    
    // Returns the list stored by the callback once the response has been parsed.
    return mCache.get(attributeKey);
  }
}
