/*
 * Loads a configuration resource through a given provider and, for five exact document names,
 * rebuilds its configuration source from normalised XML. It first looks up an optional
 * server-specific properties file next to the document. For the MText name with a server name set,
 * it also looks up an optional server-specific configuration and merges it with the main document.
 * Any companion resource that is found records the main document in its referenced-by list.
 * checkReferencedBy repeats the same lookups without rebuilding anything, and
 * ConfigurationResourceProvider uses its result to decide whether an already parsed configuration
 * can be returned as is.
 */
package de.dorrevia.mtext.docstore.provider;

import de.dorrevia.mtext.resource.ConfigurationResourceUtils;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.IConfigurationResource;
import de.dorrevia.mtext.resource.IReferencableResource;
import de.dorrevia.mtext.resource.IResource;
import de.dorrevia.mtext.resource.ResourceReferencedBy;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.dom.DOMUtils;
import de.dorrevia.mtext.util.misc.DefaultContextFactory;
import de.dorrevia.util.context.Context;
import de.dorrevia.util.context.ContextException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Properties;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class ConfigurationMerger {

  /**
   * Single-element section paths passed as contextPath to the normaliser; getContextPath maps each
   * recognised document name to one of them.
   */
  private static final String[] DEFAULT_MTEXT_CONTEXT_SECTION_PATH = { "MTextConfigParams" };
  private static final String[] DEFAULT_MOMS_CONTEXT_SECTION_PATH = { "M/OMS" };
  private static final String[] DEFAULT_MOMS_MDO_CONTEXT_SECTION_PATH = { "MOmsDoConfigParams" };
  private static final String[] DEFAULT_MOMS_MDO_PROVIDERS_CONTEXT_SECTION_PATH = { "MOmsDoProvidersConfigParams" };
  private static final String[] DEFAULT_MOMS_MDO_CUSTOMVIEW_CONTEXT_SECTION_PATH = { "MOmsDoCustomViewConfigParams" };

  /**
   * Chosen by getConfigType from the exact document name; loadConfiguration only rebuilds when
   * this and getContextPath are both non-null.
   */
  private enum CONFIG_TYPE {
    MTEXT, MOMS, MOMS_MDO, MOMS_MDO_PROVIDERS, MOMS_MDO_CUSTOMVIEW
  }

  private String mDatabaseServerName;
  private boolean mEliminateNamespaces = false;
  /**
   * When false, the normalised or merged document is still built, but the resource's configuration
   * source is left untouched.
   */
  private boolean mSetConfigurationSource = true;

  public ConfigurationMerger(String databaseServerName, boolean eliminateNamespaces) {
    this(databaseServerName, eliminateNamespaces, true);
  }

  public ConfigurationMerger(String databaseServerName, boolean eliminateNamespaces, boolean setConfigurationSource) {
    super();

    mDatabaseServerName = databaseServerName;
    mEliminateNamespaces = eliminateNamespaces;
    mSetConfigurationSource = setConfigurationSource;
  }

  public IResource loadConfiguration(FolderName base, DocumentName name, String password, Date validAt,
      IResourceProvider resourceProvider) throws ProviderException {
    return loadConfiguration(base, name, password, validAt, resourceProvider, null);
  }

  /**
   * A non-null doc becomes the target of the merge or normalisation instead of a freshly created
   * document. The password and validAt are passed unchanged to every load made here.
   */
  public IResource loadConfiguration(FolderName base, DocumentName name, String password, Date validAt,
      IResourceProvider resourceProvider, Document doc) throws ProviderException {
    // The cast requires the provider to return an IConfigurationResource for CONFIGURATION
    // requests.
    IConfigurationResource config = (IConfigurationResource) resourceProvider.loadResource(base, name,
        ResourceType.CONFIGURATION, password, validAt, null);

    long version = config.getVersionNumber();
    Date validSince = config.getValidSince();

    String documentName = name.getName();
    // For example, "mtext.conf.xml" becomes "mtext.conf" and then "mtext.conf.properties".
    String documentPropertyName = removeExtension(documentName) + ".properties";

    String[] contextPath = getContextPath(documentName);
    CONFIG_TYPE confType = getConfigType(documentName);
    // Any other document name skips everything below and returns the loaded resource unchanged.
    if (confType != null && contextPath != null) {
      // Namespaces are only ever eliminated for MTEXT; the four MOMS kinds always get false,
      // whatever the field says.
      boolean eliminateNamespaces = CONFIG_TYPE.MOMS_MDO_CUSTOMVIEW.equals(confType)
          || CONFIG_TYPE.MOMS_MDO_PROVIDERS.equals(confType) || CONFIG_TYPE.MOMS_MDO.equals(confType)
          || CONFIG_TYPE.MOMS.equals(confType) ? false : mEliminateNamespaces;

      Properties serverProperties = null;
      IResource serverPropertiesResource = null;

      // The companion properties file is looked up in the same folder as the main document, under
      // a name derived from the server name.
      String serverPropName = ConfigurationResourceUtils.getServerSpecificConfigFileName(mDatabaseServerName,
          documentPropertyName);
      try {
        DocumentName serverpropDocumentName = new DocumentName(name.getFolderName(), serverPropName);
        serverPropertiesResource = resourceProvider.loadResource(base, serverpropDocumentName, ResourceType.PROPERTIES,
            password, validAt, null);
        // The main document is added to the referenced-by list only once, so repeated loads do not
        // duplicate the entry; checkReferencedBy reads the same list.
        if (serverPropertiesResource instanceof IReferencableResource) {
          ResourceReferencedBy referencedBy = ((IReferencableResource) serverPropertiesResource).getReferencedBy();
          if (!referencedBy.contains(name)) {
            referencedBy.addReferencedBy(name);
          }
        }

        // Assumes the properties resource exposes a StreamSource.
        InputStream stream = ((StreamSource) serverPropertiesResource.getSource()).getInputStream();

        // The companion's version and validSince win when they are newer. For example, config
        // version 3 with properties version 5 gives version 5.
        if (serverPropertiesResource.getVersionNumber() > version
            || (validSince != null && serverPropertiesResource.getValidSince().after(validSince))) {
          version = serverPropertiesResource.getVersionNumber();
          validSince = serverPropertiesResource.getValidSince();
        }

        // The stream is closed even if load fails. An IOException is then swallowed below, so
        // serverProperties stays null and no half-read properties reach the normaliser.
        Properties properties = new Properties();
        try {
          properties.load(stream);
        } finally {
          stream.close();
        }
        serverProperties = properties;
      } catch (ResourceNotFoundException e) {
        // server specific properties are optional
      } catch (IOException e) {
        // unreadable server specific properties are ignored
      }

      switch (confType) {
      case MTEXT: {
        IResource serverConfig = null;
        // The server-specific MText configuration is only sought when a server name is set,
        // whereas the properties lookup above always runs.
        if (!StringUtilities.isEmpty(mDatabaseServerName)) {
          String serverConfName = ConfigurationResourceUtils.getServerSpecificConfigFileName(mDatabaseServerName,
              documentName);
          try {
            serverConfig = resourceProvider.loadResource(base, new DocumentName(name.getFolderName(), serverConfName),
                ResourceType.CONFIGURATION, password, validAt, null);
            if (serverConfig instanceof IReferencableResource) {
              ResourceReferencedBy referencedBy = ((IReferencableResource) serverConfig).getReferencedBy();
              if (!referencedBy.contains(name)) {
                referencedBy.addReferencedBy(name);
              }
            }
          } catch (ResourceNotFoundException e) {
            // server specific configuration is optional
          }
        }

        IResource resultConfig;
        // With a server configuration, both documents are normalised with the same context,
        // section path and properties, then merged into a single target.
        if (serverConfig != null) {
          try {
            Context context = DefaultContextFactory.getInstance();

            Source configSource = config.getOriginalSource();
            Document confDocument = DOMUtils.normalizeConfigurationDocument((StreamSource) configSource, context,
                contextPath, serverProperties, eliminateNamespaces);
            Source serverConfigSource = serverConfig.getSource();
            Document serverConfDocument = DOMUtils.normalizeConfigurationDocument((StreamSource) serverConfigSource,
                context, contextPath, serverProperties, eliminateNamespaces);

            Document mergedDocument;
            if (doc != null) {
              mergedDocument = doc;
            } else {
              mergedDocument = DOMUtils.createNewDocument();
            }

            // The main document and the server document are merged into mergedDocument, which is
            // either the caller's doc or a new one.
            DOMUtils.mergeMTextConfigurations(confDocument, serverConfDocument, mergedDocument, null);

            if (mSetConfigurationSource) {
              config.setConfigurationSource(new DOMSource(mergedDocument));
            }
            // The caller always gets the main config object back, whether or not its source was
            // replaced.
            resultConfig = config;
          } catch (ContextException e) {
            throw new ProviderException(e);
          } catch (SAXException e) {
            throw new ProviderException(e);
          } catch (IOException e) {
            throw new ProviderException(e);
          } catch (DOMException e) {
            throw new ProviderException(e);
          } catch (TransformerConfigurationException e) {
            throw new ProviderException(e);
          }
        }
        else {
          // Without a server configuration, MText takes the same single-document path as the MOMS
          // kinds.
          resultConfig = simpleNormalizeDocument(name, config, contextPath, serverProperties, version, validSince, doc, eliminateNamespaces);
        }
        return resultConfig;

      }
      case MOMS:
      case MOMS_MDO:
      case MOMS_MDO_PROVIDERS:
      case MOMS_MDO_CUSTOMVIEW: {
        IResource resultConfig = simpleNormalizeDocument(name, config, contextPath, serverProperties, version, validSince, doc, eliminateNamespaces);
        return resultConfig;
      }
      default:
        return resourceProvider.loadResource(base, name, ResourceType.GENERIC, password, validAt, null);
      }

    }

    return config;
  }

  /**
   * Normalises only the main document's original source, using the server properties and the
   * optional target doc, and returns the same config instance.
   */
  private IResource simpleNormalizeDocument(DocumentName name, IConfigurationResource config,
      String[] contextPath, Properties serverProperties, long version, Date validSince, Document doc,
      boolean eliminateNamespaces) throws ProviderException {
    Source source = config.getOriginalSource();
    try {
      Context context = DefaultContextFactory.getInstance();

      Document normalized = DOMUtils.normalizeConfigurationDocument((StreamSource) source, context, contextPath,
          serverProperties, eliminateNamespaces, doc);
      if (mSetConfigurationSource) {
        config.setConfigurationSource(new DOMSource(normalized));
      }
      
      return config;

    }
    catch (IOException e) {
      throw new ProviderException(e);
    }
    catch (SAXException e) {
      throw new ProviderException(e);
    }
    catch (TransformerConfigurationException e) {
      throw new ProviderException(e);
    }
    catch (ContextException e) {
      throw new ProviderException(e);
    }
  }

  /**
   * Cuts at the last dot only when that dot is not the first character. "mtext.conf.xml" gives
   * "mtext.conf", while ".hidden" and "noext" come back unchanged.
   */
  protected static String removeExtension(String fileName) {
    int separatorPos = fileName.lastIndexOf('.');
    String result = fileName;
    if (separatorPos > 0) {
      result = fileName.substring(0, separatorPos);
    }

    return result;
  }

  public String getDatabaseServerName() {
    return mDatabaseServerName;
  }

  public void setDatabaseServerName(String databaseServerName) {
    mDatabaseServerName = databaseServerName;
  }

  public boolean isEliminateNamespaces() {
    return mEliminateNamespaces;
  }

  public void setEliminateNamespaces(boolean eliminateNamespaces) {
    mEliminateNamespaces = eliminateNamespaces;
  }


  /**
   * Returns false only when this call had to add the config's name to a companion's referenced-by
   * list. Because the link is added as a side effect, a second call for the same state returns
   * true. Unrecognised names, missing or non-referencable companions, and existing links all yield
   * true.
   */
  public boolean checkReferencedBy(IConfigurationResource config, IResourceProvider resourceProvider, FolderName base,
      String password, Date validAt) throws ProviderException {
    DocumentName name = config.getName();
    String documentName = name.getName();
    String documentPropertyName = removeExtension(documentName) + ".properties";

    CONFIG_TYPE confType = getConfigType(documentName);
    if (confType == null) {
      return true;
    }

    IResource serverPropertiesResource = null;

    String pserverPropName = ConfigurationResourceUtils.getServerSpecificConfigFileName(mDatabaseServerName,
        documentPropertyName);

    DocumentName serverPropDocumentName = new DocumentName(name.getFolderName(), pserverPropName);
    try {
      serverPropertiesResource = resourceProvider.loadResource(base, serverPropDocumentName, ResourceType.PROPERTIES,
          password, validAt, null);
      if (serverPropertiesResource instanceof IReferencableResource) {
        ResourceReferencedBy referencedBy = ((IReferencableResource) serverPropertiesResource).getReferencedBy();
        if (!referencedBy.contains(name)) {
          referencedBy.addReferencedBy(name);
          // Returns on the first new link, so the MText server configuration is not examined in
          // that same call.
          return false;
        }
      }
    } catch (ResourceNotFoundException e) {
      // server specific properties are optional
    }

    switch (confType) {
    case MTEXT: {
      // Only MText with a non-empty server name has a second companion to check; every other path
      // ends in true.
      if (!StringUtilities.isEmpty(mDatabaseServerName)) {
        String serverConfName = ConfigurationResourceUtils.getServerSpecificConfigFileName(mDatabaseServerName,
            documentName);
        try {
          IResource serverConfig = resourceProvider.loadResource(base,
              new DocumentName(name.getFolderName(), serverConfName), ResourceType.CONFIGURATION, password, validAt,
              null);
          if (serverConfig instanceof IReferencableResource) {
            ResourceReferencedBy referencedBy = ((IReferencableResource) serverConfig).getReferencedBy();
            if (!referencedBy.contains(name)) {
              referencedBy.addReferencedBy(name);
              return false;
            }
            return true;
          }
          else {
            return true;
          }
        } catch (ResourceNotFoundException e) {
          return true;
        }
      }
      else {
        return true;
      }
    }
    case MOMS:
    case MOMS_MDO:
    case MOMS_MDO_PROVIDERS:
    case MOMS_MDO_CUSTOMVIEW: {
      return true;
    }
    default:
      return true;
    }
  }

  /**
   * Exact, case-sensitive comparison with the full name; for example, "Mtext.conf.xml" gives null.
   */
  private CONFIG_TYPE getConfigType(String documentName) {
    if ("mtext.conf.xml".equals(documentName)) {
      return CONFIG_TYPE.MTEXT;
    }
    if ("moms.conf.xml".equals(documentName)) {
      return CONFIG_TYPE.MOMS;
    }
    if ("moms.mdo.conf.xml".equals(documentName)) {
      return CONFIG_TYPE.MOMS_MDO;
    }
    if ("moms.mdo.providers.conf.xml".equals(documentName)) {
      return CONFIG_TYPE.MOMS_MDO_PROVIDERS;
    }
    if ("moms.mdo.customview.conf.xml".equals(documentName)) {
      return CONFIG_TYPE.MOMS_MDO_CUSTOMVIEW;
    }
    return null;
  }

  /**
   * Must list the same five names as getConfigType, or loadConfiguration treats the document as
   * unrecognised.
   */
  private String[] getContextPath(String documentName) {
    if ("mtext.conf.xml".equals(documentName)) {
      return DEFAULT_MTEXT_CONTEXT_SECTION_PATH;
    }
    if ("moms.conf.xml".equals(documentName)) {
      return DEFAULT_MOMS_CONTEXT_SECTION_PATH;
    }
    if ("moms.mdo.conf.xml".equals(documentName)) {
      return DEFAULT_MOMS_MDO_CONTEXT_SECTION_PATH;
    }
    if ("moms.mdo.providers.conf.xml".equals(documentName)) {
      return DEFAULT_MOMS_MDO_PROVIDERS_CONTEXT_SECTION_PATH;
    }
    if ("moms.mdo.customview.conf.xml".equals(documentName)) {
      return DEFAULT_MOMS_MDO_CUSTOMVIEW_CONTEXT_SECTION_PATH;
    }
    return null;
  }

}
