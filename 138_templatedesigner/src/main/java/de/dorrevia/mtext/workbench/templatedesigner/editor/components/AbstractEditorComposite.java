package de.dorrevia.mtext.workbench.templatedesigner.editor.components;

import de.dorrevia.mtext.workbench.common.swt.SWTUtils;
import de.dorrevia.mtext.workbench.templatedesigner.editor.TemplateDesignerContentEditor;
import de.dorrevia.mtext.workbench.templatedesigner.model.AbstractDesignerObject;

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

/**
 * <code>AbstractEditorComposite</code> is the abstract base for all composites which can be used in the <code>DetailsComposite</code>
 * for editing designer objects.
 */
public abstract class AbstractEditorComposite extends Composite
{
	/**
	 * The form toolkit used for building the user interface.
	 */
	protected FormToolkit mFormToolkit;

	/**
	 * The list of <code>EditorChangeListener</code>s that are notified on editor changes.
	 */
	private List<EditorChangeListener> mListeners = new ArrayList<EditorChangeListener>();

	/**
	 * Flag indicating if the user interface is currently loading data.
	 */
	private boolean mLoading = false;

	/**
	 * The <code>TemplateDesignerContentEditor</code> holding this editor composite.
	 */
	protected TemplateDesignerContentEditor mEditor;

	/**
	 * A list of handler activations.
	 */
	private List<IHandlerActivation> mHandlerActivations = new ArrayList<IHandlerActivation>();

	/**
	 * A list of handlers.
	 */
	private List<ActionHandler> mHandlers = new ArrayList<ActionHandler>();

	/**
	 * Creates a new <code>AbstractEditorComposite</code> within the specified parent for the given editor.
	 *
	 * @param pParent the parent in which the editor composite is created
	 * @param pEditor the <code>TemplateDesignerContentEditor</code> holding this composite
	 */
	public AbstractEditorComposite(Composite pParent, TemplateDesignerContentEditor pEditor)
	{
		super(pParent, SWT.NONE);

		mEditor = pEditor;
		
		if (mEditor != null)
		{
			// The toolkit must be set before initialize(), because subclasses build their widgets
			// with it in createContent().
			mFormToolkit = mEditor.getFormToolkit();
		}

		// initialize() calls overridable methods before the subclass constructor body and field
		// initializers run. A subclass field assigned there must have no initializer, or it is
		// reset afterwards.
		initialize();

		if (mFormToolkit != null)
		{
			// Adaptation happens only when a toolkit exists; a composite without an editor stays
			// unadapted.
			mFormToolkit.adapt(this);
		}
	}

	/**
	 * Initializes the composite.
	 */
	protected void initialize()
	{
		// getColumns() is called from the constructor, so an override must not rely on subclass
		// fields.
		GridLayout lLayout = new GridLayout(getColumns(), false);
		SWTUtils.resetMarginsGridLayout(lLayout);
		setLayout(lLayout);

		// Actions are created before the content so that widgets can use them, and are updated
		// once the content exists.
		createActions();

		createContent();

		updateActions();

		GridData lGridData = new GridData(GridData.FILL, GridData.FILL, true, true);
		setLayoutData(lGridData);
	}

	/**
	 * Returns the number of columns of the composite's layout.
	 *
	 * @return the number of columns of the composite's layout
	 */
	protected int getColumns()
	{
		return 1;
	}

	/**
	 * Creates all content within the composite.
	 */
	protected abstract void createContent();

	/**
	 * Creates the actions used by the editor composite.
	 */
	protected void createActions()
	{
	}

	/**
	 * Updates the actions used by the editor composite.
	 */
	protected void updateActions()
	{
	}

	/**
	 * Disposes this composite after removing all listeners and deactivating all handlers.
	 */
	@Override
	public void dispose()
	{
		// Listeners are dropped first, so no change event reaches them during disposal.
		mListeners.clear();

		// Handler activations are released before the widgets are disposed.
		deactivateHandlers();

		super.dispose();
	}

	/**
	 * Loads the specified designer object into the editor composite.
	 *
	 * @param pDesignerObject the designer object currently selected
	 */
	public final void load(AbstractDesignerObject pDesignerObject)
	{
		// The finally block resets the flag, so an exception in doLoad cannot leave events
		// suppressed. Loads must not nest, because an inner load would clear the flag early.
		mLoading = true;

		try
		{
			doLoad(pDesignerObject);
		}
		finally
		{
			mLoading = false;
		}
	}

