package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.format.datamapping.DataModelNode;

/** 
 * Exception resulting from errors during data validation.
 */
public class DataModelNodeValidationFailedException extends MTextFormatException {
	private DataModelNode mNode;

	/**
	 * node must be non-null, because getExtraData dereferences it.
	 */
	public DataModelNodeValidationFailedException(DataModelNode node, String message, String localizedMessage) {
		super(MTextFormattingErrorType.DATA_MODEL_NODE_VALIDATION_FAILED, message, localizedMessage);
		mNode = node;
	}
	
	/** 
	 * @return the node on which this exception occurred.
	 */
	public DataModelNode getNode() {
		return mNode;
	}

	/**
	 * Format is "<resource name>:<node path>".
	 */
	public String getExtraData() {
		return mNode.getDataModel().getRealResourceName() + ":" + mNode.getPath();
	}
}
