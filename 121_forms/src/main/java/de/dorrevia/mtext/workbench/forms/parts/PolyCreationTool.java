/*
 * Palette tool that draws a poly shape click by click and creates it through a CreateRequest. A
 * left press starts the shape with its first point, and later left clicks add points and recompute
 * the creation command. Once there are at least two points, a press of any other button executes
 * that command and selects the new object. The collected points live in mPoints, which the request
 * is built from. The state bits STATE_CONNECTION_STARTED and STATE_CONNECTION_NEXT track whether
 * the first point or later points are being placed.
 */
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

public class PolyCreationTool extends TargetingTool {

	/**
	 * State bit above those used by the base tools, so isInState can test it together with others
	 * via the | operator; set from the first left press until its release.
	 */
	protected static final int STATE_CONNECTION_STARTED = 64;

	/**
	 * Next bit, 128; set while further points are placed after the first release.
	 */
	protected static final int STATE_CONNECTION_NEXT = STATE_CONNECTION_STARTED << 1;

	/**
	 * Highest state used here, so a subclass can define its own states above it.
	 */
	protected static final int MAX_STATE = STATE_CONNECTION_NEXT;

	/**
	 * Points of the shape being drawn, as returned by getLocation; cleared on each new start.
	 */
	private final PointList mPoints = new PointList();

	/**
	 * The creation factory used by the tool for creating new elements.
	 */
	private CreationFactory mFactory;

	/**
	 * Tool property which specifies the CreationFactory used by this tool.
	 */
	public static final Object PROPERTY_CREATION_FACTORY = "factory";

	/**
	 * Default constructor.
	 */
	public PolyCreationTool() {
		setDefaultCursor(Cursors.CROSS);
	}

	/**
	 * @see org.eclipse.gef.tools.AbstractTool#calculateCursor()
	 */
	protected Cursor calculateCursor() {
		// Keeps the cross cursor while idle over a spot that yields a command; otherwise the base
		// tool picks the cursor, for example when no command is available.
		if (isInState(STATE_INITIAL) && getCurrentCommand() != null) {
			return getDefaultCursor();
		}
		return super.calculateCursor();
	}

	protected boolean handleButtonDown(int button) {
		if (button == 1) {
			if (isInState(STATE_INITIAL)) {
				updateTargetRequest();
				setCurrentCommand(getCommand());
				showTargetFeedback();
				stateTransition(STATE_INITIAL, STATE_CONNECTION_STARTED);

				// Starts a fresh list: a press at (10,10) leaves mPoints holding just (10,10).
				Point p = getLocation();
				mPoints.removeAllPoints();
				mPoints.addPoint(p);
				
			} else if (isInState(STATE_CONNECTION_NEXT)) {
				Point p = getLocation();
				mPoints.addPoint(p);

				setCurrentCommand(getCommand());
			}

			return true;
		}
		
		// any other button finishes the shape
		if (isInState(STATE_CONNECTION_NEXT) && mPoints.size() > 1) {
			// Needs at least two points; with only one, the press falls through to the base
			// handling. The viewer is read before executing so the new object can be selected in
			// it afterwards.
			setState(STATE_TERMINAL);
			EditPartViewer viewer = getCurrentViewer();
			executeCurrentCommand();
			selectAddedObject(viewer);
			return true;
		}		
		
		return super.handleButtonDown(button);
	}
	
	/**
	 * Request selection of the newly added model object
	 */
	private void selectAddedObject(EditPartViewer viewer) {
		// Obtain the new model element
		CreateRequest request = (CreateRequest)getTargetRequest();
		// The factory's new object is looked up in the viewer's edit part registry; nothing is
		// selected when there is no object or no viewer.
		Object model = request.getNewObject();
		if (model == null || viewer == null)
			return;

		// Find the editpart for the model element
		Object editpart = viewer.getEditPartRegistry().get(model);
		if (editpart instanceof EditPart) {
			viewer.flush();
			viewer.select((EditPart)editpart);
		}
	}

	protected boolean handleMove() {
		// Tracks the mouse in all drawing states, so feedback follows the pointer between clicks
		// and not only while a button is held.
		if (isInState(STATE_INITIAL | STATE_CONNECTION_STARTED | STATE_CONNECTION_NEXT)) {
			updateTargetRequest();
			updateTargetUnderMouse();
			showTargetFeedback();
		}
		
		return true;
	}

	protected boolean handleDragInProgress() {
		// Acts only while the first press is held; drags in other states change nothing.
		if (isInState(STATE_CONNECTION_STARTED)) {
			updateTargetRequest();
			showTargetFeedback();
		}

		return true;
	}

	protected boolean handleButtonUp(int button) {
		// The release that follows a finishing press completes the tool; the editor blocks its
		// popup menu so that the click which finished the shape does not also open the context
		// menu.
		if (isInState(STATE_TERMINAL | STATE_INVALID)) {
			handleFinished();
			// Prevent the popup menu on the last click
			DefaultEditDomain domain = (DefaultEditDomain)getDomain();
			FormsDesignerGraphicalEditor editor = (FormsDesignerGraphicalEditor)domain.getEditorPart();
			editor.blockPopupMenu();
		} 

		else if (isInState(STATE_CONNECTION_STARTED) && button == 1) {
			
			stateTransition(STATE_CONNECTION_STARTED, STATE_CONNECTION_NEXT);
			
			Point p = getLocation();
			// On release of the first press, the release point is added only when it differs from
			// the first point: a plain click at (10,10) leaves one point, and a drag from (10,10)
			// to (40,10) yields two.
			Point prev = mPoints.getFirstPoint();
			if (!prev.equals(p)) {			
				mPoints.addPoint(p);
				setCurrentCommand(getCommand());
			}
			
		} 
		return true; 
	}
	
	public void deactivate() {
		super.deactivate();
		setState(STATE_TERMINAL);
	}		

	protected String getCommandName() {
		return Messages.getString("PolyCreationTool.CAPTION");
	}

	/**
	 * @see AbstractTool#applyProperty(java.lang.Object, java.lang.Object)
	 */
	protected void applyProperty(Object key, Object value) {
		// Only the creation factory key is handled here; PolyCreationToolEntry supplies the
		// factory under this key.
		if (PROPERTY_CREATION_FACTORY.equals(key))
			setFactory((CreationFactory)value);
	}

	final CreationFactory getFactory() {
		return mFactory;
	}

	final void setFactory(CreationFactory factory) {
		this.mFactory = factory;
	}

	protected Request createTargetRequest() {
		// The request is built on mPoints and the current factory, so the factory must be applied
		// before the first target request is made.
		PolyCreateRequest request = new PolyCreateRequest(mPoints);
		request.setFactory(getFactory());
		return request;
	}

	protected void updateTargetRequest() {
		PolyCreateRequest request = (PolyCreateRequest)getTargetRequest();
		request.setLocation(getLocation());
		super.updateTargetRequest();
	}
}
