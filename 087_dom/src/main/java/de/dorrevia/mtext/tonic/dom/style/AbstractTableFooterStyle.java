package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.TableFooter;

/**
 * Extension point for user defined table footer styles
 */
public abstract class AbstractTableFooterStyle extends AbstractTableHeaderFooterStyle<TableFooter> {

}
