package de.dorrevia.mtext.workbench.datamapping.editors.embeddedobjects;

import de.dorrevia.mtext.workbench.common.swt.SWTUtils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.commands.ActionHandler;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.handlers.IHandlerActivation;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.part.WorkbenchPart;

/**
 * A composite to manage a list of items.
 * 
 */
public abstract class AbstractItemsComposite extends Composite
{
	protected FormToolkit mFormToolkit;
	private List<ItemChangeListener> mListeners = new ArrayList<ItemChangeListener>();
	private boolean mLoading = false;
	private WorkbenchPart mWorkbenchPart;
	private IFile mEditedFile;
	private List<IHandlerActivation> mHandlerActivations = new ArrayList<IHandlerActivation>();
	private List<ActionHandler> mHandlers = new ArrayList<ActionHandler>();

	/**
	 * @param parent parent composite
	 * @param workbenchPart the workbench part, may be <code>null</code>
	 * @param formToolkit the form toolkit, may be <code>null</code>
	 * @param editedFile the edited file
	 */
	public AbstractItemsComposite(Composite parent, WorkbenchPart workbenchPart, FormToolkit formToolkit, IFile editedFile)
	{
		super(parent, SWT.NONE);
		mWorkbenchPart = workbenchPart;
		mFormToolkit = formToolkit;
		mEditedFile = editedFile;
		// This runs from the base constructor, before a subclass's own fields are initialized, so
		// createActions, createContent and updateActions must not rely on them.
		initialize();
		if (mFormToolkit != null) {
			// Applied after initialize, so the toolkit is applied to the already built composite.
			mFormToolkit.adapt(this);
		}
	}

	/**
	 * Sets up the layout and creates the actions and the content.
	 */
	protected void initialize()
	{
		GridLayout gridLayout = new GridLayout(getColumns(), false);
		SWTUtils.resetMarginsGridLayout(gridLayout);
		setLayout(gridLayout);

		// Actions come before content so the content can use them; updateActions runs last so
		// enablement reflects the created content.
		createActions();
		createContent();
		updateActions();

		GridData layoutData = new GridData(GridData.FILL, GridData.FILL, true, true);
		setLayoutData(layoutData);
	}

	/**
	 * Provides the number of columns within the content area.
	 * @return the number of columns
	 */
	protected int getColumns()
	{
		return 1;
	}

	/**
	 * Creates the overall content of this composite.
	 */
	protected abstract void createContent();

	/**
	 * Creates all actions within this composite and registers the respective
	 * handlers.
	 */
	protected void createActions()
	{
	}

	/**
	 * Updates all actions.
	 */
	protected void updateActions()
	{
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.eclipse.swt.widgets.Widget#dispose()
	 */
	public void dispose()
	{
		// Listeners are cleared first so nothing is notified during disposal; handler activations
		// are released while the workbench part is still reachable.
		mListeners.clear();
		deactivateHandlers();
		super.dispose();
	}

	/**
	 * Loads the items.
	 */
	public final void load()
	{
		setLoading(true);
		try {
			// The finally block always resets the flag, even when doLoad throws; otherwise
			// fireChanged would stay silent.
			doLoad();
		}
		finally {
			setLoading(false);
		}
	}

	/**
	 * Loads the items.
	 */
	protected abstract void doLoad();

	/**
	 * Adds a change listener if it is not registered yet.
	 * @param l the listener
	 */
	public void addEditorChangeListener(ItemChangeListener l)
	{
		// Duplicates are ignored, so a listener is notified once per change.
		if (!mListeners.contains(l)) {
			mListeners.add(l);
		}
	}

	/**
	 * Removes a change listener.
	 * @param l the listener
	 */
	public void removeEditorChangeListener(ItemChangeListener l)
	{
		mListeners.remove(l);
	}

	/**
	 * Notifies the listeners unless the items are being loaded.
	 * @param eventData
	 */
	public void fireChanged(Object eventData)
	{
		// Changes raised while doLoad fills the items are not reported as edits.
		if (!mLoading) {
			for (ItemChangeListener l : mListeners) {
				l.itemChanged(eventData);
			}
		}
	}

	/**
	 * @param loading
	 */
	public void setLoading(boolean loading)
	{
		mLoading = loading;
	}

	/**
	 * @return whether the items are currently being loaded
	 */
	public boolean isLoading()
	{
		return mLoading;
	}

	/**
	 * Registers an ActionHandler for later activation during activateHandlers().
	 * @param handler
	 */
	protected void registerHandler(ActionHandler handler)
	{
		// Takes effect only at the next activateHandlers call.
		mHandlers.add(handler);
	}

	/**
	 * Unregisters an ActionHandler.
	 * @param handler
	 */
	protected void unregisterHandler(ActionHandler handler)
	{
		mHandlers.remove(handler);
	}

	/**
	 * Activates all registered ActionHandlers.
	 */
	protected void activateHandlers()
	{
		WorkbenchPart workbenchPart = getWorkbenchPart();
		// Without a workbench part nothing is activated. Calling this twice activates each handler
		// again; deactivateHandlers releases all activations together.
		if (workbenchPart != null) {
			IHandlerService handlerService = (IHandlerService) workbenchPart.getSite().getService(IHandlerService.class);
			for (ActionHandler handler : mHandlers) {
				// Each handler is bound to its action's definition id, so the action needs one
				// set.
				mHandlerActivations.add(handlerService.activateHandler(handler.getAction().getActionDefinitionId(), handler));
			}
		}
	}

	/**
	 * Deactivates all activated ActionHandlers.
	 */
	protected void deactivateHandlers()
	{
		if (mWorkbenchPart != null) {
			IHandlerService handlerService = (IHandlerService) mWorkbenchPart.getSite().getService(IHandlerService.class);
			for (IHandlerActivation ha : mHandlerActivations) {
				handlerService.deactivateHandler(ha);
			}
			mHandlerActivations.clear();
		}
	}

	/**
	 * Returns the workbenchPart
	 * @return the workbenchPart
	 */
	public WorkbenchPart getWorkbenchPart()
	{
		return mWorkbenchPart;
	}

	/**
	 * @return IFile
	 */
	protected IFile getEditedFile() {
		return mEditedFile;
	}
}
