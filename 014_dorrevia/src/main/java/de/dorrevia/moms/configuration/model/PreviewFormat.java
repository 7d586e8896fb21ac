/*
 * Maps one input type to a list of preview outputs. The fields are public and also reachable
 * through accessors, so either path can change them. The list stays null until it is set.
 */
package de.dorrevia.moms.configuration.model;

import java.io.Serializable;
import java.util.List;

public class PreviewFormat extends Node implements Serializable {

	private static final long serialVersionUID = 1L;

	public String typeInput;
	public List<PreviewFormatOutput> previewFormatsOutput;

	public String getTypeInput() {
		return typeInput;
	}

	public void setTypeInput(String typeInput) {
		this.typeInput = typeInput;
	}

	public List<PreviewFormatOutput> getPreviewFormatsOutput() {
		return previewFormatsOutput;
	}

	public void setPreviewFormatsOutput(List<PreviewFormatOutput> previewFormatsOutput) {
		this.previewFormatsOutput = previewFormatsOutput;
	}
}
