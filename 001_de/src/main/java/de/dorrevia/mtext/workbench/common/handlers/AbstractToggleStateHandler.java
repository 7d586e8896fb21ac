package de.dorrevia.mtext.workbench.common.handlers;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.State;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.ui.ISources;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Base class of the handlers of toggle commands that switch a setting of the active part. The
 * command holds the setting as a Boolean state; running the command flips the state and passes the
 * new value to the part. The handler is enabled only while a part is active that the subclass
 * accepts.
 */
public abstract class AbstractToggleStateHandler extends AbstractHandler
{
	private final String mCommandId;
	private final String mStateId;

	/**
	 * @param commandId the id of the toggle command
	 * @param stateId the id of the command's Boolean state
	 */
	protected AbstractToggleStateHandler(String commandId, String stateId)
	{
		mCommandId = commandId;
		mStateId = stateId;
	}

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException
	{
		IWorkbenchPart activePart = HandlerUtil.getActivePart(event);
		if (activePart != null && checkActivePart(activePart))
		{
			State state = getState(event.getCommand());
			// A command without the state still passes the toggled value, starting from false.
			boolean value = !(state != null && Boolean.TRUE.equals(state.getValue()));
			if (state != null)
				state.setValue(Boolean.valueOf(value));
			setValue(activePart, value);
		}
		return null;
	}

	@Override
	public void setEnabled(Object evaluationContext)
	{
		Object part = evaluationContext instanceof IEvaluationContext
				? ((IEvaluationContext) evaluationContext).getVariable(ISources.ACTIVE_PART_NAME) : null;
		setBaseEnabled(part instanceof IWorkbenchPart && checkActivePart((IWorkbenchPart) part));
	}

	private State getState(Command command)
	{
		if (command == null)
			command = PlatformUI.getWorkbench().getService(ICommandService.class).getCommand(mCommandId);
		return command.getState(mStateId);
	}

	/**
	 * Returns whether the setting applies to the part.
	 */
	protected abstract boolean checkActivePart(IWorkbenchPart activePart);

	/**
	 * Passes the new value of the setting to the part; only called for parts that checkActivePart
	 * accepted.
	 */
	protected abstract void setValue(IWorkbenchPart activePart, boolean value);
}
