/*
 * Supplies the plug-in's labels, hints, message patterns and icon paths as a ListResourceBundle.
 * getContents builds the table on its first call by letting install append key/value pairs, then
 * keeps it in mContents for later calls. Each key is a resource constant plus one of the
 * Localizator suffixes, and action entries also carry the "ac_" prefix, so they match the keys
 * that Localizator and DataDictionary.getImage build when reading.
 */
package de.dorrevia.mtext.workbench.datadictionary;

import java.util.ArrayList;
import java.util.List;
import java.util.ListResourceBundle;

/**
 * Provides the resources needed
 * 
 */
public class PluginResource extends ListResourceBundle {

	/**
	 * The directory where icons are located
	 */
	private static final String RESOURCE_DIR = "icons/";

	/**
	 * Null until the first getContents call; afterwards each row is a two-element {key, value}
	 * String array.
	 */
	private Object[][] mContents;

	// BEGIN RESOURCE LIST

	public static final String FLAT_SEARCH_RESULTS = "FLAT_SEARCH_RESULTS";
	public static final String HIERARCHICAL_SEARCH_RESULTS = "HIERARCHICAL_SEARCH_RESULTS";
	public static final String VARIABLE_NODE_ICON = "VARIABLE_NODE_ICON";
	public static final String VARIABLE_ICON = "VARIABLE_ICON";
	public static final String VARIABLE_SEARCH = "VARIABLE_SEARCH";
	public static final String VARIABLE_SEARCH_FINISHED = "VARIABLE_SEARCH_FINISHED";
	public static final String VARIABLE_SEARCH_RUNNING = "VARIABLE_SEARCH_RUNNING";
	public static final String VARIABLE_SEARCH_QUERY = "VARIABLE_SEARCH_QUERY";
	public static final String VARIABLE_COLUMN = "VARIABLE_COLUMN";
	public static final String PROJECT_COLUMN = "PROJECT_COLUMN";
	public static final String PATH_COLUMN = "PATH_COLUMN";
	public static final String LOCATION_COLUMN = "LOCATION_COLUMN";
	public static final String LOCATION_LINE_NUMBER = "LOCATION_LINE_NUMBER";
	
	// END RESOURCE LIST

	void install(List<String[]> contents) {
		// addAction writes four entries per action, e.g. "ac_FLAT_SEARCH_RESULTS_label", "_hint",
		// "_icon" and "_largeIcon", the keys that Localizator.setupAction and the icon getters
		// read.
		addAction(contents, FLAT_SEARCH_RESULTS, "Flat view", "Show search results in a table", "flatSearchView16.gif", "flatSearchView24.gif");
		addAction(contents, HIERARCHICAL_SEARCH_RESULTS, "Hierarchical view", "Show search results in a tree", "treeSearchView16.gif", "treeSearchView24.gif");
		add(contents, VARIABLE_NODE_ICON, Localizator.ICON_SUFFIX, RESOURCE_DIR + "variableNode16.gif");
		add(contents, VARIABLE_ICON, Localizator.ICON_SUFFIX, RESOURCE_DIR + "dataDictionary.gif");
		// An empty suffix stores the plain constant as key, here a MessageFormat pattern in which
		// '' stands for one literal quote; the same constant also gets "_icon" and "_hint" entries
		// below.
		add(contents, VARIABLE_SEARCH, "", "Variable ''{0}'' - {1} matches found");
		add(contents, VARIABLE_SEARCH, Localizator.ICON_SUFFIX, RESOURCE_DIR + "variableSearch16.gif");
		add(contents, VARIABLE_SEARCH, Localizator.HINT_SUFFIX, "Variable search results");
		add(contents, VARIABLE_SEARCH_FINISHED, "", "Variable search ''{0}'' finished - {1} matches found");
		add(contents, VARIABLE_SEARCH_RUNNING, "", "Searching occurrences of ''{0}''");
		add(contents, VARIABLE_SEARCH_QUERY, "", "Search for occurrences of ''{0}''");
		add(contents, VARIABLE_COLUMN, "", "Variable");
		add(contents, PROJECT_COLUMN, "", "Project");
		add(contents, PATH_COLUMN, "", "Path");
		add(contents, LOCATION_COLUMN, "", "Location");
		add(contents, LOCATION_LINE_NUMBER, "", "Line {0}");
	}

	protected Object[][] getContents() {
		if (mContents == null) {
			ArrayList<String[]> contents = new ArrayList<String[]>();
			install(contents);
			// Array covariance lets the String[][] be returned as Object[][].
			mContents = contents.toArray(new String[contents.size()][]);
		}
		return mContents;
	}

	void add(List<String[]> list, String id, String suffix, String value) {
		// Key parts are joined without a separator, so each suffix must carry its own leading
		// underscore.
		String[] entry = new String[] { id + suffix, value };
		list.add(entry);
	}

	void addAction(List<String[]> list, String id, String label, String hint,
			String icon, String largeIcon) {

		String action = Localizator.ACTION_PREFIX + id;
		add(list, action, Localizator.LABEL_SUFFIX, label);
		add(list, action, Localizator.HINT_SUFFIX, hint);
		add(list, action, Localizator.ICON_SUFFIX, RESOURCE_DIR + icon);
		add(list, action, Localizator.LARGE_ICON_SUFFIX, RESOURCE_DIR
				+ largeIcon);
	}
}
