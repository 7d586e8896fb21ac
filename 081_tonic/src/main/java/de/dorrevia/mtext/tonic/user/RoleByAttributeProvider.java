/*
 * Loads role data either by role name or by an attribute name and value, using the inherited cache
 * and pending set. Cached data is returned directly. Otherwise the first caller for a key starts
 * one request and gets a UserLoadPendingException. Callers get null while that request is pending
 * or if sending it failed.
 */
package de.dorrevia.mtext.tonic.user;

import com.google.gwt.http.client.RequestException;

import de.dorrevia.mtext.tonic.data.DataWithDefinitionList;
import de.dorrevia.mtext.tonic.data.script.UserExceptionHandler;
import de.dorrevia.mtext.tonic.data.script.UserLoadPendingException;
import de.dorrevia.mtext.tonic.resource.LoadRequestBuilder;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;

public class RoleByAttributeProvider extends AbstractAttributeProvider {
  public DataWithDefinitionList getByNameOrAttribute(
      final String roleName, 
      final String attributeName,
      final Object attributeValue) throws UserLoadPendingException {
    //Factor out role name -> no need to fetch by attribute when
    //there is a role name. Otherwise use the attribute key.
    String attributeKey = getAttributeKey(roleName, attributeName, attributeValue);

    if(!mCache.containsKey(attributeKey)) {
      //account for pending requests to prevent multiple calls
      // for the same key
      if(mPendingSet.contains(attributeKey)) {
        // A second caller for a key already in flight gets null rather than the pending exception.
        return null;
      }
      // Read before sending, because the callback uses this handler to report completion or
      // errors.
      mExceptionHandler = ContextRegistry.getInstance().get(UserExceptionHandler.class);

      try {
        // The key is marked pending before the request goes out, so a repeat call during the load
        // returns null instead of sending again.
        mPendingSet.add(attributeKey);
        LoadRequestBuilder.loadRoleByAttribute(roleName, attributeName, attributeValue, new ByNameOrAttributeRequestCallback(
            getAttributeKey(roleName, attributeName, attributeValue)));
        // Thrown after a successful send to tell the caller the data will arrive later. It is not
        // a RequestException, so it passes through the catch below to the caller.
        throw new UserLoadPendingException(null);
      } catch (RequestException rex) {
        handleException(rex);
        mExceptionHandler.fireLoadError(rex);
      }
      return null;
    }
    return mCache.get(attributeKey);
  }
  
  /**
   * A role name that is not blank wins, even if an attribute is given. For example, ("admin",
   * "Dept", 4) gives "admin", while (null, "Dept", 4) or ("  ", "Dept", 4) gives "dept#4".
   */
  protected static String getAttributeKey(
      final String roleName,
      final String attributeName, 
      final Object attributeValue) {
    // A whitespace-only role name counts as absent, but a name that is used is returned untrimmed
    // as the key.
    return (roleName != null && roleName.trim().length() > 0) ?
        roleName : getAttributeKey(attributeName, attributeValue);
  }
}
