/*
 * A mutable page operation that wraps a single ReplaceMetadata, which can be supplied at
 * construction or set later.
 */
package de.dorrevia.moms.documentprocessor.operation.replace;

import de.dorrevia.moms.documentprocessor.operation.PageOperation;

import java.io.Serializable;

public class ReplaceOperation implements PageOperation, Serializable {
	private static final long serialVersionUID = 1L;

	private ReplaceMetadata replaceMetadata = null;

	public ReplaceOperation(ReplaceMetadata replaceMetadata) {
		this.replaceMetadata = replaceMetadata;
	}

	/**
	 * Leaves the metadata null until setReplaceMetadata is called. Until then, toString prints
	 * replaceMetadata=null.
	 */
	public ReplaceOperation() {

	}

	public ReplaceMetadata getReplaceMetadata() {
		return this.replaceMetadata;
	}

	public void setReplaceMetadata(ReplaceMetadata replaceMetadata) {
		this.replaceMetadata = replaceMetadata;
	}

	@Override
	public String toString() {
		return "ReplaceOperation [replaceMetadata=" + replaceMetadata + "]";
	}
}
