/*
 * Provides one shared object container that has no pages, draws nothing when included and refuses
 * to be mapped as a data object font. The whole type is its single enum constant.
 */
package de.dorrevia.mtext.afpbox.paint.container.image;

import de.dorrevia.mtext.afpbox.exceptions.AFPAssortedException;
import de.dorrevia.mtext.afpbox.paint.container.AFPContainerCompiler;
import de.dorrevia.mtext.afpbox.paint.context.AFPPaintContext;
import de.dorrevia.mtext.afpbox.paint.fontmap.AFPPaintFontMapValue;
import de.dorrevia.mtext.afpbox.paint.painters.AFPBoxPainter;
import de.dorrevia.mtext.afpbox.sf.parsed.IncludeObject;
import de.dorrevia.mtext.afpbox.sf.parsed.MapDataResource;

import java.io.IOException;

/**
 * Compiled singleton container that contains no image and does nothing.
 */
public enum AFPCompiledContainerNullImage implements AFPContainerCompiler.AFPCompiledContainer
{
    /**
     * As an enum constant it is one shared instance, so it can be compared by identity.
     */
    INSTANCE;

    @Override
    public int getNumPages(AFPPaintContext paintContext) throws IOException
    {
        // Zero pages makes any loop over pages a no-op; asking for a default include object
        // throws.
        return 0;
    }

    @Override
    public IncludeObject makeDefaultIncludeObject(String containerName, int pageIndex,
            AFPPaintContext paintContext)
    {
        throw new IllegalStateException("Null image contains no pages.");
    }

    /**
     * Including this container is deliberately empty: the parent painter and the context are left
     * untouched.
     */
    @Override
    public void onIncludeObject(
            IncludeObject includeObject, AFPBoxPainter parentPainter, AFPPaintContext paintContext)
            throws IOException
    {
    }

    @Override
    public AFPPaintFontMapValue onMapDataObjectFont(
            MapDataResource.MDRRepeatingGroup mdrRepeatingGroup, AFPPaintContext paintContext) throws IOException
    {
        // Mapping this container as a font is an error, unlike the font container, which builds a
        // coded font here.
        throw new AFPAssortedException("Object container is not a data-object-font.");
    }

    @Override
    public String toString()
    {
        // Prints the class name rather than the constant name INSTANCE.
        return AFPCompiledContainerNullImage.class.getSimpleName();
    }
}
