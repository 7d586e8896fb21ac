package de.dorrevia.mtext.workbench.forms.parts;

import de.dorrevia.mtext.workbench.forms.Messages;
import de.dorrevia.mtext.workbench.forms.editors.FormsDesignerGraphicalEditor;

import org.eclipse.draw2d.Cursors;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.Request;
import org.eclipse.gef.requests.CreateRequest;
import org.eclipse.gef.requests.CreationFactory;
import org.eclipse.gef.tools.TargetingTool;
import org.eclipse.swt.graphics.Cursor;

/**
 * Tool for creating lines from the points clicked by the user.
 * 
 */
public class LineCreationTool
	extends TargetingTool
{
	/**
	 * Additional state flags.
	 */
	protected static final int STATE_CONNECTION_STARTED = 64;

	/**
	 * These flags are bits above those of AbstractTool, so they combine with its states in
	 * isInState masks such as the one in handleMove.
	 */
	protected static final int STATE_CONNECTION_NEXT = 128;

	/**
	 * Subclasses that add states must use bits above this value.
	 */
	protected static final int MAX_STATE = STATE_CONNECTION_NEXT;

	/**
	 * This property is set to identify the Factory or
	 * <code>CreationFactory</code> used for creating new objects. The value
	 * would be of type CreationFactory.
	 * <P>
	 * Value is '<em><b>factory</b></em>'.
	 */
	public static final Object PROPERTY_CREATION_FACTORY = "factory";

	/**
	 * The list of points created so far.
	 */
	private final PointList mPoints = new PointList();

	/**
	 * The factory used for new objects.
	 */
	private CreationFactory mFactory;

	/**
	 * Default constructor.
	 */
	public LineCreationTool()
	{
		setDefaultCursor(Cursors.CROSS);
	}

	/**
	 * Returns the default cursor when creating. Overrides so that the cursor is
	 * not the plus cursor when already creating a connection.
	 * 
	 * @return the default cursor
	 * @see org.eclipse.gef.tools.TargetingTool#calculateCursor()
	 */
	@Override
	protected Cursor calculateCursor()
	{
		if (isInState(STATE_INITIAL) && getCurrentCommand() != null)
		{
			return getDefaultCursor();
		}
		else
		{
			return super.calculateCursor();
		}
	}

	/**
	 * @see org.eclipse.gef.tools.AbstractTool#handleButtonDown(int)
	 */
	@Override
	protected boolean handleButtonDown(int button)
	{
		if (button == 1)
		{
			if (isInState(STATE_INITIAL))
			{
				// just started
				
				// update target request so we know the parent part (for the
				// creation)
				updateTargetRequest();
				// The command is taken from the request right after updateTargetRequest, so it
				// sees the parent part under the first click.
				setCurrentCommand(getCommand());
				showTargetFeedback();
				stateTransition(STATE_INITIAL, STATE_CONNECTION_STARTED);

				Point p = getLocation();
				// The list is cleared so that each line starts at this click.
				mPoints.removeAllPoints();
				mPoints.addPoint(p);
			}
			else if (isInState(STATE_CONNECTION_NEXT))
			{
				// add the current point to the list
				Point p = getLocation();
				mPoints.addPoint(p);

				// finish creation of connection, use stuff from move
				setCurrentCommand(getCommand());
				// Setting the terminal state before execution makes the next button release call
				// handleFinished.
				setState(STATE_TERMINAL);
				EditPartViewer viewer = getCurrentViewer();
				executeCurrentCommand();
				
				selectAddedObject(viewer);
			}            
		}
		else
		{
			// Right or middle mouse button is terminating request
			if (isInState(STATE_CONNECTION_NEXT))
			{
				// finish the line with the points collected so far
				setState(STATE_TERMINAL);
				
				EditPartViewer viewer = getCurrentViewer();
				executeCurrentCommand();
				selectAddedObject(viewer);
				
				return true;
	        }
			else
	        	return super.handleButtonDown(button);
		}

		return true;
	}

	private void selectAddedObject(EditPartViewer viewer)
	{
		CreateRequest request = (CreateRequest) getTargetRequest();
		
		Object model = request.getNewObject();
		
		// Nothing is selected when the request has no new object or there is no viewer.
		if ((model == null) || (viewer == null)) 
			return;
		
		Object editpart = viewer.getEditPartRegistry().get(model);
		
		if (editpart instanceof EditPart)
		{
			// Pending viewer updates are flushed before the new part is selected.
			viewer.flush();
			viewer.select((EditPart) editpart);
		}
	}

	/**
	 * @see org.eclipse.gef.tools.AbstractTool#handleMove()
	 */
	@Override
	protected boolean handleMove()
	{
		// The mask matches any of the three states.
		if (isInState(STATE_INITIAL | STATE_CONNECTION_STARTED | STATE_CONNECTION_NEXT))
		{
			updateTargetRequest();
			updateTargetUnderMouse();
			showTargetFeedback();
		}

		return true;
	}

	/**
	 * @see org.eclipse.gef.tools.AbstractTool#handleDragInProgress()
	 */
	@Override
	protected boolean handleDragInProgress()
	{
		if (isInState(STATE_CONNECTION_STARTED))
		{
			updateTargetRequest();
			showTargetFeedback();
		}

		return true;
	}

	/**
	 * @see org.eclipse.gef.tools.AbstractTool#handleButtonUp(int)
	 */
	@Override
	protected boolean handleButtonUp(int button)
	{
		// Once the line is finished or the tool is invalid, the release ends the tool and blocks
		// the editor's popup menu.
		if (isInState(STATE_TERMINAL | STATE_INVALID))
		{
			handleFinished();
			DefaultEditDomain domain = (DefaultEditDomain) getDomain();
			FormsDesignerGraphicalEditor editor = (FormsDesignerGraphicalEditor) domain.getEditorPart();
			editor.blockPopupMenu();
		}
		else if (isInState(STATE_CONNECTION_STARTED) && button == 1)
		{
			// When the button is released away from the start point, a two-point line is created
			// at once. A release on the start point leaves the tool waiting for a second click.
			stateTransition(STATE_CONNECTION_STARTED, STATE_CONNECTION_NEXT);
			
			Point p = getLocation(); // position
			Point prev = mPoints.getFirstPoint();
			
			// create the line only if the end point differs from the start point
			if (!prev.equals(p))
			{
				mPoints.addPoint(p);
				
				// finish creation of line, use stuff from move
				setCurrentCommand(getCommand());
				stateTransition(STATE_CONNECTION_STARTED, STATE_TERMINAL);
				EditPartViewer viewer = getCurrentViewer();
				executeCurrentCommand();
				selectAddedObject(viewer);
		        handleFinished();
				DefaultEditDomain domain = (DefaultEditDomain) getDomain();
				FormsDesignerGraphicalEditor editor = (FormsDesignerGraphicalEditor) domain.getEditorPart();
				editor.blockPopupMenu();
			}
		}
		return true;
	}
	
	/**
	 * @see org.eclipse.gef.tools.AbstractTool#deactivate()
	 */
	@Override
	public void deactivate()
	{
		super.deactivate();
		setState(STATE_TERMINAL);
	}

	/**
	 * @see org.eclipse.gef.tools.AbstractTool#getCommandName()
	 */
	@Override
	protected String getCommandName()
	{
		return Messages.getString("PolyCreationTool.CAPTION");
	}

	/**
	 * @see org.eclipse.gef.tools.AbstractTool#applyProperty(java.lang.Object,
	 *      java.lang.Object)
	 */
	@Override
	protected void applyProperty(Object key, Object value)
	{
		if (PROPERTY_CREATION_FACTORY.equals(key))
		{
			// Only the creation factory key is handled; other properties are ignored here.
			setFactory((CreationFactory) value);
		}
	}

	/**
	 * Gets the creation factory.
	 * 
	 * @return the factory
	 */
	final CreationFactory getFactory()
	{
		return mFactory;
	}

	/**
	 * Sets the Factory for this tool to use.
	 * 
	 * @param factory
	 *            The Factory to set.
	 */
	final void setFactory(CreationFactory factory)
	{
		mFactory = factory;
	}

	/**
	 * @see org.eclipse.gef.tools.AbstractTool#createTargetRequest()
	 */
	@Override
	protected Request createTargetRequest()
	{
		// Every request gets the tool's own point list.
		PolyCreateRequest request = new PolyCreateRequest(mPoints);
		request.setFactory(getFactory());
		return request;
	}

	/**
	 * @see org.eclipse.gef.tools.AbstractTool#updateTargetRequest()
	 */
	@Override
	protected void updateTargetRequest()
	{
		PolyCreateRequest request = (PolyCreateRequest) getTargetRequest();
		// The location is set before the base update.
		request.setLocation(getLocation());
		super.updateTargetRequest();
	}

}
