/*
 * Reads an image definition: the element's 'name' attribute, which serves as its key, and its
 * 'src' attribute. The factory keeps one shared instance that wraps each element in a new reader.
 * No text resolver is passed to the base reader.
 */
package de.dorrevia.tools.xml.config.ui.util;

import de.dorrevia.tools.util.CollectionUtils;
import de.dorrevia.tools.util.ElementValuesReader;
import de.dorrevia.tools.util.IElementValuesReaderFactory;
import de.dorrevia.tools.xml.config.ui.nodeeditor.impl.NameValuePair;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

public class ImagesElementReader extends ElementValuesReader {
    public static final String NAME = "name";
    public static final String SRC = "src";

    public static class ImagesElementReaderFactory implements IElementValuesReaderFactory<ImagesElementReader> {
            private static final ImagesElementReaderFactory instance = new ImagesElementReaderFactory();

            public static ImagesElementReaderFactory getInstance() {
                    return instance;
            }

            @Override
            public ImagesElementReader getElementValuesReader(Element element) {
                    return new ImagesElementReader(element);
            }
    }

	public static final String KEY = NAME;

	/**
	 * Pairs the value names 'name' and 'src' with the attributes that supply them.
	 */
	private static Map<String, String> mXPathValueMap = CollectionUtils.fillMap(new HashMap<String, String>(),
			new NameValuePair(NAME, "@name"),
			new NameValuePair(SRC, "@src"));

	public ImagesElementReader(Element element) {
		// The null argument means the reader has no TextResolverManager.
		super(element, null);
    }

	@Override
	protected Map<String, String> getXPathValueMap() {
		return mXPathValueMap;
	}

	@Override
	public String getKeyValueName() {
		return KEY;
	}
}
