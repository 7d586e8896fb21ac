/*
 * Holds the client configuration: the log name, the activation package split size, and two
 * CommOptions sets. One set covers the M/TEXT server under the mtext. prefix and the other the
 * activation server under activationserver.; the constructor registers both with the Options base
 * as sub-options. The loadFromContext variants first try to obtain a default context, then load
 * from the MTEXTCLIENT section, or MTEXTCLIENT.<env>, of mtextclient.ini. setLocalFromProperties
 * applies the values local to this class, and toString writes them back in the MTextClient section
 * layout.
 */
package de.dorrevia.mtext.client;

import de.dorrevia.mtext.client.talker.CommOptions;
import de.dorrevia.mtext.client.talker.DefaultConfiguration;
import de.dorrevia.mtext.client.talker.ServerType;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.misc.DefaultContextFactory;
import de.dorrevia.mtext.util.misc.Options;
import de.dorrevia.util.context.Context;
import de.dorrevia.util.context.ContextException;

import java.util.Properties;

/**
 * <p>The class 'MTextOptions' manages the options for the M/TEXT server
 * and activation server connections, the log name and the
 * 'activation package split size'</p>
 *
 */
public abstract class MTextOptions extends Options
{
   /**
    * Prefix passed to the Options base constructor and used by getPropertiesFromContext when
    * reading the section entries.
    */
   public final static String PROPERTY_PREFIX = "dorrevia.env.mtextclient.";

   /**
    * URL/handle of the M/TEXT client options.
    */
   public final static String MTEXTOPTIONS_URL = "file:ini:mtextclient.ini";
   
   /**
    * root path in the context
    */
   private final static String SEARCHED_SECTION = "MTEXTCLIENT";
   
   /**
    * sections in the config file     
    */
   public final static String
      SECTION_MTEXTCLIENT = "MTextClient";
   
   /**
    * Section names used only by toString to nest the output of the two CommOptions sets.
    */
   private final static String
      SECTION_MTEXT = "MText", SECTION_INSTALLER = "ActivationServer";
   
      
   /**
    * Key prefixes that tell the two CommOptions sets apart within the same properties.
    */
   private final static String MTEXT_PREFIX = "mtext.",
      INSTALLER_PREFIX = "activationserver.";


   // names of the properties
   private final static String
         PROPERTY_NAME_DEFAULTS = "Defaults",
         PROPERTY_NAME_LOGNAME = "LogName",
         PROPERTY_NAME_ACTSPLITSIZE = "ActivationPackageSplitSize";

   // values of the settings
   protected String mLogName, mActivationPackageSplitSize;
   /**
    * Created in the constructor and not reassigned in this class, so both getters return the same
    * instances for the life of the object.
    */
   protected CommOptions mCommOptions, mInstallerCommOptions;

   public MTextOptions()
   {
      super(PROPERTY_PREFIX);
      
      // The split size is kept as a string; "-1" is the default that stays when the properties
      // give no value.
      mActivationPackageSplitSize = Integer.toString(-1);

      mCommOptions = new CommOptions(ServerType.MTEXT_SERVER, MTEXT_PREFIX);
      mInstallerCommOptions = new CommOptions(ServerType.ACTIVATION_SERVER, INSTALLER_PREFIX);

      addSubOptions(mCommOptions);
      addSubOptions(mInstallerCommOptions);

      // init() is called from the constructor, so a subclass override runs before that subclass's
      // own field initializers and constructor body; it must not rely on them.
      init();
   }

   // to override
   public void init()
   {
      // nothing to do
   }

   protected void setLocalFromProperties(Properties prop)
   {
      // A null Properties leaves every setting unchanged.
      if (prop == null)
         return;

      // A missing Defaults key yields the empty string, which is not reported below; only a
      // non-empty, unrecognized value is logged.
      String defaults = getProperty(prop,  getPropertyPrefix() + PROPERTY_NAME_DEFAULTS, "");
      
      DefaultConfiguration defaultConfig = DefaultConfiguration.fromString(defaults);
      
      if(defaultConfig == DefaultConfiguration.NONE && !defaults.isEmpty())
      {
         Debug.message("Unsupported Defaults value specified: " + defaults + " - autodetecting the client communication type.", 3);
      }

      // Both connections share the one Defaults setting.
      mCommOptions.setDefaultConfig(defaultConfig);
      mInstallerCommOptions.setDefaultConfig(defaultConfig);
      // The current value is the fallback, so an absent LogName key keeps it; setLogName still
      // re-initializes Debug, even when the name is unchanged.
      setLogName( getProperty(prop, getPropertyPrefix() + PROPERTY_NAME_LOGNAME, mLogName) );

      // As with LogName, an absent key keeps the current value, initially "-1"; the string is
      // stored without checking that it is a number.
      this.setActivationPackageSplitSize(getProperty(prop, getPropertyPrefix() + PROPERTY_NAME_ACTSPLITSIZE, mActivationPackageSplitSize));
   }

