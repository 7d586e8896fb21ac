/*
 * Adapts an Iterator to the Enumeration interface: hasMoreElements and nextElement forward
 * directly to the iterator, so elements come out in whatever order it yields them.
 */
package gen.de.dorrevia.mtext.workbench.common.syntax;

import java.util.Enumeration;
import java.util.Iterator;

class SortedPropertiesEnumeration implements Enumeration {

    final AtomSyntaxGenerator.SortedProperties sortedProperties;

    private final Iterator sortedIterator;

    SortedPropertiesEnumeration(AtomSyntaxGenerator.SortedProperties sortedProperties,
            Iterator iterator) {
        this.sortedProperties = sortedProperties;
        sortedIterator = iterator;
    }

    public boolean hasMoreElements() {
        return sortedIterator.hasNext();
    }

    public Object nextElement() {
        return sortedIterator.next();
    }
}
