/*
 * Property group for drawn lines, adding to PropertyGroup the accessors for line type,
 * orientation, segments and line color.
 */
package de.dorrevia.mtext.tonic.view.propgroup;

import de.dorrevia.mtext.tonic.dom.style.propgroup.PropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineType;
import de.dorrevia.mtext.tonic.view.proptypes.Orientation;
import de.dorrevia.mtext.tonic.view.proptypes.Segments;

public interface VectorPropertyGroup extends PropertyGroup {
    LineType getLineType();
    Orientation getOrientation();
    Segments getSegments();
    Color getLineColor();
}
