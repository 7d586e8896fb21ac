/*
 * Holds the viewer window's top, left, height and width, and keeps them in a properties file under
 * the user's home directory. The constructor reads stored values right away through OptionStorage,
 * passing this object and the full file path, and saveOptions writes the current values back to
 * the same path. Each field stays null until it is loaded or set, and each getter returns the
 * caller's default while its field is null.
 */
package de.dorrevia.mtext.mfdviewer;

import de.dorrevia.mtext.util.debug.Debug;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.IOException;

public class Options {
	/**
	 * Path relative to the home directory, joined with File.separator so loadOptions and
	 * saveOptions build the same full path, e.g. "/home/u/.dorrevia/mfdviewer.properties" when
	 * user.home is "/home/u".
	 */
	private static final String MFDVIEWER_PROPERTIES =
			File.separator + ".dorrevia" + File.separator + "mfdviewer.properties";
	
	/**
	 * The four window fields are all Integer, not int, so null can stand for "no stored value".
	 */
	@PropertyOption
	private Integer mWindowTop;
	
	@PropertyOption
	private Integer mWindowLeft;
	
	@PropertyOption
	private Integer mWindowHeight;
	
	@PropertyOption
	private Integer mWindowWidth;
	
	public Options() {
		loadOptions();
	}

	@SuppressFBWarnings("SECPTI")
	private void loadOptions() {
		String path = System.getProperty("user.home") + MFDVIEWER_PROPERTIES;
		File propertyFile = new File(path);
		// Three cases: if the directory and file both exist, the file is read; if only the
		// directory exists, an empty file is created; if the directory is missing, only the
		// directory is made. So the file is created on a later start and read only once it exists.
		if (propertyFile.getParentFile().exists()) {
			if (propertyFile.exists()) {
				OptionStorage optionStorage = new OptionStorage();
				optionStorage.getOptionsFromStorage(this, path);
			} else {
				try {
					propertyFile.createNewFile();
				} catch (IOException e) {
					Debug.reportException("Error loading options file.", e, 4);
				}
			}
		} else {
			// mkdir creates one directory level and its boolean result is not checked.
			propertyFile.getParentFile().mkdir();
		}
	}

	public void saveOptions() {
		OptionStorage optionStorage = new OptionStorage();
		optionStorage.setOptionToStorage(this, System.getProperty("user.home") + MFDVIEWER_PROPERTIES);
	}

	/**
	 * Example: with mWindowTop null, getWindowTop(100) returns 100; after setWindowTop(20) it
	 * returns 20.
	 */
	public int getWindowTop(int defaultValue) {
		return (mWindowTop == null) ? defaultValue : mWindowTop.intValue();
	}

	public void setWindowTop(int windowTop) {
		mWindowTop = windowTop;
	}

	public int getWindowLeft(int defaultValue) {
		return (mWindowLeft == null) ? defaultValue : mWindowLeft.intValue();
	}

	public void setWindowLeft(int windowLeft) {
		mWindowLeft = windowLeft;
	}

	public int getWindowHeight(int defaultValue) {
		return (mWindowHeight == null) ? defaultValue : mWindowHeight.intValue();
	}

	public void setWindowHeight(int windowHeight) {
		mWindowHeight = windowHeight;
	}

	public int getWindowWidth(int defaultValue) {
		return (mWindowWidth == null) ? defaultValue : mWindowWidth.intValue();
	}

	public void setWindowWidth(int windowWidth) {
		mWindowWidth = windowWidth;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Each field adds 0 when null, so two objects whose fields are all null get the same hash,
		// matching equals.
		result = prime * result + ((mWindowHeight == null) ? 0 : mWindowHeight.hashCode());
		result = prime * result + ((mWindowLeft == null) ? 0 : mWindowLeft.hashCode());
		result = prime * result + ((mWindowTop == null) ? 0 : mWindowTop.hashCode());
		result = prime * result + ((mWindowWidth == null) ? 0 : mWindowWidth.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires the exact same class, so an instance of a subclass is never equal to a plain
		// Options.
		if (getClass() != obj.getClass())
			return false;
		Options other = (Options) obj;
		if (mWindowHeight == null) {
			if (other.mWindowHeight != null)
				return false;
		} else if (!mWindowHeight.equals(other.mWindowHeight))
			return false;
		if (mWindowLeft == null) {
			if (other.mWindowLeft != null)
				return false;
		} else if (!mWindowLeft.equals(other.mWindowLeft))
			return false;
		if (mWindowTop == null) {
			if (other.mWindowTop != null)
				return false;
		} else if (!mWindowTop.equals(other.mWindowTop))
			return false;
		if (mWindowWidth == null) {
			if (other.mWindowWidth != null)
				return false;
		} else if (!mWindowWidth.equals(other.mWindowWidth))
			return false;
		return true;
	}
}
