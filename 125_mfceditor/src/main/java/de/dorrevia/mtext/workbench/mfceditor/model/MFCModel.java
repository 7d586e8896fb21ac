package de.dorrevia.mtext.workbench.mfceditor.model;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mtext.afpbox.sf.parsed.MediumFinishingControl;
import de.dorrevia.mtext.afpbox.sf.parsed.MediumFinishingControl.MFCBoundaryConditions;
import de.dorrevia.mtext.afpbox.sf.parsed.MediumFinishingControl.MFCScope;
import de.dorrevia.mtext.afpbox.triplets.parsed.AbstractFinishingOperationTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.FinishingOperationTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.FinishingOperationTriplet.FinishingOperationOption;
import de.dorrevia.mtext.afpbox.triplets.parsed.FinishingOperationTriplet.FinishingOperationReferenceCornerOrEdge;
import de.dorrevia.mtext.afpbox.triplets.parsed.FinishingOperationTriplet.FinishingOperationType;
import de.dorrevia.mtext.afpbox.triplets.parsed.ObjectOffsetTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.UP3IFinishingOperationTriplet;

import java.util.ArrayList;
import java.util.List;

public class MFCModel
{
	private static final Log mLog = LogFactory.getLog(MFCModel.class);
	MediumFinishingControl mMFC;
	/**
	 * Kept index-aligned with mMFC.mFinishingOperationTriplets; add, remove and move update both
	 * lists at the same index.
	 */
	List<AbstractFinishingOperationModel> mTripletModels;
	List<MFCModelListener> mListeners = new ArrayList<>();

	private boolean mIsDirty;

	public MFCModel(MediumFinishingControl mfc)
	{
		mMFC = mfc;
		mTripletModels = new ArrayList<>();
	}

	public void addListener(MFCModelListener listener)
	{
		mListeners.add(listener);
	}

	public void removeListener(MFCModelListener listener)
	{
		mListeners.remove(listener);
	}

	public MediumFinishingControl getMFC()
	{
		return mMFC;
	}

	/**
	 * Wraps a triplet that is already in the MFC. The triplet list and the dirty flag are left
	 * unchanged.
	 */
	public AbstractFinishingOperationModel makeFinishingOperationTripletModel(AbstractFinishingOperationTriplet triplet)
	{
		AbstractFinishingOperationModel model = null;
		if (triplet instanceof FinishingOperationTriplet)
		{
			model = new FinishingOperationModel((FinishingOperationTriplet) triplet, this);
		} else if (triplet instanceof UP3IFinishingOperationTriplet)
		{
			model = new FinishingOperationModelUP3i((UP3IFinishingOperationTriplet) triplet, this);
		}
		mTripletModels.add(model);
		for (MFCModelListener listener : mListeners)
		{
			listener.operationAdded(model);
		}
		return model;
	}

	/**
	 * Nothing is cleared first, so a second call appends a second model for each triplet.
	 */
	public void makeFinishingOperationTripletModels()
	{
		for (AbstractFinishingOperationTriplet triplet : mMFC.mFinishingOperationTriplets)
		{
			makeFinishingOperationTripletModel(triplet);
		}
	}

	public boolean isDirty()
	{
		return mIsDirty;
	}

	public void setDirty(boolean isDirty)
	{
		// Listeners are notified on every call, even when the flag keeps its value.
		mIsDirty = isDirty;
		for (MFCModelListener listener : mListeners)
		{
			listener.dirtyStateChanged();
		}
	}

