package de.dorrevia.mtext.format.datamapping;

/**
 * Task that does something with a list of DataSplittingHeader instances.
 */
public interface IDataSplittingHeaderRulesListTask {

}
