/*
 * Walks an AFP stream one structured field at a time and pulls every font it can find out of it:
 * FOCA font objects are turned into paint fonts and previews, and object containers holding
 * OpenType or TrueType data are forwarded as raw files and, where parseable, as previews. The
 * inner handler remembers the name of the enclosing Begin Resource until the matching End
 * Resource, so fonts can be named after their resource. Every name given to the handler goes
 * through one UniqueNameProvider shared for the whole run. Failures while building a FOCA paint
 * font go to the handler's exception callback rather than stopping the pass.
 */
package de.dorrevia.mtext.afpbox.tools.extractfonts;

import de.dorrevia.fontbox.otfhelper.OTFContents;
import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TrueTypeFont;
import de.dorrevia.fontbox.type1.Type1Font;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.foca.sf.FontControl;
import de.dorrevia.mtext.afpbox.foca.sf.FontPatterns;
import de.dorrevia.mtext.afpbox.internal.common.ByteArray;
import de.dorrevia.mtext.afpbox.internal.common.ChunkedByteArray;
import de.dorrevia.mtext.afpbox.internal.io.BoundedInputStream;
import de.dorrevia.mtext.afpbox.internal.paint.container.font.AFPTrueTypeFontBuilder;
import de.dorrevia.mtext.afpbox.obj.AFPBoxObjectLayer;
import de.dorrevia.mtext.afpbox.obj.AFPProcessor;
import de.dorrevia.mtext.afpbox.paint.container.CollectObjectContainerSFHandler;
import de.dorrevia.mtext.afpbox.paint.foca.font.AFPPaintFont;
import de.dorrevia.mtext.afpbox.paint.foca.font.CollectPaintFontSFHandler;
import de.dorrevia.mtext.afpbox.paint.foca.glyphs.AFPGlyphDataBuilder;
import de.dorrevia.mtext.afpbox.paint.foca.glyphs.CIDFontGlyphData;
import de.dorrevia.mtext.afpbox.paint.foca.glyphs.Type1GlyphData;
import de.dorrevia.mtext.afpbox.sf.parsed.BeginResource;
import de.dorrevia.mtext.afpbox.tools.extractcontainers.AFPObjectContainers;
import de.dorrevia.mtext.afpbox.triplets.parsed.FontDescriptorSpecificationTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.ObjectClassificationTriplet;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

/**
 * Holds only the processor and the callback target; no input is read until run is called.
 */
public class AFPExtractFontsWorker {
    private final AFPProcessor mProcessor;
    private final AFPExtractFontsHandler mFontsHandler;

    /**
     * Convenience constructor that wraps the raw stream in a processor created by
     * AFPBoxObjectLayer.
     */
    public AFPExtractFontsWorker(InputStream inputStream, AFPExtractFontsHandler fontsHandler) throws IOException {
        this(AFPBoxObjectLayer.newAFPProcessor(inputStream), fontsHandler);
    }

    public AFPExtractFontsWorker(AFPProcessor processor, AFPExtractFontsHandler fontsHandler) throws IOException {
        mProcessor = processor;
        mFontsHandler = fontsHandler;
    }

    /**
     * A new ExtractFontsHandler is created on each call, so the resource name and the name
     * provider start empty for every run.
     */
    public void run() throws IOException {
        mProcessor.processAll(new ExtractFontsHandler());
    }

    /**
     * Receives each structured field by its type ID and routes font objects and object containers
     * to their extraction paths.
     */
    private class ExtractFontsHandler implements AFPProcessor.StructuredFieldHandler {
        /**
         * Only the most recent Begin Resource is kept, and any End Resource resets it to null, so
         * fonts outside a resource fall back to their own names.
         */
        private BeginResource mBeginResource;
        private final UniqueNameProvider mUniqueNameProvider = new UniqueNameProvider();

