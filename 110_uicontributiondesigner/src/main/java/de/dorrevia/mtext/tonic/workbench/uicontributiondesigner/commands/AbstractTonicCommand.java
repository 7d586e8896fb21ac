package de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.commands;

import org.eclipse.gef.commands.Command;

public abstract class AbstractTonicCommand extends Command
{
	public AbstractTonicCommand()
	{
		super();
	}
	
	public AbstractTonicCommand(String name)
	{
		super(name);
	}
	
	@Override
	public void execute()
	{
		// Runs first so subclasses record selection state before any model change.
		prepareExecution();
		super.execute();
	}
	
	/**
	 * Override this method to do any preparation before the command is executed.
	 */
	protected abstract void prepareExecution();
}
