package de.dorrevia.mtext.tonic.dom.diff.propgroup;

import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.DiffType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.DiffTypeConverter;

/**
 * Internal style property of a document comparison: whether an element's content was added or
 * removed. It is kept in the local property values of a style and handed on to the views.
 */
public interface DOMDiffProperties {
    static final String ID = "DOMDiffPropertyGroup";

    public static final Property<DiffType, PropertyGroup> DIFF_TYPE =
        new Property(ID, "DOMDiff.DIFF_TYPE", DiffType.class, null, "DiffType", new DiffTypeConverter(), 2);

    Property[] ALL = {DIFF_TYPE};
}
