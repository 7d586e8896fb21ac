/*
 * Control element for an output mark: its metadata, its page location and raw input bytes, set by
 * the constructor or setters. cloneElement gives a copy with its own byte array.
 */
package de.dorrevia.moms.controljob.model;

import de.dorrevia.moms.documentprocessor.operation.PageOperationLocation;
import de.dorrevia.moms.documentprocessor.operation.outputmarking.OutputMarkingMetadata;

public class OutputMarking extends ControlElement
{
	private static final long serialVersionUID = 1L;
	
	private OutputMarkingMetadata omrMetadata = null;
	private PageOperationLocation omrLocation = null;
	private byte[] inputData = null;
	
	public OutputMarking() { }
	
	public OutputMarking(OutputMarkingMetadata omrMetadata, PageOperationLocation omrLocation, byte[] inputData)
	{
		this.omrMetadata = omrMetadata;
		this.omrLocation = omrLocation;
		this.inputData = inputData;
	}

	public OutputMarkingMetadata getOmrMetadata()
	{
		return omrMetadata;
	}

	public void setOmrMetadata(OutputMarkingMetadata omrMetadata)
	{
		this.omrMetadata = omrMetadata;
	}

	public PageOperationLocation getOmrLocation()
	{
		return omrLocation;
	}

	public void setOmrLocation(PageOperationLocation omrLocation)
	{
		this.omrLocation = omrLocation;
	}

	public byte[] getInputData()
	{
		return inputData;
	}

	public void setInputData(byte[] inputData)
	{
		this.inputData = inputData;
	}

	/**
	 * omrMetadata and omrLocation must be non-null, because clone() is called on both.
	 */
	@Override
	public ControlElement cloneElement()
	{
		OutputMarking cloneOutputMarking = new OutputMarking();
		
		cloneOutputMarking.setOmrMetadata(omrMetadata.clone());
		cloneOutputMarking.setOmrLocation(omrLocation.clone());
		
		if(inputData != null)
		{
			// The new array is attached to the clone before it is filled. This works because the
			// clone holds this very array, so the loop's writes show up in it. A null inputData
			// leaves the clone's array null.
			byte[] cloneInputData = new byte[inputData.length];
			cloneOutputMarking.setInputData(cloneInputData);
		
			for(int i = 0; i < inputData.length; i++)
				cloneInputData[i] = inputData[i];
		}
		
		return cloneOutputMarking;
	}

	@Override
	public String toString()
	{
		return "OutputMarking metadata=" + omrMetadata + " location=" + omrLocation + " inputData=" + inputData;
	}
}
