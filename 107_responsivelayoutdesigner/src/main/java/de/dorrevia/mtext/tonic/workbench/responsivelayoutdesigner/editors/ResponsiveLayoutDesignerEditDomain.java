package de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.editors;

import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.command.CreateRegionChildCommand;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.command.RestorePageCommand;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.model.ResponsiveLayoutDesignerModelFactory;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.model.ResponsiveRegionModel;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.model.RootModelProvider;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.parts.ResponsiveLayoutPart;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.parts.ResponsiveRegionPart;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CommandStackEvent;
import org.eclipse.gef.commands.CommandStackEventListener;
import org.eclipse.gef.requests.CreationFactory;
import org.eclipse.gef.tools.CreationTool;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.widgets.Display;

/**
 * The type is the used edit domain for editing a {@link de.dorrevia.mtext.tonic.responsive.ResponsiveLayout}.
 */
public class ResponsiveLayoutDesignerEditDomain extends DefaultEditDomain
{
	/** If initialization is completed. */
	private boolean mInitialized;
	
	/** The tool for creating a new responsive region. */
	private CreationTool mCreationTool;
	
	/** The root model provider. */
	private RootModelProvider mRootModelProvider;
	
	/** The model factory for creating model elements. */
	private ResponsiveLayoutDesignerModelFactory mModelFactory;
	
	/**
	 * Standard constructor.
	 * @param editorPart the editor part
	 * @param commandStack the command stack
	 * @param rootModelProvider the root model provider
	 * @param modelFactory the model factory
	 */
	public ResponsiveLayoutDesignerEditDomain(ResponsiveLayoutDesignerGraphicalEditor editorPart, CommandStack commandStack,
		RootModelProvider rootModelProvider, ResponsiveLayoutDesignerModelFactory modelFactory)
	{
		super(editorPart);
		
		mRootModelProvider = rootModelProvider;
		// Without a given stack, the inherited stack is kept and no direct edit listener is
		// registered.
		if (commandStack != null)
		{
			setCommandStack(commandStack);
			
			commandStack.addCommandStackEventListener(new CommandStackEventListener()
			{	
				public void stackChanged(CommandStackEvent event)
				{
					Command command = event.getCommand();
					// Region creation arrives wrapped in a RestorePageCommand, so the delegate is
					// unwrapped before the type check.
					if (command instanceof RestorePageCommand)
					{
						// After a newly created region has been executed, activate direct edit on its edit part
						command = ((RestorePageCommand) command).getDelegate();
						// Only POST_EXECUTE counts, so undo and redo never start direct edit; only
						// the first execution of a region creation does.
						if (command instanceof CreateRegionChildCommand && event.getDetail() == CommandStack.POST_EXECUTE)
						{
							BasicModel model = ((CreateRegionChildCommand) command).getCreatedChild();
							GraphicalViewer viewer = (GraphicalViewer) getEditorPart().getAdapter(GraphicalViewer.class);
							if (model != null && viewer != null && shouldActivateDirectEdit(model))
							{
								// The registry maps model objects to their edit parts, so the new
								// child's part can be looked up directly.
								Object editPart = viewer.getEditPartRegistry().get(model);
								if (editPart != null && editPart instanceof ResponsiveRegionPart)
								{
									// Activate direct edit, but wait for completion of command processing
									Display display = Display.getCurrent();
									// Deferred so the request runs after the command stack has
									// finished notifying listeners. Display.getCurrent() means
									// this listener is expected to run on the UI thread.
									display.asyncExec(new Runnable()
									{
										@Override
										public void run()
										{
											((ResponsiveRegionPart) editPart).performRequest(new Request("forced direct edit"));
										}
									});
								}
							}
						}
					}
				}

				private boolean shouldActivateDirectEdit(Object model)
				{
					if (model instanceof ResponsiveRegionModel)
					{
						return true;
					}
					return false;
				}
			});
		}
		// loadDefaultTool() does nothing until this flag is set, so a call made before this point
		// loads no tool. init() loads the default tool once construction has reached this point.
		mInitialized = true;
		
		mModelFactory = modelFactory;
		init();
	}

	/**
	 * Initializes the object.
	 */
	private void init()
	{
		// Note: the default tool is only loaded once construction has completed
		mCreationTool = new CreationTool(new RegionCreationFactory());
		loadDefaultTool();
	}
	
	@Override
	public void loadDefaultTool()
	{
		if (mInitialized)
		{
			super.loadDefaultTool();
		}
	}
	
	@Override
	public void mouseMove(MouseEvent mouseEvent, EditPartViewer viewer)
	{
		// check if mouse position is over a ResponsiveLayout
		EditPart part = viewer.findObjectAt(new Point(mouseEvent.x, mouseEvent.y));
		// Hovering over a layout switches to the creation tool, and anywhere else restores the
		// default tool. The tool is only replaced when it differs.
		if (part instanceof ResponsiveLayoutPart)
		{
			// object is over a ResponsiveLayout, check if the tool is already the creation tool
			if (!getActiveTool().equals(mCreationTool))
			{
				// create a new responsive region
				setActiveTool(mCreationTool);
			}
		}
		else
		{
			// switch to default tool mode
			if (!getActiveTool().equals(getDefaultTool()))
			{
				setActiveTool(getDefaultTool());
			}
		}
		// Forwarded after the tool switch so that the newly active tool receives this move.
		super.mouseMove(mouseEvent, viewer);
	}

	/**
	 * The factory for creating new responsive region models.
	 */
	private class RegionCreationFactory implements CreationFactory
	{
		@Override
		public Object getNewObject()
		{
			// Each call builds a fresh region model for the current root.
			return mModelFactory.createNewRegionModel(mRootModelProvider.getRoot());
		}

		@Override
		public Object getObjectType()
		{
			return ResponsiveRegionModel.class;
		}
	}
	
	@Override
	public ResponsiveLayoutDesignerGraphicalEditor getEditorPart()
	{
		return (ResponsiveLayoutDesignerGraphicalEditor) super.getEditorPart();
	}
}
