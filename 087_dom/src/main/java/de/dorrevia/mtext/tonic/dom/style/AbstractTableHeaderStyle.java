package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.TableHeader;

/**
 * Extension point for user defined table header styles
 */
public abstract class AbstractTableHeaderStyle extends AbstractTableHeaderFooterStyle<TableHeader> {

}