	/**
	 * Loads the specified designer object into the editor composite. Called while the loading flag is set,
	 * so no change events are fired.
	 *
	 * @param pDesignerObject the designer object currently selected
	 */
	protected abstract void doLoad(AbstractDesignerObject pDesignerObject);

	/**
	 * Adds the specified listener to the list of <code>EditorChangeListener</code>s to be notified when data
	 * is edited within this composite.
	 *
	 * @param pEditorChangeListener the listener on editor changes
	 */
	public void addEditorChangeListener(EditorChangeListener pEditorChangeListener)
	{
		// Duplicates are ignored, so a listener is notified at most once per event.
		if (!mListeners.contains(pEditorChangeListener))
		{
			mListeners.add(pEditorChangeListener);
		}
	}

	/**
	 * Removes the specified listener from the list of listeners receiving notifications.
	 *
	 * @param pEditorChangeListener the listener on editor changes
	 */
	public void removeEditorChangeListener(EditorChangeListener pEditorChangeListener)
	{
		mListeners.remove(pEditorChangeListener);
	}

	/**
	 * Fires the object property changed event.
	 */
	protected void fireObjectPropertyChange()
	{
		// Setting widget values during a load triggers modify listeners. Suppressing events here
		// keeps a load from being reported as a user edit.
		if (!mLoading)
		{
			for (EditorChangeListener lEditorChangeListener : mListeners)
			{
				lEditorChangeListener.objectPropertyChanged();
			}
		}
	}

	/**
	 * Fires the details editor changed event.
	 */
	public void fireDetailsEditorChanged()
	{
		if (!mLoading)
		{
			for (EditorChangeListener lEditorChangeListener : mListeners)
			{
				lEditorChangeListener.detailsEditorChanged(this);
			}
		}
	}

	/**
	 * Enables / disables loading processing.
	 *
	 * @param pLoading flag indicating loading mode
	 */
	public void setLoading(boolean pLoading)
	{
		// Unlike load(), nothing resets this flag, so a caller that sets it must clear it again.
		mLoading = pLoading;
	}

	/**
	 * Returns the loading flag.
	 *
	 * @return the loading flag
	 */
	public boolean isLoading()
	{
		return mLoading;
	}

	/**
	 * Registers the specified handler.
	 *
	 * @param pHandler the handler to be registered
	 */
	protected void registerHandler(ActionHandler pHandler)
	{
		mHandlers.add(pHandler);
	}

	/**
	 * Unregisters the specified handler.
	 *
	 * @param pHandler the handler to be unregistered
	 */
	protected void unregisterHandler(ActionHandler pHandler)
	{
		// This affects only later activations; a handler that is already active stays active until
		// deactivateHandlers().
		mHandlers.remove(pHandler);
	}

	/**
	 * Activates all registered handlers.
	 */
	protected void activateHandlers()
	{
		// Each activation is kept so that exactly those can be released. A second call without
		// deactivating in between activates every handler again.
		IHandlerService lHandlerService = (IHandlerService) mEditor.getSite().getService(IHandlerService.class);

		for (ActionHandler lHandler : mHandlers)
		{
			mHandlerActivations.add(
				lHandlerService.activateHandler(
					lHandler.getAction().getActionDefinitionId(),
					lHandler
				)
			);
		}
	}

	/**
	 * Deactivate all active handlers.
	 */
	protected void deactivateHandlers()
	{
		if (mEditor == null)
		{
			return;
		}

		IHandlerService lHandlerService = (IHandlerService) mEditor.getSite().getService(IHandlerService.class);

		for (IHandlerActivation lHandlerActivation : mHandlerActivations)
		{
			lHandlerService.deactivateHandler(lHandlerActivation);
		}

		// Clearing the list allows activateHandlers() to be called again after deactivation.
		mHandlerActivations.clear();
	}

	/**
	 * Returns the <code>IFile</code> being edited by the editor.
	 *
	 * @return the <code>IFile</code> being edited by the editor
	 */
	public IFile getEditedFile()
	{
		// Returns null when the composite was created without an editor.
		return mEditor == null ? null : mEditor.getEditedFile();
	}

	/**
	 * Returns the <code>TemplateDesignerContentEditor</code> holding this composite.
	 * 
	 * @return the <code>TemplateDesignerContentEditor</code> holding this composite
	 */
	public TemplateDesignerContentEditor getEditor()
	{
		return mEditor;
	}
}