        @Override
        public void onStructuredField(int typeID, AFPProcessor processor) throws IOException {
            // Only four field types are handled; every other field is ignored and left for the
            // processor to skip.
            switch (typeID) {
                case 0xD3A889 -> handleFOCA(processor);
                case 0xD3A892 -> handleObjectContainer(processor);
                case 0xD3A8CE -> mBeginResource = new BeginResource(processor);
                case 0xD3A9CE -> mBeginResource = null;
                default -> {
                }
            }
        }

        private void handleObjectContainer(AFPProcessor processor) throws IOException {
            CollectObjectContainerSFHandler containerSFHandler = new CollectObjectContainerSFHandler();
            // The collector must consume the whole container before its name, classification or
            // data are read below.
            processor.processObject(containerSFHandler);

            // An enclosing resource name takes precedence over the container's own name; both may
            // be null, and SaveTo then writes the name as "null".
            String resourceName = mBeginResource != null ? mBeginResource.mName : containerSFHandler.mName;

            ObjectClassificationTriplet classificationTriplet = containerSFHandler.mObjectClassificationTriplet;
            // Containers without a registered object ID are skipped silently, with nothing
            // reported to the handler.
            if (classificationTriplet != null && classificationTriplet.mRegisteredObjectID != null) {

                ByteArray key = new ByteArray(classificationTriplet.mRegisteredObjectID);
                String ext = AFPObjectContainers.OBJECT_ID_TO_EXTENSION_MAPPING.get(key);
                String uniqueName = mUniqueNameProvider.uniqueName(resourceName);

                // Raw bytes are forwarded for otf, otc, ttf and ttc, but previews are built only
                // for otf and ttf, so collections yield a file without a preview.
                if (ext != null && ALLOWED_EMBEDDED_FONT_EXTENSIONS.contains(ext)) {
                    mFontsHandler.fontFile(uniqueName, ext, containerSFHandler.mContainerData.asInputStream());
                }

                if (ext != null && ALLOWED_PARSED_EMBEDDED_FONT_EXTENSIONS.contains(ext)) {
                    // An otf container is previewed only when its sfnt version is 0x00010000, the
                    // TrueType-outline value, because the preview path parses it with TTFParser.
                    if (ext.equals("ttf") || checkIsTTF(containerSFHandler.mContainerData)) {
                        generateTTFPreview(uniqueName, containerSFHandler.mContainerData);
                    }
                }
            }
        }

        /**
         * Reads only the container's header through OTFContents and compares the version field;
         * any read error propagates as IOException.
         */
        private boolean checkIsTTF(ChunkedByteArray containerData) throws IOException {
            OTFContents otfContents = new OTFContents(containerData.asInputStream());
            if (otfContents.getVersion() == 0x10000) {
                return true;
            }
            return false;
        }

        /**
         * Parse errors here are not sent to the exception callback; they propagate out of
         * onStructuredField and end the run.
         */
        private void generateTTFPreview(String uniqueName, ChunkedByteArray containerData) throws IOException {
            TrueTypeFont trueTypeFont = new TTFParser().parse(containerData.asInputStream());
            AFPTrueTypeFontBuilder trueTypeFontBuilder = new AFPTrueTypeFontBuilder(trueTypeFont);
            AFPPaintFont afpPaintFont = trueTypeFontBuilder.toAFPPaintFont();
            mFontsHandler.paintFont(uniqueName, afpPaintFont);
            AFPFontPreviewBuilder previewBuilder = new AFPFontPreviewBuilder(afpPaintFont, true);
            mFontsHandler.preview(uniqueName, previewBuilder.createPreview(uniqueName));
        }

