/*
 * Works out which login provider class to use and runs a login with it, for the client and server
 * components that rely on it. Callers either put a class name or a ready object into a Properties
 * map with the getLoginProviderProps variants, or leave both out, and getDefaultLogin(Properties)
 * then picks the path. The class-name path installs the JAAS configuration from the default
 * context first, then instantiates the provider by reflection and calls login(). When no name is
 * given, getLoginProviderClassName looks the name up in the configuration sections for the given
 * LoginProviderType.
 */
package de.dorrevia.mtext.loginproviderutil;

import de.dorrevia.mtext.api.ClientConfigurationException;
import de.dorrevia.mtext.api.LoginFailedException;
import de.dorrevia.mtext.api.MTextCommunicationException;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.misc.DefaultContextFactory;
import de.dorrevia.mtext.util.security.Security;
import de.dorrevia.mtext.util.security.SerieMJAASConfiguration;
import de.dorrevia.muser.sso.LoginProvider;
import de.dorrevia.muser.sso.LoginResult;
import de.dorrevia.muser.sso.MUserResolvingLoginProvider;
import de.dorrevia.util.context.Context;
import de.dorrevia.util.context.ContextException;

import java.util.Properties;

import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginException;

public class LoginProviderUtil
{
  public static final String LOGIN_PROVIDER_OBJ = "LoginProviderObj";
  public static final String LOGIN_PROVIDER = "LoginProvider";


  /**
   * Changes the given map in place and returns that same instance; a new map is created only for
   * null. A null or empty class name leaves any existing LOGIN_PROVIDER entry as it was.
   */
  public static Properties getLoginProviderProps(Properties props,
                                                 String loginProviderClassName)
  {
    if (props == null) props = new Properties();

    if (!StringUtilities.isEmpty(loginProviderClassName))
      props.put(LoginProviderUtil.LOGIN_PROVIDER, loginProviderClassName);

    return props;
  }

  /**
   * Uses the class name configured for LoginProviderType.mtextCS.
   */
  public static Properties getLoginProviderProps(Properties props)
  {
    return getLoginProviderProps(props, getLoginProviderClassName(LoginProviderType.mtextCS));
  }

  public static Properties getLoginProviderProps()
  {
    return getLoginProviderProps(null);
  }

  public static Properties getLoginProviderObjProps(Object loginProviderObj)
  {
    Properties props = new Properties();
    props.put(LoginProviderUtil.LOGIN_PROVIDER_OBJ, loginProviderObj);
    return props;
  }

  /**
   * Sections are tried in order until one yields a value. tonicServlet reads TONIC first and
   * integrationAdapter reads IntegrationAdapter first; then offlineClient reads MTEXT/CS/Offline,
   * while every other type reads MTEXT/CS; SerieM comes last, with "" as its default. For example,
   * tonicServlet with TONIC unset and MTEXT/CS set to "none" returns null.
   */
  public static String getLoginProviderClassName(LoginProviderType loginType)
  {
    try
    {
      Context context = DefaultContextFactory.getInstance();

      String result = null;
      switch (loginType)
      {
        case tonicServlet:
          result = context.getString(new String[] { "TONIC" }, LOGIN_PROVIDER, null);
          break;
        case integrationAdapter:
          result = context.getString(new String[] { "IntegrationAdapter" }, LOGIN_PROVIDER, null);
          break;
        default:
          break;
      }

      if (result == null)
      {
        String[] sectionPath;
        if (loginType == LoginProviderType.offlineClient)
        {
          sectionPath = new String[] { "MTEXT", "CS", "Offline" };
        }
        else
        {
          sectionPath = new String[] { "MTEXT", "CS" };
        }
        result = context.getString(sectionPath, LOGIN_PROVIDER, null);
        if (result == null)
        {
          result = context.getString(new String[] { "SerieM" }, LOGIN_PROVIDER, "");
        }
      }

      // The value NONE, in any case, switches the provider off by turning the result into null.
      return result == null ? null : "NONE".equalsIgnoreCase(result) ? null : result;
    }
    catch (ContextException e)
    {
      // A context that cannot be loaded is treated the same as having no provider configured.
      Debug.message("Unable to load default options.", 2);
      return null;
    }
  }

  /**
   * The result is the same as getDefaultLoginProvider's, narrowed to MUserResolvingLoginProvider;
   * any other provider type is rejected as a configuration error.
   */
  public static MUserResolvingLoginProvider getDefaultResolvingLoginProvider(String providerClass)
      throws ClientConfigurationException
  {
    LoginProvider loginProvider = getDefaultLoginProvider(providerClass);
    if (loginProvider == null)
      return null;

    if (!(loginProvider instanceof MUserResolvingLoginProvider))
    {
      throw new ClientConfigurationException("Configured login provider must implement MUserResolvingLoginProvider!");
    }
    return (MUserResolvingLoginProvider) loginProvider;
  }

