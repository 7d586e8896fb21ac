package de.dorrevia.mtext.workbench.common.handlers;

import de.dorrevia.mtext.workbench.common.provider.WorkspaceMetadataIndex;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.commands.State;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.handlers.RegistryToggleState;

/**
 * Handler of the toggle command that switches the automatic update of the metadata index on and
 * off. While it is off, resource changes do not reach the index and the index is rebuilt only on
 * request (RebuildMetadataIndex); switching it on again rebuilds the index.
 */
public class AutoBuildMetadataIndex extends AbstractHandler implements IHandler
{
    public final static String AUTOBUILDMETADATAINDEX = "de.dorrevia.mtext.workbench.common.autobuildmetadataindex";

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        // toggleCommandState returns the old value.
        boolean enabled = !HandlerUtil.toggleCommandState(event.getCommand());
        if (enabled) {
            WorkspaceMetadataIndex.getInstance().invokeFullReIndex();
        }
        return null;
    }

    /**
     * Returns the state of the toggle command. Automatic building is on where the command or its
     * state is not known, e.g. while no workbench runs.
     */
    public static boolean isAutoBuildEnabled() {
        if (!PlatformUI.isWorkbenchRunning()) {
            return true;
        }
        ICommandService service = PlatformUI.getWorkbench().getService(ICommandService.class);
        Command command = service == null ? null : service.getCommand(AUTOBUILDMETADATAINDEX);
        State state = command == null ? null : command.getState(RegistryToggleState.STATE_ID);
        return state == null || !Boolean.FALSE.equals(state.getValue());
    }
}
