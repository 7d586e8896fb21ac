/*
 * Serializable configuration node for one framing line, made of a list of FramingLinePart entries,
 * a list of FramingLinePartDefault entries and an int number. Both lists start empty, and the
 * number is 0 until it is set.
 */
package de.dorrevia.moms.configuration.extension.stack.file.model;

import de.dorrevia.moms.configuration.model.Node;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FramingLine extends Node implements Serializable {

	/**
	 * SerialVersionUID
	 */
	private static final long serialVersionUID = 1L;
	private List<FramingLinePartDefault> partOfFramingLineDefault = new ArrayList<FramingLinePartDefault>();
	private List<FramingLinePart> partOfFramingLine = new ArrayList<FramingLinePart>();
	private int number;
	
	public FramingLine() {}
	
	/**
	 * Stores the given list object directly, replacing the initial empty list; a null argument
	 * makes the getter return null.
	 */
	public void setPartOfFramingLineDefault(List<FramingLinePartDefault> _partOfFramingLineDefault) {
		this.partOfFramingLineDefault = _partOfFramingLineDefault;	
	}
	
	public List<FramingLinePartDefault> getPartOfFramingLineDefault() {
		return this.partOfFramingLineDefault;
	}
	
	public void setPartOfFramingLine(List<FramingLinePart> _partOfFramingLine) {
		this.partOfFramingLine = _partOfFramingLine;	
	}	
	
	public List<FramingLinePart> getPartOfFramingLine() {
		return this.partOfFramingLine;
	}
	
	public void setNumber(int _number) {
		this.number = _number;
	}
	
	public int getNumber() {
		return this.number;
	}
	
	
	
}
