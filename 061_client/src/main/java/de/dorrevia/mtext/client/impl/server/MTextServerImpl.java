package de.dorrevia.mtext.client.impl.server;

import de.dorrevia.mtext.api.AccessPermission;
import de.dorrevia.mtext.api.ConfigurationFactory;
import de.dorrevia.mtext.api.MTextInstanceClosedException;
import de.dorrevia.mtext.api.server.MTextServer;
import de.dorrevia.mtext.api.server.ServerJob;
import de.dorrevia.mtext.client.MTextOptions;
import de.dorrevia.mtext.client.talker.ClientCommunication;
import de.dorrevia.mtext.clientserver.TaskResultInit;
import de.dorrevia.mtext.config.ConfigurationException;
import de.dorrevia.mtext.docstore.provider.CachingResourceProvider;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProjectSearchResourceProvider;
import de.dorrevia.mtext.docstore.provider.ResourceCaches;
import de.dorrevia.mtext.docstore.provider.ResourceProviderDecorator;
import de.dorrevia.mtext.docstore.provider.TimestampResourceProvider;
import de.dorrevia.mtext.format.config.FormatterConfiguration;
import de.dorrevia.mtext.format.config.ResourceProviderFormatterConfigurationProvider;

import java.util.Date;
import java.util.Properties;

/**
 * Implementation of the server environment. In addition to the client
 * implementation it allows specifying a resource timestamp used when
 * retrieving resources.
 */
public class MTextServerImpl extends MTextImpl implements MTextServer {

  /**
   * The underlying resource provider to retrieve resources.
   */
  private final IResourceProvider mResourceProvider;
  
  /**
   * The formatter configuration of the server.
   */
  private FormatterConfiguration mFormatterConfiguration;

  /**
   * The resource provider timestamp. <br>
   * If {@link #mExplicitResourceTimestamp} is <code>false</code> this equals
   * the current last activation timestamp of this user, otherwise the
   * explicit programmatically set timestamp.
   */
  private Date mResourceTimestamp;
  
  /**
   * The timestamp resource provider controlling the timestamps of all 
   * internal model versions (in case of nested models or model references).
   * This is set as the outer resource provider and controls all model
   * versions.
   */
  private TimestampResourceProvider mTimestampResourceProvider;

  /**
   * If <code>true</code> the resource timestamp was set programmatically,
   * else the timestamp reflects the last activation of this user. 
   */
  private boolean mExplicitResourceTimestamp = false;
  
  /**
   * Possibly decorated resource provider, i.e. the provider other layers see as
   * innermost resource provider.
   */
  private IResourceProvider mDecoratedProvider;

  /**
   * Resource provider set via {@link #injectPristineResourceProvider(IResourceProvider)}.
   * If <code>null</code> {@link #mResourceProvider} is used as the undecorated
   * provider.
   */
  private IResourceProvider mPristineResourceProvider;

