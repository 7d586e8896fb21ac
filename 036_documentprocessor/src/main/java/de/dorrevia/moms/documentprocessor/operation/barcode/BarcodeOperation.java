/*
 * Holds one barcode placement as a located page operation: metadata, location, raw input bytes and
 * optional text. It is serializable and every field is changeable through setters.
 */
package de.dorrevia.moms.documentprocessor.operation.barcode;

import de.dorrevia.moms.documentprocessor.operation.LocatedPageOperation;

import java.io.Serializable;

public class BarcodeOperation implements LocatedPageOperation<BarcodeLocation>, Serializable
{
	/**
	 * This object might be written to a stream so it is important to declare a default serialization UID
	 */
	private static final long serialVersionUID = 1L;
	
	private BarcodeMetadata mMetadata = null;
	private BarcodeLocation mLocation = null;

	private byte[] mInputData = null;
	private String mInputText = null;

	/**
	 * Stores each argument as passed, the byte array included, so later changes to the caller's
	 * array show through here.
	 */
	public BarcodeOperation(final BarcodeMetadata metaData, final BarcodeLocation location,
			final byte[] imageData, final String inputText)
	{
		super();
		mMetadata = metaData;
		mLocation = location;
		mInputData = imageData;
		mInputText = inputText;
	}

	/**
	 * Same as the four-argument form with null input text.
	 */
	public BarcodeOperation(final BarcodeMetadata metadata, final BarcodeLocation location,
			final byte[] imageData)
	{
		this(metadata, location, imageData, null);
	}

	/**
	 * Leaves every field null for callers that fill the object through setters.
	 */
	public BarcodeOperation()
	{
		super();
	}

	public BarcodeMetadata getMetadata()
	{
		return mMetadata;
	}

	public void setMetadata(final BarcodeMetadata metadata)
	{
		mMetadata = metadata;
	}

	@Override
	public BarcodeLocation getLocation()
	{
		return mLocation;
	}

	@Override
	public void setLocation(final BarcodeLocation location)
	{
		mLocation = location;
	}

	/**
	 * Returns the stored array itself, not a copy.
	 */
	public byte[] getInputData()
	{
		return mInputData;
	}
	
	public void setInputData(final byte[] inputData)
	{
		mInputData = inputData;
	}

	public String getInputText()
	{
		return mInputText;
	}

	public void setInputText(final String inputText)
	{
		mInputText = inputText;
	}

	@Override
	public String toString()
	{
		// Prints the byte count instead of the data: a 120-element array shows as 120 Byte, and a
		// null array shows as null.
		return "BarcodeOperation [mMetadata=" + mMetadata + ", mLocation=" + mLocation + ", mInputData=" + (mInputData == null ? "null" : (mInputData.length + " Byte")) + ", mInputText=" + mInputText + "]";
	}
}
