package de.dorrevia.mtext.workbench.mfceditor.model;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mtext.afpbox.triplets.parsed.FinishingOperationTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.FinishingOperationTriplet.FinishingOperationOption;
import de.dorrevia.mtext.afpbox.triplets.parsed.FinishingOperationTriplet.FinishingOperationReferenceCornerOrEdge;
import de.dorrevia.mtext.afpbox.triplets.parsed.FinishingOperationTriplet.FinishingOperationType;
import de.dorrevia.mtext.workbench.mfceditor.Messages;

import java.util.ArrayList;
import java.util.List;

/**
 * Model that provides functionality to modify the content of a finishing
 * operation triplet.
 *
 */
public class FinishingOperationModel extends AbstractFinishingOperationModel
{
	private static final Log mLog = LogFactory.getLog(FinishingOperationModel.class);
	/**
	 * Same object as mAbstractTriplet, kept with its concrete type so its fields can be read and
	 * written without casts.
	 */
	private FinishingOperationTriplet mTriplet;
	private List<FinishingOperationTripletModelListener> mListeners = new ArrayList<FinishingOperationTripletModelListener>();

	public FinishingOperationModel(FinishingOperationTriplet triplet, MFCModel mfcModel)
	{
		super(triplet, mfcModel);
		this.mTriplet = triplet;
	}

	/**
	 * Adds a new {@link FinishingOperationTripletModelListener} to this model.
	 * 
	 * @param listener
	 */
	public void addListener(FinishingOperationTripletModelListener listener)
	{
		this.mListeners.add(listener);
	}

	/**
	 * Removes an {@link FinishingOperationTripletModelListener} from this model.
	 * 
	 * @param listener
	 */
	public void removeListener(FinishingOperationTripletModelListener listener)
	{
		this.mListeners.remove(listener);
	}

	/**
	 * Removes all {@link FinishingOperationTripletModelListener}.
	 */
	public void removeAllListeners()
	{
		// Replaces the list instead of clearing it, so a notification loop already iterating the
		// old list keeps running over the old listeners.
		mListeners = new ArrayList<FinishingOperationTripletModelListener>();
	}

	public FinishingOperationType getOperationType()
	{
		return mTriplet.mOperationType;
	}

	/**
	 * Sets the type of the operation.
	 * @param type
	 */
	public void setOperationType(FinishingOperationType type)
	{
		// Each setter writes the triplet first, then marks the MFC dirty, then notifies listeners,
		// so listeners reading the model already see the new value.
		this.mTriplet.mOperationType = type;
		this.mParentModel.setDirty(true);
		for (FinishingOperationTripletModelListener listener : mListeners)
		{
			listener.operationTypeChanged(type);
		}
		mLog.debug("operation type changed");
	}

	public FinishingOperationOption getOperationOption()
	{
		return mTriplet.mOperationOption;
	}

	/**
	 * Sets the option of the operation.
	 * @param option
	 */
	public void setOperationOption(FinishingOperationOption option)
	{
		this.mTriplet.mOperationOption = option;
		this.mParentModel.setDirty(true);
		for (FinishingOperationTripletModelListener listener : mListeners)
		{
			listener.operationOptionChanged(option);
		}
		mLog.debug("operation option changed");
	}

	public FinishingOperationReferenceCornerOrEdge getOperationReference()
	{
		return mTriplet.mOperationReferenceCornerOrEdge;
	}

	/**
	 * Sets the reference-corner/edge of the operation.
	 * @param reference
	 */
	public void setOperationRefernce(FinishingOperationReferenceCornerOrEdge reference)
	{
		this.mTriplet.mOperationReferenceCornerOrEdge = reference;
		this.mParentModel.setDirty(true);
		for (FinishingOperationTripletModelListener listener : mListeners)
		{
			listener.operationReferenceChanged(reference);
		}
		mLog.debug("operation reference changed");
	}

	public int getOperationCount()
	{
		// -1 stands for an unset count, because the field is null when the device default applies.
		return mTriplet.mOperationCount != null ? mTriplet.mOperationCount : -1;
	}

	/**
	 * Sets the number of operations to be made on a medium.
	 * @param count
	 */
	public void setOperationCount(Integer count)
	{
		this.mTriplet.mOperationCount = count;
		// if 0 is set it should be null (default)
		if(count == 0)
		{
			this.mTriplet.mOperationCount = null;
		}
		this.mParentModel.setDirty(true);
		for (FinishingOperationTripletModelListener listener : mListeners)
		{
			// Listeners receive the value as passed, so 0 arrives as 0 even though the triplet now
			// holds null.
			listener.operationCountChanged(count);
		}
		mLog.debug("operation count changed");
	}

