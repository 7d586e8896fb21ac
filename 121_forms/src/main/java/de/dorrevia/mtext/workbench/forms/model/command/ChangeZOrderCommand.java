/*
 * Moves a set of sibling designer objects to the front or back of their shared container's
 * stacking order and puts them back on undo. canExecute requires that all objects share one syntax
 * parent, and that the children of any virtual group among them do too. redo records each object's
 * model index and syntax index in a PositionsBackup keyed by the container, then moves the object,
 * and repeats this inside each moved virtual group. undo reads those backups, so redo must have
 * run first.
 */
package de.dorrevia.mtext.workbench.forms.model.command;

import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.forms.model.ContainerObject;
import de.dorrevia.mtext.workbench.forms.model.DesignerObject;
import de.dorrevia.mtext.workbench.forms.model.DesignerObjectRoot;
import de.dorrevia.mtext.workbench.forms.model.VirtualGroupObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.gef.commands.Command;

/**
 * Command to change the z-order of multiple designer objects.
 */
public class ChangeZOrderCommand extends Command implements IDesignerObjectCommand {
	public enum ChangeType {
		BRING_TO_FRONT, SEND_TO_BACK
	}

	private final DesignerObject []mObjects;
	private DesignerObjectRoot mRoot;
	private final ChangeType mType;
	/**
	 * One backup per container touched by the latest redo: the common parent plus each moved
	 * virtual group, all re-created on every redo.
	 */
	private Map<ContainerObject, PositionsBackup> mOriginalPositionsBackup = new HashMap<ContainerObject, PositionsBackup>();

	/**
	 * Creates a new command to change the z-order of multiple designer objects.
	 * 
	 * @param root
	 *            the designer root model object
	 * @param type
	 *            the type of change (bring to front, send to back)
	 * @param objects
	 *            the input objects to change their stack order. Note that all
	 *            objects should have the same parent object! It is not possible
	 *            to use this command for objects with different parents.
	 */
	public ChangeZOrderCommand(DesignerObjectRoot root, ChangeType type, DesignerObject[] objects) {
		mRoot = root;
		mType = type;
		mObjects = objects;
	}

	/**
	 * Creates a new command to change the z-order of multiple designer objects.
	 * 
	 * @param label
	 *            the command name
	 * @param root
	 *            the designer root model object
	 * @param type
	 *            the type of change (bring to front, send to back)
	 * @param objects
	 *            the input objects to change their stack order. Note that all
	 *            objects should have the same parent object! It is not possible
	 *            to use this command for objects with different parents.
	 */
	public ChangeZOrderCommand(String label, DesignerObjectRoot root, ChangeType type, DesignerObject[] objects) {
		super(label);
		mType = type;
		mRoot = root;
		mObjects = objects;
	}

