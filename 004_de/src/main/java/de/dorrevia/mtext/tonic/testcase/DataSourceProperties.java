/*
 * Holds data source properties in a map keyed by name and serves them through IProperties, so
 * lookups such as DataSourceFactory's are single map reads. Each setProperty call sets a changed
 * flag and then notifies every registered listener. The flag stays set until
 * resetPropertiesChanged is called.
 */
package de.dorrevia.mtext.tonic.testcase;

import de.dorrevia.mtext.resource.IProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <code>DataSourceProperties</code> wraps a list of <code>DataSourceProperty</code> instances for easy access.
 */
public class DataSourceProperties implements IProperties {

    private Map<String, DataSourceProperty> mProperties;

    private boolean mPropertiesChanged = false;

    private List<PropertiesChangeListener> mListeners = new ArrayList<PropertiesChangeListener>();

    /**
     * Delegates to the no-argument constructor to create the map; a null iterable leaves it empty.
     */
    public DataSourceProperties(Iterable<DataSourceProperty> properties) {
        this();

        if (properties != null) {
            for (DataSourceProperty p : properties) {
                // A later property with the same name replaces an earlier one.
                mProperties.put(p.getName(), p);
            }
        }
    }

    public DataSourceProperties() {
        mProperties = new HashMap<String, DataSourceProperty>();
    }

    @Override
    public void setProperty(String property, Object original, String stringValue) {
        // A null value removes the property instead of storing null.
        if (stringValue == null) {
            mProperties.remove(property);
        } else {
            DataSourceProperty dataSourceProperty = mProperties.get(property);

            if (dataSourceProperty == null) {
                dataSourceProperty = new DataSourceProperty(property, stringValue);
                mProperties.put(property, dataSourceProperty);
            } else if (!stringValue.equals(dataSourceProperty.getValue())) {
                dataSourceProperty.setValue(stringValue);
            }
        }

        mPropertiesChanged = true;

        firePropertiesChanged();
    }

    private void firePropertiesChanged() {
        for (PropertiesChangeListener l : mListeners) {
            l.propertiesChanged();
        }
    }

    @Override
    public String getProperty(String property) {
        DataSourceProperty dataSourceProperty = mProperties.get(property);
        if (dataSourceProperty != null) {
            return dataSourceProperty.getValue();
        }

        return null;
    }

    /**
     * Each property is copied through its own copy method. Listeners and the changed flag are not
     * carried over, so the copy starts unchanged with no listeners.
     */
    public DataSourceProperties copy() {
        DataSourceProperties result = new DataSourceProperties();

        for (Map.Entry<String, DataSourceProperty> e : mProperties.entrySet()) {
            result.mProperties.put(e.getKey(), e.getValue().copy());
        }

        return result;
    }

    public Iterable<DataSourceProperty> getProperties() {
        // Returns the map's values view, not a separate list.
        return mProperties.values();
    }

    public static DataSourceProperties createProperties() {
        return new DataSourceProperties();
    }

    public boolean isPropertiesChanged() {
        return mPropertiesChanged;
    }

    public void resetPropertiesChanged() {
        this.mPropertiesChanged = false;
    }

    public interface PropertiesChangeListener {
        void propertiesChanged();
    }

    public void addListener(PropertiesChangeListener listener) {
        // Adding the same listener twice makes it fire twice per change; removeListener removes
        // one occurrence at a time.
        mListeners.add(listener);
    }

    public void removeListener(PropertiesChangeListener listener) {
        mListeners.remove(listener);
    }
}
