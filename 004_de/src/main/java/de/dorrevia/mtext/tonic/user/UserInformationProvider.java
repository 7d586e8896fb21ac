package de.dorrevia.mtext.tonic.user;

import de.dorrevia.mtext.editor.model.ExtendedDocumentUserInformation;
import de.dorrevia.mtext.format.dataprovider.CurrentUserDataProviderFactory;
import de.dorrevia.mtext.format.dataprovider.DocumentUserInformationProvider;
import de.dorrevia.mtext.format.dataprovider.NamedUserDataProviderFactory;
import de.dorrevia.mtext.format.dataprovider.UserDataProviderFactory;
import de.dorrevia.mtext.tonic.data.DataNodeBuilder;
import de.dorrevia.mtext.tonic.data.DataWithDefinition;
import de.dorrevia.mtext.tonic.data.script.UserInformation;
import de.dorrevia.mtext.tonic.data.script.UserLoadPendingException;

import java.util.HashMap;
import java.util.Map;

/**
 * Default implementation for {@link UserInformation}.
 */
public class UserInformationProvider implements UserInformation {

  private final DocumentUserInformationProvider mDocumentUserInformationProvider;

  /**
   * Keyed by the id exactly as passed, so null, "" and "/" are separate entries even though all
   * three resolve to the current user.
   */
  private final Map<String, DataWithDefinition> mCache = new HashMap<String, DataWithDefinition>();

  /**
   * Creates the user information provider using given {@link DocumentUserInformationProvider}.
   * 
   * @param documentUserInformationProvider The user information provider.
   */
  public UserInformationProvider(final DocumentUserInformationProvider documentUserInformationProvider) {
    mDocumentUserInformationProvider = documentUserInformationProvider;
  }

  /**
   * Creates the user data definition for given login identifier.
   * 
   * @param theLoginId The identification. Either <code>null</code>, empty string, "/" or "\" for current user.
   * @param users The documents user information provider the data shall be retrieved from.
   * @return The data definition, or <code>null</code> if no provider is given.
   * @throws EUserNotFoundException if the provider does not know the requested user.
   */
  public static DataWithDefinition createUserDataDefinition(final String theLoginId,
                                                            final DocumentUserInformationProvider users) throws EUserNotFoundException {
    DataWithDefinition result = null;
    if (users != null) {
      UserDataProviderFactory factory = null;
      ExtendedDocumentUserInformation user;
      // Null, empty, "/" and "\" all select the current user; any other value is looked up as a
      // login id.
      if (theLoginId == null || theLoginId.length() == 0 || "/".equals(theLoginId) || "\\".equals(theLoginId)) {
        user = users.getCurrent();
        factory = new CurrentUserDataProviderFactory(users);
      }
      else {
        user = users.getByLoginId(theLoginId);
        factory = new NamedUserDataProviderFactory(users, theLoginId);
      }
      // Checked after both branches so the exception carries the id as passed, which may be null.
      if (user == null) {
        throw new EUserNotFoundException(theLoginId);
      }
      DataNodeBuilder builder = new DataNodeBuilder();
      result = builder.buildUserData(factory.createDataProvider());
    }
    return result;
  }

  /**
   * Returns null for an unknown user. The exception leaves before put, so a miss is never cached
   * and is looked up again on every call.
   */
  private DataWithDefinition get(final String theIdentification) {
    try {
      DataWithDefinition result = mCache.get(theIdentification);
      if (result == null) {
        // With no provider this is null. Caching null does not help, because the next get also
        // sees null and rebuilds.
        result = createUserDataDefinition(theIdentification, mDocumentUserInformationProvider);
        mCache.put(theIdentification, result);
      }
      return result;
    }
    catch (EUserNotFoundException e) {
      return null;
    }
  }

  @Override
  public DataWithDefinition getCurrentUserDataWithDefinition() throws UserLoadPendingException {
    // A null id selects the current user in createUserDataDefinition.
    return get(null);
  }

  @Override
  public DataWithDefinition getUserDataWithDefinitionByloginId(final String theLoginId) throws UserLoadPendingException {
    return get(theLoginId);
  }
}
