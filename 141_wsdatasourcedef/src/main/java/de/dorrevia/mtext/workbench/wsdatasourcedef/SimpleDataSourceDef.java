/*
 * Base class for data source definitions whose annotated Text and Combo fields are stored as
 * prefixed entries in an IProperties store. loadDefaultConfigValues copies stored values into
 * fields through reflection and then calls the subclass hook. getConfigUI builds the subclass
 * controls once and attaches modify listeners that write user edits back to the store. Both entry
 * points set the prefix and properties that the listeners read when an event fires. Config-changed
 * listeners are notified only when a subclass calls fireConfigChanged.
 */
package de.dorrevia.mtext.workbench.wsdatasourcedef;

import de.dorrevia.mtext.api.databinding.DataSource;
import de.dorrevia.mtext.resource.IProperties;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.datamapping.datasourcedef.ConfigChangedListener;
import de.dorrevia.mtext.workbench.datamapping.datasourcedef.IDataSourceDefinition;
import de.dorrevia.mtext.workbench.datamapping.datasourcedef.IDataSourceDefinitionAction;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;

public abstract class SimpleDataSourceDef implements IDataSourceDefinition {

	/**
	 * True only while loadDefaultConfigValues runs, including the subclass hook, so widget changes
	 * made during loading are not written back to the properties.
	 */
	private boolean mIgnoreListener = false;

	private FormToolkit mFormToolkit;

    private Composite mMainComposite = null;

    private IProperties mResourceProperties;
    private String mPropertiesPrefix;

	private List<ConfigChangedListener> mConfigChangedListeners = new ArrayList<ConfigChangedListener>();
    
    /**
     * Created on the first call with bordered widgets and then reused by later calls.
     */
    protected FormToolkit getFormToolkit() {
        if (mFormToolkit == null) {
            mFormToolkit = new FormToolkit(Display.getDefault());
            mFormToolkit.setBorderStyle(SWT.BORDER);
        }
        return mFormToolkit;
    }
    
    /**
     * Notifies listeners in the order they were registered. A listener must not add or remove
     * listeners during this loop, because the ArrayList iterator would then throw
     * ConcurrentModificationException.
     */
    protected void fireConfigChanged() {
		for(ConfigChangedListener listener : mConfigChangedListeners) {
			listener.configChanged();
		}
	}

	/**
	 * Duplicates are kept, so a listener added twice is called twice, and each remove call takes
	 * away one occurrence.
	 */
	public void addConfigChangedListener(ConfigChangedListener listener) {
		mConfigChangedListeners.add(listener);

	}

	public void removeConfigChangedListener(ConfigChangedListener listener) {
		mConfigChangedListeners.remove(listener);
	}

	public abstract DataSource createDataSource(Object bindingRootObject);

	public IDataSourceDefinitionAction createTitleLinkActivatedRunable() {
		return null;
	}

    public void loadDefaultConfigValues(String propertiesPrefix, IProperties resourceProperties) {
        this.mResourceProperties = resourceProperties;
        this.mPropertiesPrefix = propertiesPrefix;

        try {
			mIgnoreListener = true;
			Class<?> myClass = this.getClass();
			// Only fields declared directly on the runtime class are seen, so annotated fields in
			// an intermediate superclass are skipped.
			for (Field field : myClass.getDeclaredFields()) {
				
				if (field.getAnnotation(StoreValue.class) != null) {
					// For example, prefix ws. and propertyName url read the property ws.url. A
					// stored value that is not a String fails this cast outside the inner try and
					// ends the whole load.
					String value = (String) mResourceProperties.getProperty(getPropertyName(field.getAnnotation(StoreValue.class).propertyName()));
					if (value != null) {
						try {
							// The target must be an existing String field that reflection can set
							// from this class. Otherwise the exception is logged and loading moves
							// on to the next field.
							Field defaultValue = myClass.getDeclaredField(field.getAnnotation(StoreValue.class).variable());
							if (defaultValue != null) {
								defaultValue.set(this, value);
							}
						} catch (Exception e) {
							CommonPlugin.logError(this.getClass(), "Load default values for Text failed", e);
						}
					}
				}
			}
			
			// load extended values in subclasses
			extendedLoadDefaultValues();
		} finally {
			// Listeners are re-enabled even if a cast or the subclass hook throws.
			mIgnoreListener = false;
		}
    }