  /**
   * Creates a new instance of MTextServerImpl
   * @param aCommLayer The communication layer set in the parent.
   * @param aUserName The user name of the server.
   * @param aPassword The password
   * @param aData Information about the mtext instance, when access permission was granted.
   * @param aOptions Optional connection parameters.
   * @param originalConfiguration The original configuration properties.
   * @param caches The resource provider caches (may be <code>null</code>).
   * @param usingSSO Set to true if single sign-on is used.
   * @param autoLogin Set to true for automatic login.
   * @param aUserCache A cache to store role-specific caches in.
   */
  public MTextServerImpl(ClientCommunication aCommLayer, String aUserName, String aPassword, TaskResultInit aData, 
                         MTextOptions aOptions, Properties originalConfiguration,
                         final ResourceProviderCaches caches, 
                         boolean usingSSO, boolean autoLogin,
                         UserCaches aUserCache) {
    // With no outside caches, a fresh RefreshTimestamps is used, and the cleaner then drops only
    // the base caches. With outside caches, dropping also clears those shared caches.
    super(aCommLayer, aUserName, aPassword, aData, aOptions, originalConfiguration,
          caches != null ? caches.getRefreshTimestamps() : new RefreshTimestamps(),
          new DefaultInitialCacheCleaner() {
            // This one drops ALL caches, including the caches provided from outside.
            @Override
            public void dropCaches() {
              super.dropCaches();
              
              // The captured caches parameter may be null here, because the first constructor
              // accepts null.
              if (caches != null) {
            	caches.dropCaches();
              }
            }
          }, 
          aUserCache, usingSSO, autoLogin);

    // Without outside caches, this instance gets its own ResourceCaches, which no other instance
    // shares.
    ResourceCaches resourceCaches = (caches == null) ? new ResourceCaches() : caches.getResourceCaches();
    // The create-documents permission is read from this instance, so this must run after super has
    // set up the access data.
    RemoteResourceProvider aResourceProvider = new RemoteResourceProvider(this, null, caches, resourceCaches, isSpecialPermissionGranted(AccessPermission.CREATE_DOCUMENTS));

    // Starts at the shared last activation, or null without caches. The explicit flag stays false,
    // so checkLocalCaches keeps this value in step with later activations.
    mResourceTimestamp = (caches == null) ? null : caches.getRefreshTimestamps().getLastActivation();
    mTimestampResourceProvider = new TimestampResourceProvider(mResourceTimestamp, true);
    // Chain order is remote provider, then cache, then project search. Project search is the
    // outermost layer and becomes mResourceProvider.
    CachingResourceProvider cache = (caches != null) 
      ? new CachingResourceProvider((IResourceProvider) aResourceProvider, caches)
      : new CachingResourceProvider((IResourceProvider) aResourceProvider, resourceCaches);
    ProjectSearchResourceProvider search = (caches != null) 
      ? new ProjectSearchResourceProvider(cache, caches.getResolvedNamesCache()) 
      : new ProjectSearchResourceProvider(cache);

    mResourceProvider = search;

    // put the timestamp provider in front of the resource provider
    ResourceProviderDecorator.decorate(mTimestampResourceProvider, mResourceProvider, ResourceProviderDecorator.DecorateMode.FIRST_NONRESOLVING);

    // no decoration by default
    mDecoratedProvider = mResourceProvider;
  }

  /**
   * Creates a new instance of MTextServerImpl using new caches.
   * @param aCommLayer The communication layer set in the parent.
   * @param aUserName The user name of the server.
   * @param aPassword The password
   * @param aData Information about the mtext instance, when access permission was granted.
   * @param aOptions Optional connection parameters.
   * @param originalConfiguration The original configuration properties.
   * @param usingSSO Set to true if single sign-on is used.
   * @param autoLogin Set to true for automatic login.
   */
  public MTextServerImpl(ClientCommunication aCommLayer, String aUserName, String aPassword, TaskResultInit aData, 
                         MTextOptions aOptions, Properties originalConfiguration, boolean usingSSO, boolean autoLogin) {
    // This constructor always passes non-null caches, so the null branches only apply to direct
    // callers of the other constructor.
    this(aCommLayer, aUserName, aPassword, aData, aOptions, originalConfiguration, new ResourceProviderCaches(), usingSSO, autoLogin, new UserCaches());
  }

  /**
   * Method to create the ConfigurationFactory during initialization.
   * @return A new ConfigurationFactory.
   */
  @Override
  protected ConfigurationFactory createConfigurationFactory() {
    return new ConfigurationFactoryImpl();
  }

  /** 
   * Creates a new server job.
   * @return A new server job.
   * @throws MTextInstanceClosedException If instance is already closed.
   */
  public ServerJob createJob() throws MTextInstanceClosedException {
    // Throws before a job is created, so no job ever refers to a closed instance.
    checkInstanceClosed();
    return new ServerJobImpl(this);
  }
  
  /**
   * Sets the pristine inner resource provider. It is used by
   * {@link #decorateResourceProvider(ResourceProviderDecorator)} and
   * {@link #getUndecoratedProvider()} instead of the internal provider.
   * @param rp The inner non-decorated resource provider.
   */
  public void injectPristineResourceProvider(IResourceProvider rp) {
    // Takes effect only at the next decorateResourceProvider call; mDecoratedProvider is not
    // changed here. Passing null makes both methods fall back to mResourceProvider.
    mPristineResourceProvider = rp;
  }
	
  /**
   * Resource provider this instance works on, possibly decorated via
   * {@link #decorateResourceProvider(ResourceProviderDecorator)}.
   * @return Resource provider to use.
   */
  @Override
  public IResourceProvider getInternalResourceProvider() {
    return mDecoratedProvider;
  }

