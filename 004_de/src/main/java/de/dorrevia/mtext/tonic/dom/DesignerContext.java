package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.dom.additional.ImageMetadata;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageType;
import de.dorrevia.mtext.tonic.serialize.SourceTrack;
import de.dorrevia.mtext.tonic.serialize.context.Context;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;

/**
 * Context for the designer.
 */
public interface DesignerContext extends Context
{
    /**
     * @return {@code true} if the given element is read-only, {@code false} otherwise
     */
    default boolean isReadOnly(Element element)
    {
        // These defaults describe a run without a designer: nothing is read-only or locked,
        // everything is computed and errors are not ignored.
        return false;
    }

    default boolean needComputeAll()
    {
        return true;
    }

    default boolean isIgnoreErrors()
    {
        return false;
    }

    /**
     * Utility class
     */
    public static class Util
    {
        private Util()
        {
            // utility class
        }

        /**
         * Checks if design mode is enabled.
         * 
         * @return {@code true} if the design mode is enabled, {@code false} otherwise.
         */
        public static boolean isDesignModeEnabled(Element element)
        {
            // If no DesignerContext is registered in the current context, design mode counts as
            // off.
            DesignerContext dmc = ContextRegistry.getInstance().get(DesignerContext.class);

            if (dmc != null)
            {
                return dmc.isDesignModeEnabled(element);
            }

            return false;
        }
    }

    /**
     * @return {@code true} if the design mode is enabled for the given element, {@code false} otherwise.
     */
    default boolean isDesignModeEnabled(Element element)
    {
        return false;
    }

    /**
     * Gets the image metadata from a data image placeholder.
     * 
     * @return the image metadata from a data image placeholder
     */
    default ImageMetadata getDataImagePlaceholderMetadata()
    {
        // Null means no placeholder metadata is available.
        return null;
    }

    /**
     * Gets the page type forced for the given element and page number.
     *
     * @param element
     *            the element
     * @param pageNumber
     *            the page number
     * @return the forced page type
     */
    default PageType getForcedPageType(Element element, int pageNumber)
    {
        // Null means no page type is forced, so the element's own page type applies.
        return null;
    }

    /**
     * Checks whether the given element is locked for editing.
     *
     * @param element
     *            the element
     * @return {@code true} if the given element is locked for editing, {@code false} otherwise
     */
    default boolean isElementLocked(Element element)
    {
        return false;
    }

    /**
     * Gets the source track of the given element.
     *
     * @return the source track of the given element
     */
    default SourceTrack getSourceTrack(Element element)
    {
        // Null means no source track is known.
        return null;
    }

    /**
     * @return {@code true} if the given element is inside the model designer, {@code false} otherwise.
     */
    default boolean insideModelDesigner(Element element)
    {
        return false;
    }

    /**
     * @return {@code true} if the given element is inside a model editing template, {@code false} otherwise.
     */
    default boolean isInsideModelEditingTemplate(Element element)
    {
        return false;
    }

    /**
     * @return {@code true} if the given medium is a requested output target medium, {@code false} otherwise.
     */
    default boolean isRequestedOutputTargetMedium(String medium)
    {
        // Without a designer restricting output, every medium counts as requested.
        return true;
    }
}