	public int getOperationOffset()
	{
		// -1 stands for an unset offset, i.e. the device default.
		return mTriplet.mOperationAxisOffset != null ? mTriplet.mOperationAxisOffset : -1;
	}

	/**
	 * Sets the offset of the operation.
	 * @param offset between 0-32767
	 */
	public void setOperationOffset(Integer offset)
	{
		this.mTriplet.mOperationAxisOffset = offset;
		//if 65535 is set it will be a device default
		if(offset == MFCEditorConstants.DEVICE_DEFAULT_OFFSET)
		{
			this.mTriplet.mOperationAxisOffset = null;
		}
		this.mParentModel.setDirty(true);
		for (FinishingOperationTripletModelListener listener : mListeners)
		{
			// Listeners receive 65535 as passed, while the triplet holds null.
			listener.operationOffsetChanged(offset);
		}
		mLog.debug("operation offset changed");
	}

	/**
	 * Returns true if operation axis offset is set
	 * to device default (not set) or false if this triplet is
	 * set to an individual offset.
	 * @return true if operation axis offset is the device default
	 *  otherwise false
	 */
	public boolean isOperationOffsetDefault()
	{
		if(this.mTriplet.mOperationAxisOffset == null)
		{
			return true;
		}
		return false;
	}

	/**
	 * Set default operation axis offset if parameter set is true. If the
	 * parameter set is false the offset stays unchanged.
	 * 
	 * @param set
	 */
	public void setDefaultOperationOffset(boolean set)
	{
		// A false argument changes no value but still marks the model dirty and notifies
		// listeners.
		if (set)
		{
			this.mTriplet.mOperationAxisOffset = null;
			mLog.debug("operation axis offset changed to default");
		}
		this.mParentModel.setDirty(true);
		for (FinishingOperationTripletModelListener listener : mListeners)
		{
			listener.operationOffsetDefaultSet(set);
		}
	}

	/**
	 * Returns true if operation count is not set (default) otherwise false.
	 * 
	 * @return true if operation count is not set (default) otherwise false
	 */
	public boolean isOperationCountDefault()
	{
		if(this.mTriplet.mOperationCount == null)
		{
			return true;
		}
		return false;
	}

	/**
	 * Set default operation count if parameter selection is true. If the
	 * parameter selection is false the count stays unchanged.
	 * 
	 * @param selection
	 *            boolean
	 */
	public void setDefaultOperationCount(boolean selection)
	{
		// As with the offset, false changes nothing stored but still marks dirty and notifies.
		if(selection)
		{
			this.mTriplet.mOperationCount = null;
			mLog.debug("operation count changed to default");
		}
		this.mParentModel.setDirty(true);
		for (FinishingOperationTripletModelListener listener : mListeners)
		{
			listener.operationCountDefaultSet(selection);
		}
	}

	/**
	 * Called when a position has changed. It splits the given string into an
	 * int[] and validates whether each position value is between 0 and 32767
	 * 
	 * @param text
	 *            the string, containing the positions (commasep if more than
	 *            one)
	 */
	public void positionsChanged(String text)
	{
		// the positions as an int array
		int[] positions = null;
		// true if the input parameter is valid otherwise false
		boolean isValid = true;
		// an error msg
		String message = "";
		// an indicator for invalid string (not numeric)
		String currentString = "";
		try
		{
			// Blank input leaves positions null, and null is then stored, clearing all positions.
			if (!text.isBlank())
			{
				// Whitespace goes first, so "1, 2 ,3" parses as {1,2,3}. A trailing comma is
				// dropped by split ("1,2," gives two tokens), but an empty inner token ("1,,2")
				// fails to parse.
				text = text.replaceAll("\\s", ""); // remove all spaces
				String[] temp = text.split(","); // split the string into tokens
				// by delimeter ','
				positions = new int[temp.length];
				for (int i = 0; i < temp.length; i++)
				{
					currentString = temp[i];
					// A non-numeric token throws here; currentString still holds it so the error
					// message can name it.
					int value = Integer.parseInt(currentString);
					if (value < 0)
					{
						isValid = false;
						message = Messages.getString("FinishingOperationModel_MinimumPosition");
						// The loop stops at the first out-of-range value; the partly filled array
						// is never stored because isValid is false.
						break;
					} else if (value > MFCEditorConstants.MAXIMUM_OPERATION_OFFSET)
					{
						isValid = false;
						message = Messages.getString("FinishingOperationModel_MaximumPosition");
						break;
					} else
					{
						positions[i] = value;
					}
				}
			}
		} catch (NumberFormatException e)
		{
			isValid = false;
			message = currentString + Messages.getString("FinishingOperationModel_NotNumeric");
		}
		if (isValid)
		{
			// The count check applies only when a count is set; with no count, any number of
			// positions is accepted.
			if (positions != null && mTriplet.mOperationCount != null)
			{
				// check if the number of specified positions is the same as
				// OperationCount
				if (positions.length != mTriplet.mOperationCount)
				{
					isValid = false;
					message = Messages.getString("FinishingOperationModel_PositionNumberMatch");
				}
			}
		}
		if (isValid)
		{
			// Rejected input keeps the previous positions, and listeners receive those old
			// positions together with the error message.
			this.mTriplet.mOperationPositions = positions;
		}
		this.mParentModel.setDirty(true);
		for (FinishingOperationTripletModelListener listener : mListeners)
		{
			listener.positionsChanged(this.mTriplet.mOperationPositions, isValid, message);
		}
	}

