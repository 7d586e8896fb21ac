package de.dorrevia.util.context.impl;

import de.dorrevia.util.context.Context;
import de.dorrevia.util.context.ContextBooleanFormatException;
import de.dorrevia.util.context.ContextException;
import de.dorrevia.util.context.ContextFormatException;
import de.dorrevia.util.context.ContextHelper;
import de.dorrevia.util.context.ContextNumberFormatException;
import de.dorrevia.util.context.DataType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A context read from an ini file.
 * <p>
 * Format: <code>[A|B|C]</code> starts the section with the path {"A", "B", "C"}, <code>name = value</code> lines are
 * its entries, lines starting with ';' or '#' are comments. Entries before the first section belong to the root.
 * Names of sections and entries are not case sensitive; of an entry given twice in a section the first one counts.
 * <p>
 * A system property {@link Context#PROPERTIES_PREFIX}<code>&lt;path elements and name joined by '.'&gt;</code> in
 * lower case, e.g. <code>dorrevia.env.mtextclient.logname</code> for entry LogName in section [MTEXTCLIENT], overrides
 * the entry of the file. Values are trimmed, <code>${name}</code> variables are resolved by
 * {@link ContextHelper#resolveEnvVars(String)} and a blank value counts as not given.
 * <p>
 * A context on a file checks at most once a {@link #REFRESH_CHECK_INTERVAL_MILLIS} whether the file changed and then
 * reads it again. All contexts of one file (root, parents and sub contexts) share the data.
 */
final class IniContext implements Context {

	/** The minimum time between two automatic checks of the file for changes. */
	static final long REFRESH_CHECK_INTERVAL_MILLIS = 1000;

	private static final String PATH_SEPARATOR = "|";

	/** The shared file data of this context tree. */
	private final Source mSource;

	/** The path of this context below the root. */
	private final String[] mCurrentPath;

	private IniContext(Source source, String[] currentPath) {
		mSource = source;
		mCurrentPath = currentPath;
	}

	/**
	 * Reads the context file of the given resource locator and returns its root context.
	 */
	static Context create(String resourceLocator) throws ContextException {
		Source source = new Source(resourceLocator);
		source.load();
		return new IniContext(source, new String[0]);
	}

	/* ---------------------------------------------------------------------- */

	@Override
	public String getString(String[] path, String name, String defaultValue) {
		String value = getValue(path, name);
		return value == null ? defaultValue : ContextHelper.resolveEnvVars(value);
	}

	@Override
	public String[] getStringArray(String[] path, String name, String[] defaultValue) {
		String value = getValue(path, name);
		if (value == null) {
			return defaultValue;
		}
		String[] result = ContextHelper.resolveEnvVars(value).replace("[", "").replace("]", "").split(",", -1);
		for (int i = 0; i < result.length; i++) {
			result[i] = result[i].trim();
		}
		return result;
	}

	@Override
	public int getInteger(String[] path, String name, int defaultValue) throws ContextNumberFormatException {
		String value = getValue(path, name);
		if (value == null) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(ContextHelper.resolveEnvVars(value));
		} catch (NumberFormatException ex) {
			throw new ContextNumberFormatException("Section: '" + String.join(PATH_SEPARATOR, fullPath(path))
					+ "', Entry: '" + name + "', Invalid value: '" + value + "'", ex);
		}
	}

	@Override
	public boolean getBoolean(String[] path, String name, boolean defaultValue) throws ContextBooleanFormatException {
		String value = getValue(path, name);
		return value == null ? defaultValue : ContextHelper.convertToBoolean(ContextHelper.resolveEnvVars(value));
	}

	@Override
	public DataType getEntryType(String[] path, String name) {
		String value = getValue(path, name);
		if (value == null) {
			return DataType.UNKNOWN;
		}
		if (value.startsWith("[") && value.endsWith("]")) {
			return DataType.STRING_ARRAY;
		}
		String upperCaseValue = value.toUpperCase(Locale.ROOT);
		if ("TRUE".equals(upperCaseValue) || "FALSE".equals(upperCaseValue) || "YES".equals(upperCaseValue)
				|| "NO".equals(upperCaseValue)) {
			return DataType.BOOLEAN;
		}
		try {
			Integer.parseInt(value);
			return DataType.INTEGER;
		} catch (NumberFormatException ex) {
			return DataType.STRING;
		}
	}

	@Override
	public Iterator<String> getEntryNames(String[] path) {
		Section section = mSource.getData().get(sectionKey(fullPath(path)));
		List<String> result = new ArrayList<String>();
		if (section != null) {
			for (String[] entry : section.mEntries.values()) {
				result.add(entry[0]);
			}
		}
		return Collections.unmodifiableList(result).iterator();
	}

	@Override
	public Iterator<String> getSectionNames(String[] path) {
		String[] fullPath = fullPath(path);
		String prefix = sectionKey(fullPath);
		Map<String, String> result = new LinkedHashMap<String, String>();
		for (Section section : mSource.getData().values()) {
			if (section.mPath.length > fullPath.length
					&& (fullPath.length == 0 || section.mKey.startsWith(prefix + PATH_SEPARATOR))) {
				String name = section.mPath[fullPath.length];
				String key = name.toLowerCase(Locale.ROOT);
				if (!result.containsKey(key)) {
					result.put(key, name);
				}
			}
		}
		return Collections.unmodifiableCollection(result.values()).iterator();
	}

	@Override
	public String[] getCurrentPath() {
		return mCurrentPath.clone();
	}

	@Override
	public Context getRoot() {
		return mCurrentPath.length == 0 ? this : new IniContext(mSource, new String[0]);
	}

	@Override
	public Context getParent() {
		if (mCurrentPath.length == 0) {
			return null;
		}
		String[] parentPath = new String[mCurrentPath.length - 1];
		System.arraycopy(mCurrentPath, 0, parentPath, 0, parentPath.length);
		return new IniContext(mSource, parentPath);
	}

	@Override
	public Context getSubContext(String... path) {
		return path == null || path.length == 0 ? this : new IniContext(mSource, fullPath(path));
	}

	@Override
	public URL getURL() {
		return mSource.mURL;
	}

	@Override
	public void refresh() throws ContextException {
		mSource.load();
	}

	@Override
	public boolean isCaseSensitive() {
		return false;
	}

	@Override
	public boolean isAutomaticRefresh() {
		return mSource.mFile != null;
	}

	@Override
	public boolean isChanged() {
		return mSource.isChanged();
	}

	@Override
	public String toString() {
		return mSource.mResourceLocator + " [" + String.join(PATH_SEPARATOR, mCurrentPath) + "]";
	}

	/* ---------------------------------------------------------------------- */

	/**
	 * Returns the trimmed value of the entry, from the overriding system property or the file; null if neither has a
	 * value that is not blank.
	 */
	private String getValue(String[] path, String name) {
		String[] fullPath = fullPath(path);
		StringBuilder propertyName = new StringBuilder(PROPERTIES_PREFIX);
		for (String element : fullPath) {
			propertyName.append(element).append('.');
		}
		propertyName.append(name);
		String value = System.getProperty(propertyName.toString().toLowerCase(Locale.ROOT));
		if (value == null) {
			Section section = mSource.getData().get(sectionKey(fullPath));
			String[] entry = section == null ? null : section.mEntries.get(name.toLowerCase(Locale.ROOT));
			value = entry == null ? null : entry[1];
		}
		if (value == null) {
			return null;
		}
		value = value.trim();
		return value.isEmpty() ? null : value;
	}

	/**
	 * The given path below the current path; null stands for the current path itself. An element may hold several
	 * levels separated by '|', like a section header, e.g. {"M/OMS|MomsApi"}.
	 */
	private String[] fullPath(String[] path) {
		if (path == null || path.length == 0) {
			return mCurrentPath;
		}
		List<String> result = new ArrayList<String>(Arrays.asList(mCurrentPath));
		for (String element : path) {
			addPathElements(element, result);
		}
		return result.toArray(new String[0]);
	}

	private static void addPathElements(String elements, List<String> path) {
		for (String element : elements.split("\\|")) {
			if (!element.trim().isEmpty()) {
				path.add(element.trim());
			}
		}
	}

	private static String sectionKey(String[] path) {
		return String.join(PATH_SEPARATOR, path).toLowerCase(Locale.ROOT);
	}

	/* ---------------------------------------------------------------------- */

	/** One section of the file: its path and its entries (lower case name to {name, value}). */
	private static final class Section {
		private final String[] mPath;
		private final String mKey;
		private final Map<String, String[]> mEntries = new LinkedHashMap<String, String[]>();

		private Section(String[] path) {
			mPath = path;
			mKey = sectionKey(path);
		}
	}

	/** The context file and its parsed sections, shared by all contexts of the file. */
	private static final class Source {
		private final String mResourceLocator;
		private final URL mURL;
		/** The local file, null if the context is read from another kind of URL. */
		private final File mFile;
		private volatile Map<String, Section> mData;
		private long mLastModified;
		private long mLength;
		private long mLastCheck;

		private Source(String resourceLocator) throws ContextException {
			mResourceLocator = resourceLocator;
			String locator = resourceLocator.trim();
			try {
				if (locator.regionMatches(true, 0, "file:ini:", 0, 9)) {
					// a file path as written, e.g. "file:ini:///" + File.getAbsolutePath() or "file:ini:relative.ini"
					String path = locator.substring(9);
					if (path.startsWith("//")) {
						path = path.substring(2);
						if (ContextHelper.startsWithDriveLetter(1, path)) {
							path = path.substring(1);
						}
					}
					File file = new File(path);
					if (!file.isAbsolute()) {
						file = new File(System.getProperty("user.dir"), path);
					}
					mFile = file;
					mURL = file.toURI().toURL();
				}
				else {
					int colon = locator.indexOf(':');
					if (colon > 0 && locator.regionMatches(true, colon, ":ini:", 0, 5)) {
						locator = locator.substring(0, colon + 1) + locator.substring(colon + 5);
					}
					mURL = new URL(ContextHelper.convertUrlString(locator));
					mFile = "file".equalsIgnoreCase(mURL.getProtocol()) ? toFile(mURL) : null;
				}
			} catch (MalformedURLException ex) {
				throw new ContextException("Invalid context resource locator '" + resourceLocator + "'.", ex);
			}
		}

		private static File toFile(URL url) {
			try {
				return Paths.get(url.toURI()).toFile();
			} catch (Exception ex) {
				String path = url.getPath();
				return new File(ContextHelper.startsWithDriveLetter(1, path) ? path.substring(1) : path);
			}
		}

		/** Returns the sections, reading the file again first if it changed and automatic refresh is due. */
		private Map<String, Section> getData() {
			if (mFile != null) {
				synchronized (this) {
					long now = System.currentTimeMillis();
					if (now - mLastCheck >= REFRESH_CHECK_INTERVAL_MILLIS) {
						mLastCheck = now;
						if (isChanged()) {
							try {
								load();
							} catch (ContextException ex) {
								// only successful refreshes are done: the previous data stays
							}
						}
					}
				}
			}
			return mData;
		}

		private synchronized boolean isChanged() {
			return mFile != null && (mFile.lastModified() != mLastModified || mFile.length() != mLength);
		}

		/** Reads and parses the file; the data is replaced only if that succeeds. */
		private synchronized void load() throws ContextException {
			byte[] bytes;
			long lastModified = 0;
			long length = 0;
			try {
				if (mFile != null) {
					if (!mFile.isFile()) {
						throw new ContextException("Context file '" + mFile + "' not found (" + mResourceLocator + ").");
					}
					lastModified = mFile.lastModified();
					length = mFile.length();
					bytes = Files.readAllBytes(mFile.toPath());
				}
				else {
					try (InputStream in = mURL.openStream()) {
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						in.transferTo(out);
						bytes = out.toByteArray();
					}
				}
			} catch (IOException ex) {
				throw new ContextException("Context '" + mResourceLocator + "' could not be read.", ex);
			}
			mData = parse(decode(bytes));
			mLastModified = lastModified;
			mLength = length;
			mLastCheck = System.currentTimeMillis();
		}

		/** UTF-8 (with or without byte order mark), else the Windows ANSI code page. */
		private static String decode(byte[] bytes) {
			if (bytes.length >= 3 && (bytes[0] & 0xFF) == 0xEF && (bytes[1] & 0xFF) == 0xBB && (bytes[2] & 0xFF) == 0xBF) {
				return new String(bytes, 3, bytes.length - 3, StandardCharsets.UTF_8);
			}
			try {
				return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
						.onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString();
			} catch (CharacterCodingException ex) {
				return new String(bytes, Charset.forName("windows-1252"));
			}
		}

		private Map<String, Section> parse(String text) throws ContextFormatException {
			Map<String, Section> result = new LinkedHashMap<String, Section>();
			Section section = new Section(new String[0]);
			result.put(section.mKey, section);
			String[] lines = text.split("\r\n|\r|\n");
			for (int i = 0; i < lines.length; i++) {
				String line = lines[i].trim();
				if (line.isEmpty() || line.startsWith(";") || line.startsWith("#")) {
					continue;
				}
				if (line.startsWith("[")) {
					int end = line.indexOf(']');
					if (end < 0) {
						throw new ContextFormatException(mResourceLocator + ", line " + (i + 1) + ": missing ']' in '" + line + "'");
					}
					List<String> path = new ArrayList<String>();
					addPathElements(line.substring(1, end), path);
					String[] sectionPath = path.toArray(new String[0]);
					section = result.get(sectionKey(sectionPath));
					if (section == null) {
						section = new Section(sectionPath);
						result.put(section.mKey, section);
					}
				}
				else {
					int equals = line.indexOf('=');
					if (equals <= 0) {
						throw new ContextFormatException(mResourceLocator + ", line " + (i + 1) + ": 'name = value' expected instead of '" + line + "'");
					}
					String name = line.substring(0, equals).trim();
					String key = name.toLowerCase(Locale.ROOT);
					if (!section.mEntries.containsKey(key)) {
						section.mEntries.put(key, new String[] { name, line.substring(equals + 1).trim() });
					}
				}
			}
			return result;
		}
	}
}