        private void handleFOCA(AFPProcessor processor) throws IOException {
            // The collector consumes the whole font object; whatever it captured (control,
            // descriptor, patterns) is inspected afterwards.
            CollectPaintFontSFHandler buildPaintFont = new CollectPaintFontSFHandler(true);
            processor.processObject(buildPaintFont);

            // A font object without a Font Control field produces no callback at all, not even an
            // exception.
            if (buildPaintFont.mFontControl == null) {
                return;
            }

            FontControl.FOCAPatternTechnologyIdentifier technologyIdentifier = buildPaintFont.mFontControl.mPatternTechnologyIdentifier;
            // The point size becomes part of the name only for LASER_MATRIX fonts; the Type 1 and
            // CID branches below never use it.
            boolean includeFontSize = technologyIdentifier == FontControl.FOCAPatternTechnologyIdentifier.LASER_MATRIX;

            String fontName = extractFontName(buildPaintFont, includeFontSize);
            AFPPaintFont paintFont = null;
            // If building fails, the error is reported under the derived name and paintFont stays
            // null; processing continues so raw pattern data can still be extracted.
            try {
                paintFont = buildPaintFont.getResult();
            } catch (AFPException e) {
                mFontsHandler.exception(fontName, e);
            }

            // Try to get the "internal" font name from the paint font if it is a TYPE 1 or TYPE 1 CID keyed font:
            if (technologyIdentifier == FontControl.FOCAPatternTechnologyIdentifier.PFB || technologyIdentifier == FontControl.FOCAPatternTechnologyIdentifier.CID_KEYED_FONT) {
                // The Type 1 full name replaces the descriptor-based name when available, and the
                // unique name is computed even without a paint font so extracted files still get
                // one.
                fontName = getFontNameFromType1(paintFont, fontName);
                String uniqueName = mUniqueNameProvider.uniqueName(fontName);

                if (paintFont != null) {
                    AFPFontPreviewBuilder previewBuilder = new AFPFontPreviewBuilder(paintFont, true);
                    mFontsHandler.paintFont(uniqueName, paintFont);
                    mFontsHandler.preview(uniqueName, previewBuilder.createPreview(uniqueName));
                }

                if (technologyIdentifier == FontControl.FOCAPatternTechnologyIdentifier.PFB) {
                    // PFB data is extracted with a null object type, while CID fonts yield two
                    // files, cid then cmap, read from the same pattern fields.
                    extractPatternData(buildPaintFont.mFontPatternsStructuredFields, null, uniqueName, "pfb");

                } else if (technologyIdentifier == FontControl.FOCAPatternTechnologyIdentifier.CID_KEYED_FONT) {
                    extractPatternData(buildPaintFont.mFontPatternsStructuredFields, AFPGlyphDataBuilder.TechnologySpecificObjectType.CID_FILE, uniqueName, "cid");
                    extractPatternData(buildPaintFont.mFontPatternsStructuredFields, AFPGlyphDataBuilder.TechnologySpecificObjectType.CMAP_FILE, uniqueName, "cmap");
                }

            } else {
                // Other technologies produce no raw file, and when getResult failed only the
                // exception callback has been made.
                if (paintFont != null) {
                    String uniqueName = mUniqueNameProvider.uniqueName(fontName);
                    mFontsHandler.paintFont(uniqueName, paintFont);
                    AFPFontPreviewBuilder previewBuilder = new AFPFontPreviewBuilder(paintFont, false);
                    mFontsHandler.preview(uniqueName, previewBuilder.createPreview(uniqueName));
                }
            }
        }

        /**
         * Takes the Type 1 program from either Type1GlyphData or CIDFontGlyphData; any other glyph
         * data, a null paint font or a missing full name keeps the given name.
         */
        private String getFontNameFromType1(AFPPaintFont paintFont, String fontName) throws IOException {
            if (paintFont == null) {
                return fontName;
            }

            Type1Font type1Font = paintFont.mGlyphData instanceof Type1GlyphData
                    ? ((Type1GlyphData) paintFont.mGlyphData).mType1Font
                    : paintFont.mGlyphData instanceof CIDFontGlyphData
                    ? ((CIDFontGlyphData) paintFont.mGlyphData).mType1Font
                    : null;

            if (type1Font != null && type1Font.getFullName() != null) {
                return type1Font.getFullName();
            }

            return fontName;
        }