  /**
   * Decorate the resource provider returned by {@link #getInternalResourceProvider()}.
   * The decoration is applied on the internal provider or on the
   * provider injected via {@link #injectPristineResourceProvider(IResourceProvider)}.
   * 
   * @param decorator The decoration to apply.
   */
  public void decorateResourceProvider(ResourceProviderDecorator decorator) {
    // Each call decorates the pristine provider afresh, so decorations do not stack: a second call
    // replaces the first. The chosen provider must be a ResourceProviderDecorator, or the cast
    // throws ClassCastException.
    ResourceProviderDecorator rpToBeDecorated = mPristineResourceProvider != null
      ? (ResourceProviderDecorator)mPristineResourceProvider
      : (ResourceProviderDecorator)mResourceProvider;
    mDecoratedProvider = ResourceProviderDecorator.decorate(decorator, rpToBeDecorated, ResourceProviderDecorator.DecorateMode.FIRST);
  }
  
  /**
   * Restore the resource provider as it was before the first {@link #decorateResourceProvider(ResourceProviderDecorator)} call.
   */
  public void restoreUndecoratedProvider() {
    // Restoring also drops any injected provider, so a later decorate call works on
    // mResourceProvider again.
    if (mPristineResourceProvider != null) {
      mPristineResourceProvider = null;
    }
    
    mDecoratedProvider = mResourceProvider;
  }
	
  /**
   * Returns the undecorated resource provider: the one injected via
   * {@link #injectPristineResourceProvider(IResourceProvider)} if any, else
   * {@link #mResourceProvider}.
   *  
   * @return The non-decorated resource provider. 
   */
  public IResourceProvider getUndecoratedProvider() {
    return mPristineResourceProvider != null ? mPristineResourceProvider : mResourceProvider;
  }

  /**
   * Get the formatter configuration.
   * @return Formatter configuration.
   * @throws ConfigurationException If error occurred while reading project info.
   */
  @Override
  public FormatterConfiguration getFormatterConfiguration() throws ConfigurationException {
    
    // Built lazily from the provider in effect at that moment. It is reset on activation change
    // and on role change, but not when the decoration changes.
    if (mFormatterConfiguration == null) {
      ResourceProviderFormatterConfigurationProvider provider =
        new ResourceProviderFormatterConfigurationProvider(getInternalResourceProvider());
	    
      provider.setSuppressServerInfoWarnings(true);
      
      mFormatterConfiguration = provider.getFormatterConfiguration();
    }
    
    return mFormatterConfiguration;
  }
    
  /**
   * Keeps the field and the timestamp provider in step; every timestamp change should go through
   * here.
   */
  private void setResourceTimestampInternal(Date timeStamp) {
    mResourceTimestamp = timeStamp; 
    mTimestampResourceProvider.setTimestamp(mResourceTimestamp);
  }
  
  /** 
   * Sets the source date of all objects associated with this server. Use null
   * to switch to latest source.
   * @param timeStamp The source date to use for all resources.
   */
  public void setResourceTimestamp(Date timeStamp) {
    // Null means "follow the last activation". The flag is cleared, so checkLocalCaches keeps
    // updating the timestamp afterwards.
    setResourceTimestampInternal(timeStamp == null ? mRefreshTimestamps.getLastActivation() : timeStamp);
    mExplicitResourceTimestamp = timeStamp != null;
  }

  /**
   * Returns the current source date of all objects associated with this server.
   * @return The source date to use for all resources.
   */
  public Date getResourceTimestamp() {
    return mResourceTimestamp;
  }
  
  /** 
   * @return Returns <code>true</code> if {@link #setResourceTimestamp(Date)} was called with a non-null timestamp. 
   */
  public boolean isExplicitResourceTimestamp() {
    return mExplicitResourceTimestamp;
  }

  /**
   * Checks the local caches and follows the last activation timestamp
   * unless a resource timestamp was set explicitly.
   */
  @Override
  protected void checkLocalCaches() {
    super.checkLocalCaches();

    if (!mExplicitResourceTimestamp) {
      Date lastActivation = mRefreshTimestamps.getLastActivation(); 
      
      // This is a reference comparison, so a new Date object holding the same time also counts as
      // a change and drops the formatter configuration read at the old timestamp.
      if (lastActivation != mResourceTimestamp) {
        mFormatterConfiguration = null;
      }
            
      // Set even when unchanged, so the timestamp provider always holds the current activation.
      setResourceTimestampInternal(lastActivation);
    }
  }

  /**
   * Drop caches that need recreation when the permissions change.
   */
  @Override
  protected void dropRoleCaches() {
    super.dropRoleCaches();

    // The formatter configuration depends on the permissions, so it must be rebuilt after they
    // change.
    mFormatterConfiguration = null;
  }
  
  /**
   * Returns the timestamp when any data of this user changed (folder / document data).
   * @return Date of last update.
   */
  public Date getLastUserUpdateTimestamp() {
    return mRefreshTimestamps.getLastUserUpdate();
  }

}
