/*
 * One entry in the input area, binding an InputAreaContribution to an optional data node and a
 * part instance. The constructor captures the node's value and validation values once, so later
 * changes to the node do not show here. Equality and hashing rest only on the contribution and the
 * part instance; value, node, title and key play no part. The validation language is the only
 * field that can change after construction.
 */
package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.data.validation.DataNodeValidation;
import de.dorrevia.mtext.tonic.data.validation.ValidationValue;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.ui.InputAreaContribution;
import de.dorrevia.mtext.tonic.i18n.EditorMessagesService;

import java.util.List;

public class InputAreaContributionInstance extends AbstractInputAreaContributionInstance<InputAreaContributionInstance> implements InputAreaUpdater.InputAreaContributionItem {

	private final InputAreaContribution mInputAreaContribution;
	private final DataNode mDataNode;
	private final Object mValue;
	private final ValidationValue[] mValidationValues;
	private Language mValidationLanguage;

	InputAreaContributionInstance(final InputAreaContribution inputAreaContribution, final DataNode dataNode, final String title,
	        final AbstractPartInstance partInstance, final InputAreaUpdater.Key key) {
		super(partInstance, title, key);
		mInputAreaContribution = inputAreaContribution;
		mDataNode = dataNode;
		// A null node yields a null value instead of failing.
		mValue = mDataNode == null ? null : mDataNode.getValue();
		mValidationValues = findValidationValues(mDataNode);
	}
	
    public static ValidationValue[] findValidationValues(final DataNode dataNode) {
        // Supplies the editor's localized empty-choice message, wrapped as a Localizable, along
        // with the node.
        return DataNodeValidation.findValidationValues(dataNode, true, new Localizable(EditorMessagesService.Instance.get().comboboxEmptyChoice()));
    }

	public InputAreaContribution getInputAreaContribution() {
		return mInputAreaContribution;
	}

	@Override
	public DataNode getDataNode() {
		return mDataNode;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}

		// Because this uses instanceof, a subclass instance can compare equal when its
		// contribution and part instance match.
		if (!(obj instanceof InputAreaContributionInstance)) {
			return false;
		}
		final InputAreaContributionInstance other = (InputAreaContributionInstance) obj;
		if (mInputAreaContribution == null) {
			if (other.mInputAreaContribution != null) {
				return false;
			}
		} else if (!mInputAreaContribution.equals(other.mInputAreaContribution)) {
			return false;
		}

		// The part instance is inherited from the base class and may be null; two null part
		// instances count as equal.
		if (mPartInstance == null) {
			if (other.mPartInstance != null) {
				return false;
			}
		}
		else if (!mPartInstance.equals(other.mPartInstance)) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mInputAreaContribution == null) ? 0 : mInputAreaContribution.hashCode());
		result = prime * result + ((mPartInstance == null) ? 0 : mPartInstance.hashCode());
		return result;
	}

	@Override
	public Object getValue() {
		return mValue;
	}

	@Override
	public String toString() {
		// Needs a non-null contribution, while equals and hashCode also accept a null one.
		return mInputAreaContribution.getClass().getSimpleName() + "(" + mInputAreaContribution.getTitle() + ")";
	}

    @Override
    public ValidationValue[] getValidationValues() {
        return mValidationValues;
    }

    @Override
    public boolean canBePatchedBy(final InputAreaUpdater.Item item) {
        // Only another InputAreaContributionInstance may patch this entry, so an item of a
        // different kind is replaced rather than patched; a null item is accepted.
        if (item != null) {
            return item instanceof InputAreaContributionInstance;
        }
        
        return true;
    }

    @Override
    public List<InputAreaContributionInstance> getItemChildren() {
        return getChildren();
    }

    /**
     * Not part of equals or hashCode, so changing it does not affect how the updater matches this
     * entry.
     */
    public void setValidationLanguage(final Language validationLanguage) {
        mValidationLanguage = validationLanguage;
    }

    public Language getValidationLanguage() {
        return mValidationLanguage;
    }   
}
