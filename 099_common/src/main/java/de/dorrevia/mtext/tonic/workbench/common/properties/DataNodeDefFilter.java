package de.dorrevia.mtext.tonic.workbench.common.properties;

import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;

/**
 * An attribute filter applied to master data sources based on <code>DataNodeDef</code>
 */
public abstract class DataNodeDefFilter {
	/**
	 * Returns true for definitions that pass this filter.
	 */
	public abstract boolean accept(AbstractDataNodeDef dataNodeDef);
}
