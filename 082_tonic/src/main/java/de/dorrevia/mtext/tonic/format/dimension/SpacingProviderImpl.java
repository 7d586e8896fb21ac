/*
 * Computes the space between adjacent elements from the style properties of the PropertyProvider
 * given at construction. getSpaceAfter reads the space-after property. getSpaceBefore turns that
 * value and the provider's space-before property into mpt through getSpaceDistance, then lets
 * resolveSpacingContract choose one distance from the two spacing resolutions.
 */
package de.dorrevia.mtext.tonic.format.dimension;

import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.SpacingResolution;
import de.dorrevia.mtext.tonic.format.helper.FormatterUtils;
import de.dorrevia.mtext.tonic.format.helper.PropertyProvider;

/**
 * Calculates spacings between elements based on style properties.
 *
 * @param <E> element class
 */

public class SpacingProviderImpl<E extends ContentElement> implements SpacingProvider<E>
{
    private final PropertyProvider mProperties;
    
    /**
     * Create new instance.
     *
     * @param properties mapped properties for the current environment
     */
    public SpacingProviderImpl(PropertyProvider properties)
    {
        mProperties = properties;
    }

     @Override
     public Spacing getSpaceAfter(E element)
     {
         // The element argument is not used; the value comes only from the shared property
         // provider.
         return mProperties.getProperty(BackgroundBorderProperties.SPACE_AFTER);
     }

     @Override
     public int getSpaceBefore(E child, Spacing spaceAfter)
     {
         // With no following element there is nothing to separate, so no space is added.
         if (child == null)
         {
             return 0;
         }

         int spaceBeforeResult = 0;
         Style<E> style = child.getStyle();
         // Styles without the background/border property group yield 0, even when a space-after
         // value is given.
         if (style.isPropertyGroupSupported("BackgroundBorderPropertyGroup"))
         {
             // Space-before is read from the property provider, not from the child's style; the
             // child's style only decides whether the property group applies.
             Spacing spaceBefore = mProperties.getProperty(BackgroundBorderProperties.SPACE_BEFORE);
             int afterDistance = getSpaceDistance(spaceAfter);
             int beforeDistance = getSpaceDistance(spaceBefore);
             
             SpacingResolution resolutionAfter = Spacing.getResolution(spaceAfter);
             SpacingResolution resolutionBefore = Spacing.getResolution(spaceBefore);
             spaceBeforeResult = resolveSpacingContract(afterDistance, beforeDistance, resolutionAfter, resolutionBefore);
         }

         return spaceBeforeResult;
     }
     
     /**
      * Get space value for given spaces based on their spacing resolutions.
      * 
      * @param afterDistance distance in mpt of first/"after" space
      * @param beforeDistance distance in mpt of second/"before" space
      * @param resolutionAfter resolution for first/"after" space
      * @param resolutionBefore resolution for second/"before" space
      * @return resulting distance
      */
     public static int resolveSpacingContract(int afterDistance, int beforeDistance,
          SpacingResolution resolutionAfter, SpacingResolution resolutionBefore)
     {
         // The checks run in priority order. OVERWRITE on the after side beats OVERWRITE on the
         // before side. Because equals is called on the constants, a null resolution matches none
         // of them and falls through to the minimum. Example: after 10000 COMBINE and before 6000
         // BIGGER gives max 10000; both COMBINE gives 16000.
         if (SpacingResolution.OVERWRITE.equals(resolutionAfter))
         {
             return afterDistance;
         }
         else if (SpacingResolution.OVERWRITE.equals(resolutionBefore))
         {
             return beforeDistance;
         }
         else if (SpacingResolution.COMBINE.equals(resolutionAfter) && 
             SpacingResolution.COMBINE.equals(resolutionBefore))
         {
             return beforeDistance + afterDistance;
         }
         else if (SpacingResolution.BIGGER.equals(resolutionAfter) || 
             SpacingResolution.BIGGER.equals(resolutionBefore))
         {
             return Math.max(beforeDistance, afterDistance);
         }
         else
         {
             return Math.min(beforeDistance, afterDistance);
         }
     }

     @Override
     public int getSpaceDistance(Spacing spacing)
     {
         int result = 0;
         if (spacing != null)
         {
             // A null spacing skips the unit conversion and keeps the default of 0.
             result = FormatterUtils.getUnitMptValue(spacing.getDistance(), 0);
         }
         return result;
     }
}
