package de.dorrevia.mtext.client.talker.rest;

import de.dorrevia.mtext.client.talker.ServerType;
import de.dorrevia.mtext.client.talker.TalkerOptions;
import de.dorrevia.mtext.clientserver.naming.DefaultServerNames;
import de.dorrevia.mtext.oidc.OIDCFeatureImpl;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.misc.Options;
import de.dorrevia.mtext.util.misc.PasswordEncryptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Container for options of RESTTalker.
 *
 */
public class RESTTalkerOptions extends TalkerOptions {
    /**
     * prefix for properties
     */
    private static final String PROPERTY_PREFIX = "rest.";

    /**
     * name of the REST section in property file
     */
    private static final String SECTION_REST = "REST";

    /**
     * name of the REST endpoint property
     */
    private static final String ENDPOINT_URL = "Url";

    /**
     * name of the REST client Component Class Chain property 
     */
    private static final String REST_COMPONENT_CLASS_CHAIN = "ComponentClassChain";

    /**
     * name of the REST client Component Class property 
     */
    private static final String REST_COMPONENT_CLASS = "ComponentClass";
    /**
     * Property name to switch the context class loader.
     */
    private static final String SWITCH_CONTEXT_CLASS_LOADER = "SwitchContextClassLoader";
    /**
     * maximum number of retries for connection etc.
     */
    private static final String MAX_CONNECTION_RETRIES = "MaxConnectionRetries";
    /**
     * interval between connection retries
     */
    private static final String CONNECTION_RETRY_INTERVAL = "ConnectionRetryInterval";

    /**
     * endpoint URL to connect to
     */
    private String mEndpointUrl;
    /**
     * chained list of component class keys
     */
    private String mComponentClassChain;
    /**
     * component class map
     */
    private Map<String, String> mComponentClassMap;
    /**
     * ordered list of component classes
     */
    private List<String> mComponentClassList;
  /**
     * indicates whether to switch the context class loader
     */
    private Boolean mSwitchContextClassLoader;

    /**
     * maximum number of retries for connection etc.
     */
    private int mMaxConnectionRetries;
    /**
     * interval between connection retries
     */
    private int mConnectionRetryInterval;

    /**
     * timeout for read operations with REST
     */
    private int mReadTimeout;
    /**
     * timeout for connect operations with REST
     */
    private int mConnectTimeout;

    /**
     * Creates a new options object for RESTTalker.
     *
     */
    RESTTalkerOptions(ServerType serverType) {
        super(PROPERTY_PREFIX, serverType);

        mComponentClassMap = new HashMap<>();
        mComponentClassList = new ArrayList<>();
        mMaxConnectionRetries = 30;
        mConnectionRetryInterval = 250;
        // Both timeouts start at 0 and are only changed by the setters or by
        // setLocalFromProperties.
        mReadTimeout = 0;
        mConnectTimeout = 0;
        mComponentClassChain = "";

        // The unprefixed "Url" system property takes precedence over the built-in default.
        // Properties applied later can still override it.
        setEndpointUrl(System.getProperty(ENDPOINT_URL, DefaultServerNames.DEFAULTS.getRESTEndpointUrl()));
    }

    /**
     * Checks if the options should be used as first option.
     */
    @Override
    public boolean isPreferredFor(Properties prop) {
        // The prefixed Url property on its own is enough to prefer these options. Otherwise the
        // decision is left to the superclass.
        if (prop != null) {
            String propertyPrefix = getPropertyPrefix();
            String endpointUrl = getProperty(prop, propertyPrefix + ENDPOINT_URL, null);
            if (endpointUrl != null) {
                return true;
            }
        }
        return super.isPreferredFor(prop);
    }

