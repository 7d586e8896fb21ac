/*
 * Represents one input area contribution at one place in the input area tree, tied to a part
 * instance and an optional data node. The node's value and validation values are read once in the
 * constructor, so later changes to the node are not reflected. Equality and hashing use only the
 * contribution and the part instance, not the node, value, title or key. Children come from the
 * base class and are exposed as item children for the input area updater.
 */
package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.data.Translation;
import de.dorrevia.mtext.tonic.data.validation.DataNodeValidation;
import de.dorrevia.mtext.tonic.data.validation.ValidationValue;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.ui.InputAreaContribution;
import de.dorrevia.mtext.tonic.i18n.EditorMessagesService;

import java.util.List;

/**
 * Represents one specific position of a {@link InputAreaContribution} in the input area tree.
 */
public class InputAreaContributionInstance extends AbstractInputAreaContributionInstance<InputAreaContributionInstance>
        implements InputAreaUpdater.InputAreaContributionItem {
    private final InputAreaContribution mInputAreaContribution;

    private final DataNode mDataNode;

    /**
     * A snapshot of the node's value taken at construction; null when there is no node.
     */
    private final Object mValue;

    /**
     * Also computed once at construction from the same node.
     */
    private final ValidationValue[] mValidationValues;

    /**
     * The only mutable field; it is set after construction and plays no part in equality.
     */
    private Language mValidationLanguage;

    InputAreaContributionInstance(InputAreaContribution inputAreaContribution, DataNode dataNode, String title,
            AbstractPartInstance partInstance, InputAreaUpdater.Key key) {
        super(partInstance, title, key);
        mInputAreaContribution = inputAreaContribution;
        mDataNode = dataNode;
        mValue = mDataNode == null ? null : mDataNode.getValue();
        mValidationValues = findValidationValues(mDataNode);
    }

    public static ValidationValue[] findValidationValues(DataNode dataNode) {
        // DataNodeValidation supplies the values, given the localized empty-combobox choice text
        // wrapped in a Localizable with an empty translation array.
        return DataNodeValidation.findValidationValues(dataNode, true,
                new Localizable(EditorMessagesService.Instance.get().comboboxEmptyChoice(), new Translation[0]));
    }

    /**
     * Returns the {@link InputAreaContribution} this instance represents.
     * 
     * @return {@link InputAreaContribution} this instance represents.
     */
    public InputAreaContribution getInputAreaContribution() {
        return mInputAreaContribution;
    }

    @Override
    public DataNode getDataNode() {
        return mDataNode;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Uses instanceof, so an instance of a subclass can equal this one; mPartInstance is
        // inherited from the base class.
        if (!(obj instanceof InputAreaContributionInstance))
            return false;
        InputAreaContributionInstance other = (InputAreaContributionInstance) obj;
        if (mInputAreaContribution == null) {
            if (other.mInputAreaContribution != null)
                return false;
        } else if (!mInputAreaContribution.equals(other.mInputAreaContribution))
            return false;
        // Two null part instances count as equal, just as two null contributions do above.
        if (mPartInstance == null) {
            if (other.mPartInstance != null)
                return false;
        } else if (!mPartInstance.equals(other.mPartInstance))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hashes the same two fields equals compares, keeping equal objects at equal hashes.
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
        // Builds the text from the contribution's class name and title, e.g. a contribution class
        // named X with title "T" gives "X(T)".
        return mInputAreaContribution.getClass().getSimpleName() + "(" + mInputAreaContribution.getTitle() + ")";
    }

    @Override
    public ValidationValue[] getValidationValues() {
        return mValidationValues;
    }

    @Override
    public boolean canBePatchedBy(InputAreaUpdater.Item item) {
        // Any instance of this class can patch this item, and so can null, while other Item kinds
        // cannot; e.g. passing null returns true.
        if (item != null) {
            return item instanceof InputAreaContributionInstance;
        }
        return true;
    }

    @Override
    public List<InputAreaContributionInstance> getItemChildren() {
        // Returns the same list as getChildren, typed as this class for the updater.
        return getChildren();
    }

    public void setValidationLanguage(Language validationLanguage) {
        // This is the only setter; the language is stored and returned unchanged by
        // getValidationLanguage.
        mValidationLanguage = validationLanguage;
    }

    public Language getValidationLanguage() {
        return mValidationLanguage;
    }
}
