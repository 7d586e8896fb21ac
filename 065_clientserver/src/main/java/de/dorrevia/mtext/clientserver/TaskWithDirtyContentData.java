package de.dorrevia.mtext.clientserver;

/**
 * Interface for tasks with dirty content data.
 */
public interface TaskWithDirtyContentData 
{
	DocumentLinesData getLines();
	DocumentLinesData getInsertLines();
	DocumentLinesData getAppendLines();
	boolean isPerPartes();
	/**
	 * Only this flag is settable through the interface. The three line sets are exposed by getters
	 * only.
	 */
	void setPerPartes(boolean flag);
}