    /**
     * Sets the options properties from property container. 
     * @param prop
     */
    protected void setLocalFromProperties(Properties prop) {
        if (prop != null) {
            String propertyPrefix = getPropertyPrefix();
            // When the prefixed Url is absent, the current endpoint is kept. That is either the
            // "Url" system property or the default set in the constructor.
            setEndpointUrl(getProperty(prop, propertyPrefix + ENDPOINT_URL, mEndpointUrl));
            
            // The current value is the default here. A value that is present but not numeric
            // resets the timeout to 0 instead of keeping the previous one.
            String connectTimeout = getProperty(prop, propertyPrefix + "connectTimeout", Integer.toString(mConnectTimeout));
            if (!StringUtilities.isEmpty(connectTimeout)) {
                try {
                    setConnectTimeout(Integer.parseInt(connectTimeout));
                } catch (NumberFormatException ex) {
                    setConnectTimeout(0);
                }
            }

            String readTimeout = getProperty(prop, propertyPrefix + "readTimeout", Integer.toString(mReadTimeout));
            if (!StringUtilities.isEmpty(readTimeout)) {
                try {
                    setReadTimeout(Integer.parseInt(readTimeout));
                } catch (NumberFormatException ex) {
                    setReadTimeout(0);
                }
            }

            // assign component class chain first, so that sorting order can be built from chain
            setComponentClassChain(getProperty(prop, propertyPrefix + REST_COMPONENT_CLASS_CHAIN, mComponentClassChain));
            // The list is rebuilt on every call, but the map is not cleared. Keys from earlier
            // calls therefore stay and still take part in the ordering.
            mComponentClassList.clear();
            
            //from dorrevia.env.mtextclient property
            if(prop.containsKey("dorrevia.env.mtextclient.oidc." + "useOidc".toLowerCase()) && "true".equals(prop.get("dorrevia.env.mtextclient.oidc." + "useOidc".toLowerCase()))){
            	// Copies the lowercase environment keys under the camel-case names passed to
            	// configureOIDC. Keys that are absent are left out instead of being set to null.
            	Properties properties = new Properties();
                properties.setProperty("useOidc", "true");
                if(prop.get("dorrevia.env.mtextclient.oidc." + "endpointUri".toLowerCase()) != null){
                	properties.setProperty("endpointUri", (String)prop.get("dorrevia.env.mtextclient.oidc." + "endpointUri".toLowerCase()));
                }
                if (prop.get("dorrevia.env.mtextclient.oidc." + "redirectUri".toLowerCase()) != null) {
                	properties.setProperty("redirectUri", (String)prop.get("dorrevia.env.mtextclient.oidc." + "redirectUri".toLowerCase()));
                }
                if (prop.get("dorrevia.env.mtextclient.oidc." + "clientId".toLowerCase()) != null) {
                	properties.setProperty("clientId", (String)prop.get("dorrevia.env.mtextclient.oidc." + "clientId".toLowerCase()));
                }
                if (prop.get("dorrevia.env.mtextclient.oidc." + "secret".toLowerCase()) != null) {
                    String secret = (String)prop.get("dorrevia.env.mtextclient.oidc." + "secret".toLowerCase());
                    // An empty secret is passed on unchanged without a decode attempt. If decoding
                    // throws, the raw value is used.
                    if(!StringUtilities.isEmpty(secret)){
                        try {
                            secret = PasswordEncryptor.decode(secret);
                        } catch (RuntimeException e) {
                            // Only print a message here and continue to use the secret as it is
                            Debug.message("Encountered an exception when decrypting. Assuming the value is not encrypted and using it as is.", 5);
                        }
                    }
                    properties.setProperty("secret", secret);
                }
                if (prop.get("dorrevia.env.mtextclient.oidc." + "accessCode".toLowerCase())  != null) {
                	properties.setProperty("accessCode", (String)prop.get("dorrevia.env.mtextclient.oidc." + "accessCode".toLowerCase()));
                }
                if (prop.get("dorrevia.env.mtextclient.oidc." + "tokenUri".toLowerCase()) != null) {
                	properties.setProperty("tokenUri", (String)prop.get("dorrevia.env.mtextclient.oidc." + "tokenUri".toLowerCase()));
                }
                if(prop.get("dorrevia.env.mtextclient.oidc." + "scope".toLowerCase()) != null){
                	properties.setProperty("scope", (String)prop.get("dorrevia.env.mtextclient.oidc." + "scope".toLowerCase()));
                }

                // configure the OIDC feature
                OIDCFeatureImpl.configureOIDC(properties);

                // pretend, that the user inserted an OIDC Class in Property File      
                mComponentClassMap.put(REST_COMPONENT_CLASS + "01", OIDCFeatureImpl.class.getName());
            }
                      
            //from component class properties
            for (Map.Entry<Object, Object> entry : prop.entrySet()) {
                // Properties can hold non-String entries through the Hashtable methods, and those
                // entries are skipped here. Empty values are ignored too, so they never create a
                // component class key.
                if (! (entry.getKey() instanceof String) || ! (entry.getValue() instanceof String)) {
                    continue;
                }
                String key = ((String) entry.getKey()).toLowerCase();
                String value = (String) entry.getValue();
                if (key.startsWith(propertyPrefix + REST_COMPONENT_CLASS.toLowerCase()) && ! StringUtilities.isEmpty(value)) {
                    // Keeps only the text after the last dot, so "rest.componentclass02" is stored
                    // under "componentclass02". The chain entries and the numeric sort both work
                    // on this short form.
                    key = key.substring(key.lastIndexOf('.')+1);
                    mComponentClassMap.put(key, value);
                }
            }
            // collect component classes
            for (String key : getSortedComponentClassKeys()) {
                String componentClass = mComponentClassMap.get(key);
                if (componentClass == null && key.equals((REST_COMPONENT_CLASS + "01").toLowerCase()))
                    componentClass = mComponentClassMap.get(REST_COMPONENT_CLASS + "01");
                if (componentClass != null)
                    mComponentClassList.add(componentClass);
            }

            // whether to switch the context class loader
            String sccl = getProperty(prop, propertyPrefix + SWITCH_CONTEXT_CLASS_LOADER);
            // If the property is missing or empty, the field is left unchanged, which is still
            // null on a first call. Callers can therefore tell "not set" apart from false.
            if (sccl != null && !sccl.isEmpty())
                mSwitchContextClassLoader = Options.getBooleanValue(sccl, false);

            // Missing or unparsable values keep the current setting, which starts at 30 retries
            // and an interval of 250.
            mMaxConnectionRetries =
                Options.getIntValue(getProperty(prop, propertyPrefix + MAX_CONNECTION_RETRIES), mMaxConnectionRetries);
            mConnectionRetryInterval =
                Options.getIntValue(getProperty(prop, propertyPrefix + CONNECTION_RETRY_INTERVAL),
                    mConnectionRetryInterval);
            
        }
    }

