package de.dorrevia.moms.client.ocl.parser;

import de.dorrevia.moms.client.ocl.model.OCLCmd;

import java.util.ArrayList;
import java.util.List;

/**
 * Context of the OCL Parser. It holds all single OCL commands, not only
 * specific command types.
 */
public class OCLParserContext {
	// attributes
	private List<OCLCmd> oclCommands = null;
	private String oclLine = null;

	/**
	 * Constructor for <code>ParserContext</code>
	 */
	public OCLParserContext() {
		// The list is created here so that adding and clearOclCommands work on a new context
		// without a prior setOclCommands call.
		this.oclCommands = new ArrayList<OCLCmd>();
	}
	
	// get-/setter implementations

	/**
	 * @return the oclCommands
	 */
	public List<OCLCmd> getOclCommands() {
		return oclCommands;
	}

	/**
	 * @param oclCommands the oclCommands to set
	 */
	public void setOclCommands(List<OCLCmd> oclCommands) {
		// Stores the given reference as is; passing null makes a later clearOclCommands throw a
		// NullPointerException.
		this.oclCommands = oclCommands;
	}

	/**
	 * @return the oclLine
	 */
	public String getOclLine() {
		return oclLine;
	}

	/**
	 * @param oclLine the oclLine to set
	 */
	public void setOclLine(String oclLine) {
		this.oclLine = oclLine;
	}

	/**
	 * clear all OCL Commands
	 */
	public void clearOclCommands() {
		// Empties the list in place, so any reference obtained from getOclCommands sees it empty
		// too.
		this.oclCommands.clear();
	}
}
