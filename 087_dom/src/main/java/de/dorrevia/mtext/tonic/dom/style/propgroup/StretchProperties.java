package de.dorrevia.mtext.tonic.dom.style.propgroup;

import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignmentInParent;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignmentInParentConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Stretch;
import de.dorrevia.mtext.tonic.dom.style.proptypes.StretchConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValueConverter;

/**
 * Contains properties of the <em>Stretch</em> group.
 */

public interface StretchProperties {

    /** ID for the property group; to be used for overriding etc..*/
    String ID = "StretchPropertyGroup";

    /** Width for objects. */
    Property<UnitValue, StretchPropertyGroup> WIDTH = new Property(
        ID,
        "Stretch.WIDTH",
        UnitValue.class,
        null,
        "Width",
        new UnitValueConverter(),
        119);

    /** Height for objects. */
    Property<UnitValue, StretchPropertyGroup> HEIGHT = new Property(
        ID,
        "Stretch.HEIGHT",
        UnitValue.class,
        null,
        "Height",
        new UnitValueConverter(),
        120);

    /** Fill container horizontally? */
    Property<Boolean, StretchPropertyGroup> FILL_CONTAINER_WIDTH = new Property(
        ID,
        "Stretch.FILL_CONTAINER_WIDTH",
        Boolean.class,
        Boolean.FALSE,
        "FillContainerWidth",
        null,
        121);

    /** Fill container vertically? */
    Property<Boolean, StretchPropertyGroup> FILL_CONTAINER_HEIGHT = new Property(
        ID,
        "Stretch.FILL_CONTAINER_HEIGHT",
        Boolean.class,
        Boolean.FALSE,
        "FillContainerHeight",
        null,
        122);

    /** Graphic stretch mode. */
    Property<Stretch, StretchPropertyGroup> STRETCH = new Property(
        ID,
        "Stretch.STRETCH",
        Stretch.class,
        Stretch.ORIGINAL_SIZE,
        "Stretch",
        new StretchConverter(),
        123);

    /** Vertical alignment. */
    Property<AlignmentInParent, StretchPropertyGroup> VERTICAL_ALIGNMENT = new Property(
        ID,
        "Stretch.VERTICAL_ALIGNMENT",
        AlignmentInParent.class,
        AlignmentInParent.CENTER,
        "VerticalAlignment",
        new AlignmentInParentConverter(),
        124);

    /** Horizontal alignment. */
    Property<AlignmentInParent, StretchPropertyGroup> HORIZONTAL_ALIGNMENT = new Property(
        ID,
        "Stretch.HORIZONTAL_ALIGNMENT",
        AlignmentInParent.class,
        AlignmentInParent.CENTER,
        "HorizontalAlignment",
        new AlignmentInParentConverter(),
        125);

    /** Array with all properties for registering in property manager. */
    Property[] ALL = {
        WIDTH,
        HEIGHT,
        FILL_CONTAINER_WIDTH,
        FILL_CONTAINER_HEIGHT,
        STRETCH,
        VERTICAL_ALIGNMENT,
        HORIZONTAL_ALIGNMENT
    };
}
