package de.dorrevia.mtext.tonic.data.script;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.tonic.data.expression.AbstractScriptable;
import de.dorrevia.mtext.tonic.data.expression.ExpressionContext;
import de.dorrevia.mtext.tonic.data.expression.Function;
import de.dorrevia.mtext.tonic.data.expression.Scriptable;
import de.dorrevia.mtext.tonic.exception.UncategorizedException;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoadPendingException;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoader;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;
import de.dorrevia.mtext.tonic.serialize.ResourceLoaderContext;
import de.dorrevia.mtext.tonic.serialize.context.Context;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SystemScriptable extends AbstractScriptable {
    public static final String DEFAULT_DESTINATION = "preview";
    public static final String SYSTEM_SCRIPTABLE_NAME = "$system";
    // $system.environment
    public static final String SYSTEM_ENVIRONMENT_SCRIPTABLE_NAME = "environment";

    public enum SystemScriptableProperties {
        PAGE_NUMBER("PageNumber"),
        DOCUMENT_PAGE_NUMBER("DocumentPageNumber"),
        DESTINATION("Destination"),
        PAGE_COUNT("PageCount"),
        DOCUMENT_PAGE_COUNT("DocumentPageCount"),
        MOMS("MOMS"),
        FIXED_DATE("FixedDate"),
        DOCUMENT_NAME("DocumentName"),
        LOGICAL_DOCUMENT_PAGE_NUMBER("LogicalDocumentPageNumber"),
        LOGICAL_DOCUMENT_PAGE_COUNT("LogicalDocumentPageCount"),
        ENVIRONMENT("environment"); // $system.environment

        private final String mName;

        SystemScriptableProperties(String name) { mName = name; }

        public String getName() { return mName; }
    }

    public static class SystemScriptableException extends UncategorizedException {
        public SystemScriptableException(String message) { super(message); }
    }

    public interface SystemPropertiesAccessListener {
        void systemDestinationAccessed(String destination);
        void systemDocumentNameAccessed(String documentName);
        void systemEnvPropertiesAccessed(String propertiesHash);
    }

    /**
     * In systems providing paging, this is where the system label system is to determine the page number.
     */
    public static interface ISystemScriptablePageNumberContext extends Context {

        /**
         * @return Number of the current page of the entire task set.
         * Return null if not able to determine the page number.
         */
        Integer getPageNumber();

        /**
         * @return Number of the current page relative to the beginning of the current document.
         * Return null if not able to determine the document page number.
         */
        Integer getDocumentPageNumber();

        /**
         * @return Number of the current page relative to the beginning
         * of the current document assumed by logical output.
         *
         * Return null if not able to determine the logical document page number.
         */
        Integer getLogicalDocumentPageNumber();
    }

    /**
     * In systems providing paging, this is where the system label system is to determine the number of pages.
     */
    public static interface ISystemScriptablePageCountContext extends Context {
        /**
         * @return Number of pages of the entire task set.
         * Return null if not able to determine the page count.
         */
        Integer getPageCount();

        /**
         * @return Number of pages of the current document assumed by logical output.
         * Return null if not able to determine the logical document page count.
         */
        Integer getLogigalDocumentPageCount();

        /**
         * @return Number of pages of the current document.
         * Return null if not able to determine the document page count.
         */
        Integer getDocumentPageCount();
    }

    private Properties mDynamicProperties = null;
    private Map<String, Object> mSystemPropertiesMap = new HashMap<String, Object>();
    private SystemPropertiesAccessListener mSystemPropertiesAccessListener;

    private SystemEnvironmentScriptable mEnvironment; // environment sub node

    public SystemScriptable(SystemPropertiesAccessListener systemPropertiesAccessListener) {
        mSystemPropertiesAccessListener = systemPropertiesAccessListener;
        mEnvironment = new SystemEnvironmentScriptable(systemPropertiesAccessListener);
        init();
    }

    private void init() {
        mSystemPropertiesMap.clear();

        // pointer for environment sub node
        mSystemPropertiesMap.put(SYSTEM_ENVIRONMENT_SCRIPTABLE_NAME, mEnvironment);

        SystemScriptableDestinationContext destinationContext = ContextRegistry.getInstance().get(SystemScriptableDestinationContext.class);
        if (destinationContext != null) {
            mSystemPropertiesMap.put(SystemScriptableProperties.DESTINATION.getName(), destinationContext.getDestination());
        } else {
            //always make sure, that $system.destination exists.
            mSystemPropertiesMap.put(SystemScriptableProperties.DESTINATION.getName(), DEFAULT_DESTINATION);
        }

        SystemScriptableFixedDateContext fixedDateContext = ContextRegistry.getInstance().get(SystemScriptableFixedDateContext.class);
        if (fixedDateContext != null) {
            mSystemPropertiesMap.put(SystemScriptableProperties.FIXED_DATE.getName(), fixedDateContext.getFixedDate());
        }

        // MOMS parameters
        SystemScriptableMomsContext momsContext = ContextRegistry.getInstance().get(SystemScriptableMomsContext.class);
        Map<String, String> momsParams = (momsContext == null ? Collections.<String, String>emptyMap() : momsContext.getParams());
        if (momsParams != null) {
            // Build a data node named MOMS with one child node per parameter
            de.dorrevia.mtext.tonic.data.DataNode momsDataNode = de.dorrevia.mtext.tonic.data.DataNode.builder(null).setName(SystemScriptableProperties.MOMS.getName()).build();
            for (Map.Entry<String, String> e: momsParams.entrySet()) {
                String param = e.getKey();
                String value = e.getValue();
                if (value == null) {
                    value = ""; // Means: attribute is present and has no value
                }
                de.dorrevia.mtext.tonic.data.DataNode child = de.dorrevia.mtext.tonic.data.DataNode.builder(momsDataNode).setName(param).setValue(value).build();
                momsDataNode.add(child);
            }

            mSystemPropertiesMap.put(SystemScriptableProperties.MOMS.getName(), new DataNode(momsDataNode));


        }
    }


    @Override
    public Properties getDynamicProperties() {
        if (mDynamicProperties == null) {
            mDynamicProperties = new Properties() {
                public String[] getNames() {
                    String[] docPgNumAndCntNames = { SystemScriptableProperties.PAGE_NUMBER.getName(),
                                                     SystemScriptableProperties.DOCUMENT_PAGE_NUMBER.getName(),
                                                     SystemScriptableProperties.PAGE_COUNT.getName(),
                                                     SystemScriptableProperties.DOCUMENT_PAGE_COUNT.getName(),
                                                     SystemScriptableProperties.LOGICAL_DOCUMENT_PAGE_COUNT.getName(),
                                                     SystemScriptableProperties.LOGICAL_DOCUMENT_PAGE_NUMBER.getName(),
                                                   };
                    String[] systemPropsNames = mSystemPropertiesMap.keySet().toArray(new String[mSystemPropertiesMap.keySet().size()]);
                    String[] result = new String[docPgNumAndCntNames.length + systemPropsNames.length];
                    System.arraycopy(systemPropsNames, 0, result, 0, systemPropsNames.length);
                    System.arraycopy(docPgNumAndCntNames, 0, result, systemPropsNames.length, docPgNumAndCntNames.length);
                    return result;
                }

                public Object get(Scriptable scriptable, String name) {
                    Object value = mSystemPropertiesMap.get(name);
                    if (value != null) {
                        if (SystemScriptableProperties.DESTINATION.getName().equals(name) && mSystemPropertiesAccessListener != null) {
                            mSystemPropertiesAccessListener.systemDestinationAccessed((String)value);
                        }
                    } else {
                        if (SystemScriptableProperties.DOCUMENT_NAME.getName().equals(name)) {
                            // If DocumentName wasn't found, try to retrieve it from the system scriptable document name context object.
                            SystemScriptableDocumentNameContext documentNameContext = ContextRegistry.getInstance().get(SystemScriptableDocumentNameContext.class);
                            String documentName = null;
                            if (documentNameContext != null) {
                                documentName = documentNameContext.getDocumentName();
                            }
                            // Inform listener, if registered.
                            if (mSystemPropertiesAccessListener != null) {
                                mSystemPropertiesAccessListener.systemDocumentNameAccessed(documentName);
                            }
                            // Return the DocumentName value
                            return documentName;

                        } else {
                            ISystemScriptablePageNumberContext pageContext = ContextRegistry.getInstance().get(ISystemScriptablePageNumberContext.class);
                            ISystemScriptablePageCountContext pageCountContext = ContextRegistry.getInstance().get(ISystemScriptablePageCountContext.class);
                            if (SystemScriptableProperties.PAGE_NUMBER.getName().equals(name) && (pageContext != null)) {
                                return pageContext.getPageNumber();
                            } else if (SystemScriptableProperties.DOCUMENT_PAGE_NUMBER.getName().equals(name) && (pageContext != null)) {
                                return pageContext.getDocumentPageNumber();
                            } else if (SystemScriptableProperties.PAGE_COUNT.getName().equals(name) && (pageCountContext != null)) {
                                return pageCountContext.getPageCount();
                            } else if (SystemScriptableProperties.DOCUMENT_PAGE_COUNT.getName().equals(name) && (pageCountContext != null)) {
                                return pageCountContext.getDocumentPageCount();
                            } else if (SystemScriptableProperties.LOGICAL_DOCUMENT_PAGE_COUNT.getName().equals(name) && (pageCountContext != null)) {
                                return pageCountContext.getLogigalDocumentPageCount();
                            } else if (SystemScriptableProperties.LOGICAL_DOCUMENT_PAGE_NUMBER.getName().equals(name) && (pageContext != null)) {
                                return pageContext.getLogicalDocumentPageNumber();
                            }
                        }
                    }
                    return value;
                }
            };
        }
        return mDynamicProperties;
    }

    @Function
    public boolean resourceExists(String resourceNameStr) {
        // remove mtx: prefix, if present
        if (resourceNameStr.startsWith("mtx:")) {
            resourceNameStr = resourceNameStr.substring("mtx:".length());
        }

        // embedded resource don't conform to document name resolving, they simply exist
        // no extra resolving must be performed for them.
        if (resourceNameStr.startsWith("data:")) {
            return true;
        }

        ResourceLoaderContext resourceLoaderContext = ContextRegistry.getInstance().get(ResourceLoaderContext.class);
        if (resourceLoaderContext == null)
        {
            SystemScriptableException.globalHandler(new SystemScriptableException("Error while evaluating resourceExists()."));
            return false;
        }
        ResourceLoader resourceLoader = resourceLoaderContext.getResourceLoader();

        try {
            DocumentName resourceName;
            try {
                resourceName = DocumentName.fromResourceName(resourceNameStr);
            } catch (InvalidFolderNameException e) {
                // invalid folder names return always false, as they could not exist under any resourceName
                return false;
            }

            DocumentName resolved = resourceLoader.resolveResourceName(null, resourceName,null);
            if (resolved != null) {
                return true;
            } else {
                return false;
            }
        } catch (ResourceLoadPendingException rlpe) {
            // pass the pending state on to the global handler
            ResourceLoadPendingException.globalHandler(rlpe, true);
        } catch (ResourceLoaderException rle) {
            // invalid resource names return always false, as they could not exist under any resourceName
        }
        return false;
    }

    public static void addSystemScriptable(ExpressionContext expressionContext, SystemPropertiesAccessListener destinationListener) {
        expressionContext.addScriptable(new SystemScriptable(destinationListener), SYSTEM_SCRIPTABLE_NAME);
        RegressionTestScriptable.RegressionTestAccessListener regListener =
            (destinationListener instanceof RegressionTestScriptable.RegressionTestAccessListener? (RegressionTestScriptable.RegressionTestAccessListener)destinationListener: null);
        RegressionTestScriptable.addRegressionTestScriptable(expressionContext, regListener);
    }
}
