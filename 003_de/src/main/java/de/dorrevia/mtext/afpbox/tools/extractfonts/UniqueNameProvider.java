package de.dorrevia.mtext.afpbox.tools.extractfonts;

import de.dorrevia.mtext.afpbox.internal.common.AFPSlugUtil;

import java.util.LinkedHashMap;
import java.util.Map;

// Turns names into file names and appends a counter to repeated ones

class UniqueNameProvider {
	private final Map<String, Integer> mNamesUsed = new LinkedHashMap<>();

	String uniqueName(String name) {
		// Slugifying comes first, so names that give the same slug count as repeats.
		name = AFPSlugUtil.slugifyFileName(name);
		Integer n = mNamesUsed.get(name);
		if (n == null) {
			mNamesUsed.put(name, 1);
			return name;
		}
		n = n + 1;
		mNamesUsed.put(name, n);
		// The second use gives "name(2)", the third "name(3)".
		return String.format("%s(%d)", name, n);
	}
}
