/*
 * Control element carrying barcode metadata, a location and the input data as bytes and,
 * optionally, as a string. Constructors or setters fill it, and cloneElement returns a copy that
 * Page.clonePage adds to the cloned page.
 */
package de.dorrevia.moms.controljob.model;

import de.dorrevia.moms.documentprocessor.operation.barcode.BarcodeLocation;
import de.dorrevia.moms.documentprocessor.operation.barcode.BarcodeMetadata;

import java.util.Arrays;

public class Barcode extends ControlElement
{
	private static final long serialVersionUID = 1L;
	
	private BarcodeMetadata barcodeMetadata = null;
	private BarcodeLocation barcodeLocation = null;
	/**
	 * May stay null; cloneElement copies it only when it is set.
	 */
	private byte[] inputData = null;
	private String inputDataString = null;
	
	public Barcode()
	{		
	}
	
	/**
	 * Leaves inputDataString null.
	 */
	public Barcode (BarcodeMetadata barcodeMetadata, BarcodeLocation barcodeLocation, byte[] inputData)
	{
		this.barcodeMetadata = barcodeMetadata;
		this.barcodeLocation = barcodeLocation;
		this.inputData = inputData;
	}
	
	public Barcode (BarcodeMetadata barcodeMetadata, BarcodeLocation barcodeLocation, byte[] inputData, String inputDataString)
	{
		this.barcodeMetadata = barcodeMetadata;
		this.barcodeLocation = barcodeLocation;
		this.inputData = inputData;
		this.inputDataString = inputDataString;
	}
	
	public BarcodeMetadata getBarcodeMetadata()
	{
		return barcodeMetadata;
	}

	public void setBarcodeMetadata(BarcodeMetadata barcodeMetadata)
	{
		this.barcodeMetadata = barcodeMetadata;
	}

	public BarcodeLocation getBarcodeLocation()
	{
		return barcodeLocation;
	}

	public void setBarcodeLocation(BarcodeLocation barcodeLocation)
	{
		this.barcodeLocation = barcodeLocation;
	}

	public byte[] getInputData()
	{
		return inputData;
	}

	public void setInputData(byte[] inputData)
	{
		this.inputData = inputData;
	}
	
	public String getInputDataString()
	{
		return inputDataString;
	}

	public void setInputDataString(String inputDataString)
	{
		this.inputDataString = inputDataString;
	}

	/**
	 * Needs barcodeMetadata and barcodeLocation to be non-null, because clone() is called on both.
	 * The byte array is copied into a new array of the same length, so later edits to the original
	 * bytes don't reach the clone. The string is passed on as is, since Java strings can't change.
	 */
	@Override
	public ControlElement cloneElement()
	{
		Barcode cloneBarcode = new Barcode();
		
		cloneBarcode.setBarcodeMetadata(barcodeMetadata.clone());
		cloneBarcode.setBarcodeLocation(barcodeLocation.clone());
		
		if(inputData != null)
			cloneBarcode.setInputData(Arrays.copyOf(inputData, inputData.length));
		
		cloneBarcode.setInputDataString(inputDataString);
		
		return cloneBarcode;
	}

	@Override
	public String toString()
	{
		return "Barcode metadata=" + barcodeMetadata + " location=" + barcodeLocation + " inputData=" + inputData;
	}
}
