/*
 * A mutable located page operation that carries OutputMarkingMetadata, a PageOperationLocation and
 * an optional raw byte payload. Getters and setters read and replace each field, and toString
 * reports only the size of the payload.
 */
package de.dorrevia.moms.documentprocessor.operation.outputmarking;

import de.dorrevia.moms.documentprocessor.operation.LocatedPageOperation;
import de.dorrevia.moms.documentprocessor.operation.PageOperationLocation;

import java.io.Serializable;

public class OutputMarkingOperation implements LocatedPageOperation, Serializable {
	private static final long serialVersionUID = 1L;

	private OutputMarkingMetadata mMetadata;
	private PageOperationLocation mLocation;
	/**
	 * Starts null and stays null after the no-argument constructor. toString prints "null" for it
	 * in that case.
	 */
	private byte[] mInputData = null;

	public OutputMarkingOperation() {
		mMetadata = new OutputMarkingMetadata();
		mLocation = new PageOperationLocation();
	}

	public OutputMarkingOperation(OutputMarkingMetadata metadata, PageOperationLocation location, byte[] inputData) {
		this.mMetadata = metadata;
		this.mLocation = location;
		this.mInputData = inputData;
	}

	public OutputMarkingMetadata getMetadata() {
		return this.mMetadata;
	}

	public void setMetadata(OutputMarkingMetadata metadata) {
		this.mMetadata = metadata;
	}

	@Override
	public PageOperationLocation getLocation() {
		return this.mLocation;
	}

	public void setLocation(PageOperationLocation location) {
		this.mLocation = location;
	}

	/**
	 * Returns the stored array itself, so any change a caller makes to it shows up in this
	 * operation.
	 */
	public byte[] getInputData() {
		return this.mInputData;
	}

	public void setInputData(byte[] inputData) {
		this.mInputData = inputData;
	}

	@Override
	public String toString() {
		// Prints the byte count instead of the contents. For example, a 2048-byte payload appears
		// as "mInputData=2048 Byte".
		return "OutputMarkingOperation [mMetadata=" + mMetadata + ", mLocation=" + mLocation + ", mInputData="
			+ (mInputData == null ? "null" : mInputData.length + " Byte") + "]";
	}
}
