package de.dorrevia.mtext.tonic.dom.element;

import java.util.List;

/**
 * Default list implementation with {@link Element} items.
 */
public class DefaultElementList<E extends Element> extends DefaultItemList<E> implements ElementList<E> {

    public DefaultElementList() {
        super();
    }

    /**
     * The given list becomes the backing list, so changes through either one are visible in both.
     */
    public DefaultElementList(List<E> list) {
        super(list);
    }

}
