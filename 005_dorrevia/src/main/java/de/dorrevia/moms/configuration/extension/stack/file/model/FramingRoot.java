/*
 * Serializable configuration node that holds the framing header and the framing footer as two
 * lists of FramingLine, each starting empty.
 */
package de.dorrevia.moms.configuration.extension.stack.file.model;

import de.dorrevia.moms.configuration.model.Node;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FramingRoot extends Node implements Serializable {

	/**
	 * SerialVersionUID
	 */
	private static final long serialVersionUID = 1L;
	private List<FramingLine> framingHeader = new ArrayList<FramingLine>();
	private List<FramingLine> framingFooter = new ArrayList<FramingLine>();

	public FramingRoot() {
	}

	/**
	 * Both setters keep the caller's list object rather than a copy, so passing null here makes
	 * the matching getter return null.
	 */
	public void setFramingHeader(List<FramingLine> _framingHeader) {
		this.framingHeader = _framingHeader;
	}

	public List<FramingLine> getFramingHeader() {
		return framingHeader;
	}

	public void setFramingFooter(List<FramingLine> _framingFooter) {
		this.framingFooter = _framingFooter;
	}

	public List<FramingLine> getFramingFooter() {
		return framingFooter;
	}

}