        /**
         * Later sources override earlier ones: "anonymous", then the resource name, then the Begin
         * Font name, then the typeface description, then the typeface name. For example, typeface
         * name "Courier" with design flags 0x80 and nominal size 100 on a laser matrix font gives
         * "Courier ITALIC 100".
         */
        private String extractFontName(CollectPaintFontSFHandler buildPaintFont, boolean includeFontSize) {
            String fontName = "anonymous";
            if (mBeginResource != null && mBeginResource.mName != null) {
                fontName = mBeginResource.mName;
            }
            if (buildPaintFont.mBeginFont != null && buildPaintFont.mBeginFont.mName != null) {
                fontName = buildPaintFont.mBeginFont.mName;
            }
            if (buildPaintFont.mFontDescriptor != null) {
                boolean set = false;
                if (buildPaintFont.mFontDescriptor.mTypefaceDescription != null) {
                    fontName = buildPaintFont.mFontDescriptor.mTypefaceDescription;
                    set = true;
                }
                if (buildPaintFont.mFontDescriptor.mTypefaceName != null) {
                    fontName = buildPaintFont.mFontDescriptor.mTypefaceName;
                    set = true;
                }
                if (set) {
                    FontDescriptorSpecificationTriplet.FontWeightClass weightClass = buildPaintFont.mFontDescriptor.mWeightClass;
                    // The weight is appended as the enum constant's string form, except for MEDIUM
                    // and NOT_SPECIFIED.
                    if (weightClass != FontDescriptorSpecificationTriplet.FontWeightClass.MEDIUM && weightClass != FontDescriptorSpecificationTriplet.FontWeightClass.NOT_SPECIFIED) {
                        fontName += " " + weightClass;
                    }
                    int designFlags = buildPaintFont.mFontDescriptor.mDesignFlags;
                    if ((designFlags & 0x80) != 0) {
                        fontName += " ITALIC";
                    }
                    if ((designFlags & 0x40) != 0) {
                        fontName += " UNDERSCORE";
                    }
                }
                // Nominal size is preferred over maximum size, and the suffix is added even when
                // no typeface field was set, e.g. "anonymous 100".
                if (includeFontSize) {
                    if (buildPaintFont.mFontDescriptor.mNominalVerticalSize != null) {
                        fontName += " " + buildPaintFont.mFontDescriptor.mNominalVerticalSize;

                    } else if (buildPaintFont.mFontDescriptor.mMaxVerticalSize != null) {
                        fontName += " " + buildPaintFont.mFontDescriptor.mMaxVerticalSize;
                    }
                }
            }
            return fontName;
        }

        /**
         * The pattern headers for the requested object type are consumed first, and the returned
         * length bounds what the handler sees; the stream is closed once fontFile returns, so the
         * handler must read it within that call.
         */
        private void extractPatternData(List<FontPatterns> fontPatterns, AFPGlyphDataBuilder.TechnologySpecificObjectType objectType, String uniqueName, String extension) throws IOException {
            try (DataInputStream inputStream = new DataInputStream(asInputStream(fontPatterns))) {
                int length = AFPGlyphDataBuilder.readPatternHeadersAndReturnLength(inputStream, objectType);
                mFontsHandler.fontFile(uniqueName, extension, new BoundedInputStream(inputStream, length));
            }
        }

        /**
         * Pattern data is concatenated in list order, since one font program may span several Font
         * Patterns fields; an empty list gives an empty stream.
         */
        private InputStream asInputStream(List<FontPatterns> fontPatternsList) {
            ChunkedByteArray data = new ChunkedByteArray();
            for (FontPatterns fontPatterns : fontPatternsList) {
                data.addChunk(fontPatterns.mPatternData);
            }
            return data.asInputStream();
        }

        @Override
        public void close() {
        }
    }

    /**
     * Container extensions whose raw bytes are passed to fontFile.
     */
    private static final List<String> ALLOWED_EMBEDDED_FONT_EXTENSIONS = Arrays.asList("otf", "otc", "ttf", "ttc");

    /**
     * Subset of container extensions that are also parsed for a paint font and preview.
     */
    private static final List<String> ALLOWED_PARSED_EMBEDDED_FONT_EXTENSIONS = Arrays.asList("otf", "ttf");
}
