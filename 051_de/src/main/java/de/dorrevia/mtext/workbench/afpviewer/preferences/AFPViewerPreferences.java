/*
 * Wraps an Eclipse preference store with typed getters and setters for the AFP viewer settings,
 * each addressed by one of the string key constants below. Favorite charsets are kept in the store
 * as a single "name=flag;" string, parsed lazily into an in-memory map that a property listener
 * discards whenever that key changes, so the next read parses again. Every charset change rewrites
 * the whole string from the map. Values reach disk only through storePreferences on a persistent
 * store, and restoreDefaults resets every key constant and drops the cached map.
 */
package de.dorrevia.mtext.workbench.afpviewer.preferences;

import de.dorrevia.mtext.afpbox.validator.AFPValidationTaskSuite;
import de.dorrevia.mtext.workbench.afpviewer.AFPViewerPlugin;
import de.dorrevia.mtext.workbench.afpviewer.UnitValue;

import java.nio.charset.Charset;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.stream.Collectors;

import org.eclipse.jface.preference.IPersistentPreferenceStore;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.graphics.FontData;

/**
 * Permanently stores the preference settings for the AFPViewer.
 * 
 */
public class AFPViewerPreferences {
	public static final String OUTLINE_CHARSET = "outlineCharset";
	public static final String OUTLINE_FONT = "outlineFont";

	/**
	 * Stored as one string such as "UTF-8=true;Cp1047=false;", where the flag says whether the
	 * charset is enabled.
	 */
	public static final String FAVORITE_CHARSETS = "favoriteCharset";

	/**
	 * Read back by comparing the stored string with "true" rather than through getBoolean.
	 */
	public static final String SHOW_XDOM_OUTLINE = "outlineHandler";

	public static final String PERSPECTIVE_AUTOSWITCH = "perspectiveAutoswitch";

	public static final String PERSPECTIVE_AUTOSWITCH_DECIDED = "perspectiveAutoswitchDecided";

	public static final String DEFAULT_UNIT = "defaultUnit";

	/** Preference key for the show measure tool toolbar button. */
	public static final String SHOW_MEASURE_TOOL = "showMeasureTool";

	/** Preference key for automatic AFP resource validation */
	public static final String AUTOMATIC_VALIDATE_AFP = "validateAFP";

	public static final String LINK_OUTLINE_WITH_RENDER = "outlineRenderLink";
	
	/** Preference key for the show select tool toolbar button. */
	public static final String SHOW_SELECT_TOOL = "showSelectTool";

	/** Preference key for the AFP resources directory. */
	public static final String AFP_RESOURCES_DIRECTORY = "afpResourcesDirectory";

	/**
	 * Every getter and setter reads and writes through this store.
	 */
	private final IPreferenceStore mPreferenceStore;
	
	/**
	 * Cache of the parsed FAVORITE_CHARSETS string, charset name to enabled flag; null means not
	 * yet parsed or invalidated, and the next access refills it through initFavoriteCharsets.
	 */
	private Map<String, Boolean> mFavoriteCharsets;

	/**
	 * Simple class names of the validation tasks of each suite found at class load; each name is
	 * also used directly as a preference key in isValidationTaskEnabled.
	 */
	public static final List<String> mAFPValidationTasks = new ArrayList<>();
	
	/** Collects the validation task names of all registered validation task suites */
	static {
		// ServiceLoader.load(Class) uses the context class loader of the thread that initializes
		// this class, so suites not visible to that loader are not listed.
		ServiceLoader<AFPValidationTaskSuite> loader = ServiceLoader.load(AFPValidationTaskSuite.class);
		loader.forEach(suite -> suite.validationTasks().forEach(task -> mAFPValidationTasks.add(task.getSimpleName())));
	}
	
	public AFPViewerPreferences(IPreferenceStore preferenceStore) {
		mPreferenceStore = preferenceStore;

		// Clears the cache on any change of the favorites key, including writes made by this
		// class; a store whose addPropertyChangeListener does nothing, such as
		// DelayedPreferenceStore, never triggers this.
		preferenceStore.addPropertyChangeListener(event -> {
			if (FAVORITE_CHARSETS.equals(event.getProperty())) {
				mFavoriteCharsets = null;
			}
		});
	}

