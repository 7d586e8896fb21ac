package de.dorrevia.mtext.editor.device.swing;

import de.dorrevia.mtext.util.debug.Debug;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.util.Vector;

import javax.swing.JViewport;

/**
 * Implements a layout manager which enables components to specify arbitrary constraints to other components.
 * These may be simple constraints which place the east border of a component at some location, but they may also be
 * relative to other component. Additionally, you may have mutual constraints and they will be resolved as long as
 * there is a possible solution to the constraints. Also every combination of constraints is allowed, except for
 * constraints which can only be solved if the dimension of the container were forced. A lot of complicated constraints
 * will increase the execution time noticeably. The call of the main method doLayout may result in several internal
 * iterations.
 * <p>
 * Edge indices: 0 = top, 1 = left, 2 = bottom, 3 = right. The opposite edge of an edge is {@code edge ^ 2}.
 */
public class SwingFormLayout implements LayoutManager {
	/**
	 * The components for which the layout shall be defined. The components array is not important to the algorithm
	 * because the components are only referenced in the constraints.
	 */
	private Vector componentList = new Vector();

	/**
	 * Default constructor. Creates an instance of the layout manager.
	 */
	public SwingFormLayout() {
		super();
	}

	public SwingFormLayout(Container container) {
		super();
		// assign this layout instance to the container to layout
		container.setLayout(this);
	}

	/**
	 * Implemented to meet the interface LayoutManager. Not used because constraints are used to specify component
	 * locations.
	 */
	public void addLayoutComponent(String name, Component comp) {
	}

	/**
	 * Implemented to meet the interface LayoutManager. Removes the given component together with its constraints.
	 */
	public void removeLayoutComponent(Component comp) {
		for (int i = 0; i < componentList.size(); i++) {
			FormComponent fc = (FormComponent)componentList.elementAt(i);
			if (fc.component == comp) {
				componentList.removeElementAt(i);
				return;
			}
		}
	}

	/**
	 * Implemented to meet the interface LayoutManager. Called if the actual container size is not important.
	 */
	public Dimension preferredLayoutSize(Container parent) {
		// Compute size from the preferred sizes
		for (int i = 0; i < componentList.size(); i++) {
			FormComponent fc = (FormComponent)componentList.elementAt(i);
			fc.getInitialBounds(fc.component.getPreferredSize());
		}
		Dimension d = doLayout(parent, true);

		// Inside a viewport, make room for the right and bottom edges of all components
		if (parent != null && parent.getParent() instanceof JViewport)
		{
			int w = d.width;
			int h = d.height;

			for (int i = 0; i < componentList.size(); i++) {
				FormComponent fc = (FormComponent)componentList.elementAt(i);
				w = Math.max(w, fc.constraints[3].location + 1);
				h = Math.max(h, fc.constraints[2].location + 1);
			}
			return new Dimension(w, h);
		}
		return d;
	}

	/**
	 * Implemented to meet the interface LayoutManager. Called if the actual container size is not important.
	 */
	public Dimension minimumLayoutSize(Container parent) {
		// Return minimum size
		for (int i = 0; i < componentList.size(); i++) {
			FormComponent fc = (FormComponent)componentList.elementAt(i);
			fc.getInitialBounds(fc.component.getMinimumSize());
		}
		Dimension d = doLayout(parent, true);
		return d;
	}

	/**
	 * Implemented to meet the interface LayoutManager. Performs the layout according to the internally maintained
	 * constraints.
	 */
	public void layoutContainer(Container parent) {
		// Compute components sizes
		for (int i = 0; i < componentList.size(); i++) {
			FormComponent fc = (FormComponent)componentList.elementAt(i);
			fc.getInitialBounds(fc.component.getPreferredSize());
		}
		doLayout(parent, false);
	}

	/**
	 * Sets the constraint for one edge of a component. The component and the target component are registered with
	 * this layout if they are not yet known.
	 */
	public void constrain(Component comp, int edge, int attachment, Component target, int offset) {
		FormComponent fc = findOrAddComponent(comp);
		if (fc == null)
			return;

		EdgeConstraint ec = fc.constraints[edge];
		ec.attachmentType = attachment;
		ec.offset = offset;
		ec.component = (target == null ? null : findOrAddComponent(target));
	}

	/**
	 * Searches for an existing FormComponent. Compares only the references, no equality checks (which would be much
	 * too slow here).
	 */
	private FormComponent findComponent(Component comp) {
		for (int i = 0; i < componentList.size(); i++) {
			FormComponent fc = (FormComponent)componentList.elementAt(i);
			if (fc.component == comp)
				return fc;
		}
		return null;
	}

	/**
	 * Searches for an existing FormComponent. If the FormComponent is not found, it (and its constraints) are
	 * initialized and appended to the internal list of FormComponents.
	 */
	private FormComponent findOrAddComponent(Component comp) {
		FormComponent fc = findComponent(comp);
		if (fc == null) {
			fc = new FormComponent(comp);
			componentList.addElement(fc);
		}
		return fc;
	}

