package de.dorrevia.mtext.tonic.dom.element;

/**
 * {@link ItemList} for elements acting as container
 * for other elements.
 * @param <E> Element type which may be included in this list
 */
public interface ElementList<E extends Element> extends ItemList<E>
{

}
