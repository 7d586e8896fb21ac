/*
 * Adds name-based access on top of a provider's positional children, matching names while ignoring
 * case.
 */
package de.dorrevia.mtext.api.databinding;

/**
 * Utility methods for handling some common operations on
 * data providers.
 */
class DataProviderUtil {
	/**
	 * Returns the index-th matching child, counting from zero; for children a,b,a, name A and
	 * index 1 give the child at position 2. Past the last child, provider.get throws
	 * IndexOutOfBoundsException, and a negative index returns null.
	 */
	static DataProvider get(DataProvider provider, String name, int index) throws IndexOutOfBoundsException {
		int i = 0;
		while (index >= 0) {
			DataProvider subProvider = provider.get(i);
			if (name.equalsIgnoreCase(subProvider.getName())) {
				index--;
				if (index < 0) {
					return subProvider;
				}
			}
			i++;
		}
		return null;
	}

	static int count(DataProvider provider, String name) {
		int count = 0;
		for (int i = 0; i < provider.count(); i++) {
			DataProvider subProvider = provider.get(i);
			if (name.equalsIgnoreCase(subProvider.getName())) {
				count++;
			}
		}
		return count;
	}

}
