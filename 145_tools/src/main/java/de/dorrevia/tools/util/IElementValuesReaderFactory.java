package de.dorrevia.tools.util;

import org.w3c.dom.Element;

/**
 * Creates the reader for one definition element of an {@link ElementValuesReaderCollection}.
 */
public interface IElementValuesReaderFactory<T extends ElementValuesReader> {

	T getElementValuesReader(Element element);
}
