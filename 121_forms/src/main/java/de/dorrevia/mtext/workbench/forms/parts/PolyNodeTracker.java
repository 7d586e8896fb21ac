/*
 * Drag tracker for one point handle. On each update it stores the mouse location and drag delta in
 * a PolyNodeRequest. Its command comes from the owning part, whose policies include
 * PolyEditorHandlesPolicy.getCommand.
 */
package de.dorrevia.mtext.workbench.forms.parts;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.tools.SimpleDragTracker;

/**
 * Drag tracker for moving a single point of a poly shape.
 */
public class PolyNodeTracker extends SimpleDragTracker  {

	private final Object mType;
	private final int mIndex;
	private final PolyEditorPart mOwner;
	
	public PolyNodeTracker(PolyEditorPart owner, int index, Object type) {
		this.mOwner = owner;
		this.mIndex = index;
		this.mType = type;
	}

	final PolyEditorPart getOwner() {
		return mOwner;
	}
	
	final int getIndex() {
		return mIndex;
	}

	public Object getType() {
		return mType;
	}
	
	protected Command getCommand() {		
		return mOwner.getCommand(getSourceRequest());
	}

	protected String getCommandName() {
		// The command name is the request type's text.
		return getType().toString();
	}

	protected List createOperationSet() {
		// Only the owner takes part, so feedback and the command come from that part alone.
		List list = new ArrayList();
		list.add(getOwner());
		return list;
	}

	protected Request createSourceRequest() {
		PolyNodeRequest request = new PolyNodeRequest(getType(), getOwner(), getIndex());
		return request;
	}
	
	protected String getDebugName() {
		return "PolyNode Handle Tracker " + getCommandName();
	}
	

	protected void updateSourceRequest() {
		PolyNodeRequest request = (PolyNodeRequest) getSourceRequest();
		request.setLocation(getLocation());
		// The delta is the movement since the drag started, not since the previous update, so the
		// policy always offsets the original point.
		request.setDelta(getDragMoveDelta());
	}
	
}
