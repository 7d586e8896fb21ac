/*
 * Configures one eraser job: a name, a cron pattern and a list of eraser parameter entries.
 */
package de.dorrevia.moms.configuration.model;

import de.dorrevia.moms.configuration.model.eraser.EraserParameters;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class OnlineEraser extends Node implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Defaults are an empty name, a five-field pattern of all asterisks and an empty mutable list.
	 * The getters therefore return non-null values unless a setter stores null.
	 */
	private String name = "";
	private String cronPattern = new String( "* * * * *" );
	private List<EraserParameters> eraserParameters = new ArrayList<>();


	public String getCronPattern() {
		return cronPattern;
	}


	public void setCronPattern(String cronPattern) {
		this.cronPattern = cronPattern;
	}


	public List<EraserParameters> getEraserParameters() {
		return eraserParameters;
	}


	public void setEraserParameters(List<EraserParameters> eraserParameters) {
		this.eraserParameters = eraserParameters;
	}


	public String getName() {
		return name;
	}


	public void setName(String name) {
		this.name = name;
	}


}
