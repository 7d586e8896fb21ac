package de.dorrevia.mtext.tonic.dom.style.propgroup;

import de.dorrevia.mtext.tonic.dom.style.proptypes.SpanWrap;

/**
 * Contains properties of the <em>SpanWrap</em> group.
 */

public interface SpanWrapPropertyGroup extends PropertyGroup {

    /**
     * Gets wrap mode for spaces.
     */
    public SpanWrap getWrap();
}