	/**
	 * Can be overridden in subclasses to load the extended default values like text and combo
	 * depending on properties. For default values use the @StoreValue annotation.
	 */
	protected void extendedLoadDefaultValues() {
	}

    /**
     * The prefix and properties are replaced on every call, but controls and listeners are built
     * only once. Listeners read the prefix when an event fires, so after a later call, edits are
     * written under the newest prefix.
     */
    public Composite getConfigUI(Composite parent, String propertiesPrefix, IProperties resourceProperties) {
    	this.mResourceProperties = resourceProperties;
        this.mPropertiesPrefix = propertiesPrefix;
        
        if(mMainComposite == null) {
	        // The return value is ignored, so the subclass must call setMainComposite here and
	        // must assign its annotated widgets before listeners are attached. Otherwise null is
	        // returned and the controls are rebuilt on the next call.
	        this.createPartControl(parent);
	        
	        this.addStoreValueListeners();
        }

        return mMainComposite;
    }

	protected abstract Composite createPartControl(Composite parent);
    
    protected String getPropertiesPrefix() {
		return mPropertiesPrefix;
	}

    protected IProperties getResourceProperties() {
		return mResourceProperties;
	}

    /**
     * Plain concatenation, so a prefix that was never set produces names such as nullurl.
     */
    protected String getPropertyName(String defaultPropertyName) {
		String propertyName = getPropertiesPrefix() + defaultPropertyName;
		return propertyName;
	}

    protected Composite getMainComposite() {
		return mMainComposite;
	}

	protected void setMainComposite(Composite mainComposite) {
		this.mMainComposite = mainComposite;
	}

    private void addStoreValueListeners() { 
        Class<?> myClass = this.getClass();
        for (Field field : myClass.getDeclaredFields()) {
            if (field.getAnnotation(StoreValue.class) != null) {
                try {
                	// Matches on the fully qualified type name, so only fields declared as exactly
                	// Text or Combo get listeners. A null or inaccessible widget field is logged
                	// and skipped.
                	if (field.getType().getName().equalsIgnoreCase(Text.class.getName())) {
                		Text text = (Text) field.get(this);
                		addChangeListener(text, field.getAnnotation(StoreValue.class).propertyName());
                	} else if (field.getType().getName().equalsIgnoreCase(Combo.class.getName())) {
                		Combo combo = (Combo) field.get(this);
                		addChangeListener(combo, field.getAnnotation(StoreValue.class).propertyName());
                	}
				} catch (Exception e) {
					CommonPlugin.logError(this.getClass(), "Add change listenet to Text or combo failed", e);
				}
            } 
        }
    } 

	/**
	 * Writes the widget text to the prefixed property only when it differs from the stored value.
	 * A missing stored value counts as different, and equal text causes no write.
	 */
	private void addChangeListener(final Text text, final String defaultPropertyName) {
		
		text.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				if(!mIgnoreListener) {
					String value = text.getText();
					
					String propertyName = getPropertyName(defaultPropertyName);
					String propertyValue = (String) mResourceProperties.getProperty(propertyName);
					
					if(!value.equals(propertyValue)) {
						mResourceProperties.setProperty(propertyName, null, value);
					}
				}
			}
		});
	}
	
	/**
	 * Same write-back rule as the Text variant, applied to the Combo's displayed text.
	 */
	private void addChangeListener(final Combo combo, final String defaultPropertyName) {
		
		combo.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				if(!mIgnoreListener) {
					String value = combo.getText();
					
					String propertyName = getPropertyName(defaultPropertyName);
					String propertyValue = (String) mResourceProperties.getProperty(propertyName);
					
					if(!value.equals(propertyValue)) {
						mResourceProperties.setProperty(propertyName, null, value);
					}
				}
			}
		});
	}
}
