/*
 * Base undo/redo step that lets one subclass serve both directions: when mInverse is set, undo
 * runs executeRedo and redo runs executeUndo. The undo group is negated for inverse steps, so
 * forward and inverse steps of the same kind fall into different groups. Caret positions are
 * stored exactly as given.
 */
package de.dorrevia.mtext.editor.model;

public abstract class AbstractUndoOperation implements UndoRedoOperation {
    CaretPositionData[] mCaretPositions;
    boolean mInverse;

    public AbstractUndoOperation(boolean inverse) {
        mInverse = inverse;
    }

    @Override
	public void setCaretPositions(CaretPositionData[] positions) {
    	mCaretPositions = positions;
    }

    @Override
	public CaretPositionData[] getCaretPositions() {
    	return mCaretPositions;
    }

    @Override
	public void redo(Document document) {
		if (mInverse) {
			executeUndo(document);
		}
		else {
			executeRedo(document);
		}
    }

    @Override
	public void undo(Document document) {
		if (mInverse) {
			executeRedo(document);
		}
		else {
			executeUndo(document);
		}
    }

	public abstract void executeRedo(Document document);

	public abstract void executeUndo(Document document);
	
	@Override
	public boolean isGroupable() {
		return true;
	}

	@Override
	public int getUndoGroup() {
		int result = internalGetUndoGroup();
		// Example: group 3 becomes -3 when inverse. Group 0 stays 0, so it does not separate the
		// two directions.
		return mInverse ? -result : result;
	}

	public abstract int internalGetUndoGroup();
	
	@Override
	public String getName() {
		// Takes the simple class name, turning "a.b.UndoFoo" into "UndoFoo". A nested class keeps
		// its "$" part.
		String name = getClass().getName();
		int ofs = name.lastIndexOf('.');
		return ofs > -1 ? name.substring(ofs + 1) : name;
	}
	
    @Override
	public String toString() {
        StringBuffer result = new StringBuffer();
        result.append(getName());
        result.append(mInverse ? " inverse" : " forward");
        result.append('\n');
        return result.toString();
    }

    @Override
	public boolean isHuge() {
    	return false;
    }

    @Override
	public boolean isGroupAlways() {
    	return false;
    }

    @Override
	public boolean isGroupForward() {
    	return false;
    }
}
