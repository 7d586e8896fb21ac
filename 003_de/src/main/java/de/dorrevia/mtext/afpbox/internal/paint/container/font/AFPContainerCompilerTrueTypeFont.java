/*
 * Compiles an object container whose object ID matches one fixed registered ID into a paint font.
 * It collects the container's data, parses it with FontBox's TTFParser and converts the parsed
 * font through AFPTrueTypeFontBuilder into a compiled font container.
 */
package de.dorrevia.mtext.afpbox.internal.paint.container.font;

import org.apache.fontbox.ttf.TTFParser;
import de.dorrevia.mtext.afpbox.dom.AFPBoxDOMLayer;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.internal.common.HexDataUtil;
import de.dorrevia.mtext.afpbox.paint.container.AFPContainerCompiler;
import de.dorrevia.mtext.afpbox.paint.container.CollectObjectContainerSFHandler;
import de.dorrevia.mtext.afpbox.paint.container.font.AFPCompiledContainerDataObjectFont;
import de.dorrevia.mtext.afpbox.paint.context.AFPPaintContext;

import java.io.IOException;
import java.util.Arrays;

public final class AFPContainerCompilerTrueTypeFont
        implements AFPContainerCompiler
{
    /**
     * Compared byte for byte against the incoming object ID.
     */
    private static final byte[] OBJECT_ID_OPENTYPE_FONT = HexDataUtil.hexToBytes("06 07 2b 12 00 04 01 01 33");

    /**
     * Higher than the mock compiler's Integer.MIN_VALUE.
     */
    public int getPriority() { return 0; }

    public boolean accepts(byte[] objectID, AFPPaintContext paintContext) {
        return Arrays.equals(OBJECT_ID_OPENTYPE_FONT, objectID);
    }

    public AFPCompiledContainer compile(
        byte[] objectID,
        AFPObjectNode container,
        AFPPaintContext paintContext)
        throws IOException
    {
        final var collectHandler = new CollectObjectContainerSFHandler();
        AFPBoxDOMLayer.newProcessor(container).processAll(collectHandler);

        // The stream is closed when the block ends, after the font has been built, and also when
        // parsing or building fails.
        try (final var in = collectHandler.getContainerDataAsInputStream()) {
            final var ttf = new TTFParser().parse(in);

            final var ttb      = new AFPTrueTypeFontBuilder(ttf);
            final var fontData = ttb.toAFPPaintFont();
            return new AFPCompiledContainerDataObjectFont(fontData);
        }
    }

}
