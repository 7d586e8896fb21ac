package de.dorrevia.mtext.editor.device;

/**
 * Interface to be implemented by devices that are capable of 
 * applying baseline corrections. 
 */
public interface BaselineCorrectionAwareDevice
{
	/** 
	 * Returns true for devices that apply a baseline correction.
	 */
	boolean applyBaselineCorrection();
}
