/*
 * Exposes system values to expressions as a scriptable registered under "$system": output
 * destination, fixed date, MOMS parameters, an environment container, document name, and page
 * numbers and counts. The constructor copies destination, fixed date and MOMS from the
 * ContextRegistry into a map once. Document name and page values are fetched from the registry on
 * every property read, so they follow whatever contexts are current at evaluation time. An
 * optional access listener is told when destination or document name is read. resourceExists lets
 * expressions probe the resource loader, and addSystemScriptable installs this object plus the
 * regression-test scriptable into an expression context.
 */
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

    //
    // Types
    //

    public static class SystemScriptableException extends UncategorizedException
    {
        /**
         * Wraps a plain message; resourceExists reports one through the inherited static
         * globalHandler when no resource loader context is registered.
         */
        public SystemScriptableException(String message) {
            super(message);
        }
    }

    /**
     * Registry context supplying the current page position; get() looks it up by this interface
     * type on each page-number read and returns each getter's Integer unchanged, null included.
     */
    public interface ISystemScriptablePageNumberContext extends Context {
        Integer getPageNumber();

        Integer getDocumentPageNumber();

        Integer getLogicalDocumentPageNumber();
    }

    /**
     * Registry context supplying page totals, looked up on each read like the page-number context;
     * PageCount, DocumentPageCount and LogicalDocumentPageCount map to its three getters.
     */
    public interface ISystemScriptablePageCountContext extends Context
    {
        Integer getPageCount();

        Integer getLogigalDocumentPageCount();

        Integer getDocumentPageCount();
    }

    /**
     * Maps each system property to the name expressions use; getName() is both the key in the
     * property map and the string compared in get(). ENVIRONMENT's name is the lowercase
     * "environment", the same string as SYSTEM_ENVIRONMENT_SCRIPTABLE_NAME.
     */
    public enum SystemScriptableProperties
    {
        PAGE_NUMBER("PageNumber"),                              // current page number (in sub document)
        DOCUMENT_PAGE_NUMBER("DocumentPageNumber"),             // absolute page number (in main document)
        /**
         * Destination, MOMS and FixedDate are copied into the property map by init(); DocumentName
         * and the page entries are never stored there and are resolved in get() instead.
         */
        DESTINATION("Destination"),
        PAGE_COUNT("PageCount"),                                // number of pages in sub document
        DOCUMENT_PAGE_COUNT("DocumentPageCount"),               // number of pages in (main) document
        MOMS("MOMS"),
        FIXED_DATE("FixedDate"),
        DOCUMENT_NAME("DocumentName"),
        LOGICAL_DOCUMENT_PAGE_NUMBER("LogicalDocumentPageNumber"),     // current page number (in sub document) with gaps
                                                                       // for continuation pages
        LOGICAL_DOCUMENT_PAGE_COUNT("LogicalDocumentPageCount"),       // number of pages in sub document with gaps for
                                                                       // continuation pages
        ENVIRONMENT("environment"); // Container for environment variables

        private final String mName;

        private SystemScriptableProperties(String name)
        {
            this.mName = name;
        }

        public String getName()
        {
            return this.mName;
        }
    }


    /**
     * Callback for observing reads; each method receives the value or name that was read. Within
     * this class both call sites check for a null listener first.
     */
    public interface SystemPropertiesAccessListener
    {
        void systemDestinationAccessed(String destination);

        void systemDocumentNameAccessed(String documentName);

        void systemEnvPropertiesAccessed(String name);
    }

    //
    // Constants
    //
    public static final String DEFAULT_DESTINATION = "preview";

    /**
     * Name under which addSystemScriptable registers the instance in the expression context.
     */
    public static final String SYSTEM_SCRIPTABLE_NAME = "$system";
    /**
     * Key of the environment scriptable in the property map, so it is reachable as a child
     * property of $system.
     */
    public static final String SYSTEM_ENVIRONMENT_SCRIPTABLE_NAME = "environment";

    //
    // Members
    //
    private Properties mDynamicProperties = null;
    /**
     * Holds the values captured by init(); get() answers from here first and falls back to live
     * context lookups only when the key is absent or maps to null.
     */
    private Map<String, Object> mSystemPropertiesMap = new HashMap<String, Object>();
    /**
     * May be null; it is also handed to the environment scriptable.
     */
    private SystemPropertiesAccessListener mSystemPropertiesAccessListener;
    private SystemEnvironmentScriptable mEnvironment;

    //
    // Methods
    //

    public SystemScriptable(SystemPropertiesAccessListener systemPropertiesAccessListener)
    {
        this.mSystemPropertiesAccessListener = systemPropertiesAccessListener;
        // The environment scriptable must exist before init(), which stores it in the property
        // map.
        this.mEnvironment = new SystemEnvironmentScriptable(systemPropertiesAccessListener);

        init();
    }

    private void init()
    {
        // Clearing makes init() rebuild the map from scratch rather than merge with earlier
        // entries.
        this.mSystemPropertiesMap.clear();

        // Environment-Properties
        this.mSystemPropertiesMap.put(SYSTEM_ENVIRONMENT_SCRIPTABLE_NAME, this.mEnvironment);

        // Destination falls back to DEFAULT_DESTINATION only when no destination context is
        // registered; a registered context returning null stores null, which get() then treats
        // like a missing key.
        SystemScriptableDestinationContext destinationContext = (SystemScriptableDestinationContext)ContextRegistry.getInstance().get(SystemScriptableDestinationContext.class);

        // Destination
        if(destinationContext != null)
            this.mSystemPropertiesMap.put(SystemScriptableProperties.DESTINATION.getName(), destinationContext.getDestination());
        else
            this.mSystemPropertiesMap.put(SystemScriptableProperties.DESTINATION.getName(), DEFAULT_DESTINATION);

        // Fixed Date
        SystemScriptableFixedDateContext fixedDateContext = (SystemScriptableFixedDateContext)ContextRegistry.getInstance().get(SystemScriptableFixedDateContext.class);

        // Without a fixed-date context no FixedDate entry is created, so the property reads as
        // null and is not listed by getNames().
        if(fixedDateContext != null)
            this.mSystemPropertiesMap.put(SystemScriptableProperties.FIXED_DATE.getName(), fixedDateContext.getFixedDate());

        SystemScriptableMomsContext momsContext = (SystemScriptableMomsContext)ContextRegistry.getInstance().get(SystemScriptableMomsContext.class);

        // A missing MOMS context yields an empty map, so a MOMS node with no children is still
        // created; only a context whose getParams() returns null leaves MOMS out.
        Map<String, String> momsParams = (momsContext == null) ? Collections.<String, String>emptyMap() : momsContext.getParams();

        // MoMs
        if(momsParams != null)
        {
            // The node is built without a parent and named MOMS; each parameter becomes one child
            // of it.
            de.dorrevia.mtext.tonic.data.DataNode momsDataNode = de.dorrevia.mtext.tonic.data.DataNode.builder(null).setName(SystemScriptableProperties.MOMS.getName()).build();

            for(Map.Entry<String, String> e : momsParams.entrySet())
            {
                String param = e.getKey();
                String value = e.getValue();

                // Null parameter values become empty strings, so every child has a string value;
                // e.g. {a=null, b=x} gives children a="" and b="x".
                if(value == null)
                    value = "";

                de.dorrevia.mtext.tonic.data.DataNode child = de.dorrevia.mtext.tonic.data.DataNode.builder(momsDataNode).setName(param).setValue(value).build();

                momsDataNode.add(child);
            }

            // The unqualified DataNode resolves to the type in this package, wrapping the fully
            // qualified node built above before it goes into the map.
            this.mSystemPropertiesMap.put(SystemScriptableProperties.MOMS.getName(), new DataNode(momsDataNode));
        }
    }

    public Properties getDynamicProperties()
    {
        // Built on the first call and cached, so every caller shares one Properties instance that
        // reads the live property map.
        if(this.mDynamicProperties == null)
        {
            this.mDynamicProperties = new Scriptable.Properties()
            {
                public String[] getNames()
                {
                    // The six page names are listed even when no page context is registered, and
                    // get() then returns null for them; DocumentName is not listed.
                    String[] docPgNumAndCntNames = new String[]
                    {
                        SystemScriptableProperties.PAGE_NUMBER.getName(),
                        SystemScriptableProperties.DOCUMENT_PAGE_NUMBER.getName(),
                        SystemScriptableProperties.PAGE_COUNT.getName(),
                        SystemScriptableProperties.DOCUMENT_PAGE_COUNT.getName(),
                        SystemScriptableProperties.LOGICAL_DOCUMENT_PAGE_COUNT.getName(),
                        SystemScriptableProperties.LOGICAL_DOCUMENT_PAGE_NUMBER.getName()
                    };

                    String[] systemPropsNames = SystemScriptable.this.mSystemPropertiesMap.keySet().toArray(new String[SystemScriptable.this.mSystemPropertiesMap.keySet().size()]);

                    // Map keys come first and page names last; e.g. with a destination context, no
                    // fixed date and no MOMS context the map has 3 keys (environment, Destination,
                    // MOMS), so the result has 9 names.
                    String[] result = new String[docPgNumAndCntNames.length + systemPropsNames.length];

                    System.arraycopy(systemPropsNames, 0, result, 0, systemPropsNames.length);
                    System.arraycopy(docPgNumAndCntNames, 0, result, systemPropsNames.length, docPgNumAndCntNames.length);

                    return result;
                }

                public Object get(Scriptable scriptable, String name)
                {
                    Object value = SystemScriptable.this.mSystemPropertiesMap.get(name);

                    // A non-null map entry wins; of the stored entries only Destination notifies
                    // the listener here.
                    if(value != null)
                    {
                        if(SystemScriptableProperties.DESTINATION.getName().equals(name) && SystemScriptable.this.mSystemPropertiesAccessListener != null)
                        {
                            SystemScriptable.this.mSystemPropertiesAccessListener.systemDestinationAccessed((String) value);
                        }
                    }
                    else
                    {
                        // The document name context is read on every access, not cached, and the
                        // listener is notified even when the name is null, e.g. when no context
                        // exists or the name was temporary.
                        if (SystemScriptableProperties.DOCUMENT_NAME.getName().equals(name)) {
                            SystemScriptableDocumentNameContext documentNameContext = (SystemScriptableDocumentNameContext) ContextRegistry.getInstance().get(SystemScriptableDocumentNameContext.class);

                            String documentName = documentNameContext != null ? documentNameContext.getDocumentName() : null;

                            if (SystemScriptable.this.mSystemPropertiesAccessListener != null)
                                SystemScriptable.this.mSystemPropertiesAccessListener.systemDocumentNameAccessed(documentName);

                            return documentName;
                        }

                        // handle page number and page count access
                        ISystemScriptablePageNumberContext pageContext = (ISystemScriptablePageNumberContext) ContextRegistry.getInstance().get(ISystemScriptablePageNumberContext.class);
                        ISystemScriptablePageCountContext pageCountContext = (ISystemScriptablePageCountContext) ContextRegistry.getInstance().get(ISystemScriptablePageCountContext.class);

                        // Both page contexts are fetched before the name is matched; a name whose
                        // context is absent falls through to return value, which is null here, so
                        // PageCount without a count context yields null rather than an error.
                        if (SystemScriptableProperties.PAGE_NUMBER.getName().equals(name) && pageContext != null)
                            return pageContext.getPageNumber();
                        else if (SystemScriptableProperties.DOCUMENT_PAGE_NUMBER.getName().equals(name) && pageContext != null)
                            return pageContext.getDocumentPageNumber();
                        else if (SystemScriptableProperties.PAGE_COUNT.getName().equals(name) && pageCountContext != null)
                            return pageCountContext.getPageCount();
                        else if (SystemScriptableProperties.DOCUMENT_PAGE_COUNT.getName().equals(name) && pageCountContext != null)
                            return pageCountContext.getDocumentPageCount();
                        else if (SystemScriptableProperties.LOGICAL_DOCUMENT_PAGE_COUNT.getName().equals(name) && pageCountContext != null)
                            return pageCountContext.getLogigalDocumentPageCount();
                        else if (SystemScriptableProperties.LOGICAL_DOCUMENT_PAGE_NUMBER.getName().equals(name) && pageContext != null)
                            return pageContext.getLogicalDocumentPageNumber();
                    }

                    // Reached with the map value when present, or null for unknown names and for
                    // page names without their context.
                    return value;
                }
            };
        }

        return this.mDynamicProperties;
    }

    @Function
    public boolean resourceExists(String resourceNameStr)
    {
        // A leading "mtx:" is removed first, so "mtx:data:x" is treated like "data:x". The
        // argument must not be null, since startsWith would throw.
        if(resourceNameStr.startsWith("mtx:"))
            resourceNameStr = resourceNameStr.substring("mtx:".length());

        // Names with the data: prefix count as existing without any loader lookup.
        if(resourceNameStr.startsWith("data:"))
            return true;

        ResourceLoaderContext resourceLoaderContext = (ResourceLoaderContext)ContextRegistry.getInstance().get(ResourceLoaderContext.class);

        // Without a resource loader context the error goes to the exception class's global handler
        // and the answer is false.
        if(resourceLoaderContext == null)
        {
            SystemScriptableException.globalHandler(new SystemScriptableException("Error while evaluating resourceExists()."));
            return false;
        }

        ResourceLoader resourceLoader = resourceLoaderContext.getResourceLoader();

        try
        {
            DocumentName resourceName;

            try
            {
                // A name that fails to parse yields false rather than an error.
                resourceName = DocumentName.fromResourceName(resourceNameStr);
            }
            catch(InvalidFolderNameException e)
            {
                return false;
            }

            // Only the name is passed, the other arguments being null; a non-null resolved name is
            // taken as existence.
            DocumentName resolved = resourceLoader.resolveResourceName(null, resourceName, null);

            return resolved != null;
        }
        catch(ResourceLoadPendingException e)
        {
            // A pending load is reported to the global handler with the flag true, and false is
            // returned.
            ResourceLoadPendingException.globalHandler(e, true);

            return false;
        }
        catch(ResourceLoaderException e)
        {
            // Any other loader failure is reported as the resource not existing.
            return false;
        }
    }

    /**
     * Registers a new instance under $system, then always adds the regression-test scriptable too,
     * passing the listener only if it also implements RegressionTestAccessListener and null
     * otherwise.
     */
    public static void addSystemScriptable(ExpressionContext expressionContext, SystemScriptable.SystemPropertiesAccessListener destinationListener)
    {
        expressionContext.addScriptable(new SystemScriptable(destinationListener), SystemScriptable.SYSTEM_SCRIPTABLE_NAME);

        RegressionTestScriptable.RegressionTestAccessListener regListener = (destinationListener instanceof RegressionTestScriptable.RegressionTestAccessListener) ? (RegressionTestScriptable.RegressionTestAccessListener)destinationListener : null;

        RegressionTestScriptable.addRegressionTestScriptable(expressionContext, regListener);
    }
}
