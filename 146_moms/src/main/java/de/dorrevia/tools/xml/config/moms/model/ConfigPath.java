package de.dorrevia.tools.xml.config.moms.model;

/**
 * A named element of the moms configuration and the XPath that selects it in the editor.
 */
public class ConfigPath {

	private final String mId;

	private final String mPath;

	public ConfigPath(String id, String path) {
		mId = id;
		mPath = path;
	}

	public String getId() {
		return mId;
	}

	public String getPath() {
		return mPath;
	}
}