	/**
	 * The drop out method of all layout methods. Internally, there are two types of layouting to be done:
	 * <ul>
	 * <li> To compute the required dimension. The only parameters of interest are the top and left insets plus the
	 * sizes of all child components; the bounds are enlarged until all constraints can be met.</li>
	 * <li> To layout the components. In this case all components are given their location plus dimension.</li>
	 * </ul>
	 *
	 * @param	parent		The managed container.
	 * @param	recompute	True, iff the dimension of the parent should be computed only.
	 * @return	The resulting dimension, or null if recompute is false and the constraints cannot be met within the
	 *			actual size of the parent.
	 */
	private Dimension doLayout(Container parent, boolean recompute) {
		// Some vital settings. The myBounds array will store the min/max x/y parent's location with respect to the
		// inset.
		Insets insets = parent.getInsets();
		int[] myBounds = new int[4];
		myBounds[1] = insets.left;
		myBounds[0] = insets.top;
		if (recompute) {
			myBounds[3] = insets.left;	// Start with zero width
			myBounds[2] = insets.top;	// Start with zero height
		}
		else {	// If not recompute, use actual size
			Dimension d = parent.getSize();
			myBounds[3] = d.width - 1 - insets.right;
			myBounds[2] = d.height - 1 - insets.bottom;
		}
		// Now, layout the components. The outer loop will perform a recompute of the sizes if needed.
		int count = 0;
		while (count < 10000) {
			// Reset internal stuff for each FormComponent
			for (int i = 0; i < componentList.size(); i++) {
				FormComponent fc = (FormComponent)componentList.elementAt(i);
				for (int edge = 0; edge < 4; edge++) {
					EdgeConstraint ec = fc.constraints[edge];
					ec.state = '\0';
				}
			}
			// The turn calculates the components size. If the preconditions are contradictory or if there was a
			// circular dependency detected, an exception is thrown. In this case, the containers bounds are increased
			// for the next turn.
			boolean itWorked = true;
			for (int i = 0; i < componentList.size(); i++) {
				try {
					FormComponent fc = (FormComponent)componentList.elementAt(i);
					layout(fc, myBounds, recompute);	// might throw exception
				}
				catch (ResizeDimensionException d) {
					if (recompute) {	// Enlarge parent's dimension bounds
						myBounds[2] += d.height;
						myBounds[3] += d.width;
						itWorked = false;
						count++;
					}
					else	// May not increase parents dimension. Give up.
						return null;
					break;	// leave current turn
				}
			}
			if (itWorked)
				break;		// all components layouted?
		}
		return new Dimension(myBounds[3] + 1, myBounds[2] + 1);
	}

	/**
	 * Lays out a particular component by layouting each of the constraints for this component.
	 */
	private void layout(FormComponent fc, int[] myBounds, boolean recompute)
		throws ResizeDimensionException
	{
		for (int edge = 0; edge < 4; edge++) {
			// This calls layoutEdge (the recursive method) for each single edge.
			layoutEdge(fc, edge, myBounds, recompute);
		}
		// Updates the Component's bounds unless only the dimension is being computed.
		if (!recompute)
			fc.setFinalBounds();
	}

	/**
	 * A recursive function which layouts just a single edge for a given component.
	 * Edge states: 0 = initial, 1 = in progress, 2 = final.
	 */
	private int layoutEdge(FormComponent fc, int edge, int[] myBounds, boolean recompute)
		throws ResizeDimensionException
	{
		EdgeConstraint ec = fc.constraints[edge];
		if (ec.state == '\u0002')
			return fc.constraints[edge].location;
		if (ec.state == '\u0001') {
			Debug.message("SwingFormLayout.layout: Circular dependency!", 2);
			return fc.constraints[edge].location;
		}
		// Now, handle the constraint according its type
		ec.state = '\u0001';
		int location = 0;
		switch (ec.attachmentType) {
		case 0:
			// Just reference its border (if the opposite edge is not yet resolved, compute that besides)
			location = ec.location;
			ec.offset = 0;
			if (fc.constraints[edge ^ 2].state != '\u0001') {
				layoutEdge(fc, edge ^ 2, myBounds, recompute);
				location = ec.location;
			}
			ec.lowerContainerRelative = fc.constraints[edge ^ 2].lowerContainerRelative;
			break;
		case 1:
			// get parents size
			location = myBounds[edge];
			// End of right and bottom edges are relative to the offset for the locator.
			ec.lowerContainerRelative = (edge == 2 || edge == 3);
			break;
		case 2:
			// Lay out the referenced opposite edge of the Component
			location = ec.factor + layoutEdge(ec.component, edge ^ 2, myBounds, recompute);
			ec.lowerContainerRelative = fc.constraints[edge ^ 2].lowerContainerRelative;
			break;
		case 3:
			// Layout the same edge of the referenced component
			location = layoutEdge(ec.component, edge, myBounds, recompute);
			ec.lowerContainerRelative = ec.component.constraints[edge].lowerContainerRelative;
			break;
		case 4: {
			int center;
			// If no reference component, align in the middle of the container
			if (ec.component == null) {
				center = (myBounds[edge ^ 2] + myBounds[edge]) / 2;
				if (center < 0)
					center = -center;
			}
			else {
				// layout the referenced opposite edge of the Component
				layoutEdge(ec.component, edge ^ 2, myBounds, recompute);
				// layout the referenced edge of the Component
				layoutEdge(ec.component, edge, myBounds, recompute);
				// Compute the referenced center
				int edge1 = ec.component.constraints[edge ^ 2].location;
				int edge2 = ec.component.constraints[edge].location;
				int half = (edge1 - edge2) / 2;
				center = ec.component.constraints[edge].location + half;
			}
			// Layout the opposite edge and substract the Component's dimension
			layoutEdge(fc, edge ^ 2, myBounds, recompute);
			int size = fc.constraints[edge ^ 2].location - fc.constraints[edge].location + 1;
			location = center - size / 2;
		}   break;
		default:
			Debug.message("SwingFormLayout: Unknown attachment type!", 2);
			break;
		}

		location = location + ec.offset * ec.factor;
		// If in the process of resizing the components dimension, update the parents dimension.
		// If the edge is at RIGHT or BELOW the component, it is relative to the LEFT/TOP edge plus the bounds.
		fc.moveEdge(edge, location, (recompute && ec.lowerContainerRelative));
		ec.state = '\u0002';
		return fc.constraints[edge].location;
	}
}
