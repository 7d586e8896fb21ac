/*
 * Reads only the 'name' attribute of an element and makes that value the reader's key. A single
 * shared factory turns each element into a new reader, and no text resolver is given to the base
 * class.
 */
package de.dorrevia.tools.xml.config.ui.util;

import de.dorrevia.tools.util.CollectionUtils;
import de.dorrevia.tools.util.ElementValuesReader;
import de.dorrevia.tools.util.IElementValuesReaderFactory;
import de.dorrevia.tools.xml.config.ui.nodeeditor.impl.NameValuePair;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

public class NamedElementReader extends ElementValuesReader {
    public static final String NAME = "name";

    public static class NamedElementReaderFactory implements IElementValuesReaderFactory<NamedElementReader> {
            private static final NamedElementReaderFactory instance = new NamedElementReaderFactory();

            public static NamedElementReaderFactory getInstance() {
                    return instance;
            }

            @Override
            public NamedElementReader getElementValuesReader(Element element) {
                    return new NamedElementReader(element);
            }
    }

	private static Map<String, String> mXPathValueMap = CollectionUtils.fillMap(new HashMap<String, String>(),
			new NameValuePair(NAME, "@name"));

	public NamedElementReader(Element element) {
		super(element, null);
    }

	@Override
	protected Map<String, String> getXPathValueMap() {
		return mXPathValueMap;
	}

	@Override
	public String getKeyValueName() {
		// Names 'name' as the key value, so getKey and getName both yield the element's @name.
		return NAME;
	}
	
	public String getName() {
		// Delegates to getKey, whose value is the one named by getKeyValueName.
		return getKey();
	}
}
