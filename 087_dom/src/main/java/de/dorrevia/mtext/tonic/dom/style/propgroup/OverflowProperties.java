/*
 * Declares four properties: an element height, vertical and horizontal overflow behaviour, and a
 * content rotation. Each passes its own converter instance, and each is typed to
 * OverflowPropertyGroup, whose getters match the four name strings. Apart from HEIGHT, each passes
 * a constant of its own value type as the fourth argument.
 */
package de.dorrevia.mtext.tonic.dom.style.propgroup;

import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ElementSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ElementSizeConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.HorizontalOverflow;
import de.dorrevia.mtext.tonic.dom.style.proptypes.HorizontalOverflowConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Rotation;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RotationConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.VerticalOverflow;
import de.dorrevia.mtext.tonic.dom.style.proptypes.VerticalOverflowConverter;

public interface OverflowProperties {
    static final String ID = "OverflowPropertyGroup";

    /**
     * HEIGHT is the only one of the four that passes null as its fourth argument.
     */
    public static final Property<ElementSize, OverflowPropertyGroup> HEIGHT =
        new Property(ID, "Overflow.HEIGHT", ElementSize.class, null, "Height", new ElementSizeConverter(), 60);

    public static final Property<VerticalOverflow, OverflowPropertyGroup> VERTICAL_OVERFLOW =
        new Property(ID, "Overflow.VERTICAL_OVERFLOW", VerticalOverflow.class, VerticalOverflow.DEFAULT,
            "VerticalOverflow", new VerticalOverflowConverter(), 61);

    public static final Property<HorizontalOverflow, OverflowPropertyGroup> HORIZONTAL_OVERFLOW =
        new Property(ID, "Overflow.HORIZONTAL_OVERFLOW", HorizontalOverflow.class, HorizontalOverflow.ERROR,
            "HorizontalOverflow", new HorizontalOverflowConverter(), 62);

    /**
     * Passes Rotation.NONE with a new RotationConverter.
     */
    public static final Property<Rotation, OverflowPropertyGroup> CONTENT_ROTATION =
        new Property(ID, "Overflow.CONTENT_ROTATION", Rotation.class, Rotation.NONE, "ContentRotation",
            new RotationConverter(), 63);

    /**
     * Lists the four constants in declaration order; the getters in OverflowPropertyGroup follow
     * the same order.
     */
    Property[] ALL = {HEIGHT, VERTICAL_OVERFLOW, HORIZONTAL_OVERFLOW, CONTENT_ROTATION};
}
