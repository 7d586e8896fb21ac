package de.dorrevia.mtext.tonic.dom.ui;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.data.serialize.impl.LocalizableConverter;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;
import de.dorrevia.mtext.tonic.serialize.annotations.MultiConverter;

import java.util.List;

/**
 * The abstract class for a contribution of the InputArea. 
 */
public abstract class InputAreaContribution {

    /**
     * Gives the values "Field@" and "Group@".
     */
    protected final static String SEPARATOR = "@";

    public final static String FIELD = "Field" + SEPARATOR;

    public final static String GROUP = "Group" + SEPARATOR;

    /**
     * The title of the field to be shown as label.
     */
    private final Localizable mTitle;

    /**
     * The hint for entering the text in the field.
     */
    private final Localizable mHint;

    /**
     * When visibleIf evaluates to a false value, the field should not be shown to the user.
     */
    private Script mVisibleIf;

    /**
     * The id of the parent contribution.
     */
    private String mParentId;

    public InputAreaContribution(Localizable title, Localizable hint,
                    Script visibleIfScript, String parentId) {
        mTitle = title;
        mHint = hint;
        mVisibleIf = visibleIfScript;
        mParentId = parentId;
    }

    /**
     * Creates a serialized instance by grouping inputAreaContributions by their parentId.
     */
    public abstract InputAreaContribution create(List<InputAreaContribution> inputAreaContributions);

    /**
     * The title to show in the navigation area.
     */
    @Attribute
    @MultiConverter(LocalizableConverter.class)
    public Localizable getTitle() {
        return mTitle;
    }

    /**
     * The title for the given locale only.
     */
    public String getTitle(Language language) {
        return mTitle == null ? null : mTitle.getValue(language);
    }

    /**
     * The hint to show in the navigation area.
     */
    @Attribute
    @MultiConverter(LocalizableConverter.class)
    public Localizable getHint() {
        return mHint;
    }
    
    /**
     * The hint for the given locale only.
     */
    public String getHint(Language language) {
        return mHint == null ? "" : mHint.getValue(language);
    }

    /**
     * The parent id for this input area contribution. Entities with the same parent id form
     * a group.
     */
    public String getParentId() {
        return mParentId;
    }

    /**
     * Return the script string to test whether the input area contribution is visible to the
     * user.
     */
    public String getVisibleIf() {
        return mVisibleIf == null ? null : mVisibleIf.getScript();
    }

    /**
     * Return the script object which has not only the data node script but also which are
     * the possible answers for the script if it gives a value.
     */
    @Attribute(name = "visibleIf")
    public Script getVisibleIfScript() {
        return mVisibleIf;
    }

    public static final String VISIBLE_IF_PROPERTY = "InputAreaContribution.VisibleIf";

    /**
     * Set the visible info.
     */
    public Operation setVisibleIf(Part part, String visibleIf) {
        return setInputAreaContributionProperty(part, getVisibleIf(), visibleIf, VISIBLE_IF_SETTER);
    }

    /**
     * The string is converted with Script.fromString. Possible answers held by a previous Script
     * object are not carried over.
     */
    private static final AbstractElement.PropertySetter VISIBLE_IF_SETTER = new AbstractElement.PropertySetter<InputAreaContribution, String>() {

        @Override
        public void setProperty(InputAreaContribution element, String value) {
            element.mVisibleIf = Script.fromString(value);
        }

        @Override
        public String getPropertyName() {
            return VISIBLE_IF_PROPERTY;
        }
    };

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // This uses instanceof, so subclasses are compared on these four base values. Subclasses
        // add their own checks after calling this.
        if (!(obj instanceof InputAreaContribution)) {
            return false;
        }
        InputAreaContribution other = (InputAreaContribution) obj;
        if (mHint == null) {
            if (other.mHint != null)
                return false;
        } else if (!mHint.equals(other.mHint))
            return false;
        if (mParentId == null) {
            if (other.mParentId != null)
                return false;
        } else if (!mParentId.equals(other.mParentId))
            return false;
        if (mTitle == null) {
            if (other.mTitle != null)
                return false;
        } else if (!mTitle.equals(other.mTitle))
            return false;
        if (mVisibleIf == null) {
            if (other.mVisibleIf != null)
                return false;
        } else if (!mVisibleIf.equals(other.mVisibleIf))
            return false;
        return true;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mHint == null) ? 0 : mHint.hashCode());
        result = prime * result + ((mParentId == null) ? 0 : mParentId.hashCode());
        result = prime * result + ((mTitle == null) ? 0 : mTitle.hashCode());
        result = prime * result + ((mVisibleIf == null) ? 0 : mVisibleIf.hashCode());
        return result;
    }

    /**
     * The operation addresses this contribution by its index in the part's UI contribution items
     * at the time it is created. It receives both the original and the new value along with the
     * setter.
     */
    protected <T extends InputAreaContribution, V> Operation setInputAreaContributionProperty(
                    Part part, V originalValue, V value,
                    AbstractElement.PropertySetter<T, V> setter) {
        return new UIContribution.SetUIContributionPropertyOperation<T, V>(new TreePosition(part),
            UIContribution.SetUIContributionPropertyOperation.findUIContributionItemIndex(part, this),
            originalValue, value, setter);
    }

}