   public String getLogName()
   {
      return mLogName;
   }

   public void setLogName(String logName)
   {
      mLogName = logName;
      // Every change of the log name re-initializes the debug output with it.
      Debug.init(mLogName);
   }

   public String getActivationPackageSplitSize()
   {
      return mActivationPackageSplitSize;
   }

   public void setActivationPackageSplitSize(String size)
   {
      mActivationPackageSplitSize = size;
   }

   public CommOptions getCommOptions()
   {
      return mCommOptions;
   }

   public CommOptions getInstallerCommOptions()
   {
      return mInstallerCommOptions;
   }
   
   public void loadFromContext( String resourceLocator )
   {
      Context defaultContext = null;
      // Any failure to get the default context, even an Error, is logged at level 2, and loading
      // goes on with a null default context.
      try 
      {
         defaultContext = DefaultContextFactory.getInstance();
      } 
      catch ( ContextException e )
      { 
         Debug.message( "Unable to load default options.", 2 );
      }
      catch ( Throwable throwable )
      {
         Debug.message( throwable.toString(), 2 );
         Debug.message( "Unable to load default options.", 2 );
      }
      
      super.loadFromContext( new String[]{SEARCHED_SECTION}, resourceLocator, 
                             defaultContext );
   }

   public void loadFromContext( String resourceLocator, String env )
   {
      Context defaultContext = null;
      try 
      {
         defaultContext = DefaultContextFactory.getInstance();
      } 
      catch ( ContextException e )
      { 
         Debug.message( "Unable to load default options.", 2 );
      }
      catch ( Throwable throwable )
      {
         Debug.message( throwable.toString(), 2 );
         Debug.message( "Unable to load default options.", 2 );
      }
      
      // The section becomes MTEXTCLIENT, a dot and env; for env "test" that is MTEXTCLIENT.test,
      // and a null env gives MTEXTCLIENT.null.
      super.loadFromContext(new String[]{SEARCHED_SECTION + '.' + env}, resourceLocator, defaultContext ); 
   }

   /**
    * Loads the options from the context in section SEARCHED_SECTION (mtextclient.ini)
    */
   public void loadFromContext()
   {
      loadFromContext( MTEXTOPTIONS_URL );
   }
   
   /**
    * Loads the options from the context in section SEARCHED_SECTION.env (mtextclient.ini)
    */
   public void loadFromEnvContext(String env)
   {
      loadFromContext(MTEXTOPTIONS_URL, env);
   }
   
   public static Properties getPropertiesFromContext(Context context)
   {
      return getPropertiesFromContext(context, new String[]{SEARCHED_SECTION});
   }      

   /**
    * <p>Gets properties from an context with the supported configuration options
    * and prefix.</p>
    *
    * @param context the context where to read the properties from
    * @param sectionPath path to match on
    * @return the properties
    */
   public static Properties getPropertiesFromContext(Context context, String sectionPath[])
   {
      // A null context falls back to the context located from mtextclient.ini, and a null section
      // path becomes an empty one.
      if(context == null)
         context = locateContext(MTEXTOPTIONS_URL);

      if(sectionPath == null)
         sectionPath = new String[0];

      return getPropertiesFromContext(sectionPath, PROPERTY_PREFIX, context);
   }

   @Override
   public String toString(String rootPath)
   {
      StringBuffer result = new StringBuffer();

      // Output is rooted at MTextClient, with the two connections nested as MTextClient.MText and
      // MTextClient.ActivationServer.
      String path = SECTION_MTEXTCLIENT;
      prop2String(result, path, PROPERTY_NAME_LOGNAME, mLogName);
      prop2String(result, path, PROPERTY_NAME_ACTSPLITSIZE, mActivationPackageSplitSize);

      if(mCommOptions != null)
         result.append(mCommOptions.toString(path + "." + SECTION_MTEXT));

      if(mInstallerCommOptions != null)
         result.append(mInstallerCommOptions.toString(path + "." + SECTION_INSTALLER));

      return result.toString();
   }
}
