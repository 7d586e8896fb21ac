/*
 * Immutable wrapper that passes a data model node holder to the tree viewer as its input; the
 * content provider's getElements turns it into the single root.
 */
package de.dorrevia.mtext.workbench.datamapping.editors.datamodel;

import de.dorrevia.mtext.format.datamapping.IDataModelNodeHolder;

public class DataModelInput {

	private final IDataModelNodeHolder mDataModel;

	public DataModelInput(IDataModelNodeHolder dataModel) {
		mDataModel = dataModel;
	}

	public IDataModelNodeHolder getDataModel() {
		return mDataModel;
	}

}
