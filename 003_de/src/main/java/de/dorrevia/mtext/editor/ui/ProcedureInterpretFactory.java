package de.dorrevia.mtext.editor.ui;

/**
 * Used for dynamic loading of an implementation of ProcedureInterpret.
 * Subclasses need a default constructor.
 *
 */
public abstract class ProcedureInterpretFactory 
{
	/**
	 * Package-private, so implementing subclasses must be in this package.
	 */
	abstract AbstractProcedureInterpret createInterpret(IProcedureTargetWindow window);
}
