/*
 * Decorates another resource provider so that configuration requests go through a
 * ConfigurationMerger, while every other resource type is passed straight through. Names ending in
 * "mtext.conf.properties" return the server-specific properties file directly. Other configuration
 * names are loaded from the decorated provider; a parsed one is reused when checkReferencedBy
 * reports no new link, and otherwise the merger rebuilds it. The server name lives both here and
 * in the merger, and setDatabaseServerName updates both.
 */
package de.dorrevia.mtext.docstore.provider;

import de.dorrevia.mtext.resource.ConfigurationResourceUtils;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.IConfigurationResource;
import de.dorrevia.mtext.resource.IResource;
import de.dorrevia.mtext.resource.ResourceType;

import java.util.Date;

public class ConfigurationResourceProvider extends ResourceProviderDecorator {

  private final ConfigurationMerger mConfigurationMerger;

  private String mDatabaseServerName;

  public ConfigurationResourceProvider(IResourceProvider decorated, String databaseServerName) {
    super(decorated);

    // With true here, namespaces are removed only for mtext.conf.xml, because the merger forces
    // false for the MOMS kinds.
    mConfigurationMerger = new ConfigurationMerger(databaseServerName, true);

    setDatabaseServerName(databaseServerName);
  }

  @Override
  public IResource loadResource(FolderName base, DocumentName name, ResourceType resourceType, String password,
      Date validAt, String versionHash) throws ProviderException {
    if (resourceType.equals(ResourceType.CONFIGURATION)) {
      // This check comes first, so properties-named CONFIGURATION requests never reach the merger.
      if (name.getName().endsWith("mtext.conf.properties")) {
        return loadConfigurationProperties(base, name, password, validAt, this);
      }
      return loadConfiguration(base, name, password, validAt, this);
    }
    return super.loadResource(base, name, resourceType, password, validAt, versionHash);
  }

  /**
   * Missing properties yield null rather than an exception. For example, "mtext.conf.properties"
   * has its extension removed and re-added, which gives the same name, and that name is then
   * turned into its server-specific form.
   */
  private IResource loadConfigurationProperties(FolderName base, DocumentName name, String password, Date validAt,
      ConfigurationResourceProvider configurationResourceProvider) throws ProviderException {
    String documentName = name.getName();
    String documentPropertyName = ConfigurationMerger.removeExtension(documentName) + ".properties";

    IResource serverPropertiesResource = null;

    // A name already ending in "-mtext.conf.properties" is used as it is; any other name is
    // converted to its server-specific form.
    String pserverPropName = documentPropertyName.endsWith("-mtext.conf.properties") ? documentPropertyName
        : ConfigurationResourceUtils.getServerSpecificConfigFileName(mDatabaseServerName, documentPropertyName);
    try {
      DocumentName serverpropDocumentName = new DocumentName(name.getFolderName(), pserverPropName);
      serverPropertiesResource = super.loadResource(base, serverpropDocumentName, ResourceType.PROPERTIES, password,
          validAt, null);
    } catch (ResourceNotFoundException e) {
      // missing properties yield null
    }
    return serverPropertiesResource;
  }

  private IResource loadConfiguration(FolderName base, DocumentName name, String password, Date validAt,
      IResourceProvider resourceProvider) throws ProviderException {

    // The merger is given the decorated provider, so its own CONFIGURATION loads do not re-enter
    // this class's loadResource.
    IResourceProvider decorated = getDecorated();

    // The server name is pushed to the merger again before each use, so the merger's copy matches
    // this one.
    mConfigurationMerger.setDatabaseServerName(mDatabaseServerName);
    IConfigurationResource config = (IConfigurationResource) decorated.loadResource(base, name,
        ResourceType.CONFIGURATION, password, validAt, null);
    // An already parsed configuration is reused only if no companion needed a new referenced-by
    // link. Since checkReferencedBy registers missing links itself, each new link causes one
    // rebuild.
    if (config.getParsedConfiguration() != null) {
      if (mConfigurationMerger.checkReferencedBy(config, decorated, base, password, validAt)) {
        return config;
      }
    }

    // The merger loads the configuration again from the decorated provider and returns that
    // resource, not the one loaded above.
    IResource resultConfigurationResource = mConfigurationMerger.loadConfiguration(base, name, password, validAt,
        decorated, null);
    return resultConfigurationResource;
  }

  public void setDatabaseServerName(String databaseServerName) {
    mDatabaseServerName = databaseServerName;
    mConfigurationMerger.setDatabaseServerName(databaseServerName);
  }

  public String getDatabaseServerName() {
    return mDatabaseServerName;
  }

}
