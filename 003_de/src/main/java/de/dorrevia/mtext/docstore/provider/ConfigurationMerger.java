/*
 * Loads a configuration resource through an IResourceProvider and, for five fixed document names,
 * replaces its configuration source with a normalized DOM document; other names come back
 * unchanged. The main mtext configuration is also merged with a server-specific variant when one
 * exists, while the M/OMS documents are only normalized. Before that, server-specific properties
 * named after the document and the database server are loaded and passed into normalization. Each
 * server resource that is found gets the base document added to its referenced-by list, and
 * checkReferencedBy repeats these lookups without normalizing, to report whether such a
 * back-reference was still missing.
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
     * Each constant matches exactly one document name in getConfigType; a name without a constant
     * is returned by loadConfiguration without any normalization.
     */
    private enum CONFIG_TYPE {
        MTEXT, MOMS, MOMS_MDO, MOMS_MDO_PROVIDERS, MOMS_MDO_CUSTOMVIEW
    }

    private String mDatabaseServerName;
    private boolean mEliminateNamespaces = false;
    /**
     * When false, the normalized or merged document is still built but not stored on the resource,
     * so the resource keeps whatever configuration source it already had.
     */
    private boolean mSetConfigurationSource = true;

    /**
     * Delegates with setConfigurationSource set to true, so results are always written back to the
     * resource.
     */
    public ConfigurationMerger(String databaseServerName, boolean eliminateNamespaces) {
        this(databaseServerName, eliminateNamespaces, true);
    }

    /**
     * Konstruktor fuer den Merger
     *
     * @param databaseServerName
     *            Der Name des Servers, der verwendet wird
     * @param eliminateNamespaces
     *            True, wenn die Namespaces aus dem Konfigurationsdokument entfernt werden sollen
     * @param setConfigurationSource
     *            False, wenn die ConfigurationSource der Resource nicht gesetzt werden soll. Muss
     *            dann aber vorher gesetzt worden sein
     */
    public ConfigurationMerger(String databaseServerName, boolean eliminateNamespaces, boolean setConfigurationSource) {
        this.mDatabaseServerName = databaseServerName;
        this.mEliminateNamespaces = eliminateNamespaces;
        this.mSetConfigurationSource = setConfigurationSource;
    }

    /**
     * One-element section paths handed to DOMUtils.normalizeConfigurationDocument; getContextPath
     * picks them from the same five names as getConfigType, so both lookups are null or non-null
     * together.
     */
    private static final String[] DEFAULT_MTEXT_CONTEXT_SECTION_PATH = {"MTextConfigParams"};
    private static final String[] DEFAULT_MOMS_CONTEXT_SECTION_PATH = {"M/OMS"};
    private static final String[] DEFAULT_MOMS_MDO_CONTEXT_SECTION_PATH = {"MOmsDoConfigParams"};
    private static final String[] DEFAULT_MOMS_MDO_PROVIDERS_CONTEXT_SECTION_PATH = {"MOmsDoProvidersConfigParams"};
    private static final String[] DEFAULT_MOMS_MDO_CUSTOMVIEW_CONTEXT_SECTION_PATH = {"MOmsDoCustomViewConfigParams"};

    /**
     * Passes a null target document, so the mtext merge builds into a new DOM document.
     */
    public IResource loadConfiguration(FolderName base, DocumentName name, String password, Date validAt,
            IResourceProvider resourceProvider) throws ProviderException {
        return loadConfiguration(base, name, password, validAt, resourceProvider, null);
    }

    /**
     * A non-null doc is used as the target of the merge or normalization instead of a new
     * document.
     */
    public IResource loadConfiguration(FolderName base, DocumentName name, String password, Date validAt,
            IResourceProvider resourceProvider, Document doc) throws ProviderException {

        // The cast relies on the provider returning an IConfigurationResource for
        // ResourceType.CONFIGURATION; failures of this first load are not caught and reach the
        // caller.
        IConfigurationResource config = (IConfigurationResource) resourceProvider.loadResource(base, name, ResourceType.CONFIGURATION, password, validAt, null);

        long version = config.getVersionNumber();
        Date validSince = config.getValidSince();

        String documentName = name.getName();
        // For "mtext.conf.xml" removeExtension gives "mtext.conf", so the properties name is
        // "mtext.conf.properties".
        String documentPropertyName = removeExtension(documentName) + ".properties";

        String[] contextPath = getContextPath(documentName);
        CONFIG_TYPE confType = getConfigType(documentName);

        // Unknown names return here, before any server properties are loaded or references
        // registered.
        if (confType == null || contextPath == null) {
            return config;
        }

        // A local copy, so forcing false for the M/OMS types does not change the field for later
        // calls.
        boolean eliminateNamespaces = mEliminateNamespaces;
        if (CONFIG_TYPE.MOMS_MDO_CUSTOMVIEW.equals(confType) || CONFIG_TYPE.MOMS_MDO_PROVIDERS.equals(confType) ||
                CONFIG_TYPE.MOMS_MDO.equals(confType) || CONFIG_TYPE.MOMS.equals(confType)) {
            // diese Konfigurationsdateien werden nicht gemerged, sondern nur normalisiert, daher keine
            // Namespaces entfernen
            eliminateNamespaces = false;
        }

        Properties serverProperties = null;
        // Laden der serverspezifischen Properties
        IResource serverPropertiesResource = null;
        // The properties name is derived from the server name the same way as in
        // checkReferencedBy, so both methods look up the same resource.
        String serverPropName = ConfigurationResourceUtils.getServerSpecificConfigFileName(mDatabaseServerName,
                documentPropertyName);
        try {
            DocumentName serverpropDocumentName = new DocumentName(name.getFolderName(), serverPropName);
            serverPropertiesResource = resourceProvider.loadResource(base, serverpropDocumentName,
                    ResourceType.PROPERTIES, password, validAt, null);
            // The contains check keeps repeated loads from adding the base document name more than
            // once.
            if (serverPropertiesResource instanceof IReferencableResource) {
                ResourceReferencedBy referencedBy = ((IReferencableResource) serverPropertiesResource).getReferencedBy();
                if (!referencedBy.contains(name)) {
                    referencedBy.addReferencedBy(name);
                }
            }

            // Assumes the properties resource delivers a StreamSource; another Source type fails
            // with ClassCastException, which is not caught below.
            InputStream stream = ((StreamSource) serverPropertiesResource.getSource()).getInputStream();

            // Pruefen auf neuere Version
            if (serverPropertiesResource.getVersionNumber() > version || (validSince != null
                    && serverPropertiesResource.getValidSince().after(validSince))) {
                version = serverPropertiesResource.getVersionNumber();
                validSince = serverPropertiesResource.getValidSince();
            }

            Properties properties = new Properties();
            // The finally block closes the stream even when load fails; the IOException is then
            // caught below and serverProperties stays null.
            try {
                properties.load(stream);
            } finally {
                stream.close();
            }

            // Set only after a full load, so a missing properties resource or a read error leaves
            // serverProperties null and normalization runs without server properties.
            serverProperties = properties;


        } catch (ResourceNotFoundException e) {
        } catch (IOException e) {
        }

        IResource resultConfig;

        switch (confType) {
            case MTEXT: {
                // Laden der serverspezifischen Konfiguration
                IResource serverConfig = null;
                // With an empty server name no server configuration is looked up, and the document
                // takes the simple normalization path.
                if (!StringUtilities.isEmpty(mDatabaseServerName)) {
                    String serverConfName = ConfigurationResourceUtils.getServerSpecificConfigFileName(
                            mDatabaseServerName, documentName);
                    try {
                        // A missing server configuration is swallowed and leaves serverConfig
                        // null, which also leads to simple normalization.
                        serverConfig = resourceProvider.loadResource(base, new DocumentName(name.getFolderName(),
                                serverConfName), ResourceType.CONFIGURATION, password, validAt, null);

                        if (serverConfig instanceof IReferencableResource) {
                            ResourceReferencedBy referencedBy = ((IReferencableResource) serverConfig).getReferencedBy();
                            if (!referencedBy.contains(name)) {
                                referencedBy.addReferencedBy(name);
                            }
                        }

                    } catch (ResourceNotFoundException e) {
                    }
                }

                if (serverConfig != null) {
                    try {
                        Context context = DefaultContextFactory.getInstance();

                        // The base is read from its original source, the server variant from
                        // getSource; both are cast to StreamSource before normalization.
                        Source configSource = config.getOriginalSource();
                        Document confDocument = DOMUtils.normalizeConfigurationDocument(
                                (StreamSource) configSource,
                                context, contextPath, serverProperties, eliminateNamespaces);

                        // The server variant is normalized with the same context, section path,
                        // properties and namespace setting as the base, so both documents have the
                        // same shape for the merge.
                        Source serverConfigSource = serverConfig.getSource();
                        Document serverConfDocument = DOMUtils.normalizeConfigurationDocument(
                                (StreamSource) serverConfigSource,
                                context, contextPath, serverProperties, eliminateNamespaces);

                        Document mergedDocument;
                        if (doc != null) {
                            mergedDocument = doc;
                        } else {
                            mergedDocument = DOMUtils.createNewDocument();
                        }
                        // Merges the normalized base and server documents into mergedDocument; the
                        // last argument is passed as null.
                        DOMUtils.mergeMTextConfigurations(confDocument, serverConfDocument, mergedDocument, null);

                        // If the flag is false the merged document is dropped and config is
                        // returned with its earlier configuration source.
                        if (mSetConfigurationSource) {
                            config.setConfigurationSource(new DOMSource(mergedDocument));
                        }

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
                } else {
                    // Without a server configuration the mtext document is handled exactly like
                    // the M/OMS documents.
                    resultConfig = simpleNormalizeDocument(name, config, contextPath, serverProperties, version,
                            validSince, doc, eliminateNamespaces);
                }
                break;
            }
            case MOMS:
            case MOMS_MDO:
            case MOMS_MDO_PROVIDERS:
            case MOMS_MDO_CUSTOMVIEW: {
                resultConfig = simpleNormalizeDocument(name, config, contextPath, serverProperties, version, validSince,
                        doc, eliminateNamespaces);
                break;
            }
            // Every current constant has its own case and a null type returned earlier, so only a
            // constant without a case lands here; the document is then reloaded as GENERIC instead
            // of using config.
            default: {
                return resourceProvider.loadResource(base, name, ResourceType.GENERIC, password, validAt, null);
            }
        }

        return resultConfig;
    }

    /**
     * Normalizes the base document's original source with the given section path and properties,
     * writing into doc when given, and stores the result on config when mSetConfigurationSource is
     * true.
     */
    private IResource simpleNormalizeDocument(DocumentName name, IConfigurationResource config, String[] contextPath,
            Properties serverProperties, long version, Date validSince, Document doc, boolean eliminateNamespaces) throws ProviderException {
        Source source = config.getOriginalSource();
        try {
            Context context = DefaultContextFactory.getInstance();

            // The cast requires the original source to be a StreamSource; any other Source type
            // throws ClassCastException, which none of the catches below handle.
            StreamSource streamSource = (StreamSource) source;
            Document normalized = DOMUtils.normalizeConfigurationDocument(streamSource,
                    context, contextPath, serverProperties, eliminateNamespaces, doc);
            if (mSetConfigurationSource) {
                config.setConfigurationSource(new DOMSource(normalized));
            }
            return config;
        } catch (IOException e) {
            throw new ProviderException(e);
        } catch (SAXException e) {
            throw new ProviderException(e);
        } catch (TransformerConfigurationException e) {
            throw new ProviderException(e);
        } catch (ContextException e) {
            throw new ProviderException(e);
        }
    }

    /**
     * Cuts at the last dot only when it is not at position 0: "moms.conf.xml" gives "moms.conf",
     * while "mtext" and ".properties" stay unchanged.
     */
    protected static String removeExtension(String fileName) {
        String result;

        int separatorPos;

        separatorPos = fileName.lastIndexOf('.');
        if (separatorPos > 0) {
            result = fileName.substring(0, separatorPos);
        } else {
            result = fileName;
        }

        return result;
    }

    public String getDatabaseServerName() {
        return mDatabaseServerName;
    }

    /**
     * The new name takes effect on the next loadConfiguration or checkReferencedBy call, changing
     * which server resources are looked up.
     */
    public void setDatabaseServerName(String databaseServerName) {
        mDatabaseServerName = databaseServerName;
    }

    public boolean isEliminateNamespaces() {
        return mEliminateNamespaces;
    }

    /**
     * Only affects the mtext document; the M/OMS types always run with namespace elimination
     * switched off.
     */
    public void setEliminateNamespaces(boolean eliminateNamespaces) {
        this.mEliminateNamespaces = eliminateNamespaces;
    }

    /**
     * Returns false when it had to add the configuration's name to a server resource's
     * referenced-by list, true when nothing was missing or nothing could be found; at most one
     * reference is added per call, because a missing properties reference returns before the
     * server configuration is checked.
     */
    public boolean checkReferencedBy(IConfigurationResource config, IResourceProvider resourceProvider, FolderName base,
            String password, Date validAt) throws ProviderException {
        DocumentName name = config.getName();
        String documentName = name.getName();
        String documentPropertyName = removeExtension(documentName) + ".properties";

        // Prüfen, ob überhaupt am Dateinamen erkennbar, welche Art von Konfigurationsdatei das ist
        CONFIG_TYPE confType = getConfigType(documentName);
        // A name that is not one of the five configuration documents has no server resources to
        // register, so it counts as consistent.
        if (confType == null) {
            return true;
        }

        // Laden der serverspezifischen Properties
        IResource serverPropertiesResource = null;
        String serverPropName = ConfigurationResourceUtils.getServerSpecificConfigFileName(mDatabaseServerName,
                documentPropertyName);
        DocumentName serverPropDocumentName = new DocumentName(name.getFolderName(), serverPropName);

        try {
            serverPropertiesResource = resourceProvider.loadResource(base, serverPropDocumentName,
                    ResourceType.PROPERTIES, password, validAt, null);

            if (serverPropertiesResource instanceof IReferencableResource) {
                ResourceReferencedBy referencedBy = ((IReferencableResource) serverPropertiesResource).getReferencedBy();
                if (!referencedBy.contains(name)) {
                    referencedBy.addReferencedBy(name);
                    // Returns at once, so for an mtext document the server configuration is only
                    // checked on a later call.
                    return false;
                }
            }
        } catch (ResourceNotFoundException e) {
        }

        // Prüfen, ob es sich um die MTEXT-Konfigurationsdatei handelt
        if (CONFIG_TYPE.MTEXT.equals(confType) && !StringUtilities.isEmpty(mDatabaseServerName)) {
            String serverConfName = ConfigurationResourceUtils.getServerSpecificConfigFileName(mDatabaseServerName,
                    documentName);
            try {
                IResource serverConfig = resourceProvider.loadResource(base, new DocumentName(name.getFolderName(),
                        serverConfName), ResourceType.CONFIGURATION, password, validAt, null);
                // A server configuration that cannot hold references is treated as consistent.
                if (!(serverConfig instanceof IReferencableResource)) {
                    return true;
                }

                ResourceReferencedBy referencedBy = ((IReferencableResource) serverConfig).getReferencedBy();
                if (referencedBy.contains(name)) {
                    return true;
                }
                // Registers the missing reference and reports false, matching the registration
                // loadConfiguration performs.
                referencedBy.addReferencedBy(name);
                return false;
            } catch (ResourceNotFoundException e) {
                return true;
            }
        }
        // Wenn nicht MTEXT-Konfigurationsdatei, dann true
        return true;
    }

    /**
     * Matches the bare document name exactly and case-sensitively; any other spelling or
     * capitalization yields null.
     */
    private CONFIG_TYPE getConfigType(String documentName) {
        if ("mtext.conf.xml".equals(documentName)) {
            return CONFIG_TYPE.MTEXT;
        } else if ("moms.conf.xml".equals(documentName)) {
            return CONFIG_TYPE.MOMS;
        } else if ("moms.mdo.conf.xml".equals(documentName)) {
            return CONFIG_TYPE.MOMS_MDO;
        } else if ("moms.mdo.providers.conf.xml".equals(documentName)) {
            return CONFIG_TYPE.MOMS_MDO_PROVIDERS;
        } else if ("moms.mdo.customview.conf.xml".equals(documentName)) {
            return CONFIG_TYPE.MOMS_MDO_CUSTOMVIEW;
        }
        return null;
    }

    /**
     * Returns the shared static arrays, so callers must not modify them or later lookups would see
     * the change.
     */
    private String[] getContextPath(String documentName) {
        if ("mtext.conf.xml".equals(documentName)) {
            return DEFAULT_MTEXT_CONTEXT_SECTION_PATH;
        } else if ("moms.conf.xml".equals(documentName)) {
            return DEFAULT_MOMS_CONTEXT_SECTION_PATH;
        } else if ("moms.mdo.conf.xml".equals(documentName)) {
            return DEFAULT_MOMS_MDO_CONTEXT_SECTION_PATH;
        } else if ("moms.mdo.providers.conf.xml".equals(documentName)) {
            return DEFAULT_MOMS_MDO_PROVIDERS_CONTEXT_SECTION_PATH;
        } else if ("moms.mdo.customview.conf.xml".equals(documentName)) {
            return DEFAULT_MOMS_MDO_CUSTOMVIEW_CONTEXT_SECTION_PATH;
        }
        return null;
    }
}