	/**
	 * Returns the position values as a comma separated string.
	 * 
	 * @return
	 */
	public String positionsAsString()
	{
		String text = "";
		// Null and empty arrays both give an empty string, which positionsChanged reads back as no
		// positions. Example: {10,20,30} gives "10,20,30".
		if (this.mTriplet.mOperationPositions == null || this.mTriplet.mOperationPositions.length == 0)
		{
			return text;
		}
		for (int i = 0; i < this.mTriplet.mOperationPositions.length - 1; i++)
		{
			text += this.mTriplet.mOperationPositions[i] + ",";
		}
		text += this.mTriplet.mOperationPositions[this.mTriplet.mOperationPositions.length - 1];
		return text;
	}

	/**
	 * Checks whether the number of positions matches the operation count and
	 * notifies the listeners about the result.
	 */
	public void validatePositions()
	{
		if(this.mTriplet.mOperationPositions != null &&
				this.mTriplet.mOperationCount != null)
		{
			// The Integer count is unboxed here, so this is a numeric comparison.
			if(this.mTriplet.mOperationCount != this.mTriplet.mOperationPositions.length)
			{
				for (FinishingOperationTripletModelListener listener : mListeners)
				{
					listener.positionsValidated(false,
							Messages.getString("FinishingOperationModel_PositionNumberMatch")); //$NON-NLS-1$
				}
				return;
			}
		}
		for (FinishingOperationTripletModelListener listener : mListeners)
		{
			listener.positionsValidated(true, "");
		}
	}

	public void initialize()
	{
		// Listeners may write back through the setters while being filled; restoring the saved
		// flag keeps initialization from counting as an edit.
		boolean isDirty = mParentModel.isDirty();
		for (FinishingOperationTripletModelListener listener : mListeners)
		{
			listener.operationTypeChanged(mTriplet.mOperationType);
			listener.operationOptionChanged(mTriplet.mOperationOption);
			listener.operationReferenceChanged(mTriplet.mOperationReferenceCornerOrEdge);
			listener.operationCountChanged(mTriplet.mOperationCount);
			listener.operationCountDefaultSet(mTriplet.mOperationCount == null);
			listener.operationOffsetChanged(mTriplet.mOperationAxisOffset);
			listener.operationOffsetDefaultSet(mTriplet.mOperationAxisOffset == null);
			listener.positionsChanged(mTriplet.mOperationPositions, true, "");
			// validatePositions notifies every listener, so with n listeners each one receives n
			// validation calls.
			validatePositions();
		}
		this.mParentModel.setDirty(isDirty);
	}

	/**
	 * Callbacks for views of one finishing operation; each setter fires the matching method after
	 * the triplet has been updated.
	 */
	public interface FinishingOperationTripletModelListener
	{
		void operationTypeChanged(FinishingOperationType type);

		void positionsValidated(boolean isValid, String message);

		void positionsChanged(int[] positions, boolean isValid, String message);

		void operationCountDefaultSet(boolean selection);

		void operationOptionChanged(FinishingOperationOption option);

		void operationReferenceChanged(FinishingOperationReferenceCornerOrEdge reference);

		void operationCountChanged(Integer count);

		void operationOffsetChanged(Integer offset);

		void operationOffsetDefaultSet(boolean set);
	}
}
