/*
 * Mirrors FileBasicAspect on top of BasicAspectDefault, with the same envelope flag, envelope
 * character code and position fields and the same position-based ordering, so defaults and regular
 * aspects can be sorted together. Until set, the flag is false, the code is 0 and the position is
 * null.
 */
package de.dorrevia.moms.configuration.extension.stack.file.model;

import de.dorrevia.moms.configuration.extension.stack.archive.model.BasicAspectDefault;

public class FileBasicAspectDefault extends BasicAspectDefault implements Comparable<Object> {
	/**
	 * SerialversionUID
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * true or false; whether the value is given within an envelope
	 */
	private boolean envelopeValue;
	
	/**
	 * the ascii code (decimal) of the envelope
	 */
	private int envelopeAsciiDecimal;
	
	/**
	 * represents the position of the target field
	 */
	private Integer position;

	public boolean getEnvelopeValue() {
		return this.envelopeValue;
	}

	public void setEnvelopeValue(boolean _envelopeValue) {
		this.envelopeValue = _envelopeValue;
	}
	
	public int getEnvelopeAsciiDecimal() {
		return this.envelopeAsciiDecimal;
	}

	public void setEnvelopeAsciiDecimal(int _envelopeAsciiDecimal) {
		this.envelopeAsciiDecimal = _envelopeAsciiDecimal;
	}
	
	public Integer getPosition() {
		return this.position;
	}
	
	public void setPosition(Integer position) {
		this.position = position;
	}
	
    /**
     * Orders by position against either aspect class. Returns 0 if this position or the other one
     * is null, or if o is neither class. For example, positions 5 and 2 give a positive result.
     */
    @Override
    public int compareTo(Object o) {
    	if(position == null) {
    		return 0;
    	}
    	
		Integer _position = null;
		if (o instanceof FileBasicAspect) {
			_position = ((FileBasicAspect) o).getPosition();
		} else if (o instanceof FileBasicAspectDefault) {
			_position =((FileBasicAspectDefault) o).getPosition();
		}
		
    	if (_position == null) {
			return 0;
		}
		
		return this.position.compareTo(_position);
    }
    
    /**
     * An unset position prints as null, giving a name followed by ": position: null".
     */
    @Override
    public String toString() {
    	return this.getNameOfAspect() + ": position: " + this.getPosition();
    }
}
