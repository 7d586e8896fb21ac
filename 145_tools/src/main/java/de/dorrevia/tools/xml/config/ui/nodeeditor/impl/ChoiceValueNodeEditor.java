package de.dorrevia.tools.xml.config.ui.nodeeditor.impl;

import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeEditorSettings;
import de.dorrevia.tools.xml.model.INodeDeclaration;
import de.dorrevia.tools.xml.model.INodeGuiInfo;
import de.dorrevia.tools.xml.model.INodeTypeDefinition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * intermediate node editor base class for value choices. The entries are
 * either a list of configured name-value pairs from the editor parameter
 * {@link #PARAM_NAME_ENTRY_NAMES_AND_VALUES} or the enumeration values
 * of the node declaration's type definition.<br>
 * The entries are loaded by {@link #loadEntryNamesAndValues()}, which is
 * called from {@link #createContent(Composite, FormToolkit, int)}.
 */
public abstract class ChoiceValueNodeEditor extends BaseNodeEditor {

    /** 
     * <p>
     * Configuration parameter to set the enumerated values that define 
     * the combo's list of values. 
     * The pattern is like this: <code>&lt;paramName&gt;:=&lt;name1&gt;,&lt;value1&gt;;...;&lt;nameN&gt;,&lt;valueN&gt;</code>
     * </p>
     */
    public static final String PARAM_NAME_ENTRY_NAMES_AND_VALUES = "EntryNamesAndValues";

    /** 
     * <p>
     * Optional configuration parameter setting the value
     * to use as delimiter between two entries within processing
     * editor parameter {@link #PARAM_NAME_ENTRY_NAMES_AND_VALUES}.
     * If you don't set any value, <code>;</code> would be the default.
     * </p>
     */
    public static final String ENTRY_DELIM_OF_PARAM_ENTRY_NAMES_AND_VALUES = "entryDelim";
    
    /** 
     * <p>
     * Optional configuration parameter setting the value
     * to use as delimiter between name and value within processing
     * of named values within the editor parameter 
     * {@link #PARAM_NAME_ENTRY_NAMES_AND_VALUES}.
     * If you don't set any value, <code>,</code> would be the default.
     * </p>
     */
    public static final String VALUE_DELIM_OF_PARAM_ENTRY_NAMES_AND_VALUES = "valueDelim";
    

    /** 
     * <p>
     * Optional configuration parameter setting that if <code>true</code>
     * the entries to show up within the editing control will be sorted.
     * Default is <code>false</code>.
     * </p>
     */
    public static final String PARAM_NAME_SORTED = "sorted";
    
    
    
    /** all enumeration values that will define the combo's list of values */
    private List<NameValuePair> mEntryNamesAndValues;
    private boolean mSorted;

    /********************
     * methods overwritten from super classes
     */

    @Override
    public void setSettings(INodeEditorSettings settings) {
        super.setSettings(settings);
    }


    /**
     * load from editor params or the node declaration the definitions of 
     * the possible values within the editor and sort them if configured.
     */
    protected void loadEntryNamesAndValues() {
        // Sorting happens in place, so the list from resolveEntryNamesAndValues must be mutable;
        // addEntry, removeEntry and removeAll also change this same list. mSorted has to be loaded
        // first, which createContent does by calling loadEditorParameters before this method.
        mEntryNamesAndValues = resolveEntryNamesAndValues();
        if (mSorted) Collections.sort(mEntryNamesAndValues);
    }
    
    /********************
     * protected methods
     */

    /**
     * The default implementation checks if the node definition editor parameter  
     * {@link #PARAM_NAME_ENTRY_NAMES_AND_VALUES} with its optional setting
     * {@link #VALUE_DELIM_OF_PARAM_ENTRY_NAMES_AND_VALUES} is set
     * {@link #getEditorParamValue(String)}. 
     * If this value is not null then entries will be built from this content 
     * and corresponding optional setting value (not null) from node definition editor parameter 
     * {@link #PARAM_NAME_ENTRY_NAMES_AND_VALUES} else entries 
     * will be requested from node declaration with method 
     * {@link INodeTypeDefinition#getEnumerationValues()}.
     * Its result will be returned.
     * 
     * @return list of the enumeration values as name-value pairs, never 
     * <code>null</code>
     */
    protected List<NameValuePair> resolveEntryNamesAndValues() {
        // The parameter object is only needed for its delimiter settings; whether entries are
        // configured at all is decided by the parameter value on the next line.
        INodeGuiInfo.IEditorParam editorParam = getEditorParam(PARAM_NAME_ENTRY_NAMES_AND_VALUES);
        String nameValuePairsValue = getEditorParamValue(PARAM_NAME_ENTRY_NAMES_AND_VALUES);
        // With no configured value, the entries come from the type definition's enumeration
        // values. If there are none, the result is an empty list.
        if (nameValuePairsValue == null) {
            INodeDeclaration nodeDecl = getSettings().getNodeDeclaration();
            INodeTypeDefinition typeDef = nodeDecl.getTypeDefinition();
            if (typeDef != null) {
                NameValuePair[] valuesFind = typeDef.getEnumerationValues();
                if (valuesFind != null) {
                    // Copied into an ArrayList because Arrays.asList is fixed-size, and later
                    // sorting is in place while addEntry and removeEntry change the list.
                    List<NameValuePair> result = new ArrayList<>(valuesFind.length + 2);
                    result.addAll(Arrays.asList(valuesFind));
                    return result;
                }
            }
            // Empty but mutable, so callers never receive null and addEntry still works.
            return new ArrayList<>();
        }
        
        String valueDelim = editorParam != null ? editorParam.getSetting(VALUE_DELIM_OF_PARAM_ENTRY_NAMES_AND_VALUES) : null;
        String entryDelim = editorParam != null ? editorParam.getSetting(ENTRY_DELIM_OF_PARAM_ENTRY_NAMES_AND_VALUES) : null;
        // An empty value delimiter would match at index 0 and give every entry an empty name, so
        // it falls back to ",".
        if (valueDelim == null || StringUtilities.isEmpty(valueDelim)) valueDelim = ",";
        if (StringUtilities.isEmpty(entryDelim)) entryDelim = ";";
        
        // StringTokenizer treats each character of entryDelim as a delimiter and skips empty
        // tokens, so "Red,r;;Blue,b" yields two entries, not three.
        StringTokenizer st = new StringTokenizer(nameValuePairsValue, entryDelim, false);
        int countTokens = st.countTokens();
        List<NameValuePair> result = new ArrayList<>(countTokens + 1);
        while (st.hasMoreTokens()) {
            String nameValuePair = st.nextToken();
            String name;
            String value;
            // Only the first occurrence of valueDelim splits an entry, and the whole delimiter
            // string is matched. With "a,b,c" the name is "a" and the value is "b,c". No trimming
            // is done.
            int indexOf = nameValuePair.indexOf(valueDelim);
            if (indexOf >= 0) {
                name = nameValuePair.substring(0, indexOf);
                value = nameValuePair.substring(indexOf + valueDelim.length());
            } else {
                // An entry without a value delimiter uses the same text as both name and value.
                name = nameValuePair;
                value = nameValuePair;
            }
            result.add(new NameValuePair(name, value));
        }
        return result;
    }
    
    /**
     * checks that no duplicates in values (equal values may occur) 
     * reside. If duplicates reside then a new list with those duplicates
     * filtered out will be returned, i.e. only the first entry for
     * each value is kept.
     * 
     * @param values non-null reference to the list to check
     * 
     * @return the corrected new list or the given list if no duplicates exist
     */
    protected List<NameValuePair> checkUnique(List<NameValuePair> values) {
        // Keyed by value and the first entry wins. Example: values x,y,x,z give x,y,z.
        Map<String, NameValuePair> valuesMap = new HashMap<>();
        List<NameValuePair> result = null;
        NameValuePair nameValuePair;
        String value;
        for (int i = 0, size = values.size(); i < size; i++) {
            nameValuePair = values.get(i);
            value = nameValuePair.getValue();
            if (valuesMap.containsKey(value)) {
                // The new list is allocated only at the first duplicate. It is seeded with entries
                // 0..i-1, which are all unique at that point.
                if (result == null) {
                    result = new ArrayList<>(values.size());
                    for (int j = 0; j < i; j++) {
                        nameValuePair = values.get(j);
                        result.add(nameValuePair);
                    }
                }
                // do not add to list
            } else {
                valuesMap.put(value, nameValuePair);
                // value does not exist yet
                if (result != null) result.add(nameValuePair);
            }
        }
        
        // When there are no duplicates, the same list instance is returned, not a copy.
        if (result != null) return result;
        return values;
    }
    

    /**
     * Returns the value of the first entry whose name equals the label. An unknown label falls
     * back to getDefaultValueForName.
     */
    protected String getValueForLabel(String label) {
        NameValuePair nameValuePair;
        int entryCount = getEntryCount();
        for (int i = 0; i < entryCount; i++) {
            nameValuePair = getEntry(i);
            if (nameValuePair.getName().equals(label)) return nameValuePair.getValue();
        }
        return getDefaultValueForName(label);
    }

    /** 
     * gets the default value for label, i.e. if no entries are configurated
     * then this implementation will return an empty string, else it returns
     * the first entry's value.
     * 
     * @param label near/as name
     * @return value of first entry or an empty string if no entries exist
     */
    protected String getDefaultValueForName(String label) {
        return getEntryCount() == 0 ? "" : getEntry(0).getValue();
    }

    /**
     * A null value gives null. A value with no matching entry is shown as its own label.
     */
    protected String getLabelTextForValue(String value) {
        if (value == null) return null;
        
        NameValuePair nameValuePair;
        int entryCount = getEntryCount();
        for (int i = 0; i < entryCount; i++) {
            nameValuePair = getEntry(i);
            if (nameValuePair.getValue().equals(value)) return nameValuePair.getName();
        }
        return value;
    }
    
    /**
     * return if containing some entry with the given value
     * 
     * @param value to check
     * @return true if somewhere in the list the value is contained, 
     * else false (even the value is <code>null</code>)
     */
    protected boolean containsValue(String value) {
        // Null is never contained, so callers need no null check of their own.
        if (value == null) return false;
        NameValuePair nameValuePair;
        int entryCount = getEntryCount();
        for (int i = 0; i < entryCount; i++) {
            nameValuePair = getEntry(i);
            if (nameValuePair.getValue().equals(value)) return true;
        }
        return false;
    }

    /**
     * Valid only after the entries are loaded, for an index below getEntryCount(). getEntryCount
     * returns 0 before loading, so the loops here are safe at that point.
     */
    public NameValuePair getEntry(int index) {
        return mEntryNamesAndValues.get(index);
    }

    public int getEntryCount() {
        return mEntryNamesAndValues == null ? 0 : mEntryNamesAndValues.size();
    }

    
    /**
     * get the enabled state for a specific entry.
     * The default implementation always returns true
     * 
     * @param index position
     * @return if enabled, else false
     */
    protected boolean isEnabledEntry(int index) {
        return true;
    }

    
    /* (non-Javadoc)
     * @see de.dorrevia.tools.xml.config.ui.nodeeditor.impl.BaseNodeEditor#createContent(org.eclipse.swt.widgets.Composite, org.eclipse.ui.forms.widgets.FormToolkit, int)
     */
    @Override
    public void createContent(Composite parent, FormToolkit toolkit, int numColumns) {
        // Parameters (including sorted) must be read before the entries are loaded, and both
        // happen before the base class creates the content.
        loadEditorParameters();
        loadEntryNamesAndValues();
        super.createContent(parent, toolkit, numColumns);
    }

    /**
     * Appends as is, with no sorting and no duplicate check.
     */
    protected void addEntry(NameValuePair item) {
        mEntryNamesAndValues.add(item);
    }
    
    /**
     * @see de.dorrevia.tools.xml.config.ui.nodeeditor.impl.BaseNodeEditor#loadEditorParameters()
     */
    @Override
    protected void loadEditorParameters() {
        super.loadEditorParameters();
        // When the parameter is absent, getDefaultSorted() decides.
        mSorted = getEditorBooleanParamValue(PARAM_NAME_SORTED, getDefaultSorted());
    }

    protected boolean isSorted() {
        return mSorted;
    }

    /**
     * overwrite if sorted default should be <code>true</code>
     * 
     * @return <code>false</code> if not stated otherwise
     */
    protected boolean getDefaultSorted() {
        return false;
    }

    /**
     * Only the first entry with this value is removed. The method returns right after, so the
     * cached entryCount is never used on the shortened list.
     */
    protected void removeEntry(String entryValue) {
        if (entryValue == null) return;
        NameValuePair nameValuePair;
        int entryCount = getEntryCount();
        for (int i = 0; i < entryCount; i++) {
            nameValuePair = getEntry(i);
            if (nameValuePair.getValue().equals(entryValue)) {
                mEntryNamesAndValues.remove(nameValuePair);
                return;
            }
        }
    }

    protected NameValuePair getEntry(String entryValue) {
        if (entryValue == null) return null;
        NameValuePair nameValuePair;
        int entryCount = getEntryCount();
        for (int i = 0; i < entryCount; i++) {
            nameValuePair = getEntry(i);
            if (nameValuePair.getValue().equals(entryValue)) return nameValuePair;
        }
        return null;
    }


    protected void removeAll() {
        mEntryNamesAndValues.clear();
    }
    
}
