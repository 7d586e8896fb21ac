/*
 * Pairs a Command with a page direction and a parent info string; the three values are set once in
 * the constructor and only read afterwards, since there are no setters.
 */
package de.dorrevia.moms.configuration.extension.stack.marking;

import de.dorrevia.moms.configuration.extension.stack.marking.model.Command;

import java.io.Serializable;

/**
 * Configuration model to link a command with other data.
 */
public class CommandConfiguration implements Serializable {

	private static final long serialVersionUID = 1L;

	protected Command command;

	protected Command.PageDirection pageDirection;

	protected String parentInfo;

	/**
	 * No argument is checked, so null values are stored and returned as given.
	 */
	public CommandConfiguration(Command command, Command.PageDirection pageDirection, String parentInfo) {
		super();
		this.command = command;
		this.pageDirection = pageDirection;
		this.parentInfo = parentInfo;
	}

	public Command.PageDirection getPageDirection() {
		return pageDirection;
	}

	public String getParentInfo() {
		return parentInfo;
	}

	public Command getCommand() {
		return command;
	}

}