	/**
	 * This flag controls whether finishing operations will be done according
	 * the definition in the MFC or to the finishing control of the device.
	 * 
	 * @return true or false
	 */
	public boolean getProcessAsSpecifiedFlag()
	{
		// Mask 128 is the most significant bit of the flag byte, the one the setter's comment
		// numbers bit 0.
		if ((mMFC.mMediumFinishingControlFlags & 128) != 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * Sets the process as specified flag (bit 0 in the flag byte)
	 * 
	 * @param selection
	 *            bit value
	 * 
	 */

	public void setProcessAsSpecifiedFlag(boolean selection)
	{
		if (selection)
		{
			mMFC.mMediumFinishingControlFlags |= 128;
		} else
		{
			// ~128 clears only that bit; the other flag bits are kept.
			mMFC.mMediumFinishingControlFlags &= ~128;
		}
		setDirty(true);
		for (MFCModelListener listener : mListeners)
		{
			listener.flagsChanged(mMFC.mMediumFinishingControlFlags);
		}
		mLog.debug("flags changed"); //$NON-NLS-1$
		mLog.debug("Current mfc:\n{}", mMFC); //$NON-NLS-1$
	}

	/**
	 * Returns the boundaries conditions of a medium when medium map level is
	 * applied.
	 * 
	 * @return the boundary conditions
	 */
	public MFCBoundaryConditions getBoundaryConditions()
	{
		return mMFC.mBoundaryConditionsForMediumMapLevel;
	}

	/**
	 * Set the boundary conditions for a medium map set.
	 * 
	 * @param conditions
	 */
	public void setBoundaryConditions(MFCBoundaryConditions conditions)
	{
		this.mMFC.mBoundaryConditionsForMediumMapLevel = conditions;
		setDirty(true);
		for (MFCModelListener listener : mListeners)
		{
			listener.boundaryConditionsChanged(conditions);
		}
		mLog.debug("boundary conditions changed");
	}

	/**
	 * Returns the scope of the finishing control.
	 * 
	 * @return the scope of the MFC. See values of {@link MFCScope}.
	 */
	public MFCScope getScope()
	{
		return mMFC.mScope;
	}

	/**
	 * Sets the scope for a MFC structured field.
	 * 
	 * @param scope
	 */
	public void setScope(MFCScope scope)
	{
		this.mMFC.mScope = scope;
		this.setDirty(true);
		for (MFCModelListener listener : mListeners)
		{
			listener.scopeChanged(scope);
		}
		mLog.debug("scope changed"); //$NON-NLS-1$
	}

	/**
	 * Add a default operation to existing triplets of a MFC structured field.
	 * When a MFC structured field doesn't contain any finishing operation
	 * triplets a defaultTriplet will be added when this method is called. This
	 * new initial triplet will be the default FOB, the default FON, and the
	 * default referenceCorner representing the first entry in their respective
	 * enumerations. The operationCount, the optional offset and the parameter
	 * specifying corresponding media for specific operations will be null.
	 */
	public FinishingOperationModel addDefaultOperation()
	{
		FinishingOperationTriplet triplet = new FinishingOperationTriplet(
				FinishingOperationType.values()[0], FinishingOperationOption.values()[0],
				FinishingOperationReferenceCornerOrEdge.values()[0], null, null, null);
		// The triplet is appended to the MFC just as the model is appended below, keeping both
		// lists at the same index.
		mMFC.mFinishingOperationTriplets.add(triplet);
		FinishingOperationModel tripletModel = new FinishingOperationModel(triplet, this);
		mTripletModels.add(tripletModel);
		mLog.debug("Current triplet models: {}", mTripletModels); //$NON-NLS-1$
		setDirty(true);
		for (MFCModelListener listener : mListeners)
		{
			listener.operationAdded(tripletModel);
		}
		return tripletModel;
	}

	public void addOperation(AbstractFinishingOperationModel model, int position)
	{
		// position must lie within 0..size of both lists; the triplet and its model are inserted
		// at the same index.
		mMFC.mFinishingOperationTriplets.add(position, model.getTriplet());
		mTripletModels.add(position, model);
		setDirty(true);
		for (MFCModelListener listener : mListeners)
		{
			listener.operationAddedOnIndex(model, position);
		}
	}

	/**
	 * Removes the given operation model and its triplet.
	 * 
	 * @param model
	 * @return the former index of the model
	 */
	public int removeOperation(AbstractFinishingOperationModel model)
	{
		// The index is taken before removal; it is -1 if the model was not in the list.
		int index = mTripletModels.indexOf(model);
		mTripletModels.remove(model);
		// List.remove(Object) drops the first triplet equal to this one.
		mMFC.mFinishingOperationTriplets.remove(model.getTriplet());
		setDirty(true);
		for (MFCModelListener listener : mListeners)
		{
			listener.operationDeleted(model);
		}
		return index;
	}

	/**
	 * Changes the order of two neighbored FOB triplets by swapping the given
	 * operation with the one at the given offset from it.
	 * 
	 * @param operationModel
	 *            the operation that will be moved
	 * @param offset
	 *            the offset of the index the operation will be moved to
	 */
	public void moveOperation(AbstractFinishingOperationModel operationModel, int offset)
	{
		if (!mTripletModels.contains(operationModel))
		{
			return;
		}
		int index = mTripletModels.indexOf(operationModel);
		// A move past either end is ignored without notification. Example: offset -1 at index 0
		// does nothing.
		if (index + offset < 0)
		{
			return;
		}
		if (index + offset >= mTripletModels.size())
		{
			return;
		}
		AbstractFinishingOperationModel model = mTripletModels.get(index + offset);
		mTripletModels.set(index + offset, operationModel);
		mTripletModels.set(index, model);
		// Triplets are swapped at the same indexes, so the MFC follows the displayed order.
		mMFC.mFinishingOperationTriplets.set(index + offset, operationModel.getTriplet());
		mMFC.mFinishingOperationTriplets.set(index, model.getTriplet());
		setDirty(true);
		for (MFCModelListener listener : mListeners)
		{
			listener.operationOrderChanged(operationModel, offset);
		}
	}

	public boolean hasObjectOffset()
	{
		if (mMFC.mObjectOffsetTriplet != null)
		{
			return true;
		}
		return false;
	}

	/**
	 * true drops the offset triplet. false creates one counting zero preceding documents only when
	 * none exists, so an existing count is kept.
	 */
	public void omitObjectOffset(boolean selection)
	{
		if (selection)
		{
			mMFC.mObjectOffsetTriplet = null;
		} else if (mMFC.mObjectOffsetTriplet == null)
		{
			mMFC.mObjectOffsetTriplet = new ObjectOffsetTriplet(
					ObjectOffsetTriplet.ObjectTypeCounted.DOCUMENT, 0l);
		}
		this.setDirty(true);
		for (MFCModelListener listener : mListeners)
		{
			listener.objectOffsetOmitChanged(selection);
		}
	}

	/**
	 * Throws if the offset triplet is absent. The long count is narrowed to int, so values above
	 * Integer.MAX_VALUE wrap.
	 */
	public int getObjectOffset()
	{
		return (int) mMFC.mObjectOffsetTriplet.mNumPrecedingObjects;
	}

	public void setObjectOffset(int offset)
	{
		// A negative offset is not stored and the dirty flag is untouched, but listeners still
		// receive the value.
		if (offset < 0 || offset > Integer.MAX_VALUE)
		{
			for (MFCModelListener listener : mListeners)
			{
				listener.objectOffsetChanged(offset);
			}
		} else
		{
			// Setting an offset recreates the triplet if it was omitted.
			if (mMFC.mObjectOffsetTriplet == null)
			{
				mMFC.mObjectOffsetTriplet = new ObjectOffsetTriplet(
						ObjectOffsetTriplet.ObjectTypeCounted.DOCUMENT, offset);
			} else
			{
				mMFC.mObjectOffsetTriplet.mNumPrecedingObjects = offset;
			}
			this.setDirty(true);
			for (MFCModelListener listener : mListeners)
			{
				listener.objectOffsetChanged(offset);
			}
		}
	}

	public void initiallize()
	{
		// Filling listeners must not count as an edit, so the saved flag is restored afterwards;
		// that still fires dirtyStateChanged.
		boolean initialDirty = mIsDirty;
		for (MFCModelListener listener : mListeners)
		{
			listener.scopeChanged(mMFC.mScope);
			listener.flagsChanged(mMFC.mMediumFinishingControlFlags);
			listener.boundaryConditionsChanged(mMFC.mBoundaryConditionsForMediumMapLevel);
			// The count is sent only when a triplet exists; the omit flag below covers the absent
			// case.
			if (mMFC.mObjectOffsetTriplet != null)
			{
				listener.objectOffsetChanged(
						(int) mMFC.mObjectOffsetTriplet.mNumPrecedingObjects);
			}
			listener.objectOffsetOmitChanged(mMFC.mObjectOffsetTriplet == null);
		}
		setDirty(initialDirty);
	}

	public interface MFCModelListener
	{
		void flagsChanged(int flags);

		void operationOrderChanged(AbstractFinishingOperationModel model, int offset);

		void boundaryConditionsChanged(MFCBoundaryConditions conditions);

		void scopeChanged(MFCScope scope);

		void operationAdded(AbstractFinishingOperationModel model);

		void operationAddedOnIndex(AbstractFinishingOperationModel model, int index);

		void operationDeleted(AbstractFinishingOperationModel model);

		void objectOffsetOmitChanged(boolean selection);

		void objectOffsetChanged(int offset);

		void dirtyStateChanged();
	}
}