	public static SortedMap<String, Charset> getAvailableCharsets() {
		return Charset.availableCharsets();
	}

	public static String[] getAvailableCharsetNames() {
		SortedMap<String, Charset> availableCharsets = getAvailableCharsets();
		// Returns canonical names only, no aliases, in the sorted order of the map from
		// Charset.availableCharsets.
		return availableCharsets.keySet().toArray(new String[availableCharsets.size()]);
	}

	public IPreferenceStore getPreferenceStore() {
		return mPreferenceStore;
	}

	/**
	 * Example: a map holding UTF-8=true and Cp1047=false yields "UTF-8=true;Cp1047=false;" in the
	 * map's iteration order; an empty map yields an empty string.
	 */
	static String serializeFavorites(Map<String, Boolean> charsets) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Boolean> entry : charsets.entrySet()) {
			sb.append(entry.getKey());
			sb.append("=");
			sb.append(entry.getValue());
			sb.append(";");
		}
		return sb.toString();
	}

	/** Deserialize charsets favorite settings from preferences store */
	private void initFavoriteCharsets() {
		try {
			// The map is assigned before parsing, so if a token fails, the entries read so far
			// stay cached, the outline charset is not added, and no retry happens until the cache
			// is invalidated.
			mFavoriteCharsets = new HashMap<String, Boolean>();
			String favorites = mPreferenceStore.getString(FAVORITE_CHARSETS);
			// StringTokenizer skips empty tokens, so the trailing ";" and an empty preference
			// produce no entries.
			StringTokenizer stringTokenizer = new StringTokenizer(favorites, ";");
			while (stringTokenizer.hasMoreElements()) {
				String[] pair = stringTokenizer.nextToken().split("=");
				// "UTF-8=true" gives UTF-8 mapped to TRUE; a flag other than "true" (case ignored)
				// gives FALSE, and a token without "=" throws on pair[1] and ends in the catch
				// below.
				mFavoriteCharsets.put(pair[0], Boolean.valueOf(pair[1]));
			}

			// Always add outline charset to favorites when not already in list
			mFavoriteCharsets.putIfAbsent(getOutlineCharset(), true);
		} catch (Exception e) {
			AFPViewerPlugin.logError(getClass(), "Error reading favorite charsets preferences:" + e.getMessage(), e);
		}
	}

	/** Returns the favourite charsets as map of <charset, enabledFlag> */
	public Map<String, Boolean> getFavouriteCharsets(boolean onlyEnabled) {
		// Only the in-memory map gains the outline charset here; the store string changes only
		// when a later add, remove or enable call serializes the map.
		if (mFavoriteCharsets == null) {
			initFavoriteCharsets();
		}

		if (onlyEnabled) {
			// Keeps entries that are enabled and then supported, and returns a new map; with
			// onlyEnabled false the live cache is returned, which removeCharset and setEnabled
			// mutate directly.
			return mFavoriteCharsets.entrySet().stream().filter(Map.Entry::getValue).filter(this::filterSupportedCharset)
					.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
		}

		return mFavoriteCharsets;
	}

	private boolean filterSupportedCharset(Map.Entry<String, Boolean> charset) {
		try {
			// An illegal name throws IllegalCharsetNameException, a subclass of
			// IllegalArgumentException, and is logged; a legal but unknown name just returns
			// false.
			return Charset.isSupported(charset.getKey());
		} catch (IllegalArgumentException e) {
			String message = String.format("%s: AFPViewer settings contains unsupported charset \"%s\"", e.getMessage(),
					charset.getKey());
			AFPViewerPlugin.logError(getClass(), message, e);
			return false;
		}
	}

	public String[] getFavouriteCharsetsNames(boolean onlyEnabled) {
		Map<String, Boolean> list = getFavouriteCharsets(onlyEnabled);

		if (list != null && !list.isEmpty()) {
			// Order follows the cached HashMap, so the names are not sorted.
			return list.keySet().toArray(new String[list.size()]);
		}

		return new String[0];
	}

	/** Defines charset for all outlines */
	public void setOutlineCharset(String charsetName) {
		mPreferenceStore.setValue(OUTLINE_CHARSET, charsetName);
	}

	/** Returns charset for all outlines */
	public String getOutlineCharset() {
		String value = mPreferenceStore.getString(OUTLINE_CHARSET);
		return value;
	}

	public void addCharset(String newCharset) {
		if (mFavoriteCharsets == null) {
			initFavoriteCharsets();
		}

		// An existing entry keeps its flag, so adding a disabled charset again leaves it disabled.
		mFavoriteCharsets.putIfAbsent(newCharset, true);

		mPreferenceStore.setValue(FAVORITE_CHARSETS, serializeFavorites(mFavoriteCharsets));
	}

	public void removeCharset(String charset) {
		// The call ensures the cache exists and returns that same map, so the removal is seen when
		// mFavoriteCharsets is serialized below.
		getFavouriteCharsets(false).remove(charset);

		mPreferenceStore.setValue(FAVORITE_CHARSETS, serializeFavorites(mFavoriteCharsets));
	}

	/** Defines if the charset should be displayed in the charsets combo-box */
	public void setEnabled(String charset, boolean isEnabled) {
		getFavouriteCharsets(false).put(charset, isEnabled);

		mPreferenceStore.setValue(FAVORITE_CHARSETS, serializeFavorites(mFavoriteCharsets));
	}

	/** Returns true when the charset should be displayed in combox-box */
	public boolean isCharsetEnabled(String charset) {
		// Unboxing the result throws NullPointerException for a charset that is not in the
		// favorites.
		return getFavouriteCharsets(false).get(charset);
	}

	/** Saves the preferences when the preference store is persistent */
	public boolean storePreferences() {
		try {
			// With a store that is not persistent nothing is saved, yet true is still returned.
			if (mPreferenceStore instanceof IPersistentPreferenceStore) {
				((IPersistentPreferenceStore) mPreferenceStore).save();
			}
			return true;
		} catch (Exception e) {
			AFPViewerPlugin.logError(getClass(), "Error when saving AFP Viewer preferences: " + e.getMessage(), e);
		}
		return false;
	}

	/** Restores default settings */
	public void restoreDefaults() {
		// Dropping the cache makes the next read parse the default favorites string instead of the
		// old map.
		mFavoriteCharsets = null;
		mPreferenceStore.setToDefault(FAVORITE_CHARSETS);
		mPreferenceStore.setToDefault(OUTLINE_CHARSET);
		mPreferenceStore.setToDefault(OUTLINE_FONT);
		mPreferenceStore.setToDefault(SHOW_XDOM_OUTLINE);
		mPreferenceStore.setToDefault(SHOW_MEASURE_TOOL);
		mPreferenceStore.setToDefault(AUTOMATIC_VALIDATE_AFP);
		mPreferenceStore.setToDefault(PERSPECTIVE_AUTOSWITCH);
		mPreferenceStore.setToDefault(PERSPECTIVE_AUTOSWITCH_DECIDED);
		mPreferenceStore.setToDefault(DEFAULT_UNIT);
		mPreferenceStore.setToDefault(LINK_OUTLINE_WITH_RENDER);
		mPreferenceStore.setToDefault(SHOW_SELECT_TOOL);
		mPreferenceStore.setToDefault(AFP_RESOURCES_DIRECTORY);
	}

	public boolean isShowXDomOutlineEnabled() {
		// Only the exact text "true" counts as enabled; "TRUE" or an empty value give false.
		return mPreferenceStore.getString(SHOW_XDOM_OUTLINE).equals(Boolean.TRUE.toString());
	}

	public void setShowXDomOutline(boolean enabled) {
		mPreferenceStore.setValue(SHOW_XDOM_OUTLINE, enabled);
	}

	public boolean isPerspectiveAutoswitchDecided() {
		return mPreferenceStore.getString(PERSPECTIVE_AUTOSWITCH_DECIDED).equals(Boolean.TRUE.toString());
	}

	public boolean isPerspectiveAutoswitchEnabled() {
		return mPreferenceStore.getString(PERSPECTIVE_AUTOSWITCH).equals(Boolean.TRUE.toString());
	}

	public void setPerspectiveAutoswitchDecided(boolean decided) {
		mPreferenceStore.setValue(PERSPECTIVE_AUTOSWITCH_DECIDED, decided);
	}

	public void setPerspectiveAutoswitch(boolean enabled) {
		mPreferenceStore.setValue(PERSPECTIVE_AUTOSWITCH, enabled);
	}

	public String getOutlineFont() {
		return mPreferenceStore.getString(OUTLINE_FONT);
	}

	public void setOutlineFont(FontData font) {
		// FontData.toString produces a form that the FontData(String) constructor can parse, and
		// the getter returns that raw string.
		mPreferenceStore.setValue(OUTLINE_FONT, font.toString());
	}

	public void setDefaultUnit(UnitValue.Unit unit) {
		mPreferenceStore.setValue(AFPViewerPreferences.DEFAULT_UNIT, unit.name());
	}

	public UnitValue.Unit getDefaultUnit() {
		// Enum valueOf throws IllegalArgumentException when the stored text, including an empty
		// one, is not a Unit constant name.
		UnitValue.Unit unit = UnitValue.Unit.valueOf(mPreferenceStore.getString(AFPViewerPreferences.DEFAULT_UNIT));
		return unit;
	}

	public boolean isMeasureToolEnabled() {
		return mPreferenceStore.getBoolean(SHOW_MEASURE_TOOL);
	}

	public void setMeasureToolEnabled(boolean enabled) {
		mPreferenceStore.setValue(SHOW_MEASURE_TOOL, enabled);
	}

	/** Returns true when automatic AFP validation is enabled. */
	public boolean isAutomaticValidateAFPEnabled() {
		return mPreferenceStore.getBoolean(AUTOMATIC_VALIDATE_AFP);
	}
	
	/** Returns true when validation of the given taskName is enabled. 
	 * If there is not such task, will always return true.
	 */
	public boolean isValidationTaskEnabled(String taskName) {
		
		// A name not in the list returns true below; a listed name with no stored value gets the
		// store's boolean default.
		for (String task : mAFPValidationTasks) {
			if (task.equals(taskName)) {
				return mPreferenceStore.getBoolean(task);
			}
		}
		
		return true;
	}

	/** Enables or disables automatic AFP validation. */
	public void setAutomaticValidateAFPEnabled(boolean enabled) {
		mPreferenceStore.setValue(AUTOMATIC_VALIDATE_AFP, enabled);
	}

	public static boolean getBooleanValue(Object newValue) {
		if (newValue instanceof String) {
			// Accepts both String and Boolean values, as property change events may carry either;
			// any other type throws ClassCastException.
			return Boolean.valueOf(((String) newValue)).booleanValue();
		} else {
			return ((Boolean) newValue).booleanValue();
		}
	}

	public boolean isLinkOutlineWithPagesEnabled() {
		return mPreferenceStore.getString(LINK_OUTLINE_WITH_RENDER).equals(Boolean.TRUE.toString());
	}

	public void setLinkOutlineWithPages(boolean enabled) {
		mPreferenceStore.setValue(LINK_OUTLINE_WITH_RENDER, enabled);
		
	}

	public void setSelectToolEnabled(boolean checked) {
		mPreferenceStore.setValue(SHOW_SELECT_TOOL, checked);
		
	}

	public void setResourcesDirectory(Path path) {
		// A relative path is resolved against the current working directory before storing.
		mPreferenceStore.setValue(AFP_RESOURCES_DIRECTORY, path.toAbsolutePath().toString());
	}

	public Path getResourcesDirectory() {
		try {
			String path = mPreferenceStore.getString(AFP_RESOURCES_DIRECTORY);
			// An empty preference gives an empty path, not null; null is returned only when
			// Paths.get throws.
			return Paths.get(path);
		} catch (Exception e) {
			AFPViewerPlugin.logError(AFPViewerPreferences.class, "Error reading default AFP resources directory preference", e);
		}

		return null;
	}
}
