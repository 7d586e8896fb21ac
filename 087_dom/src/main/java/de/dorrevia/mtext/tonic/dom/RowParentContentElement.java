package de.dorrevia.mtext.tonic.dom;

/** Interface for elements that can contain {@link Row row elements} */
public interface RowParentContentElement extends ContentElementIfc {

}
