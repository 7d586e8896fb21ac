package de.dorrevia.tools.util;

import de.dorrevia.mtext.util.dom.DOMUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The readers of the definition elements that an XPath expression finds below a base element, in
 * document order and by key. A null base element gives an empty collection.
 */
public class ElementValuesReaderCollection<T extends ElementValuesReader> {

	private final Map<String, T> mReadersByKey = new LinkedHashMap<String, T>();

	private final List<T> mReaders = new ArrayList<T>();

	public ElementValuesReaderCollection(Element baseElement, String xpath, IElementValuesReaderFactory<T> factory) {
		if (baseElement == null) {
			return;
		}
		for (Node node : DOMUtils.evaluateXPathAsNodes(xpath, baseElement)) {
			if (node instanceof Element) {
				T reader = factory.getElementValuesReader((Element) node);
				mReaders.add(reader);
				String key = reader.getKey();
				// the first definition of a key wins
				if (key != null && !mReadersByKey.containsKey(key)) {
					mReadersByKey.put(key, reader);
				}
			}
		}
	}

	/**
	 * The reader with the given key, or null.
	 */
	public T get(String key) {
		return mReadersByKey.get(key);
	}

	/**
	 * A new list of all readers in document order.
	 */
	public List<T> toList() {
		return new ArrayList<T>(mReaders);
	}
}
