/*
 * Supplies UserInformation on GWT, loading a user's DataWithDefinition either by login id or for
 * the current user. Results are cached in a static map shared by all instances, and each key is
 * requested at most once while its load is pending. The first call for an uncached key sends the
 * request and throws UserLoadPendingException. The callback stores the user under the returned
 * login id and under the requested key. It then signals completion once no login id is pending.
 */
package de.dorrevia.mtext.tonic.user;

import com.google.gwt.core.client.GWT;
import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.http.client.Response;

import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.DataWithDefinition;
import de.dorrevia.mtext.tonic.data.script.UserExceptionHandler;
import de.dorrevia.mtext.tonic.data.script.UserInformation;
import de.dorrevia.mtext.tonic.data.script.UserLoadPendingException;
import de.dorrevia.mtext.tonic.resource.DOMReader;
import de.dorrevia.mtext.tonic.resource.LoadRequestBuilder;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UserInformationProviderGWT implements UserInformation {
  /**
   * A fixed sentinel key that stands for the current user in the cache and the pending set.
   */
  private static String CURRENT_LOGINID_KEY = "\u0017\u0018";

  /**
   * Holds each loaded user under its returned login id, and also under the requested key when the
   * two differ.
   */
  private static HashMap<String, DataWithDefinition> mUserMap = new HashMap<String, DataWithDefinition>();

  /**
   * Per instance and set in requestUser before a send. Callbacks created by this instance use it
   * to report completion or errors.
   */
  private UserExceptionHandler mUserExceptionHandler;
  
  //account for pending requests to prevent multiple calls
  // for the same login id
  private static Set<String> mPendingloginIdSet = new HashSet<String>();

  /**
   * Bound to the key that was requested, which may be the current-user sentinel rather than a real
   * login id.
   */
  private class UserRequestCallback implements RequestCallback {
    final String mRequestedKey;
    
    public UserRequestCallback(
        final String requestedKey)
    {
      mRequestedKey = requestedKey;
    }
    
    @Override
    public void onResponseReceived(
        final Request request, 
        final Response response) 
    {
      if (response.getStatusCode() == 200) {
        try {
          // The key is cleared before parsing, so it is no longer pending even if parsing throws.
          mPendingloginIdSet.remove(mRequestedKey);
          DataWithDefinition user = new DOMReader().read(response.getText(), DataWithDefinition.class);
          
          List<DataNode> loginId = user.getData().getChildrenByName("loginId");
          
          // The value of the first "loginId" child is cast to String and used as the main cache
          // key.
          String loginIdStr = (String) loginId.get(0).getValue();
          
          mUserMap.put(loginIdStr, user);
          //Requested key differs from the returned login id -> store under both keys
          if(!mRequestedKey.equals(loginIdStr)) {
            // For example, a current-user request whose response has loginId "u1" is stored under
            // "u1" and under the sentinel. A later getUserDataWithDefinitionByloginId("u1") then
            // hits the cache.
            mUserMap.put(mRequestedKey, user);
          }
          // Completion fires only when no login id is pending across all instances, because the
          // set is static.
          if(mPendingloginIdSet.isEmpty()) {
            mUserExceptionHandler.fireLoadCompleted();
          }
        } catch (SerializationException sex) {
          // No user is cached and the key is already cleared, so a later call sends a new request.
          handleException(sex);
          mUserExceptionHandler.fireLoadError(sex);
        }
      } else {
        // A non-200 status is wrapped in a RequestException and handled in the same way as a
        // transport error.
        onError(request, new RequestException("Status " + response.getStatusCode()));
      }
    }
   
    @Override
    public void onError(
        final Request request, 
        final Throwable exception) 
    {
      // Clearing the key lets a later call retry, since nothing was cached.
      mPendingloginIdSet.remove(mRequestedKey);
      mUserExceptionHandler.fireLoadError(exception);
    }
  }

  private DataWithDefinition requestUser(
      final String loginId) throws UserLoadPendingException {
    // Returns the cached user if present. Otherwise it returns null while a load is pending or
    // after a failed send, and throws UserLoadPendingException after starting a new load.
    if(!mUserMap.containsKey(loginId)) {
      //account for pending requests to prevent multiple calls
      // for the same login id
      if(mPendingloginIdSet.contains(loginId)) {
        return null;
      } 
      
      // Fetched before sending, because the callback reports through this handler.
      mUserExceptionHandler = ContextRegistry.getInstance().get(UserExceptionHandler.class);

      try {
        mPendingloginIdSet.add(loginId);
        // The identity comparison means only the constant itself, as passed by
        // getCurrentUserDataWithDefinition, sends null instead of the key. Any other string is
        // sent unchanged.
        LoadRequestBuilder.loadUserDataNode(CURRENT_LOGINID_KEY == loginId ? null : loginId , 
            new UserRequestCallback(loginId));
        // Only RequestException is caught below, so this pending signal reaches the caller after a
        // successful send.
        throw new UserLoadPendingException(null);
      } catch (RequestException rex) {
        handleException(rex);
        mUserExceptionHandler.fireLoadError(rex);
      }
      return null;
    }
    return mUserMap.get(loginId);
  }

  @Override
  public DataWithDefinition getUserDataWithDefinitionByloginId(
      final String loginId) throws UserLoadPendingException {
    return requestUser(loginId);
  }
  
  @Override
  public DataWithDefinition getCurrentUserDataWithDefinition() throws UserLoadPendingException {
    // Uses the sentinel key, so the current user is cached and deduplicated like any other login
    // id.
    return requestUser(CURRENT_LOGINID_KEY);
  }

  /**
   * Formats the throwable's text with Utils, writes it to the GWT log and returns it. The callers
   * in this class ignore the return value.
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
}
