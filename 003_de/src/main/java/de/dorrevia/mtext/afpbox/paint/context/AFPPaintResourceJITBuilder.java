/*
 * Compiles AFP resources on demand and keeps each result per name and type. getCompiledResource
 * first checks its own cache, and on a miss asks the callback for the raw object node. It then
 * picks a structured-field handler by resource type, lets a processor drive that handler over the
 * node, and stores what the handler returns. An AFPException raised while compiling is rethrown as
 * an AFPDataException that names the type and resource. The flags only decide whether character
 * sets keep their glyph data.
 */
package de.dorrevia.mtext.afpbox.paint.context;

import static de.dorrevia.mtext.afpbox.dom.AFPBoxDOMLayer.newProcessor;
import static de.dorrevia.mtext.afpbox.internal.common.FormatUtil.formatString;

import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.foca.codepage.AFPCodePage;
import de.dorrevia.mtext.afpbox.foca.codepage.BuildCodePageSFHandler;
import de.dorrevia.mtext.afpbox.paint.PaintPageSFHandler;
import de.dorrevia.mtext.afpbox.paint.container.AFPContainerCompilerService;
import de.dorrevia.mtext.afpbox.paint.foca.codedfont.AFPPaintCodedFont;
import de.dorrevia.mtext.afpbox.paint.foca.codedfont.BuildPaintCodedFontSFHandler;
import de.dorrevia.mtext.afpbox.paint.foca.font.AFPPaintFont;
import de.dorrevia.mtext.afpbox.paint.foca.font.CollectPaintFontSFHandler;
import de.dorrevia.mtext.afpbox.paint.recorder.AFPPaintRecorder;
import de.dorrevia.mtext.afpbox.paint.recorder.AFPPaintSequence;
import de.dorrevia.mtext.afpbox.triplets.parsed.ResourceObjectTypeTriplet.ResourceObjectType;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class AFPPaintResourceJITBuilder {
    private final AFPPaintResourceJITBuilderCallBack mResourceCallback;
    /**
     * Holds one entry per name and type, so repeated requests reuse the first compiled object; a
     * stored null reads as a miss on the next lookup.
     */
    private final Map<AFPPaintResourceKey, Object> mCompiledResources = new HashMap<>();
    private final AFPPaintContext mContext;
    /**
     * Read only by compileFont.
     */
    private int mFlags;

    public static final int FLAGS_DEFAULT = 0;
    /**
     * Bit 2, value 4; when it is set, character sets are built from metrics alone, without glyph
     * data.
     */
    public static final int FLAG_BUILD_METRIC_ONLY_FONTS = 1 << 2;

    public AFPPaintResourceJITBuilder(int flags, AFPPaintResourceJITBuilderCallBack resourceCallback, AFPPaintContext context) {
        mFlags = flags;
        mResourceCallback = resourceCallback;
        mContext = context;
    }

    @SuppressWarnings("unchecked")
    public <C> C getCompiledResource(String name, ResourceObjectType type) throws IOException {
        AFPPaintResourceKey key = new AFPPaintResourceKey(name, type);
        Object compiledResource = mCompiledResources.get(key);
        if (compiledResource != null) {
            return (C) compiledResource;
        }

        AFPObjectNode rawResourceObject = mResourceCallback.getRawResource(name, type);
        if (rawResourceObject == null) {
            return null;
        }

        compiledResource = compileResource(name, rawResourceObject, type);
        mCompiledResources.put(key, compiledResource);
        return (C) compiledResource;
    }

    /**
     * Only AFPException is rewrapped; IOException passes through unchanged, and the default branch
     * covers types this builder cannot compile.
     */
    private Object compileResource(String name, AFPObjectNode rawResourceObject, ResourceObjectType type) throws IOException {
        try {
            switch (type) {
                case CHARACTER_SET:
                    return compileFont(rawResourceObject);
                case CODE_PAGE:
                    return compileCodePage(rawResourceObject);
                case CODED_FONT:
                    return compileCodedFont(rawResourceObject);
                case OBJECT_CONTAINER:
                    return AFPContainerCompilerService.compile(rawResourceObject, mContext);
                case PAGE_SEGMENT:
                    return AFPPageSegmentCompileUtil.compile(rawResourceObject, mContext);
                case OVERLAY:
                    return compileOverlay(rawResourceObject);
                default:
                    throw new IllegalStateException(String.format("Code corrupted: Unsupported resource type: %s", type));
            }
        }
        catch (AFPException e) {
            // Example message: "Invalid CODE_PAGE resource <name>: <cause message>", with the name
            // shown through formatString and the original exception kept as the cause.
            throw new AFPDataException(String.format("Invalid %s resource %s: %s", type, formatString(name), e.getMessage()), e);
        }
    }

    private AFPPaintCodedFont compileCodedFont(AFPObjectNode rawResourceObject) throws IOException {
        // Unlike the font and code page handlers, this handler is given the context's resource
        // context.
        BuildPaintCodedFontSFHandler buildPaintCodedFontSFHandler = new BuildPaintCodedFontSFHandler(mContext.mResourceContext);
        newProcessor(rawResourceObject).processObject(buildPaintCodedFontSFHandler);
        return buildPaintCodedFontSFHandler.getResult();
    }

    private AFPPaintFont compileFont(AFPObjectNode rawResourceObject) throws IOException {
        // With flags 4, 4 & 4 is 4, so buildGlyphData is false; with FLAGS_DEFAULT, 0 & 4 is 0, so
        // it is true.
        boolean buildGlyphData = (mFlags & FLAG_BUILD_METRIC_ONLY_FONTS) == 0;
        CollectPaintFontSFHandler collectPaintFontSFHandler = new CollectPaintFontSFHandler(buildGlyphData);
        newProcessor(rawResourceObject).processObject(collectPaintFontSFHandler);
        return collectPaintFontSFHandler.getResult();
    }

    private AFPCodePage compileCodePage(AFPObjectNode rawResourceObject) throws IOException {
        BuildCodePageSFHandler buildCodePageSFHandler = new BuildCodePageSFHandler();
        newProcessor(rawResourceObject).processObject(buildCodePageSFHandler);
        return buildCodePageSFHandler.getResult();
    }

    /**
     * An overlay is painted into a recorder, not onto a page, and the recorded sequence is
     * returned so it can be replayed later.
     */
    private AFPPaintSequence compileOverlay(AFPObjectNode rawResourceObject) throws IOException {
        // Create copy of context -> Do not overwrite/dirty current context.
        AFPPaintContext childContext = new AFPPaintContext(mContext);
        AFPPaintRecorder recorder = new AFPPaintRecorder();
        PaintPageSFHandler paintPageSFHandler = new PaintPageSFHandler(recorder, childContext, null);
        newProcessor(rawResourceObject).processObject(paintPageSFHandler);
        return recorder.getResult();
    }

    /**
     * Supplies the uncompiled node for a name and type; null means the resource was not found.
     */
    public interface AFPPaintResourceJITBuilderCallBack {
        AFPObjectNode getRawResource(String name, ResourceObjectType type) throws IOException;
    }
}
