package de.dorrevia.mtext.compare.bitmap.imageprocessor;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mtext.compare.impl.CompCtxUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Creates {@link ExternalImageProcessor} instances for supported types. The handlers are listed in the property
 * external-handlers, the file extensions of each handler in ext.&lt;handler&gt;.file-extensions.
 * 
 *
 */
public class ExternalImageProcessorFactory implements ImageProcessorFactory {
	private static final Log LOG = LogFactory.getLog(ExternalImageProcessorFactory.class);
	private static Object mConfigurationLock = new Object();
	private static HashMap<String,String> mTypeHandlersMap = null;
	/** return the types that the external processors make available.
	 * 
	 */
	public List<String> getSuportedSourceTypes() {
		return new ArrayList<String>(getExtHandlersMap().keySet());
	}

	/**
	 * Builds the extension-to-handler map once, under the class-wide lock, and afterwards returns
	 * the same shared map. Blank handler names are skipped. Extensions are lower-cased. If two
	 * handlers list the same extension, the handler named later in external-handlers wins.
	 */
	private HashMap<String,String> getExtHandlersMap(){
		synchronized (mConfigurationLock) {
			if (mTypeHandlersMap == null) {
				HashMap<String,String> typesMap = new HashMap<String,String>();
				String[] handlers = CompCtxUtils.getProperty("external-handlers", "").split(",");
			    for (String handler : handlers) {
			    	String handlerName = handler.trim();
			    	if (handlerName.length() == 0) {
			    		continue;
			    	}
				    // A handler without ext.<handler>.file-extensions throws
				    // NoSuchElementException here, which leaves the map unset, so the next call
				    // tries again. Example: handler "foo" with "TIF,tiff" maps both "tif" and
				    // "tiff" to "foo".
				    String[] fExts = getMandatoryHandlerPropery(handlerName, "file-extensions").split(",");
				    for (String ext : fExts) {
				    	typesMap.put(ext.trim().toLowerCase(), handlerName);
				    }
				}
				// The field is assigned only after every handler has been read, so other callers
				// never see a half-built map.
				mTypeHandlersMap = typesMap;
			}
		}
	    return mTypeHandlersMap;
	}
	
	/** Determines the value of the property ext.&lt;handler&gt;.&lt;key&gt;.
	 * @param handler The name of the handler.
	 * @param key The key of the handler property.
	 * @return The property value or null if it is not defined.
	 */
	static String getHandlerPropery(String handler, String key) {
		return CompCtxUtils.getProperty(getHandlerPropName(handler,key),null);
	}

	static String getMandatoryHandlerPropery(String handler, String key) {
		String val = getHandlerPropery(handler,key);
		if (val == null) {
			String pName = getHandlerPropName(handler, key);
			String msg = "Property "+pName+" is not defined."; 
			LOG.fatal(msg);
			throw new NoSuchElementException(msg);
		}
		return val;
	}
	/**
	 * Example: handler "foo" and key "file-extensions" give "ext.foo.file-extensions".
	 */
	static String getHandlerPropName(String handler, String key) {
		return "ext."+handler+"."+key;
	}
	
	
	/**
	 * Returns null if the instance cannot be created. Every processor created here shares the one
	 * cached map.
	 */
	public ImageProcessor createImageProcessor(String type) {
		try {
			ExternalImageProcessor ep = ExternalImageProcessor.class.newInstance();
			ep.setType(type);
			ep.setExtHandlersMap(getExtHandlersMap());
			return ep;
		} catch (Exception e) {
			return null;
		}
	}

}
