/*
 * Describes one preview output by its file name extension, destination name and format name. The
 * public fields and the accessors reach the same values.
 */
package de.dorrevia.moms.configuration.model;

import java.io.Serializable;

public class PreviewFormatOutput extends Node implements Serializable {

	private static final long serialVersionUID = 1L;

	public String fileNameExtension;
	public String destinationName;
	public String formatName;


	public String getFileNameExtension() {
		return fileNameExtension;
	}
	

	public void setFileNameExtension(String fileNameExtension) {
		this.fileNameExtension = fileNameExtension;
	}


	public String getDestinationName() {
		return destinationName;
	}


	public void setDestinationName(String destinationName) {
		this.destinationName = destinationName;
	}


	public String getFormatName() {
		return formatName;
	}


	public void setFormatName(String formatName) {
		this.formatName = formatName;
	}


	/**
	 * Prints the three values in the order extension, format, destination, with null for any unset
	 * value and a trailing period.
	 */
	@Override
	public String toString() {
		return "PreviewFormat: fileNameExtension=" + fileNameExtension + ", formatName=" + formatName + ", destinationName=" + destinationName + ".";
	}


}