    /**
     * Sets the chain of component classes
     * @param componentClassChain
     */
    private void setComponentClassChain(String componentClassChain) {
        mComponentClassChain = componentClassChain;
    }

    /**
     * Calculates the sorted list of component class keys.
     * First sort criteria is a component class chain.
     * If the chain does not exist, the numbering of element name is used.
     * @return sorted list of component class keys
     */
    private List<String> getSortedComponentClassKeys() {
        // An empty map gives an empty list even when a chain is configured.
        if (mComponentClassMap.isEmpty())
            return Collections.emptyList();

        List<String> result = new ArrayList<>();
        
        if (StringUtilities.isEmpty(mComponentClassChain))  {
            result.addAll(mComponentClassMap.keySet());
            Collections.sort(result, new Comparator<String>() {
                /**
                 * {@inheritDoc}
                 */
                @Override
                public int compare(String o1, String o2) {
                    // Strips the "componentclass" part and compares the rest as a number, so
                    // "componentclass2" sorts before "componentclass10". A suffix that is empty or
                    // not numeric counts as -1 and sorts first.
                    o1 = o1.substring(REST_COMPONENT_CLASS.length());
                    o2 = o2.substring(REST_COMPONENT_CLASS.length());
                    Integer i1;
                    try {
                        i1 = Integer.valueOf(o1);
                    } catch (NumberFormatException e) {
                        i1 = -1;
                    }
                    Integer i2;
                    try {
                        i2 = Integer.valueOf(o2);
                    } catch (NumberFormatException e) {
                        i2 = -1;
                    }
                    // Keys with equal numbers, such as "01" and "1", compare as equal. Their
                    // relative order then follows the HashMap key order, which is unspecified.
                    return i1.compareTo(i2);
                }
            }
            );
            
        } else {
            // The chain is lowercased because the map keys read from properties are lowercased.
            // Entries are comma separated and trimmed, and blank entries are dropped, so "A, ,B"
            // yields "a" and "b".
            String chain[] = mComponentClassChain.toLowerCase().split(",");
            for (String key : chain) {
                key = key.trim();
                if (!StringUtilities.isEmpty(key))
                    result.add(key);
            }
        }
        return result;
    }

    
    /**
     * Returns the options values as string.
     */
    public String toString(String rootPath) {
        // Only the URL, retry count and retry interval are written. For rootPath "client" they go
        // under "client.REST", and a trailing dot on rootPath is not doubled.
        StringBuffer result = new StringBuffer();
        StringBuffer pathBuff = new StringBuffer(rootPath);
        if (!rootPath.endsWith("."))
            pathBuff.append(".");
        pathBuff.append(SECTION_REST);
        String path = pathBuff.toString();
        prop2String(result, path, ENDPOINT_URL, mEndpointUrl);
        prop2String(result, path, MAX_CONNECTION_RETRIES, mMaxConnectionRetries);
        prop2String(result, path, CONNECTION_RETRY_INTERVAL, mConnectionRetryInterval);
        return result.toString();
    }

    /**
     * @return Current endpoint URL
     */
    public String getEndpointUrl() {
        return mEndpointUrl;
    }

     /**
     * Sets new endpoint url
     * @param endpointUrl
     */
    public void setEndpointUrl(String endpointUrl) {
        mEndpointUrl = endpointUrl;
    }
    
    /**
     * @return indicates, whether to switch the context class loader
     */
    public Boolean getSwitchContextClassLoader() {
        return mSwitchContextClassLoader;
    }

    /**
     * @return ordered list of component classes
     */
    public List<String> getComponentClassList() {
        // Returns the live list. It is cleared and refilled each time properties are applied.
        return mComponentClassList;
    }
    
    public int getConnectTimeout() {
        return mConnectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        mConnectTimeout = connectTimeout;
    }

    public int getReadTimeout() {
        return mReadTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        mReadTimeout = readTimeout;
    }

    public int getMaxConnectionRetries() {
        return mMaxConnectionRetries;
    }

    public int getConnectionRetryInterval() {
        return mConnectionRetryInterval;
    }    
    
}