  /**
   * The JAAS configuration has to be installed before the provider is created, so that the
   * provider's login can find its login modules. A context failure is reported as
   * ClientConfigurationException. Reflection failures (class missing, not instantiable or not
   * accessible) become IllegalArgumentException with the class name in the message.
   */
  public static LoginProvider getDefaultLoginProvider(String providerClass) throws ClientConfigurationException
  {
    try
    {
      try
      {
        initJAASConf();
      }
      catch (ContextException e)
      {
        throw new ClientConfigurationException(e.getMessage(), e);
      }
      Class loginProviderClass = Class.forName(providerClass);
      LoginProvider loginProvider = (LoginProvider) loginProviderClass.newInstance();
      return loginProvider;
    }
    catch (ClassNotFoundException e)
    {
      throw new IllegalArgumentException("ClassNotFoundException encountered when instantiating login provider \"" +
          providerClass + "\" (" + e.getMessage() + ")", e);
    }
    catch (InstantiationException e)
    {
      throw new IllegalArgumentException("InstantiationException encountered when instantiating login provider \"" +
          providerClass + "\" (" + e.getMessage() + ")", e);
    }
    catch (IllegalAccessException e)
    {
      throw new IllegalArgumentException("IllegalAccessException encountered when instantiating login provider \"" +
          providerClass + "\" (" + e.getMessage() + ")", e);
    }
  }

  /**
   * Every call creates a new provider instance and runs a fresh login. A null LoginResult is
   * turned into MTextCommunicationException.
   */
  public static LoginResult getDefaultLogin(String providerClass)
      throws ClientConfigurationException, LoginException
  {
    LoginProvider loginProvider = getDefaultLoginProvider(providerClass);
    LoginResult loginResult = loginProvider == null ? null : loginProvider.login();

    if (loginResult == null)
      throw new MTextCommunicationException("Login failed, given login provider didn't return valid result!");

    return loginResult;
  }

  /**
   * The keys are checked in this order. LOGIN_PROVIDER_OBJ wins: its value is returned cast to
   * LoginResult, and no login takes place. Next comes LOGIN_PROVIDER. Without either key, the
   * mtextCS name from the configuration is used, and null is returned when that name is empty.
   */
  public static LoginResult getDefaultLogin(Properties configuration)
      throws ClientConfigurationException, LoginException
  {
    if (configuration != null && configuration.containsKey(LOGIN_PROVIDER_OBJ))
    {
      return (LoginResult) configuration.get(LOGIN_PROVIDER_OBJ);
    }
    else if (configuration != null && configuration.containsKey(LOGIN_PROVIDER))
    {
      return getDefaultLogin(configuration.getProperty(LOGIN_PROVIDER));
    }
    else
    {
      String loginProviderClassName = getLoginProviderClassName(LoginProviderType.mtextCS);
      if (!StringUtilities.isEmpty(loginProviderClassName))
        return getDefaultLogin(loginProviderClassName);
    }
    return null;
  }

  private static void initJAASConf() throws ContextException
  {
    initJAASConf(new SerieMJAASConfiguration(DefaultContextFactory.getInstance()));
  }

  /**
   * Configuration.setConfiguration replaces the JAAS configuration for the whole JVM, so this
   * affects every later JAAS login in the process.
   */
  private static void initJAASConf(SerieMJAASConfiguration conf)
  {
    // if no JAAS section can be found in the configuration,
    // no login configuration will be installed.
    if (conf.isJAASSectionFound())
      Configuration.setConfiguration(conf);
  }

  /**
   * Installs the JAAS configuration and then asks Security for the name of the logged-in user.
   * Context, login and security errors are all wrapped in LoginFailedException.
   */
  public static String getDefaultUser() throws LoginFailedException
  {
    String name = null;
    Security security = new Security();
    try
    {
      SerieMJAASConfiguration conf = new SerieMJAASConfiguration(DefaultContextFactory.getInstance());
      initJAASConf(conf);
      name = security.getLoggedinUsername();
    }
    catch (ContextException | LoginException | SecurityException ex)
    {
      throw new LoginFailedException(ex.getMessage(), ex);
    }
    return name;
  }

  /**
   * Selects which configuration sections getLoginProviderClassName searches before falling back to
   * MTEXT/CS and SerieM.
   */
  public enum LoginProviderType
  {
    mtextCS,
    offlineClient,
    tonicServlet,
    integrationAdapter
  }


}
