/*
 * Holds a source file's bytes, name and type as a JAXB-mapped bean, with data and name mapped as
 * elements and type as an attribute.
 */
package de.dorrevia.mtext.compare.api;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlMimeType;
import jakarta.xml.bind.annotation.XmlRootElement;

/** comparison source to hold file content as byte array */
@XmlRootElement
@XmlAccessorType(XmlAccessType.NONE)
public class ByteArrayComparisonSource implements ComparisonSource
{
	 private byte[] mBinaryInput; 
	 private String mType;  
	 private String mName;  
	 

	public byte[] getData() throws CompareException
	{
		return this.mBinaryInput;
	}

	@Override
	public String getType()
	{
		if (this.mType == null)
			throw new IllegalStateException("Type of source was not set");
		
		return this.mType;
	}
	
	@Override
	public String getName() {
		if (this.mType == null)
			throw new IllegalStateException("Name of source was not set");
		
		return this.mName;
	}

	@XmlElement(name="data")
	@XmlMimeType("application/octet-stream")
	public void setData(byte[] binary) {
		this.mBinaryInput=binary;
	}
	
	@XmlAttribute(name="type")
	public void setType(String type) {
		this.mType=type;
	}

	@XmlElement(name="name")
	public void setName(String name) {
		this.mName=name;
		// The name must not be null. The type is the text after the last dot, lowercased, so
		// "Scan.TIFF" gives "tiff" and then "tif"; with no dot, lastIndexOf is -1 and the whole
		// name is used. This overwrites any type from setType, so whichever setter runs last
		// decides the type.
		final int LastIOfDot = name.lastIndexOf(".");
		this.mType=name.substring(LastIOfDot + 1).toLowerCase();
		if (this.mType.equalsIgnoreCase("tiff")) {
			this.mType = "tif";
		}	
		
	}

	
}
