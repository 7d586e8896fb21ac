/*
 * Getters for the four overflow values. Each return type matches the value type of the
 * OverflowProperties constant with the same name suffix.
 */
package de.dorrevia.mtext.tonic.dom.style.propgroup;

import de.dorrevia.mtext.tonic.dom.style.proptypes.ElementSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.HorizontalOverflow;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Rotation;
import de.dorrevia.mtext.tonic.dom.style.proptypes.VerticalOverflow;

public interface OverflowPropertyGroup extends PropertyGroup {
    ElementSize getHeight();

    VerticalOverflow getVerticalOverflow();

    HorizontalOverflow getHorizontalOverflow();

    Rotation getContentRotation();
}