	@Override
	public boolean canExecute() {
        // An empty selection is rejected here because redo and undo read mObjects[0].
        if (mObjects.length==0) {
            return false;
        }

        // The list isn't allowed to contain objects with different parents!

		if (isSameParentForAll(mObjects) && isSameParentInVirtualGroupTooIfVGIsPresent()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Parents are compared by reference, not equals. An empty array gives false, so a virtual
	 * group without children also fails canExecute.
	 */
	private boolean isSameParentForAll(DesignerObject[] objects) {
        if (objects.length==0) {
            return false;
        }

		ISyntaxElement e = objects[0].getElement();
		ISyntaxElement parent = e.getParent();

		for (int i = 1; i < objects.length; i++) {
			e = objects[i].getElement();
			if (e.getParent() != parent) {
                return false;
            }
		}

		return true;
	}

	/**
	 * Only virtual-group entries are checked; each group's model children must share one syntax
	 * parent or the whole command is rejected.
	 */
	private boolean isSameParentInVirtualGroupTooIfVGIsPresent() {
		for (int i = 0; i < mObjects.length; i++) {
			DesignerObject obj = mObjects[i];
			if (obj instanceof VirtualGroupObject) {
				DesignerObject[] vgChildren = getContainerChildren((VirtualGroupObject) obj);
				if (!isSameParentForAll(vgChildren)) {
                    return false;
                }
			}
		}

		return true;
	}

	@Override
	public void execute() {
		redo();
	}

	@Override
	public void redo() {
		// The container is taken from the first object alone, relying on the shared-parent rule
		// from canExecute.
		ContainerObject parent = mRoot.findParent(mObjects[0]);

		initializePositionsBackup(parent);

		for (int i = 0; i < mObjects.length; i++) {
			DesignerObject movedObj = mObjects[i];

			changeOrderWithOriginalPositionBackup(i, parent, movedObj);

			if (movedObj instanceof VirtualGroupObject) {
				changeOrderForVgChildren((VirtualGroupObject) movedObj);
			}
		}

		// One full update of the shared syntax parent after all moves, skipped when it is null.
		fullUpdateIfAvailable(mObjects[0].getElement().getParent());
	}

	/**
	 * The parent's slots are indexed by position in mObjects and a group's slots by child
	 * position. For example, three objects, one of them a group of four children, give arrays of
	 * length 3 and 4.
	 */
	private void initializePositionsBackup(ContainerObject parent) {
		createPositionsBackupFor(parent, mObjects.length);

		for (int i = 0; i < mObjects.length; i++) {
			if (mObjects[i] instanceof VirtualGroupObject) {
				createPositionsBackupFor((ContainerObject) mObjects[i], mObjects[i].getChildCount());
			}
		}
	}

	private void createPositionsBackupFor(ContainerObject parent, int size) {
		PositionsBackup mainPositionsBackup = new PositionsBackup(size);
		mOriginalPositionsBackup.put(parent, mainPositionsBackup);
	}

	/**
	 * Positions are read before the move, since the move changes them; the slot is the object's
	 * place in the input array. Without a syntax parent the syntax slot keeps 0 from the fresh
	 * backup.
	 */
	private void changeOrderWithOriginalPositionBackup(int index, ContainerObject parent, DesignerObject movedObj) {
		ISyntaxElement parentSyntax = movedObj.getElement().getParent();

		PositionsBackup actualPositionsBackup = mOriginalPositionsBackup.get(parent);

		actualPositionsBackup.setModelPosition(index, parent.indexOf(movedObj));

		if (parentSyntax != null) {
            actualPositionsBackup.setSyntaxPosition(index, parentSyntax.indexOf(movedObj.getElement()));
        }

		changeOrderFor(parent, movedObj);
	}

	private void changeOrderFor(ContainerObject parent, DesignerObject movedObj) {
		switch (mType) {
		case BRING_TO_FRONT:
			parent.bringToFront(movedObj);
			break;

		case SEND_TO_BACK:
			parent.sendToBack(movedObj);
			break;
		}
	}

	/**
	 * The group's children are moved in the order of a snapshot of its child list, and that same
	 * array is then passed to updateChildrenOrder. getChild(0) needs at least one child, which
	 * canExecute ensures.
	 */
	private void changeOrderForVgChildren(VirtualGroupObject virtualGroup) {
		ISyntaxElement childParentSyntax = virtualGroup.getChild(0).getElement();
		DesignerObject[] vgChildren = getContainerChildren(virtualGroup);

		for (int childIndex = 0; childIndex < vgChildren.length; childIndex++) {
			DesignerObject childModel = vgChildren[childIndex];

			changeOrderWithOriginalPositionBackup(childIndex, virtualGroup, childModel);
		}

		virtualGroup.updateChildrenOrder(vgChildren);
		childParentSyntax.fullUpdate();
	}

	/**
	 * The list is copied into a new array, so moves made while looping over it do not shift its
	 * entries.
	 */
	private DesignerObject[] getContainerChildren(ContainerObject container) {
		return (DesignerObject[]) container.getChildList().toArray(new DesignerObject[0]);
	}

	@Override
	public void undo() {
		ContainerObject parent = mRoot.findParent(mObjects[0]);

		// Objects are restored last to first, the reverse of redo, so each one goes back against
		// the container state recorded when it was moved.
		for (int index = mObjects.length - 1; index >= 0; index--) {
			DesignerObject undoObj = mObjects[index];

			doUndoFor(index, parent, undoObj);

			if (undoObj instanceof VirtualGroupObject) {
				undoOrderForVgChildren((VirtualGroupObject) undoObj);
			}
		}

		fullUpdateIfAvailable(mObjects[0].getElement().getParent());
	}

	private void doUndoFor(int index, ContainerObject parent, DesignerObject undoObj) {
		PositionsBackup originalPositions = mOriginalPositionsBackup.get(parent);

		parent.move(undoObj, originalPositions.getModelPosition(index), originalPositions.getSyntaxPosition(index));
	}

	private void undoOrderForVgChildren(VirtualGroupObject virtualGroup) {
		ISyntaxElement childParentSyntax = virtualGroup.getChild(0).getElement();
		DesignerObject[] vgChildren = getContainerChildren(virtualGroup);

		for (int childIndex = vgChildren.length - 1; childIndex >= 0; childIndex--) {
			DesignerObject childModel = vgChildren[childIndex];

			doUndoFor(childIndex, virtualGroup, childModel);
		}

		childParentSyntax.fullUpdate();
	}

	private void fullUpdateIfAvailable(ISyntaxElement parentSyntax) {
		if (parentSyntax != null) {
            parentSyntax.fullUpdate();
        }
	}

	/**
	 * Two parallel arrays for one container: slot i holds the model index and syntax index of the
	 * i-th moved object before the latest redo.
	 */
	class PositionsBackup {
		private final int[] mModelPositions;
		private final int[] mSyntaxPositions;

		public PositionsBackup(int initSize) {
			mModelPositions = new int[initSize];
			mSyntaxPositions = new int[initSize];
		}

		public void setModelPosition(int index, int modelPosition) {
			mModelPositions[index] = modelPosition;
		}

		public void setSyntaxPosition(int index, int modelPosition) {
			mSyntaxPositions[index] = modelPosition;
		}

		public int getModelPosition(int index) {
			return mModelPositions[index];
		}

		public int getSyntaxPosition(int index) {
			return mSyntaxPositions[index];
		}
	}

	@Override
	public DesignerObject[] getDesignerObjects() {
        List<DesignerObject> list = new ArrayList<DesignerObject>();
        list.add(mRoot);
        for (DesignerObject o : mObjects) {
            list.add(o);
        }
        return list.toArray(new DesignerObject[list.size()]);
    }

	/**
	 * The root is replaced only by a DesignerObjectRoot. mObjects is the array given to the
	 * constructor, so replacements also change the caller's array.
	 */
	@Override
	public void replaceDesignerObjects(Map<DesignerObject, DesignerObject> objects) {
        DesignerObject value = objects.get(mRoot);
        if (value instanceof DesignerObjectRoot) {
            mRoot = (DesignerObjectRoot) value;
        }

        for (int i=0; i<mObjects.length; i++) {
            DesignerObject old = mObjects[i];
            value = objects.get(old);
            if (value != null) {
                mObjects[i] = value;
            }
        }
    }
}
