package de.dorrevia.mtext.tonic.format.dimension;

import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;

/**
 * Calculates spacings between elements.
 *
 * @param <E> element class
 */

public interface SpacingProvider<E extends ContentElement>
{
    /**
     * Get spacing properties for element.
     * <p>
     * This method can be overridden to return some spacing for otherwise spacing-less elements, like adding space
     * after a blank line or similar.
     * <p>
     * If null is returned 0 will get used.
     * 
     * @param element current element
     * @return spacing object for element
     */
     Spacing getSpaceAfter(E element);
    
    /**
     * Get space between two elements based on spacing rules.
     * <p>
     * This method should only be added to render those properties that
     * form a cumulated spacing after the previous element (= "space after").
     * Otherwise second spacing style may contain for instance "space above"
     * (= "space before") which does also get used at the very beginning of the
     * second element.
     * Spacing properties like e.g. line-height, should be added to
     * the new dimension instance using the initialization constructor so that
     * they are also included when the dimension instance gets passed down to
     * child items.
     * 
     * @param spacing1 first spacing
     * @param element current element
     * @return space in MPT
     */
     int getSpaceBefore(E element, Spacing spacing1);
     
    /**
     * Get numeric MPT distance of spacing.
     * <p>
     * If spacing is null 0 will get used as distance.
     *
     * @param spacing spacing object
     * @return distance in MPT
     */
     int getSpaceDistance(Spacing spacing);
}
