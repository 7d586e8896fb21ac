package de.dorrevia.mtext.util.dom;

import de.dorrevia.util.context.Context;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.ContentHandler;

/**
 * Content handler, that replaces the variables (special syntax ${<variableName>}) in the
 * text by values from a {@link Context} Object. If the value
 * is not found, it stays unmodified.
 * 
 */
public class ContextVariableContentHandler extends AbstractVariableContentHandler {
    /** The context to use. */
    private Context mContext;

    /** Section to use for parameters without explicit specified section. */
    private String[] mDefaultIniSection;

    /** Map with additional variables. */
    private Map<String, String> mAdditionalVariableMap;

    /**
     * Constructor.
     * 
     * @param context The context to use to resolve the variables.
     * @param defaultIniSection Default section name.
     * @param additionalVariableMap Map with additional variables.
     */
    public ContextVariableContentHandler(Context context, 
    									 String defaultIniSection, 
    									 Map<String, String> additionalVariableMap) {
    	// The single section is wrapped as a one-element array.
    	this(null, context, new String[] { defaultIniSection }, additionalVariableMap);
    }
    
    /**
     * Constructor.
     * 
     * @param context The context to use to resolve the variables.
     * @param defaultIniSection Default section name.
     * @param additionalVariableMap Map with additional variables.
     */
    public ContextVariableContentHandler(Context context, 
    									 String[] defaultIniSection, 
    									 Map<String, String> additionalVariableMap) {
    	this(null, context, defaultIniSection, additionalVariableMap);
    }

    /**
     * Constructor.
     * 
     * @param contentHandler The content handler to check.
     * @param context The context to use to resolve the variables.  		 
     * @param defaultIniSection Default section name.
     * @param additionalVariableMap Map with additional variables.
     */
    public ContextVariableContentHandler(ContentHandler contentHandler, Context context, String[] defaultIniSection, Map<String, String> additionalVariableMap) {
        super(contentHandler);
        mContext = context;
        mDefaultIniSection = defaultIniSection;
        // The map is copied to isolate it from the caller. A null or empty map is replaced by the
        // shared immutable empty map.
        if (additionalVariableMap != null && !additionalVariableMap.isEmpty()) {
        	mAdditionalVariableMap = new HashMap<String,String>(additionalVariableMap);	
        } else {
        	mAdditionalVariableMap = Collections.EMPTY_MAP;
        }
    }

    /** {@inheritDoc} */
	@Override
	protected String getVariableValue(String variableName, String defaultValue) {
		String result = null;
		String[] sectionName;
		String paramName;

		if (mContext != null) {
			int index = variableName.indexOf('.');
			// Only a dot after position 0 splits the name. "db.user" gives section "db" and param
			// "user". "a.b.c" gives section "a" and param "b.c". ".user" and "user" use the
			// default sections with the whole name.
			if (index > 0) {
				sectionName = new String[] {variableName.substring(0, index)};
				paramName = variableName.substring(index + 1);
			} else {
				sectionName = mDefaultIniSection;
				paramName = variableName;
			}
			// A null default lets the lookup fall through to the additional map.
			result = mContext.getString(sectionName, paramName, null);
		}
		if (result == null) {
			// The additional map is keyed by the full variable name, including any section prefix.
			result = mAdditionalVariableMap.get(variableName);
		}
		if (result == null) {
			// The default may be null, in which case the source value stays unchanged.
			result = defaultValue;
		}
		return result;
	}
}
