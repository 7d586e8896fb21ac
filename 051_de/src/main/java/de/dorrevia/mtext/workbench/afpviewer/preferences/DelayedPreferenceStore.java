/*
 * Buffers preference writes in a local map instead of applying them to a delegate store, and
 * copies them to the delegate only in save(). Reads look in the local map first: the DEFAULT
 * marker answers with the delegate's default, a stored value of a fitting type is converted to the
 * requested type, and anything else falls through to the delegate. Defaults and contains go
 * straight to the delegate. The listener methods and firePropertyChangeEvent do nothing, so values
 * set here notify no one.
 */
package de.dorrevia.mtext.workbench.afpviewer.preferences;

import java.io.IOException;
import java.util.HashMap;

import org.eclipse.jface.preference.IPersistentPreferenceStore;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;

/** Implements a lazy IPersistentPreferenceStore that will operate on a local cache position, and
 * will transfer the changes to the delegate IPreferenceStore, that will store the
 * permanent values, when the DelayedPreferenceStore is saved.
 *
 */
public class DelayedPreferenceStore implements IPersistentPreferenceStore {
	private final IPreferenceStore mDelegate;
	/**
	 * Pending value per key: a boxed primitive, a String, or the DEFAULT marker. save() does not
	 * clear it, so reads keep answering from here and needsSaving stays true afterwards.
	 */
	private final HashMap<String, Object> mLocalValues = new HashMap<String, Object>();
	/**
	 * Compared by identity, so no value a caller passes can match it.
	 */
	private static final Object DEFAULT = new Object();
	
	public DelayedPreferenceStore(IPreferenceStore delegate) {
		mDelegate = delegate;
	}
	
	@Override
	public void addPropertyChangeListener(IPropertyChangeListener listener) {
	}

	@Override
	public boolean contains(String name) {
		// Answers from the delegate only, so a key set only locally is not reported.
		return mDelegate.contains(name);
	}

	@Override
	public void firePropertyChangeEvent(String name, Object oldValue, Object newValue) {
	}

	@Override
	public boolean getBoolean(String name) {
		Object local = mLocalValues.get(name);
		// A local value of a non-matching type falls through; for example, setValue(name, 1)
		// followed by getBoolean(name) returns the delegate's value.
		if (local != null) {
			if (local == DEFAULT) {
				// Return defaults for DEFAULT values
				return mDelegate.getDefaultBoolean(name);
			} else if (local instanceof Boolean) {
				return ((Boolean) local).booleanValue();
			} else if (local instanceof String) {
				// parseBoolean ignores case, so "TRUE" gives true and any other text gives false.
				return Boolean.parseBoolean(local.toString());
			}
		}
		
		return mDelegate.getBoolean(name);
	}

	@Override
	public boolean getDefaultBoolean(String name) {
		return mDelegate.getDefaultBoolean(name);
	}

	@Override
	public double getDefaultDouble(String name) {
		return mDelegate.getDefaultDouble(name);
	}

	@Override
	public float getDefaultFloat(String name) {
		return mDelegate.getDefaultFloat(name);
	}

	@Override
	public int getDefaultInt(String name) {
		return mDelegate.getDefaultInt(name);
	}

	@Override
	public long getDefaultLong(String name) {
		return mDelegate.getDefaultLong(name);
	}

	@Override
	public String getDefaultString(String name) {
		return mDelegate.getDefaultString(name);
	}

	@Override
	public double getDouble(String name) {
		Object local = mLocalValues.get(name);
		if (local != null) {
			if (local == DEFAULT) {
				return mDelegate.getDefaultDouble(name);
			} else if (local instanceof Number) {
				return ((Number) local).doubleValue();
			} else if (local instanceof String) {
				// A local String that is not numeric throws NumberFormatException here; the same
				// holds for the float, int and long getters.
				return Double.parseDouble(local.toString());
			}
		}
		
		return mDelegate.getDouble(name);
	}

	@Override
	public float getFloat(String name) {
		Object local = mLocalValues.get(name);
		if (local != null) {
			if (local == DEFAULT) {
				return mDelegate.getDefaultFloat(name);
			} else if (local instanceof Number) {
				return ((Number) local).floatValue();
			} else if (local instanceof String) {
				return Float.parseFloat(local.toString());
			}
		}
		
		return mDelegate.getFloat(name);
	}

	@Override
	public int getInt(String name) {
		Object local = mLocalValues.get(name);
		if (local != null) {
			if (local == DEFAULT) {
				return mDelegate.getDefaultInt(name);
			} else if (local instanceof Number) {
				// Narrowing truncates; a local Long of 5000000000 reads as 705032704.
				return ((Number) local).intValue();
			} else if (local instanceof String) {
				return Integer.parseInt(local.toString());
			}
		}
		return mDelegate.getInt(name);
	}

