/*
 * Combined filter whose toString joins its conditions with " or ". The no-argument form starts
 * from a null iterator.
 */
package de.dorrevia.mtext.docstore.model;

import java.util.Iterator;

public class OrListFilter extends CombinedListFilter {

    public OrListFilter() {
        super((Iterator<ListFilter>)null);
    }
    public OrListFilter(ListFilter[] conditions) {
        super(conditions);
    }

    public OrListFilter(Iterator<ListFilter> conditions) {
        super(conditions);
    }

    @Override
    public String toString(){
        return toString(" or ");
    }
}
