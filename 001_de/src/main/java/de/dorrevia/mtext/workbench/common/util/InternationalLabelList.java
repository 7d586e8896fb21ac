package de.dorrevia.mtext.workbench.common.util;

import de.dorrevia.mtext.docstore.i18n.InternationalLabel;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.ui.UI;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * A list of international labels.
 */
public class InternationalLabelList extends ArrayList<InternationalLabel> {

	/**
	 * Find the first label with the given text as the default value.
	 * 
	 * @param value Search for a label where this parameter is the default value.
	 * 
	 * @return If such a label exists the first found label is returned, <code>null</code> otherwise
	 */
	public InternationalLabel findLabelText(String value) {
		for (int i = 0; i < size(); i++) {
			// value must be non-null. Labels with a null default value never match.
			if (value.equals(get(i).getDefaultValue())) {
				return get(i);
			}
		}
		return null;
	}

	/**
	 * Find the first label with the given value as the resource key.
	 * 
	 * @param key Searches for a label where this value is the resource key.
	 * 
	 * @return If such a label exists the first found label is returned, <code>null</code> otherwise
	 */
	public InternationalLabel findLabelKey(String key) {
		for (int i = 0; i < size(); i++) {
			if (key.equals(get(i).getResourceKey())) {
				return get(i);
			}
		}
		return null;
	}

	/**
	 * Restores those labels of <code>other</code> that are missing in this object. Additionally the order of <code>this</code> list
	 * is adjusted according to the order of labels contained in <code>other</code>.
	 */
	public void adjustTo(InternationalLabelList other) {
		// The result holds exactly the keys of other, in other's order. Labels only in this list
		// are dropped, and missing keys get an empty default value.
		List<InternationalLabel> result = new ArrayList<InternationalLabel>();
		for (int i = 0; i < other.size(); i++) {
			InternationalLabel o = other.get(i);
			InternationalLabel label = findLabelKey(o.getResourceKey());
			if (label != null)
				result.add(label);
			else
				result.add(new InternationalLabel(o.getResourceKey(), ""));
		}
		clear();
		addAll(result);
	}

	/*
	 * Sorts the labels and writes them as key=value lines.
	 */
	public void write(Writer result) throws IOException {
		// The caller's writer is flushed at the end but not closed.
		if (!(result instanceof BufferedWriter)) {
			result = new BufferedWriter(result);
		}

		// Sorts this list in place, so writing also reorders it.
		Collections.sort(this, UI.getInstance().getLexicalComparator());

		for (int i = 0; i < size(); i++) {
			String key = get(i).getResourceKey();
			// Labels with a null key are skipped. The default value must be non-null.
			if (key != null) {
				writeConvert(result, key);
				result.write("=");

				String defaultValue = get(i).getDefaultValue();
				writeConvert(result, defaultValue);
				result.write(Constants.getSystemLineSeparator());
			}
		}

		result.flush();
	}

	private static void writeConvert(Writer result, String value) throws IOException {
		result.write(writeConvert(value));
	}

	/*
	 * Escapes backslashes, line feeds and carriage returns
	 * with a preceding backslash
	 */
	public static String writeConvert(String value) throws IOException {
		StringBuilder result = new StringBuilder();
		int len = value.length();
		for (int i = 0; i < len; i++) {
			char c = value.charAt(i);
			switch (c) {
			case '\\':
				result.append("\\\\");
				break;
			case '\n':
				result.append("\\n");
				break;
			case '\r':
				result.append("\\r");
				break;
			default:
				result.append(c);
			}
		}
		return result.toString();
	}

	public void load(ResourceBundle bundle) {
		// Labels are appended without checking for duplicates. getKeys also yields keys from
		// parent bundles.
		Enumeration<String> keys = bundle.getKeys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			InternationalLabel label = new InternationalLabel(key, bundle.getString(key));
			add(label);
		}
	}

	public void load(Properties properties) {
		Enumeration keys = properties.keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement().toString();
			InternationalLabel label = new InternationalLabel(key, properties.getProperty(key));
			add(label);
		}
	}

	public boolean containsKey(String resourceKey) {
		if (findLabelKey(resourceKey) != null)
			return true;
		else
			return false;
	}
}