	@Override
	public long getLong(String name) {
		Object local = mLocalValues.get(name);
		if (local != null) {
			if (local == DEFAULT) {
				return mDelegate.getDefaultLong(name);
			} else if (local instanceof Number) {
				return ((Number) local).longValue();
			} else if (local instanceof String) {
				return Long.parseLong(local.toString());
			}
		}
		
		return mDelegate.getLong(name);
	}

	@Override
	public String getString(String name) {
		Object local = mLocalValues.get(name);
		if (local != null) {
			if (local == DEFAULT) {
				return mDelegate.getDefaultString(name);
			}
			
			// Any local type is returned as text; a local Boolean true reads as "true", an Integer
			// 3 as "3".
			return local.toString();
		}
		return mDelegate.getString(name);
	}

	@Override
	public boolean isDefault(String name) {
		// When the local value is set to DEFAULT, or not set locally at all and
		// the delegate value is the default, we will return 'isDefault'=true.
		if (mLocalValues.get(name) == DEFAULT) {
			return true;
		} else if (!mLocalValues.containsKey(name) && mDelegate.isDefault(name)) {
			return true;
		}
		
		// Else, the value has been changed in the local cache, so we will return 'isDefault'=false.
		return false;
	}

	@Override
	public boolean needsSaving() {
		// True whenever anything is pending locally or the delegate itself reports unsaved
		// changes.
		if (mLocalValues.isEmpty() && !mDelegate.needsSaving()) {
			return false;
		}
		return true;
	}

	/**
	 * Same effect as setValue with a String, without the interface annotation.
	 */
	public void putValue(String name, String value) {
		mLocalValues.put(name, value);
	}
	@Override
	public void removePropertyChangeListener(IPropertyChangeListener listener) {
	}

	@Override
	public void setDefault(String name, double value) {
		// Defaults bypass the cache and take effect in the delegate at once.
		mDelegate.setDefault(name, value);
	}

	@Override
	public void setDefault(String name, float value) {
		mDelegate.setDefault(name, value);
	}

	@Override
	public void setDefault(String name, int value) {
		mDelegate.setDefault(name, value);
	}

	@Override
	public void setDefault(String name, long value) {
		mDelegate.setDefault(name, value);
	}

	@Override
	public void setDefault(String name, String defaultObject) {
		mDelegate.setDefault(name, defaultObject);
	}

	@Override
	public void setDefault(String name, boolean value) {
		mDelegate.setDefault(name, value);
	}

	@Override
	public void setToDefault(String name) {
		// Only marks the key; the delegate is reset when save() runs.
		mLocalValues.put(name, DEFAULT);
	}

	@Override
	public void setValue(String name, double value) {
		// The value is boxed as Double, and save() dispatches on the boxed type, so each setter
		// reaches the delegate overload of the same type.
		mLocalValues.put(name, value);
	}

	@Override
	public void setValue(String name, float value) {
		mLocalValues.put(name, value);		
	}

	@Override
	public void setValue(String name, int value) {
		mLocalValues.put(name, value);
	}

	@Override
	public void setValue(String name, long value) {
		mLocalValues.put(name, value);		
	}

	@Override
	public void setValue(String name, String value) {
		mLocalValues.put(name, value);
	}

	@Override
	public void setValue(String name, boolean value) {
		mLocalValues.put(name, value);
	}

	@Override
	public void save() throws IOException {
		// Keys reach the delegate in HashMap order, which is unspecified.
		for (String key : mLocalValues.keySet()) {
			Object value = mLocalValues.get(key);
			// Set all values to the permanent preferences store
			if (value == DEFAULT) {
				mDelegate.setToDefault(key);
			} else if (value instanceof Boolean) {
				mDelegate.setValue(key, ((Boolean) value).booleanValue());
			} else if (value instanceof Double) {
				mDelegate.setValue(key, ((Double) value).doubleValue());
			} else if (value instanceof Float) {
				mDelegate.setValue(key, ((Float) value).floatValue());
			} else if (value instanceof Integer) {
				mDelegate.setValue(key, ((Integer) value).intValue());
			} else if (value instanceof Long) {
				mDelegate.setValue(key, ((Long) value).longValue());
			} else {
				// Only Strings reach this branch, since every setter stores either one of the
				// boxed types checked above or a String.
				mDelegate.setValue(key, (String) value);
			}			
		}
	}

}
