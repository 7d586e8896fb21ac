/*
 * Converts an editor Document model into a WordprocessingML package: it opens a bundled template,
 * walks the model with a visitor and writes the result to a stream. DocumentBuilder receives the
 * document, section, paragraph and image callbacks. It writes body paragraphs, styles, numbering
 * and section properties, and builds each distinct page header or footer once through a
 * HeaderBuilder that shares the numbering part. Both builders take run, font, bullet and picture
 * handling from AbstractBuilder, which relies on section start coming before that section's
 * paragraphs and section end after them. Problems found while reading images are collected and
 * reported only after the package has been written.
 */
package de.dorrevia.mtext.convert.xwpf;

import de.dorrevia.mtext.convert.ConversionException;
import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.ImageData;
import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.model.AbstractModelVisitor;
import de.dorrevia.mtext.editor.model.AbstractPageHeader;
import de.dorrevia.mtext.editor.model.AbstractPageHeaderInstance;
import de.dorrevia.mtext.editor.model.Anchor;
import de.dorrevia.mtext.editor.model.BitmapImageData;
import de.dorrevia.mtext.editor.model.BreakType;
import de.dorrevia.mtext.editor.model.BulletType;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.DelayedVariable;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.DocumentSection;
import de.dorrevia.mtext.editor.model.DocumentSectionProperty;
import de.dorrevia.mtext.editor.model.Element;
import de.dorrevia.mtext.editor.model.FontData;
import de.dorrevia.mtext.editor.model.HyphenationHint;
import de.dorrevia.mtext.editor.model.Image;
import de.dorrevia.mtext.editor.model.MTextFormatException;
import de.dorrevia.mtext.editor.model.MTextFormatResourceNotFoundException;
import de.dorrevia.mtext.editor.model.ModelVisitorException;
import de.dorrevia.mtext.editor.model.ModelVisitorResult;
import de.dorrevia.mtext.editor.model.MultipleFormatExceptions;
import de.dorrevia.mtext.editor.model.PageFooter;
import de.dorrevia.mtext.editor.model.PageHeader;
import de.dorrevia.mtext.editor.model.Paragraph;
import de.dorrevia.mtext.editor.model.ParagraphAlign;
import de.dorrevia.mtext.editor.model.ParagraphProperties;
import de.dorrevia.mtext.editor.model.ParagraphStyle;
import de.dorrevia.mtext.editor.model.SectionLayout;
import de.dorrevia.mtext.editor.model.SectionLayoutOccurenceType;
import de.dorrevia.mtext.editor.model.SectionLayoutProperty;
import de.dorrevia.mtext.editor.model.StyleDisplayInfo;
import de.dorrevia.mtext.editor.model.TabStop;
import de.dorrevia.mtext.editor.model.Variable;
import de.dorrevia.mtext.editor.model.VisitorHelper;
import de.dorrevia.mtext.util.debug.Debug;

import java.awt.image.RenderedImage;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.poi.POIXMLDocumentPart;
import org.apache.poi.POIXMLFactory;
import org.apache.poi.POIXMLProperties;
import org.apache.poi.POIXMLRelation;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackagePartName;
import org.apache.poi.openxml4j.opc.PackagingURIHelper;
import org.apache.poi.openxml4j.util.Nullable;
import org.apache.poi.util.IOUtils;
import org.apache.poi.util.PackageHelper;
import org.apache.poi.xwpf.usermodel.XWPFAbstractNum;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFFactory;
import org.apache.poi.xwpf.usermodel.XWPFFooter;
import org.apache.poi.xwpf.usermodel.XWPFHeader;
import org.apache.poi.xwpf.usermodel.XWPFHeaderFooter;
import org.apache.poi.xwpf.usermodel.XWPFNum;
import org.apache.poi.xwpf.usermodel.XWPFNumbering;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFPictureData;
import org.apache.poi.xwpf.usermodel.XWPFRelation;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFSettings;
import org.apache.poi.xwpf.usermodel.XWPFStyle;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.impl.xb.xmlschema.SpaceAttribute;
import org.apache.xmlgraphics.util.workaround.DeterministicImageIOWrapper;
import org.openxmlformats.schemas.drawingml.x2006.main.CTBlipFillProperties;
import org.openxmlformats.schemas.drawingml.x2006.main.CTGraphicalObject;
import org.openxmlformats.schemas.drawingml.x2006.main.CTGraphicalObjectData;
import org.openxmlformats.schemas.drawingml.x2006.main.CTNonVisualDrawingProps;
import org.openxmlformats.schemas.drawingml.x2006.main.CTNonVisualGraphicFrameProperties;
import org.openxmlformats.schemas.drawingml.x2006.main.CTPoint2D;
import org.openxmlformats.schemas.drawingml.x2006.main.CTPositiveSize2D;
import org.openxmlformats.schemas.drawingml.x2006.main.CTPresetGeometry2D;
import org.openxmlformats.schemas.drawingml.x2006.main.CTShapeProperties;
import org.openxmlformats.schemas.drawingml.x2006.main.CTTransform2D;
import org.openxmlformats.schemas.drawingml.x2006.main.STShapeType;
import org.openxmlformats.schemas.drawingml.x2006.picture.CTPicture;
import org.openxmlformats.schemas.drawingml.x2006.picture.CTPictureNonVisual;
import org.openxmlformats.schemas.drawingml.x2006.wordprocessingDrawing.CTAnchor;
import org.openxmlformats.schemas.drawingml.x2006.wordprocessingDrawing.CTPosH;
import org.openxmlformats.schemas.drawingml.x2006.wordprocessingDrawing.CTPosV;
import org.openxmlformats.schemas.drawingml.x2006.wordprocessingDrawing.STRelFromH;
import org.openxmlformats.schemas.drawingml.x2006.wordprocessingDrawing.STRelFromV;
import org.openxmlformats.schemas.officeDocument.x2006.extendedProperties.CTProperties;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTAbstractNum;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTColumn;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTColumns;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTDecimalNumber;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTDocDefaults;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTDrawing;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTFonts;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTFramePr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHdrFtr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHdrFtrRef;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTInd;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTJc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTLvl;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTMultiLevelType;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTNum;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTNumFmt;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTNumPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTOnOff;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageMar;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageSz;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTR;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPrDefault;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectType;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSettings;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSimpleField;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSpacing;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTStyle;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTStyles;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTabStop;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTabs;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTText;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STBrType;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STHAnchor;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STHdrFtr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STHeightRule;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STJc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STLineSpacingRule;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STMultiLevelType;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STNumberFormat;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STOnOff;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STPageOrientation;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STSectionMark;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTabJc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STUnderline;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STVAnchor;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STVerticalAlignRun;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STWrap;
import org.w3c.dom.Attr;

/**
 * <p>
 * Writer for generating OOXML
 * </p>
 */
public class XWPFWriter
{
    /**
     * Document part that lets the writer add header, footer and picture parts itself, through
     * POI's protected relationship creation, and switch on separate even-page headers. Each part
     * it creates is also appended to the inherited headers, footers or pictures list.
     */
    static class XWPFDocumentEx extends XWPFDocument
    {
        /**
         * Set by the first useOddEvenHeaders call, so the settings part is changed at most once
         * per document.
         */
        private boolean mOddEvenHeaders;
        
        public XWPFDocumentEx(OPCPackage pkg) throws IOException
        {
            // Reads the opened template package, so the result starts out with the template's
            // parts.
            super(pkg);
        }
        
        /**
         * Adapter handed to XWPFWriter.createPicture; it forwards to this document's protected
         * createRelationship so the static helper can add an image part owned by the main document
         * and get the new part back.
         */
        private final IRelationshipFactory mRelationshipFactory = new IRelationshipFactory()
        {
            @Override
            public POIXMLDocumentPart createRelationship(POIXMLRelation rel, POIXMLFactory factory, int x,
                boolean parent)
            {
                return XWPFDocumentEx.this.createRelationship(rel, factory, x, parent).getDocumentPart();
            }
        };
        
        /**
         * Header relation that copies the content type, relationship type and file name pattern of
         * POI's standard header but names XWPFHeaderEx as the part class, so created headers are
         * XWPFHeaderEx and HeaderBuilder can cast them to IHeaderFooterEx.
         */
        private static final POIXMLRelation HEADEREX = new POIXMLRelation(XWPFRelation.HEADER.getContentType(),
            XWPFRelation.HEADER.getRelation(), XWPFRelation.HEADER.getDefaultFileName(), XWPFHeaderEx.class)
        {
        };
        
        /**
         * Creates a header part whose file name carries headerNumber and registers it in the
         * document's header list. DocumentBuilder passes one more than the number of headers made
         * so far, so the numbers run 1, 2, 3 without clashing.
         */
        XWPFHeader createHeader(int headerNumber)
        {
            XWPFHeader result = (XWPFHeader) createRelationship(HEADEREX, XWPFFactory.getInstance(), headerNumber,
                false).getDocumentPart();
            headers.add(result);
            return result;
        }
        
        /**
         * Footer counterpart of HEADEREX; it names XWPFFooterEx so that created footers can hold
         * their own pictures.
         */
        private static final POIXMLRelation FOOTEREX = new POIXMLRelation(XWPFRelation.FOOTER.getContentType(),
            XWPFRelation.FOOTER.getRelation(), XWPFRelation.FOOTER.getDefaultFileName(), XWPFFooterEx.class)
        {
        };
        
        /**
         * Same as createHeader, but for footers; the number comes from DocumentBuilder's footer
         * count, independent of the header numbers.
         */
        XWPFFooter createFooter(int footerNumber)
        {
            XWPFFooter result = (XWPFFooter) createRelationship(FOOTEREX, XWPFFactory.getInstance(), footerNumber,
                false).getDocumentPart();
            footers.add(result);
            return result;
        }
        
        /**
         * Adds an image part related to the main document and records it in the document's picture
         * list; body images come here, while header and footer images go through their own part.
         */
        XWPFPictureData createPicture(InputStream data, String fileName) throws IOException
        {
            XWPFPictureData img = XWPFWriter.createPicture(mRelationshipFactory, getPackage(), data, fileName);
            pictures.add(img);
            return img;
        }
        
        /**
         * Turns on separate even-page headers in the settings part. POI keeps the settings XML
         * private, so it is reached through reflection. Any failure there is swallowed and the
         * document is written without the setting, while the flag stays set so no second attempt
         * is made.
         */
        void useOddEvenHeaders()
        {
            if (!mOddEvenHeaders) {
                mOddEvenHeaders = true;
                List<POIXMLDocumentPart> relations = getRelations();
                for (POIXMLDocumentPart part : relations) {
                    // Only the settings relation is changed; every other related part is passed
                    // over.
                    if (part instanceof XWPFSettings settings) {
                        try {
                            // ctSettings is the private XML object behind POI's settings wrapper;
                            // the even-and-odd flag is added to it directly.
                            Field settingsField = XWPFSettings.class.getDeclaredField("ctSettings");
                            settingsField.setAccessible(true);
                            CTSettings value = (CTSettings) settingsField.get(settings);
                            value.addNewEvenAndOddHeaders().setVal(STOnOff.TRUE);
                        } catch (Exception e) {
                            // ignored, the settings stay unchanged
                        }
                    }
                }
            }
            
        }
    }
    
    /**
     * implemention type of headers or footers.
     */
    private enum HeaderFooterType {
        DEFAULT {
            @Override
            public STHdrFtr.Enum getOOType()
            {
                return STHdrFtr.DEFAULT;
            }
        },
        FIRST {
            @Override
            public STHdrFtr.Enum getOOType()
            {
                return STHdrFtr.FIRST;
            }
        },
        EVEN {
            @Override
            public STHdrFtr.Enum getOOType()
            {
                return STHdrFtr.EVEN;
            }
        };
        
        /**
         * Value written as the type attribute of a header or footer reference by
         * applySectionProperties.
         */
        public abstract STHdrFtr.Enum getOOType();
    }
    
    /**
     * Shared empty footer and, on the next line, empty header that findHeaders returns as the
     * even-page entry when odd pages repeat the default one. Each is a single object, so the
     * builder's maps turn it into a part at most once per document.
     */
    private static final PageFooter EMPTY_FOOTER = new PageFooter("dummy");
    private static final PageHeader EMPTY_HEADER = new PageHeader("dummy");
    /**
     * Part name prefix for images; the number and extension are appended to it, as in
     * /word/media/image3.png.
     */
    private static final String MEDIA_PATH = "/word/media/image";
    
    /**
     * Converts the given model to Open Office XML. The result is written to the given stream.
     *
     * @param document The document containing the model contents.
     * @param output The stream to write the output.
     *
     * @throws IOException if any I/O error occurs.
     */
    public void convert(Document document, java.io.OutputStream output) throws IOException, ConversionException
    {
        // Everything the builder adds goes into this package opened from the bundled template.
        OPCPackage pkg = PackageHelper.open(this.getClass().getResourceAsStream("template.docx"));
        try {
            XWPFDocumentEx result = new XWPFDocumentEx(pkg);
            // One builder serves the whole visit and keeps paragraph, section and error state
            // between callbacks.
            DocumentBuilder builder = new DocumentBuilder(result);
            
            try {
                document.visit(builder);
            } catch (ModelVisitorException e) {
                // Only the message of the visitor failure is kept in the IOException; the full
                // exception goes to the debug report.
                Debug.reportException("Unexpected error when building Open XML.", e);
                throw new IOException(e.getMessage());
            }
            // The document is written before the read errors are checked, so the stream receives
            // the full output even when a ConversionException listing the missing resources
            // follows.
            result.write(output);
            if (builder.hasReadErrors()) {
                throw new ConversionException("There were errors processing the input document:",
                    new MultipleFormatExceptions(builder.getReadErrors()));
            }
        } finally {
            // revert closes the package without saving the changes back to its source, whether or
            // not conversion succeeded.
            pkg.revert();
        }
    }
    
    /**
     * Finds the lowest image number, counting from 1, whose part name with this extension is not
     * yet in the package. With image1.png and image2.png present and ".png" asked for, it returns
     * 3; image1.jpeg does not block image1.png, because the extension is part of the name.
     */
    private static int getNextPicNameNumber(OPCPackage pkg, String extension) throws InvalidFormatException
    {
        int img = 1;
        String proposal = MEDIA_PATH + img + extension;
        PackagePartName createPartName = PackagingURIHelper.createPartName(proposal);
        
        while (pkg.getPart(createPartName) != null) {
            img++;
            proposal = MEDIA_PATH + img + extension;
            createPartName = PackagingURIHelper.createPartName(proposal);
        }
        return img;
    }
    
    /**
     * Extensions that are stored unchanged. The comparison is case-sensitive, so callers pass the
     * lower-case form from getFileExtension, in which .jpg has already become .jpeg.
     */
    private static boolean isSupportedImageFormat(String ext)
    {
        return (".png".equals(ext) || ".jpeg".equals(ext) || ".gif".equals(ext) || ".bmp".equals(ext));
    }
    
    /**
     * Creates an image part through the given factory and copies the whole stream into it. A
     * missing or unsupported extension is stored as .png, so logo.tiff gets a .png part;
     * handleImageStart has already re-encoded such images to PNG. The caller stays responsible for
     * closing data.
     */
    private static XWPFPictureData createPicture(IRelationshipFactory factory, OPCPackage pkg, InputStream data,
        String fileName) throws IOException
    {
        String ext = getFileExtension(fileName);
        if (!isSupportedImageFormat(ext)) {
            ext = ".png";
        }
        
        int imageNumber;
        try {
            imageNumber = getNextPicNameNumber(pkg, ext);
        } catch (InvalidFormatException e) {
            throw new IOException(e.getMessage(), e);
        }
        
        // The content type is derived from the extension, for example image/jpeg for .jpeg. The
        // file name pattern holds "#" where POI puts the relationship number, which is imageNumber
        // here.
        POIXMLRelation rel = new POIXMLRelation("image/" + ext.substring(1), //
            "http://schemas.openxmlformats.org/officeDocument/2006/relationships/image", //
            MEDIA_PATH + "#" + ext, //
            XWPFPictureData.class)
        {
        };
        
        XWPFPictureData img = (XWPFPictureData) factory.createRelationship(rel, XWPFFactory.getInstance(), imageNumber,
            false);
        // The part is empty when it is created. The bytes are written here, and closing the part's
        // stream completes the write.
        OutputStream out = img.getPackagePart().getOutputStream();
        IOUtils.copy(data, out);
        out.close();
        
        return img;
    }
    
    /**
     * Registers the picture in the header's or footer's own picture list. The list is not visible
     * outside POI's package, so it is reached by reflection, as ctSettings is above.
     */
    @SuppressWarnings("unchecked")
    private static void addPicture(XWPFHeaderFooter headerFooter, XWPFPictureData img) throws IOException
    {
        try {
            Field picturesField = XWPFHeaderFooter.class.getDeclaredField("pictures");
            picturesField.setAccessible(true);
            ((List<XWPFPictureData>) picturesField.get(headerFooter)).add(img);
        } catch (ReflectiveOperationException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
    
    /**
     * Returns the text from the last dot, cut before any query or fragment marker and lower-cased,
     * with .jpg mapped to .jpeg. Example: "Photo.JPG?v=2#top" gives ".JPG?v=2#top", then ".JPG",
     * then ".jpeg". A name without a dot gives an empty string, which isSupportedImageFormat
     * rejects.
     */
    private static String getFileExtension(String fileName)
    {
        int idx = fileName.lastIndexOf('.');
        if (idx < 0) {
            return "";
        }
        String ext = fileName.substring(idx);
        
        idx = ext.indexOf('?');
        if (idx > -1) {
            ext = ext.substring(0, idx);
        }
        idx = ext.indexOf('#');
        if (idx > -1) {
            ext = ext.substring(0, idx);
        }
        ext = ext.toLowerCase();
        if (".jpg".equals(ext)) {
            ext = ".jpeg";
        }
        
        return ext;
    }
    
    /**
     * Snapshot of a paragraph's bullet-related property values, keyed by the names in
     * BULLET_PROPERTY_NAMES. Two paragraphs with equal snapshots compare equal and hash alike, so
     * they share one numbering instance and continue the same list.
     */
    private static class BulletPropertySet
    {
        private final HashMap<String, Object> mProperties = new HashMap<String, Object>();
        
        /**
         * Every name is stored, even when its value is null, so a null value still takes part in
         * equality.
         */
        public BulletPropertySet(Paragraph paragraph)
        {
            for (int i = 0; i < ParagraphProperties.BULLET_PROPERTY_NAMES.length; i++) {
                mProperties.put(ParagraphProperties.BULLET_PROPERTY_NAMES[i],
                    paragraph.getPropertyValue(ParagraphProperties.BULLET_PROPERTY_NAMES[i]));
            }
        }
        
        /**
         * {@inheritDoc}
         * 
         * @see java.lang.Object#equals(java.lang.Object)
         */
        @Override
        public boolean equals(Object obj)
        {
            if (obj instanceof BulletPropertySet) {
                return mProperties.equals(((BulletPropertySet) obj).mProperties);
            }
            return false;
        }
        
        /**
         * {@inheritDoc}
         * 
         * @see java.lang.Object#hashCode()
         */
        @Override
        public int hashCode()
        {
            return mProperties.hashCode();
        }
    }
    
    /**
     * Shared visitor logic for writing paragraphs, runs, fields, images and numbering into either
     * the document body or a header/footer. Subclasses decide through addNewParagraph and
     * addNewPicture where paragraphs and pictures go. The pending break, counts and last paragraph
     * live in the instance, so each header or footer builder starts fresh, while every builder
     * shares the XWPFNumbering passed in.
     */
    private static abstract class AbstractBuilder extends AbstractModelVisitor
    {
        /**
         * Namespace of picture graphic data, written as the graphicData uri of each image.
         */
        private static final String DRAWING_XML_PICTURE = "http://schemas.openxmlformats.org/drawingml/2006/picture";
        /**
         * DrawingML main namespace, declared on the graphic element under the prefix a.
         */
        private static final String DRAWING_XML_MAIN = "http://schemas.openxmlformats.org/drawingml/2006/main";
        /**
         * Property names that setParagraphProperty reads through dedicated getters instead of
         * getPropertyValue.
         */
        private static final String ALIGN_PROPERTY = "ALIGN";
        private static final String TABS_PROPERTY = "TABS";
        private static final String LINESPACING_PROPERTY = "Linespacing";
        /**
         * Numbering part of the target document; applyParagraphProperties adds new abstract
         * numberings and numbering instances to it.
         */
        private final XWPFNumbering mNumbering;
        /**
         * Numbering instance id already made for each distinct set of bullet properties, so later
         * paragraphs with the same set reuse it instead of creating another.
         */
        private final HashMap<BulletPropertySet, BigInteger> mDefinedNumberings = new HashMap<BulletPropertySet, BigInteger>();
        /**
         * Break after the previous paragraph, applied before the next paragraph.
         */
        private BreakType mDelayedBreak;
        /**
         * Most recent paragraph produced in the current section. Images without a page break are
         * added to it, and handleDocumentSectionEnd hangs the section properties on it and then
         * clears it.
         */
        XWPFParagraph mLastParagraph;
        /**
         * Running counts of non-separator characters (each variable counts as one) and of word
         * separators across all paragraphs this builder handles; only the body builder's totals
         * reach the document properties.
         */
        private int mCharCount;
        private int mBlankCount;
        /**
         * Running id for drawing properties. Each image takes two ids, one for the anchor and one
         * for the picture, so ids stay distinct within this builder.
         */
        private int mObjectId;
        /**
         * Problems found while reading images. Processing goes on, and convert reports them after
         * writing.
         */
        private final ArrayList<MTextFormatException> mReadErrors = new ArrayList<MTextFormatException>();
        /**
         * Whether the current section's top line distance has already been used as a paragraph's
         * space before; it is reset at each section start, so only the first qualifying paragraph
         * receives it.
         */
        private boolean mTopLineApplied;
        
        public AbstractBuilder(XWPFNumbering numbering)
        {
            mNumbering = numbering;
        }
        
        public ModelVisitorResult handleDocumentSectionStart(DocumentSection element) throws ModelVisitorException
        {
            // Dropping the pending break here means a breakAfter from the previous section's last
            // paragraph never carries into the next section.
            mDelayedBreak = BreakType.NONE;
            mTopLineApplied = false;
            return ModelVisitorResult.CONTINUE;
        }
        
        /**
         * Feeds the section type in applySectionProperties, where every value other than a page
         * break, such as a column break or none, gives a continuous section.
         */
        BreakType getSectionBreakType(DocumentSection element)
        {
            final BreakType breakBefore = element.getBreakBefore();
            // Map PAGE_BREAK_FORCED to a page break
            return BreakType.PAGE_BREAK_FORCED.equals(breakBefore) ? BreakType.PAGE_BREAK : breakBefore;
        }
        
        boolean hasReadErrors()
        {
            return !mReadErrors.isEmpty();
        }
        
        List<MTextFormatException> getReadErrors()
        {
            return mReadErrors;
        }
        
        /**
         * Writes one model paragraph as one output paragraph: properties first, then any break,
         * then runs split wherever the font changes, with fields for known variables and soft
         * hyphens between them. Text gathers in a buffer that produceRun flushes whenever a
         * different font, a hyphenation hint or a variable interrupts it. Invisible paragraphs
         * produce nothing and leave the delayed break unchanged.
         */
        public ModelVisitorResult handleParagraphStart(Paragraph paragraph) throws ModelVisitorException
        {
            if (paragraph.isInvisibleParagraph()) {
                return ModelVisitorResult.CONTINUE;
            }
            FontData defaultFont = paragraph.getDefaultFont();
            if (defaultFont == null) {
                defaultFont = paragraph.getElementFont();
            }
            
            mLastParagraph = addNewParagraph();
            CTP ctp = mLastParagraph.getCTP();
            // The properties element is created before any run, so it comes first in the
            // paragraph.
            CTPPr ppr = ctp.addNewPPr();
            ParagraphStyle style = paragraph.getStyle(true);
            if (style != null) {
                mLastParagraph.setStyle(style.getName());
            }
            // The paragraph's own left indent is passed as the base that the first-line indent is
            // measured against.
            applyParagraphProperties(paragraph, style, paragraph.getLeftIndent(), ppr);
            // A break left by the previous paragraph's breakAfter takes precedence over this
            // paragraph's breakBefore. Only one of them is emitted, as a run at the start of the
            // paragraph.
            if (!BreakType.NONE.equals(mDelayedBreak)) {
                produceBreak(mDelayedBreak);
            } else {
                produceBreak(paragraph.getBreakBefore());
            }
            
            final int cnt = paragraph.getChildCount();
            final StringBuilder text = new StringBuilder();
            FontData lastFont = null;
            for (int i = 0; i < cnt; i++) {
                Element e = paragraph.getChild(i);
                switch (e.getType().getIdent()) {
                    // Characters
                    case 3:
                    case 4:
                        if (e.isVisible()) {
                            char c = e.getCharacter();
                            
                            // Consecutive visible characters with equal fonts go into one run; a
                            // change of font flushes the text gathered so far with the old font.
                            // For bold "ab" followed by plain "c", "ab" becomes one bold run and
                            // "c" starts a new buffer.
                            if (lastFont == null || lastFont.equals(e.getFont())) {
                                lastFont = e.getFont();
                            } else {
                                produceRun(paragraph.getDocument(), style, mLastParagraph, lastFont, text);
                                lastFont = e.getFont();
                            }
                            text.append(c);
                            // Separators and other characters are counted apart, so the document
                            // properties can report counts with and without spaces.
                            if (Constants.isWordSeparator(c)) {
                                mBlankCount++;
                            } else {
                                mCharCount++;
                            }
                        }
                        break;
                    // Hyphenation hint
                    case 17:
                        if (e instanceof HyphenationHint) {
                            // The pending text is flushed first so the soft hyphen lands between
                            // the right runs; the hyphen gets a run of its own with no run
                            // properties.
                            produceRun(paragraph.getDocument(), style, mLastParagraph, lastFont, text);
                            XWPFRun r = mLastParagraph.createRun();
                            r.getCTR().addNewSoftHyphen();
                        }
                        break;
                    // Variable
                    case 6:
                        // Text before the variable is flushed so the field keeps its place in the
                        // line. Known variable names become simple fields: the page number gives
                        // PAGE, or NUMPAGES when it is a DelayedVariable, and the user name, date
                        // and two time forms get their own instructions. Any other variable writes
                        // nothing, yet every variable adds one to the character count.
                        produceRun(paragraph.getDocument(), style, mLastParagraph, lastFont, text);
                        Variable v = (Variable) e;
                        String fieldInstr = null;
                        String varName = v.getName().toMTextString();
                        if ("*MT-PAGENUM".equals(varName) || "*99".equals(varName)) {
                            if (v instanceof DelayedVariable) {
                                fieldInstr = "NUMPAGES \\* Arabic \\* MERGEFORMAT";
                            } else {
                                fieldInstr = "PAGE \\* Arabic \\* MERGEFORMAT";
                            }
                        } else if ("*MT-USERNAME".equals(varName)) {
                            fieldInstr = "AUTHOR";
                        } else if ("*MT-SDATE".equals(varName)) {
                            fieldInstr = "DATE";
                        } else if ("*MT-TIME".equals(varName)) {
                            fieldInstr = "TIME \\@ \"HH:mm\"";
                        } else if ("*MT-TIMEX".equals(varName)) {
                            fieldInstr = "TIME \\@ \"HH:mm:ss\"";
                        }
                        if (fieldInstr != null) {
                            // The simple field is appended directly to the paragraph, after the
                            // runs created so far; its value is computed by the word processor
                            // that displays the document.
                            CTSimpleField field = mLastParagraph.getCTP().addNewFldSimple();
                            field.setInstr(fieldInstr);
                        }
                        mCharCount++;
                        break;
                    
                    default:
                        break;
                }
            }
            // Flushes whatever text remains after the last child.
            produceRun(paragraph.getDocument(), style, mLastParagraph, lastFont, text);
            // Kept for the next paragraph in this section; a section start resets it.
            mDelayedBreak = paragraph.getBreakAfter();
            return ModelVisitorResult.CONTINUE;
        }
        
        /**
         * Embeds a bitmap image as an anchored picture, and skips image data of any other kind.
         * The bytes are copied into a new image part. A run with an anchored drawing then goes
         * into the last paragraph, or into a new one when the image needs a page break or there is
         * no paragraph yet. Size and position are converted from twips to EMU.
         */
        public ModelVisitorResult handleImageStart(Image image) throws ModelVisitorException
        {
            ImageData data = image.getImageData();
            if (data instanceof BitmapImageData) {
                BitmapImageData bitmap = (BitmapImageData) data;
                String id;
                File tempFile = null;
                XWPFPictureData picture;
                
                try {
                    // Formats that the picture part accepts are streamed unchanged. Anything else,
                    // including a URI without an extension, is decoded and re-encoded as PNG
                    // through a temporary file, which the outer finally deletes.
                    String ext = XWPFWriter.getFileExtension(bitmap.getImageUri()).toLowerCase();
                    InputStream bitmapStream;
                    if (isSupportedImageFormat(ext)) {
                        bitmapStream = bitmap.getImageData();
                    } else {
                        RenderedImage renderedImage = bitmap.getImage();
                        tempFile = File.createTempFile("xwx", ".png");
                        DeterministicImageIOWrapper.write(renderedImage, "png", tempFile);
                        bitmapStream = new BufferedInputStream(new FileInputStream(tempFile));
                    }
                    
                    // A missing bitmap stream is recorded as a read error and the image is
                    // skipped, so conversion goes on and convert raises the error after writing.
                    if (bitmapStream == null) {
                        mReadErrors.add(new MTextFormatResourceNotFoundException(//
                            MessageFormat.format("Bitmap {0} could not be found", bitmap.getName()), //
                            MessageFormat.format("Bitmap {0} could not be found", bitmap.getName()), //
                            bitmap.getName()));
                        return ModelVisitorResult.CONTINUE;
                    }
                    try {
                        picture = addNewPicture(bitmapStream, bitmap.getName());
                    } catch (IOException e) {
                        throw new ModelVisitorException(e);
                    } finally {
                        // The stream is closed whether or not adding the picture worked; an
                        // IOException from either place becomes a ModelVisitorException.
                        bitmapStream.close();
                    }
                } catch (IOException e) {
                    throw new ModelVisitorException(e);
                } finally {
                    if (tempFile != null) {
                        tempFile.delete();
                    }
                }
                
                // The relationship id comes from the part that owns the picture, either the
                // document or a header/footer, so the blip reference resolves within that part.
                id = picture.getParent().getRelationId(picture);
                boolean breakBefore = BreakType.PAGE_BREAK.equals(image.getBreakBefore());
                XWPFParagraph par = breakBefore || mLastParagraph == null ? addNewParagraph() : mLastParagraph;
                XWPFRun r = par.createRun();
                if (breakBefore) {
                    r.addBreak(org.apache.poi.xwpf.usermodel.BreakType.PAGE);
                }
                
                int x = 0;
                int y = 0;
                int w = image.getImageData().getWidth();
                int h = image.getImageData().getHeight();
                Point imageSize = image.getImageSize();
                
                // When the requested box differs from the image's own size, the image is fitted
                // inside the box with its aspect ratio kept and centred along the other axis.
                // Example: a 200 by 100 image in a 300 by 300 box gives ratio 2, scaleX 1.5 and
                // scaleY 3, so width 300, height 150 and y offset 75. If the image reports a zero
                // width or height, the box size is used unchanged.
                if (imageSize.getX() != w || imageSize.getY() != h) {
                    if (w == 0 || h == 0) {
                        // Size not available, use requested values
                        w = imageSize.getX();
                        h = imageSize.getY();
                    } else {
                        // Compute size using aspect ratio
                        double ratio = (w / (double) h);
                        double scaleX = imageSize.getX() / (double) w;
                        double scaleY = imageSize.getY() / (double) h;
                        
                        if (scaleX < scaleY) {
                            w = imageSize.getX();
                            h = (int) (w / ratio);
                            y = Math.abs(imageSize.getY() - h) / 2;
                        } else {
                            h = imageSize.getY();
                            w = (int) (ratio * h);
                            x = Math.abs(imageSize.getX() - w) / 2;
                        }
                    }
                }
                
                // The centring offset is added to the image's own position; produceAnchor decides
                // what that position is measured from.
                Point position = image.getPosition();
                x += position.getX();
                y += position.getY();
                
                CTAnchor anchor = produceAnchor(r.getCTR(), image, x, y, w, h);
                CTGraphicalObject graphic = anchor.addNewGraphic();
                
                // The graphic element is partly built through DOM calls: the a prefix is declared
                // on graphic, an empty pic element in the picture namespace is appended to
                // graphicData, and both elements are switched to the a prefix.
                org.w3c.dom.Document doc = graphic.getDomNode().getOwnerDocument();
                Attr a = doc.createAttribute("xmlns:a");
                a.setNodeValue(DRAWING_XML_MAIN);
                graphic.getDomNode().getAttributes().setNamedItem(a);
                CTGraphicalObjectData graphicData = graphic.addNewGraphicData();
                graphicData.setUri(DRAWING_XML_PICTURE);
                
                String uri = CTPicture.type.getName().getNamespaceURI();
                org.w3c.dom.Element picnode = doc.createElementNS(uri, "pic");

                picnode.setPrefix("pic");
                picnode.setAttribute("xmlns:pic", uri);
                graphicData.getDomNode().appendChild(picnode);
                graphicData.getDomNode().setPrefix("a");
                graphic.getDomNode().setPrefix("a");
                
                // The picture is built as a separate XMLBeans object and its DOM imported into the
                // pic element at the end. It stretches the embedded blip over a rectangle the size
                // of the image.
                CTPicture pic = CTPicture.Factory.newInstance();
                CTPictureNonVisual props = pic.addNewNvPicPr();
                props.addNewCNvPicPr();
                CTNonVisualDrawingProps nvpr = props.addNewCNvPr();
                // cNvPr takes a fresh id after the anchor's docPr id, so each image uses two
                // consecutive ids.
                nvpr.setId(++mObjectId);
                nvpr.setName(bitmap.getName());
                nvpr.setDescr(bitmap.getName());
                CTBlipFillProperties blip = pic.addNewBlipFill();
                blip.addNewBlip().setEmbed(id);
                blip.addNewStretch().addNewFillRect();
                
                CTShapeProperties shprops = pic.addNewSpPr();
                CTTransform2D xfrm = shprops.addNewXfrm();
                CTPoint2D off = xfrm.addNewOff();
                off.setX(0);
                off.setY(0);
                
                // The picture extent equals the anchor extent, both converted from twips to EMU.
                CTPositiveSize2D ext = xfrm.addNewExt();
                ext.setCx(twipsToEmu(w));
                ext.setCy(twipsToEmu(h));
                CTPresetGeometry2D geom = shprops.addNewPrstGeom();
                geom.addNewAvLst();
                geom.setPrst(STShapeType.RECT);
                
                picnode.appendChild(doc.importNode(pic.getDomNode(), true));
            }
            return ModelVisitorResult.CONTINUE;
        }
        
        /**
         * Adds the drawing with an anchor that sits behind the text, allows overlap and has no
         * wrapping. The horizontal position counts from the left margin when the image is
         * positioned relative in x, otherwise from the page. The vertical position counts from the
         * paragraph when the vertical anchor is relative, otherwise from the page. Offsets are EMU
         * values narrowed to int.
         */
        private CTAnchor produceAnchor(CTR r, Image image, int x, int y, int w, int h)
        {
            CTDrawing drawing = r.addNewDrawing();
            CTAnchor anchor = drawing.addNewAnchor();
            anchor.setSimplePos2(false);
            anchor.setRelativeHeight(100);
            anchor.setBehindDoc(true);
            anchor.setLocked(false);
            anchor.setLayoutInCell(true);
            anchor.setAllowOverlap(true);
            
            // Simple position, not used since simplePos is off
            CTPoint2D sp = anchor.addNewSimplePos();
            sp.setX(0);
            sp.setY(0);
            
            CTPosH hpos = anchor.addNewPositionH();
            if (image.isPositionRelativeX()) {
                hpos.setRelativeFrom(STRelFromH.LEFT_MARGIN);
                hpos.setPosOffset((int) twipsToEmu(x));
            } else {
                hpos.setRelativeFrom(STRelFromH.PAGE);
                hpos.setPosOffset((int) twipsToEmu(x));
            }
            
            CTPosV vpos = anchor.addNewPositionV();
            if (image.getVerticalAnchor().isRelative()) {
                vpos.setRelativeFrom(STRelFromV.PARAGRAPH);
                vpos.setPosOffset((int) twipsToEmu(y));
            } else {
                vpos.setRelativeFrom(STRelFromV.PAGE);
                vpos.setPosOffset((int) twipsToEmu(y));
            }
            
            // No text wrapping
            anchor.addNewWrapNone();
            
            CTPositiveSize2D size = anchor.addNewExtent();
            size.setCx(twipsToEmu(w));
            size.setCy(twipsToEmu(h));
            
            // docPr takes the next object id, and the caller's cNvPr takes the one after. The cast
            // holds because handleImageStart calls this only for bitmap data.
            CTNonVisualDrawingProps props = anchor.addNewDocPr();
            props.setId(++mObjectId);
            BitmapImageData data = (BitmapImageData) image.getImageData();
            props.setName(data.getName());
            props.setDescr(data.getName());
            CTNonVisualGraphicFrameProperties nvprops = anchor.addNewCNvGraphicFramePr();
            org.openxmlformats.schemas.drawingml.x2006.main.CTGraphicalObjectFrameLocking gl = nvprops
                .addNewGraphicFrameLocks();
            // Locking the aspect ratio keeps the fitted proportions if the picture is resized
            // later.
            gl.setNoChangeAspect(true);
            
            return anchor;
        }
        
        /**
         * Adds image bytes as a picture part of the builder's target: the main document for the
         * body builder, the header or footer part for HeaderBuilder.
         */
        abstract XWPFPictureData addNewPicture(InputStream data, String fileName) throws IOException;
        
        /**
         * Appends an empty paragraph at the end of the builder's target and returns its wrapper,
         * so the output order follows the order of visiting.
         */
        abstract XWPFParagraph addNewParagraph();
        
        /**
         * Multiplies Constants.twipsToPoint(value) by 20 and rounds, giving twentieths of a point,
         * the unit used for indents, spacing, tab positions, margins, frames and page sizes.
         */
        static long twipsToDxa(int value)
        {
            return Math.round(20.0 * Constants.twipsToPoint(value));
        }
        
        /**
         * Multiplies Constants.twipsToInch(value) by 914400, the number of EMU in an inch, and
         * rounds; it is used for drawing sizes and offsets.
         */
        static long twipsToEmu(int value)
        {
            return Math.round(914400.0 * Constants.twipsToInch(value));
        }
        
        /**
         * Adds a break run to mLastParagraph: a column break for COLUMN_BREAK, a page break for
         * every other value except NONE, and nothing for null or NONE. mLastParagraph must already
         * be set.
         */
        void produceBreak(BreakType breakBefore)
        {
            if (breakBefore != null) {
                if (BreakType.COLUMN_BREAK.equals(breakBefore)) {
                    XWPFRun r = mLastParagraph.createRun();
                    r.addBreak(org.apache.poi.xwpf.usermodel.BreakType.COLUMN);
                } else if (!BreakType.NONE.equals(breakBefore)) {
                    XWPFRun r = mLastParagraph.createRun();
                    r.addBreak(org.apache.poi.xwpf.usermodel.BreakType.PAGE);
                }
            }
        }
        
        /**
         * Writes paragraph properties, either for a real paragraph or, with paragraph null, for a
         * style definition. Each property goes through setParagraphProperty, so a paragraph writes
         * only the values that differ from its style, and a style only those that differ from the
         * defaults. Bullets are handled only for real paragraphs: a numbering instance is found or
         * made for the paragraph's bullet properties and referenced together with the bullet
         * level.
         */
        void applyParagraphProperties(Paragraph paragraph, ParagraphStyle style, Object firstLineIndent, CTPPr ppr)
        {
            setParagraphProperty(paragraph, style, ParagraphAlign.ALIGN_LEFT, ALIGN_PROPERTY, ppr,
                new ParagraphAlignSetter(), null);
            setParagraphProperty(paragraph, style, 0, "INDENT_LEFT", ppr,
                new LeftIndentSetter(), null);
            setParagraphProperty(paragraph, style, 0, "INDENT_RIGHT", ppr,
                new RightIndentSetter(), null);
            // The default passed here is a left indent, so a style whose first-line indent equals
            // its left indent writes no first-line value. FirstIndentSetter then subtracts
            // firstLineIndent to turn the absolute first-line position into a first-line or
            // hanging offset.
            setParagraphProperty(paragraph, style,
                paragraph == null ? style.getPropertyValue("INDENT_LEFT")
                    : paragraph.getLeftIndent(), "INDENT_FIRST", ppr,
                new FirstIndentSetter(), firstLineIndent);
            setParagraphProperty(paragraph, style, 0, "SPACE_AFTER", ppr,
                new SpaceAfterSetter(), null);
            setParagraphProperty(paragraph, style, 0, "SPACE_BEFORE", ppr,
                new SpaceBeforeSetter(), null);
            setParagraphProperty(paragraph, style, 0, "BIND_LINES", ppr,
                new BindLinesSetter(), null);
            setParagraphProperty(paragraph, style, 0, "BIND_WITH_NEXT", ppr,
                new BindNextSetter(), null);
            setParagraphProperty(paragraph, style, 0, TABS_PROPERTY, ppr, new TabsSetter(), null);
            // Line spacing defaults to 1.2, so a paragraph whose computed ratio is exactly 1.2
            // writes nothing. Style definitions never write it, because setParagraphProperty uses
            // the default as their value.
            setParagraphProperty(paragraph, style, 1.2, LINESPACING_PROPERTY, ppr, new LineSpacingSetter(), null);
            if (paragraph != null) {
                // The section's top line distance becomes the space before of the first paragraph
                // in the section that has a positive distance, and may overwrite the space before
                // written just above.
                if (!mTopLineApplied) {
                    Integer topLineDistance = paragraph.getTopLineDistance();
                    if (topLineDistance != null && topLineDistance.intValue() > 0) {
                        setParagraphProperty(paragraph, style, 0, "TOP_LINE_DISTANCE", ppr,
                            new SpaceBeforeSetter(), null);
                        mTopLineApplied = true;
                    }
                }
                
                BulletType bulletType = paragraph.getBulletType();
                if (!BulletType.NONE.equals(bulletType)) {
                    BigInteger numberingId;
                    int level = paragraph.getBulletLevel();
                    
                    // Determine unique bullet properties
                    BulletPropertySet bulletProps = new BulletPropertySet(paragraph);
                    // Equal bullet property sets reuse the numbering instance made for the first
                    // of them, which keeps their numbers running in one list.
                    numberingId = mDefinedNumberings.get(bulletProps);
                    if (numberingId == null) {
                        XWPFAbstractNum an;
                        
                        // Find next unused abstract numbering ID
                        int anumIdx = 0;
                        // Walks abstract numbering ids from 0. The first unused id gets a new
                        // hybrid multilevel definition holding this level. If an existing
                        // definition lacks this level first, the level is added to it, and the
                        // definition is removed and added again under the same id. Example:
                        // definition 0 has level 0 only; a new bullet set at level 1 extends
                        // definition 0, while a new set at level 0 moves on to id 1 and creates
                        // it.
                        while (true) {
                            an = mNumbering.getAbstractNum(BigInteger.valueOf(anumIdx));
                            if (an == null) {
                                CTAbstractNum ctANum = CTAbstractNum.Factory.newInstance();
                                CTMultiLevelType type = ctANum.addNewMultiLevelType();
                                type.setVal(STMultiLevelType.HYBRID_MULTILEVEL);
                                ctANum.setAbstractNumId(BigInteger.valueOf(anumIdx));
                                defineNumbering(bulletType, level, paragraph, ctANum);
                                an = new XWPFAbstractNum(ctANum, mNumbering);
                                mNumbering.addAbstractNum(an);
                                break;
                            }
                            
                            CTAbstractNum ctANum = an.getAbstractNum();
                            List<CTLvl> levels = ctANum.getLvlList();
                            // Has the current bullet level been applied yet?
                            boolean found = false;
                            for (int i = 0; i < levels.size(); i++) {
                                if (levels.get(i).getIlvl().intValue() == level) {
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) {
                                defineNumbering(bulletType, level, paragraph, ctANum);
                                mNumbering.removeAbstractNum(BigInteger.valueOf(anumIdx));
                                mNumbering.addAbstractNum(an);
                                break;
                            }
                            anumIdx++;
                        }
                        
                        // Find next unused numbering ID
                        int numIdx = 1;
                        // Numbering instance ids start at 1. The first free one is bound to the
                        // abstract id chosen above, so each new bullet set gets its own instance
                        // even when it shares an abstract definition.
                        while (true) {
                            XWPFNum num = mNumbering.getNum(BigInteger.valueOf(numIdx));
                            if (num == null) {
                                CTNum ctNum = CTNum.Factory.newInstance();
                                CTDecimalNumber i = ctNum.addNewAbstractNumId();
                                i.setVal(BigInteger.valueOf(anumIdx));
                                ctNum.setNumId(BigInteger.valueOf(numIdx));
                                num = new XWPFNum(ctNum, mNumbering);
                                mNumbering.addNum(num);
                                numberingId = BigInteger.valueOf(numIdx);
                                break;
                            }
                            numIdx++;
                        }
                        
                        // Save number ID for further lists
                        mDefinedNumberings.put(bulletProps, numberingId);
                    }
                    
                    // Every bulleted paragraph references its instance and level directly, whether
                    // the instance is new or reused.
                    CTNumPr numPr = ppr.addNewNumPr();
                    numPr.addNewIlvl().setVal(BigInteger.valueOf(level));
                    numPr.addNewNumId().setVal(numberingId);
                }
            }
        }
        
        /**
         * Adds one level to an abstract numbering: its format, its start value and a level text
         * built from prefix, type-specific part and postfix. Numbered types insert %n with n =
         * level + 1, the marker for that level's number, so level 0 decimal with postfix "."
         * yields "%1."; the bullet types insert the bullet character or a dash. Any other type
         * leaves the format unset and the text made of prefix and postfix only.
         */
        private void defineNumbering(BulletType bulletType, int level, Paragraph paragraph, CTAbstractNum result)
        {
            CTLvl lvl = result.addNewLvl();
            lvl.setIlvl(BigInteger.valueOf(level));
            
            // Set bullet format
            CTNumFmt fmt = lvl.addNewNumFmt();
            StringBuffer bulletText = new StringBuffer();
            String prefix = paragraph.getBulletPrefix();
            if (prefix != null) {
                bulletText.append(prefix);
            }
            switch (bulletType.getIdent()) {
                case 1:
                    fmt.setVal(STNumberFormat.BULLET);
                    Character c = paragraph.getBulletChar();
                    if (c != null) {
                        bulletText.append(c.charValue());
                    }
                    break;
                case 2:
                    fmt.setVal(STNumberFormat.DECIMAL);
                    bulletText.append("%");
                    bulletText.append(level + 1);
                    break;
                case 3:
                    fmt.setVal(STNumberFormat.LOWER_LETTER);
                    bulletText.append("%");
                    bulletText.append(level + 1);
                    break;
                case 4:
                    fmt.setVal(STNumberFormat.UPPER_ROMAN);
                    bulletText.append("%");
                    bulletText.append(level + 1);
                    break;
                case 5:
                    fmt.setVal(STNumberFormat.LOWER_ROMAN);
                    bulletText.append("%");
                    bulletText.append(level + 1);
                    break;
                case 7:
                    fmt.setVal(STNumberFormat.BULLET);
                    bulletText.append("-");
                    break;
                default:
                    break;
            }
            
            // Set start value
            Integer initial = paragraph.getBulletNumberValue();
            // The start value falls back to 1 when the paragraph gives none.
            if (initial == null) {
                initial = 1;
            }
            lvl.addNewStart().setVal(BigInteger.valueOf(initial));
            
            // Set bullet postfix
            String suffix = paragraph.getBulletPostfix();
            if (suffix != null) {
                bulletText.append(suffix);
            }
            lvl.addNewLvlText().setVal(bulletText.toString());
        }
        
        /**
         * Writes one property value into the paragraph properties; only the indent setters use
         * additionalInfo.
         */
        private static interface ParagraphPropertySetter
        {
            public void setProperty(CTPPr p, Object value, Object additionalInfo);
        }
        
        /**
         * Maps the model's alignment value to a justification; any value not listed falls back to
         * left.
         */
        private static class ParagraphAlignSetter implements ParagraphPropertySetter
        {
            public void setProperty(CTPPr p, Object value, Object ignored)
            {
                ParagraphAlign align = (ParagraphAlign) value;
                CTJc jc = p.isSetJc() ? p.getJc() : p.addNewJc();
                switch (align.value()) {
                    case 1:
                        jc.setVal(STJc.LEFT);
                        break;
                    case 3:
                        jc.setVal(STJc.RIGHT);
                        break;
                    case 4:
                        jc.setVal(STJc.CENTER);
                        break;
                    case 2:
                        jc.setVal(STJc.BOTH);
                        break;
                    default:
                        jc.setVal(STJc.LEFT);
                        break;
                }
            }
        }
        
        /**
         * Base for properties stored in twips: the value and the extra info are both converted to
         * dxa, with null counting as 0, before the subclass writes them. Values must be Integer or
         * null.
         */
        private static abstract class ParagraphIndentSetter implements ParagraphPropertySetter
        {
            private long toDxa(Object value)
            {
                int twips = value == null ? 0 : ((Integer) value).intValue();
                return twipsToDxa(twips);
            }
            
            /**
             * {@inheritDoc}
             *
             * @see de.dorrevia.mtext.convert.xwpf.XWPFWriter.AbstractBuilder.ParagraphPropertySetter#setProperty(org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPr,
             *      java.lang.Object, java.lang.Object)
             */
            public void setProperty(CTPPr p, Object value, Object additionalInfo)
            {
                long dxa = toDxa(value);
                long dxaAdditional = toDxa(additionalInfo);
                setValue(p, dxa, dxaAdditional);
            }
            
            abstract void setValue(CTPPr p, long dxa, long additional);
        }
        
        /**
         * Sets the left indent, reusing an existing ind element so that other indent attributes
         * already on it survive.
         */
        private static class LeftIndentSetter extends ParagraphIndentSetter
        {
            /**
             * {@inheritDoc}
             *
             * @see de.dorrevia.mtext.convert.xwpf.XWPFWriter.AbstractBuilder.ParagraphIndentSetter#setValue(org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPr,
             *      long, long)
             */
            @Override
            void setValue(CTPPr p, long dxa, long additional)
            {
                CTInd ind = p.isSetInd() ? p.getInd() : p.addNewInd();
                ind.setLeft(BigInteger.valueOf(dxa));
            }
        }
        
        /**
         * Sets the right indent on the shared ind element, like LeftIndentSetter.
         */
        private static class RightIndentSetter extends ParagraphIndentSetter
        {
            /**
             * {@inheritDoc}
             *
             * @see de.dorrevia.mtext.convert.xwpf.XWPFWriter.AbstractBuilder.ParagraphIndentSetter#setValue(org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPr,
             *      long, long)
             */
            @Override
            void setValue(CTPPr p, long dxa, long additional)
            {
                CTInd ind = p.isSetInd() ? p.getInd() : p.addNewInd();
                ind.setRight(BigInteger.valueOf(dxa));
            }
        }
        
        private static class FirstIndentSetter extends ParagraphIndentSetter
        {
            /**
             * {@inheritDoc}
             *
             * @see de.dorrevia.mtext.convert.xwpf.XWPFWriter.AbstractBuilder.ParagraphIndentSetter#setValue(org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPr,
             *      long, long)
             */
            @Override
            void setValue(CTPPr p, long dxa, long additional)
            {
                long ind = dxa - additional;
                CTInd ci = p.isSetInd() ? p.getInd() : p.addNewInd();
                if (ind > 0) {
                    ci.setFirstLine(BigInteger.valueOf(ind));
                } else if (ind < 0) {
                    ci.setHanging(BigInteger.valueOf(-ind));
                }
            }
        }
        
        /**
         * Space before in dxa. The section's top line distance also goes through this setter, and
         * then overwrites the value on the same spacing element.
         */
        private static class SpaceBeforeSetter extends ParagraphIndentSetter
        {
            /**
             * {@inheritDoc}
             *
             * @see de.dorrevia.mtext.convert.xwpf.XWPFWriter.AbstractBuilder.ParagraphIndentSetter#setValue(org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPr,
             *      long, long)
             */
            @Override
            void setValue(CTPPr p, long dxa, long additional)
            {
                CTSpacing sp = p.isSetSpacing() ? p.getSpacing() : p.addNewSpacing();
                sp.setBefore(BigInteger.valueOf(dxa));
            }
        }
        
        /**
         * Space after in dxa, on the spacing element shared with space before and line spacing.
         */
        private static class SpaceAfterSetter extends ParagraphIndentSetter
        {
            /**
             * {@inheritDoc}
             *
             * @see de.dorrevia.mtext.convert.xwpf.XWPFWriter.AbstractBuilder.ParagraphIndentSetter#setValue(org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPr,
             *      long, long)
             */
            @Override
            void setValue(CTPPr p, long dxa, long additional)
            {
                CTSpacing sp = p.isSetSpacing() ? p.getSpacing() : p.addNewSpacing();
                sp.setAfter(BigInteger.valueOf(dxa));
            }
        }
        
        /**
         * Writes keepLines only when the value is Boolean.TRUE; false or null add nothing.
         */
        private static class BindLinesSetter implements ParagraphPropertySetter
        {
            public void setProperty(CTPPr p, Object value, Object ignored)
            {
                if (Boolean.TRUE.equals(value)) {
                    CTOnOff onOff = p.addNewKeepLines();
                    onOff.setVal(STOnOff.TRUE);
                }
            }
        }
        
        /**
         * Writes keepNext only when the value is Boolean.TRUE; false or null add nothing.
         */
        private static class BindNextSetter implements ParagraphPropertySetter
        {
            public void setProperty(CTPPr p, Object value, Object ignored)
            {
                if (Boolean.TRUE.equals(value)) {
                    CTOnOff onOff = p.addNewKeepNext();
                    onOff.setVal(STOnOff.TRUE);
                }
            }
        }
        
        /**
         * Writes auto line spacing in 240ths of a line: 1.2 becomes 288 and 1.5 becomes 360. The
         * value must be a Double.
         */
        private static class LineSpacingSetter implements ParagraphPropertySetter
        {
            public void setProperty(CTPPr p, Object value, Object ignored)
            {
                double spacing = ((Double) value).doubleValue();
                CTSpacing psp = p.getSpacing();
                if (psp == null) {
                    psp = p.addNewSpacing();
                }
                psp.setLine(BigInteger.valueOf(Math.round(spacing * 240)));
                psp.setLineRule(STLineSpacingRule.AUTO);
            }
        }
        
        /**
         * Adds a tabs element with one stop per TabStop, its position in dxa and its alignment
         * taken from the stop's type id; ids other than the four handled leave the alignment
         * unset. A null or empty list adds no tabs element.
         */
        private static class TabsSetter implements ParagraphPropertySetter
        {
            public void setProperty(CTPPr p, Object value, Object ignored)
            {
                List<TabStop> tabs = (List) value;
                if (value == null || tabs.size() == 0) {
                    return;
                }
                CTTabs ctTabs = p.addNewTabs();
                for (int i = 0; i < tabs.size(); i++) {
                    TabStop tab = tabs.get(i);
                    CTTabStop ts = ctTabs.addNewTab();
                    ts.setPos(BigInteger.valueOf(twipsToDxa(tab.getPosition())));
                    switch (tab.getType().getId()) {
                        case 4:
                            ts.setVal(STTabJc.DECIMAL);
                            break;
                        case 1:
                            ts.setVal(STTabJc.LEFT);
                            break;
                        case 2:
                            ts.setVal(STTabJc.RIGHT);
                            break;
                        case 3:
                            ts.setVal(STTabJc.CENTER);
                    }
                }
            }
        }
        
        /**
         * Looks up the value and the reference it is compared with, and calls the setter only when
         * they differ. With paragraph null, the style's value is compared with defaultValue. With
         * a paragraph, its value is compared with the style's, or with defaultValue when there is
         * no style or the style's value is null. Example: a centred paragraph under a centred
         * style writes no jc, while a centred paragraph under a left-aligned style writes center.
         * If reference and default are both null, the setter is called.
         */
        private void setParagraphProperty(Paragraph paragraph, ParagraphStyle style, Object defaultValue,
            String propertyName, CTPPr p, ParagraphPropertySetter setter, Object additionalInfo)
        {
            Object styleValue;
            Object value;
            
            if (paragraph == null) {
                styleValue = null;
                // Use style
                if (ALIGN_PROPERTY.equals(propertyName)) {
                    value = style.getAlign();
                } else if (LINESPACING_PROPERTY.equals(propertyName)) {
                    value = defaultValue;
                } else if (TABS_PROPERTY.equals(propertyName)) {
                    value = style.getTabStops();
                } else {
                    value = style.getPropertyValue(propertyName);
                }
            } else {
                if (ALIGN_PROPERTY.equals(propertyName)) {
                    value = paragraph.getAlign();
                    styleValue = style == null ? defaultValue : style.getAlign();
                } else if (LINESPACING_PROPERTY.equals(propertyName)) {
                    // Line spacing is taken as the ratio of the font's line spacing to its point
                    // size expressed in twips.
                    FontData f = paragraph.getElementFont();
                    value = f.getLineSpacing() / Constants.pointToTwips(f.getPointSize());
                    styleValue = defaultValue;
                } else if (TABS_PROPERTY.equals(propertyName)) {
                    value = paragraph.getTabStops();
                    styleValue = style == null ? defaultValue : style.getTabStops();
                } else {
                    value = paragraph.getPropertyValue(propertyName);
                    styleValue = style == null ? defaultValue : style.getPropertyValue(propertyName);
                }
            }
            if (styleValue == null) {
                styleValue = defaultValue;
            }
            if (styleValue == null || !styleValue.equals(value)) {
                setter.setProperty(p, value, additionalInfo);
            }
        }
        
        /**
         * Flushes the buffered text as one run in font, writing only the font attributes that
         * differ from the style's default font, or from a fixed derivation of the document default
         * font when the style has none. Tabs and carriage returns split the text inside that run:
         * "a\tb\rc" yields text a, a tab, text b, a text-wrapping break and text c. The buffer is
         * emptied afterwards; an empty buffer does nothing.
         */
        private void produceRun(Document document, ParagraphStyle style, XWPFParagraph p, FontData font,
            StringBuilder text)
        {
            if (text.length() > 0) {
                FontData defaultFont = null;
                if (style != null) {
                    defaultFont = (FontData) style.getPropertyValue("DEFAULT_FONT");
                }
                if (defaultFont == null) {
                    defaultFont = document.getDefaultFont().getModified("Arial", "Arial", "Arial", 10d, 0, 0,
                        Color.BLACK, null, 0, 0, null, null);
                }
                
                int start = 0;
                XWPFRun r = p.createRun();
                // Produce text runs in between special characters for breaks and tabs
                for (int i = 0; i < text.length(); i++) {
                    char c = text.charAt(i);
                    switch (c) {
                        case '\t':
                            if (i > start) {
                                produceText(r, text.substring(start, i));
                            }
                            r.getCTR().addNewTab();
                            start = i + 1;
                            break;
                        case '\r':
                            if (i > start) {
                                produceText(r, text.substring(start, i));
                            }
                            CTBr br = r.getCTR().addNewBr();
                            br.setType(STBrType.TEXT_WRAPPING);
                            start = i + 1;
                            break;
                        default:
                            break;
                    }
                }
                if (text.length() > start) {
                    produceText(r, text.substring(start));
                }
                applyFont(font, defaultFont, r.getCTR().addNewRPr());
                text.setLength(0);
            }
        }
        
        /**
         * Preserving space keeps leading, trailing and repeated blanks that XML whitespace
         * handling would otherwise drop.
         */
        private void produceText(XWPFRun r, String text)
        {
            CTText t = r.getCTR().addNewT();
            t.setStringValue(text);
            t.setSpace(SpaceAttribute.Space.PRESERVE);
        }
        
        /**
         * With no parent font, writes a full set of run properties: the styles that are on, the
         * colour when not black, the size in half points (10.5 pt gives 21) and the family for
         * ASCII and high-ANSI text. With a parent, writes only what differs from it, explicit off
         * values included, so a plain run under a bold default gets bold set off.
         */
        void applyFont(FontData font, FontData parentFont, CTRPr r)
        {
            if (parentFont == null) {
                if (font.isBold()) {
                    r.addNewB().setVal(STOnOff.TRUE);
                }
                if (font.isItalic()) {
                    r.addNewI().setVal(STOnOff.TRUE);
                }
                if (font.isUnderlined()) {
                    r.addNewU().setVal(STUnderline.SINGLE);
                }
                if (font.isStrikeout()) {
                    r.addNewStrike().setVal(STOnOff.TRUE);
                }
                
                if (font.isSubscript()) {
                    r.addNewVertAlign().setVal(STVerticalAlignRun.SUBSCRIPT);
                }
                if (font.isSuperscript()) {
                    r.addNewVertAlign().setVal(STVerticalAlignRun.SUPERSCRIPT);
                }
                
                if (!font.getColor().equals(Color.BLACK)) {
                    Color clr = font.getColor();
                    // The colour is written as three bytes: red, green and blue.
                    r.addNewColor().setVal(new byte[] { (byte) clr.r(), (byte) clr.g(), (byte) clr.b() });
                }
                r.addNewSz().setVal(BigInteger.valueOf(Math.round(2.0 * font.getPointSize())));
                CTFonts fonts = r.addNewRFonts();
                fonts.setAscii(font.getFontFamily());
                fonts.setHAnsi(font.getFontFamily());
            } else if (!parentFont.equals(font, true)) {
                if (font.isBold() != parentFont.isBold()) {
                    r.addNewB().setVal(font.isBold() ? STOnOff.TRUE : STOnOff.FALSE);
                }
                if (font.isItalic() != parentFont.isItalic()) {
                    r.addNewI().setVal(font.isItalic() ? STOnOff.TRUE : STOnOff.FALSE);
                }
                if (font.isStrikeout() != parentFont.isStrikeout()) {
                    r.addNewStrike().setVal(font.isStrikeout() ? STOnOff.TRUE : STOnOff.FALSE);
                }
                if (font.isUnderlined() != parentFont.isUnderlined()) {
                    r.addNewU().setVal(font.isUnderlined() ? STUnderline.SINGLE : STUnderline.NONE);
                }
                
                if (font.isSuperscript() != parentFont.isSuperscript()) {
                    r.addNewVertAlign().setVal(
                        font.isSuperscript() ? STVerticalAlignRun.SUPERSCRIPT
                            : (font.isSubscript() ? STVerticalAlignRun.SUBSCRIPT : STVerticalAlignRun.BASELINE));
                }
                if (font.isSubscript() != parentFont.isSubscript()) {
                    r.addNewVertAlign().setVal(
                        font.isSubscript() ? STVerticalAlignRun.SUBSCRIPT : (font.isSuperscript()
                            ? STVerticalAlignRun.SUPERSCRIPT : STVerticalAlignRun.BASELINE));
                }
                if (font.getPointSize() != parentFont.getPointSize()) {
                    r.addNewSz().setVal(BigInteger.valueOf(Math.round(2.0 * font.getPointSize())));
                }
                if (!font.getColor().equals(parentFont.getColor())) {
                    Color clr = font.getColor();
                    r.addNewColor().setVal(new byte[] { (byte) clr.r(), (byte) clr.g(), (byte) clr.b() });
                }
                if (!font.getFontFamily().equals(parentFont.getFontFamily())) {
                    CTFonts fonts = r.addNewRFonts();
                    fonts.setAscii(font.getFontFamily());
                    fonts.setHAnsi(font.getFontFamily());
                }
            }
        }
        
        /**
         * Totals for this builder only; applyDocumentProperties reads them once the visit has
         * ended.
         */
        public int getCharCount()
        {
            return mCharCount;
        }
        
        public int getBlankCount()
        {
            return mBlankCount;
        }
        
        public XWPFNumbering getNumbering()
        {
            return mNumbering;
        }
    }
    
    /**
     * Builder for the main body. It defines styles at document start, tracks text-frame sections,
     * creates header and footer parts and writes section properties at each section end, and fills
     * the document properties at the end. Headers and footers are built by their own HeaderBuilder
     * and remembered by relationship id, so a PageHeader or PageFooter shared by several sections
     * becomes one part.
     */
    private static class DocumentBuilder extends AbstractBuilder
    {
        private static final String COMPANY = "Example Vendor";
        private static final String APP_NAME = "M/TEXT";
        /**
         * Used only when the package carries no implementation version.
         */
        private static final String DEFAULT_IMPLEMENTATION_VERSION = "6.3";
        private final XWPFDocumentEx mResult;
        /**
         * Section currently open as a text frame; while it is set, every paragraph written gets
         * frame properties. It is cleared when that section ends.
         */
        private DocumentSection mCurrentTextFrame;
        /**
         * Relationship id of the part created for each header or footer object; the map also tells
         * whether a part exists yet.
         */
        private Map<PageHeader, String> mPageHeaders = new HashMap<PageHeader, String>();
        private Map<PageFooter, String> mPageFooters = new HashMap<PageFooter, String>();
        /**
         * True until a section containing text has ended. While it is true, findHeaders offers
         * first-page headers; after that, only a section restarting its page numbering at 1 gets
         * them.
         */
        private boolean mFirstTextSection = true;
        
        /**
         * Creates a new builder.
         *
         * @param result The target document used for the result.
         */
        public DocumentBuilder(XWPFDocumentEx result)
        {
            super(result.getNumbering());
            mResult = result;
        }
        
        /**
         * Writes the document defaults in full from the document's default font, then one style
         * entry per paragraph style. It runs at document start, before any paragraph, so the
         * styles exist when paragraphs name them.
         */
        private void defineStyles(Document document) throws IOException
        {
            try {
                CTStyles styles = mResult.getStyle();
                CTDocDefaults docDefaults = styles.addNewDocDefaults();
                CTRPrDefault rprDefaults = docDefaults.addNewRPrDefault();
                CTRPr rpr = rprDefaults.addNewRPr();
                applyFont(document.getDefaultFont(), null, rpr);
                rprDefaults.setRPr(rpr);
                docDefaults.setRPrDefault(rprDefaults);
                styles.setDocDefaults(docDefaults);
                
                Iterator<ParagraphStyle> it = document.getStyles();
                while (it.hasNext()) {
                    defineStyle(document, it.next(), styles);
                }
            } catch (XmlException e) {
                Debug.reportException("Error defining styles", e);
                throw new IOException(e.getMessage());
            }
        }
        
        /**
         * The style id is the model name, and the visible name is the display name when one
         * exists. The font is written as differences from a derivation of the document default
         * font, and the paragraph properties as differences from the defaults by passing a null
         * paragraph. mCurrentTextFrame is still null at this point, so no frame properties reach
         * the styles.
         */
        private void defineStyle(Document document, ParagraphStyle style, CTStyles styles) throws IOException
        {
            CTStyle s = styles.addNewStyle();
            StyleDisplayInfo styleInfo = document.getStyleDisplayInfo(style.getName());
            String styleName = style.getName();
            
            if (styleInfo != null) {
                styleName = styleInfo.getDisplayName();
            }
            s.addNewName().setVal(styleName);
            s.setStyleId(style.getName());
            if (style.isBuiltIn()) {
                s.setDefault(STOnOff.TRUE);
            }
            FontData font = (FontData) style.getPropertyValue("DEFAULT_FONT");
            FontData defaultFont = document.getDefaultFont().getModified("Arial", "Arial", "Arial", 10d, 0, 0,
                Color.BLACK, null, 0, 0, null, null);
            if (font != null) {
                applyFont(font, defaultFont, s.addNewRPr());
            }
            
            CTPPr ppr = s.addNewPPr();
            applyParagraphProperties(null, style, style.getPropertyValue("INDENT_LEFT"), ppr);
            mResult.getStyles().addStyle(new XWPFStyle(s));
        }
        
        /**
         * {@inheritDoc}
         * 
         * @see de.dorrevia.mtext.editor.model.AbstractModelVisitor#handleDocumentStart(de.dorrevia.mtext.editor.model.Document)
         */
        @Override
        public ModelVisitorResult handleDocumentStart(Document document) throws ModelVisitorException
        {
            try {
                defineStyles(document);
            } catch (IOException e) {
                throw new ModelVisitorException(e);
            }
            return super.handleDocumentStart(document);
        }
        
        /**
         * {@inheritDoc}
         *
         * @see de.dorrevia.mtext.editor.model.AbstractModelVisitor#handleDocumentEnd(de.dorrevia.mtext.editor.model.Document,
         *      de.dorrevia.mtext.editor.model.ModelVisitorResult)
         */
        @Override
        public ModelVisitorResult handleDocumentEnd(Document document, ModelVisitorResult currentResult)
            throws ModelVisitorException
        {
            // Properties are set after the visit, so the character counts cover the whole body.
            applyDocumentProperties(document);
            return super.handleDocumentEnd(document, currentResult);
        }
        
        /**
         * Fills the core, custom and extended properties: creator, creation time now, description,
         * revision 1 and title; every user-defined property as a custom property; application,
         * trimmed version, company and character counts. The page, line, word and editing-time
         * counts are written as zero.
         */
        private void applyDocumentProperties(Document document)
        {
            POIXMLProperties props = mResult.getProperties();
            POIXMLProperties.CoreProperties core = props.getCoreProperties();
            core.setCreator(document.getDocumentUser().getPresentationName());
            core.setCreated(new Nullable<Date>(new Date()));
            core.setDescription(document.getDescription());
            core.setRevision("1");
            core.setTitle(document.getName().getFullName());
            
            Properties udp = document.getDocumentMetadata().getUserDefinedProperties();
            if (udp != null && !udp.isEmpty()) {
                POIXMLProperties.CustomProperties custom = props.getCustomProperties();
                for (Iterator keys = udp.keySet().iterator(); keys.hasNext();) {
                    String key = (String) keys.next();
                    String value = udp.getProperty(key);
                    custom.addProperty(key, value);
                }
            }
            POIXMLProperties.ExtendedProperties extended = props.getExtendedProperties();
            CTProperties ex = extended.getUnderlyingProperties();
            ex.setApplication(APP_NAME);
            // The implementation version from the package manifest is preferred when present.
            String implementationVersion = getClass().getPackage().getImplementationVersion();
            if (implementationVersion == null) {
                implementationVersion = DEFAULT_IMPLEMENTATION_VERSION;
            }
            // Keeps the version up to its second dot, so "6.3.1" becomes "6.3".
            int secondDot = implementationVersion.indexOf('.', implementationVersion.indexOf('.') + 1);
            if (secondDot > 0) {
                implementationVersion = implementationVersion.substring(0, secondDot);
            }
            
            ex.setAppVersion(implementationVersion);
            ex.setCompany(COMPANY);
            ex.setCharacters(getCharCount());
            ex.setCharactersWithSpaces(getCharCount() + getBlankCount());
            ex.setPages(0);
            ex.setLines(0);
            ex.setWords(0);
            ex.setTotalTime(0);
        }
        
        /**
         * {@inheritDoc}
         *
         * @see de.dorrevia.mtext.editor.model.AbstractModelVisitor#handleDocumentSectionStart(de.dorrevia.mtext.editor.model.DocumentSection)
         */
        @Override
        public ModelVisitorResult handleDocumentSectionStart(DocumentSection element) throws ModelVisitorException
        {
            // Text frames are sections too, so the parent's reset of the pending break and the
            // top-line flag applies to them as well.
            if (element.isTextFrame()) {
                mCurrentTextFrame = element;
            }
            return super.handleDocumentSectionStart(element);
        }
        
        /**
         * Adds a frame to the paragraph properties while inside a text-frame section: auto height,
         * no wrap, position in dxa, and a width only when it is positive. Relative horizontal
         * anchors count from the text and absolute ones from the page. Both absolute vertical
         * anchors count from the page and relative ones from the text; any other vertical anchor
         * leaves it unset.
         */
        private void applyTextFrameProperties(CTPPr p)
        {
            if (mCurrentTextFrame != null) {
                CTFramePr frame = p.addNewFramePr();
                frame.setHRule(STHeightRule.AUTO);
                Anchor anchor = mCurrentTextFrame.getTextFrameAnchor();
                
                switch (anchor.getHorizontal()) {
                    case RELATIVE:
                        frame.setHAnchor(STHAnchor.TEXT);
                        break;
                    case ABSOLUTE:
                        frame.setHAnchor(STHAnchor.PAGE);
                        break;
                    default:
                        break;
                }
                
                switch (anchor.getVertical()) {
                    case ABSOLUTE_BASELINE:
                    case ABSOLUTE:
                        frame.setVAnchor(STVAnchor.PAGE);
                        break;
                    case RELATIVE:
                        frame.setVAnchor(STVAnchor.TEXT);
                        break;
                    default:
                        // other vertical anchors are not mapped
                        break;
                }
                
                Point framePos = mCurrentTextFrame.getTextFramePosition();
                frame.setX(BigInteger.valueOf(twipsToDxa(framePos.getX())));
                frame.setY(BigInteger.valueOf(twipsToDxa(framePos.getY())));
                frame.setWrap(STWrap.NONE);
                
                Integer frameWidth = mCurrentTextFrame.getTextFrameWidth();
                if (frameWidth != null && frameWidth.intValue() > 0) {
                    frame.setW(BigInteger.valueOf(twipsToDxa(frameWidth)));
                }
            }
        }
        
        /**
         * {@inheritDoc}
         * 
         * @see de.dorrevia.mtext.convert.xwpf.XWPFWriter.AbstractBuilder#applyParagraphProperties(de.dorrevia.mtext.editor.model.Paragraph,
         *      de.dorrevia.mtext.editor.model.ParagraphStyle, java.lang.Object,
         *      org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPr)
         */
        @Override
        void applyParagraphProperties(Paragraph paragraph, ParagraphStyle style, Object firstLineIndent, CTPPr ppr)
        {
            // Frame properties follow the regular ones, so the frame element is added after them.
            super.applyParagraphProperties(paragraph, style, firstLineIndent, ppr);
            applyTextFrameProperties(ppr);
        }
        
        /**
         * Ends a section. For a text frame it only clears the frame. Any other section gets any
         * missing header and footer parts created, with even-page ones turning on the odd/even
         * setting. Its properties are attached to the body for the last section, otherwise to its
         * last paragraph; a section that is not last and has no paragraph gets none.
         * mLastParagraph is cleared, so the next section starts without one.
         */
        public ModelVisitorResult handleDocumentSectionEnd(DocumentSection section, ModelVisitorResult currentResult)
            throws ModelVisitorException
        {
            if (section.isTextFrame()) {
                mCurrentTextFrame = null;
                return ModelVisitorResult.CONTINUE;
            }
            
            HeaderFooterInfo[] pageHeader = findHeaders(section, DocumentSectionProperty.HEADER, mFirstTextSection);
            for (HeaderFooterInfo h : pageHeader) {
                if (HeaderFooterType.EVEN.equals(h.getType())) {
                    mResult.useOddEvenHeaders();
                }
                // containsKey keeps a header shared between sections, or the shared empty one,
                // from being created twice.
                if (!mPageHeaders.containsKey(h.getValue())) {
                    try {
                        createHeader((PageHeader) h.getValue());
                    } catch (ConversionException e) {
                        throw new ModelVisitorException(e);
                    }
                }
            }
            HeaderFooterInfo[] pageFooter = findHeaders(section, DocumentSectionProperty.FOOTER, mFirstTextSection);
            for (HeaderFooterInfo h : pageFooter) {
                if (HeaderFooterType.EVEN.equals(h.getType())) {
                    mResult.useOddEvenHeaders();
                }
                if (!mPageFooters.containsKey(h.getValue())) {
                    try {
                        createFooter((PageFooter) h.getValue());
                    } catch (ConversionException e) {
                        throw new ModelVisitorException(e);
                    }
                }
            }
            
            Document document = section.getDocument();
            int idx = document.indexOf(section);
            CTSectPr sectPr = null;
            if (idx == document.getChildCount() - 1) {
                // The last section applies its properties to the document body
                sectPr = mResult.getDocument().getBody().addNewSectPr();
            } else if (mLastParagraph != null) {
                // Apply section properties to last paragraph of the section
                CTP ctp = mLastParagraph.getCTP();
                CTPPr pPr = ctp.getPPr();
                if (pPr == null) {
                    pPr = ctp.addNewPPr();
                }
                sectPr = pPr.addNewSectPr();
            }
            mLastParagraph = null;
            if (sectPr != null) {
                applySectionProperties(section, pageHeader, pageFooter, sectPr);
            }
            // Sections without text leave mFirstTextSection true, so a later section can still
            // take the first-page header.
            if (section.hasAnyText(section.getStartOffset(), section.getEndOffset(), 0)) {
                mFirstTextSection = false;
            }
            
            return ModelVisitorResult.CONTINUE;
        }
        
        /**
         * Creates a header part numbered one past the headers made so far and stores its
         * relationship id before filling it. Its content is built from the header's first instance
         * by a new HeaderBuilder that shares the document numbering; a failure in that visit
         * surfaces as a ConversionException.
         */
        private void createHeader(PageHeader pageHeader) throws ConversionException
        {
            int instanceNumber = mPageHeaders.size() + 1;
            XWPFHeader header = mResult.createHeader(instanceNumber);
            
            String refId = mResult.getRelationId(header);
            mPageHeaders.put(pageHeader, refId);
            CTHdrFtr instance = CTHdrFtr.Factory.newInstance();
            header.setHeaderFooter(instance);
            
            AbstractPageHeaderInstance hi = pageHeader.getFirstInstance();
            AbstractBuilder builder = new HeaderBuilder(getNumbering(), header, instance);
            if (hi != null) {
                VisitorHelper visitorHelper = new VisitorHelper();
                try {
                    visitorHelper.visitChildren(ModelVisitorResult.CONTINUE, hi, builder);
                } catch (ModelVisitorException e) {
                    throw new ConversionException("Error saving header", e);
                }
            } else {
                // An empty header still gets one paragraph
                builder.addNewParagraph();
            }
        }
        
        /**
         * Footer counterpart of createHeader, with its own numbering of parts.
         */
        private void createFooter(PageFooter pageFooter) throws ConversionException
        {
            int instanceNumber = mPageFooters.size() + 1;
            XWPFFooter footer = mResult.createFooter(instanceNumber);
            
            String refId = mResult.getRelationId(footer);
            mPageFooters.put(pageFooter, refId);
            CTHdrFtr instance = CTHdrFtr.Factory.newInstance();
            footer.setHeaderFooter(instance);
            
            AbstractPageHeaderInstance hi = pageFooter.getFirstInstance();
            AbstractBuilder builder = new HeaderBuilder(getNumbering(), footer, instance);
            if (hi != null) {
                VisitorHelper visitorHelper = new VisitorHelper();
                try {
                    visitorHelper.visitChildren(ModelVisitorResult.CONTINUE, hi, builder);
                } catch (ModelVisitorException e) {
                    throw new ConversionException("Error saving header", e);
                }
            } else {
                // An empty footer still gets one paragraph
                builder.addNewParagraph();
            }
        }
        
        /**
         * Writes margins, page size and orientation, columns, section type, the first-page flag
         * and the header and footer references. Sizes arrive in twips and are converted to dxa.
         */
        private void applySectionProperties(DocumentSection section, HeaderFooterInfo[] headers,
            HeaderFooterInfo[] footers, CTSectPr sectPr)
        {
            // Apply page margins
            CTPageMar margins = sectPr.addNewPgMar();
            margins.setLeft(BigInteger.valueOf(twipsToDxa(section.getLeftInset())));
            margins.setTop(BigInteger.valueOf(twipsToDxa(section.getTopInset())));
            margins.setRight(BigInteger.valueOf(twipsToDxa(section.getRightInset())));
            margins.setBottom(BigInteger.valueOf(twipsToDxa(section.getBottomInset())));
            
            // Apply page size
            CTPageSz pgsz = sectPr.addNewPgSz();
            int h = section.getPageSize().getHeight();
            int w = section.getPageSize().getWidth();
            
            // Landscape swaps height and width, and the orientation is then set whenever the
            // height is less than the width. Example: width 1000 and height 1400 with landscape
            // set give w 1400, h 1000 and landscape orientation.
            if (section.isLandscape()) {
                int x = h;
                h = w;
                w = x;
            }
            pgsz.setH(BigInteger.valueOf(twipsToDxa(h)));
            pgsz.setW(BigInteger.valueOf(twipsToDxa(w)));
            if (h < w) {
                pgsz.setOrient(STPageOrientation.LANDSCAPE);
            }
            
            // Apply columns
            int cols = section.getColumnCount();
            // Columns are written only when there is more than one. Equal widths need just the
            // count and one gap; unequal widths list every column, with the gap after each one but
            // the last.
            if (cols > 1) {
                CTColumns colDefs = sectPr.addNewCols();
                colDefs.setNum(BigInteger.valueOf(cols));
                if (!isEqualColumnWidth(section, cols)) {
                    colDefs.setEqualWidth(STOnOff.FALSE);
                    for (int i = 0; i < cols; i++) {
                        CTColumn col = colDefs.addNewCol();
                        int colW = section.getInnerColumnWidth(i);
                        col.setW(BigInteger.valueOf(twipsToDxa(colW)));
                        if (i + 1 < cols) {
                            int colGap = section.getColumnGap();
                            col.setSpace(BigInteger.valueOf(twipsToDxa(colGap)));
                        }
                    }
                } else {
                    colDefs.setEqualWidth(STOnOff.TRUE);
                    int colGap = section.getColumnGap();
                    colDefs.setSpace(BigInteger.valueOf(twipsToDxa(colGap)));
                }
            }
            
            // Apply section break
            BreakType breakBefore = getSectionBreakType(section);
            CTSectType type = sectPr.addNewType();
            if (BreakType.PAGE_BREAK.equals(breakBefore)) {
                type.setVal(STSectionMark.NEXT_PAGE);
            } else {
                type.setVal(STSectionMark.CONTINUOUS);
            }
            // titlePg is added once, at the first FIRST entry among the headers and then the
            // footers, so a section with both a first-page header and a first-page footer gets it
            // once.
            boolean firstPageSet = false;
            
            for (HeaderFooterInfo header : headers) {
                if (!firstPageSet && HeaderFooterType.FIRST.equals(header.getType())) {
                    CTOnOff ctOpt = sectPr.addNewTitlePg();
                    ctOpt.setVal(STOnOff.TRUE);
                    firstPageSet = true;
                }
                CTHdrFtrRef ref = sectPr.addNewHeaderReference();
                ref.setType(header.getType().getOOType());
                // The id is the one stored when the part was created; handleDocumentSectionEnd
                // creates any missing parts before calling this, so every lookup finds one.
                ref.setId(mPageHeaders.get(header.getValue()));
            }
            for (HeaderFooterInfo footer : footers) {
                if (!firstPageSet && HeaderFooterType.FIRST.equals(footer.getType())) {
                    CTOnOff ctOpt = sectPr.addNewTitlePg();
                    ctOpt.setVal(STOnOff.TRUE);
                    firstPageSet = true;
                }
                CTHdrFtrRef ref = sectPr.addNewFooterReference();
                ref.setType(footer.getType().getOOType());
                ref.setId(mPageFooters.get(footer.getValue()));
            }
        }
        
        /**
         * True when every column width equals the first; -1 marks that no width has been read yet.
         */
        private boolean isEqualColumnWidth(DocumentSection section, int cols)
        {
            int colW = -1;
            for (int i = 0; i < cols; i++) {
                int current = section.getInnerColumnWidth(i);
                if (colW == -1) {
                    colW = current;
                } else {
                    if (colW != current) {
                        return false;
                    }
                }
            }
            return true;
        }
        
        /**
         * Appends a paragraph to the body. Body paragraphs follow visiting order, so section
         * properties attached to the last one close the section at that point.
         */
        @Override
        XWPFParagraph addNewParagraph()
        {
            CTP ctp = mResult.getDocument().getBody().addNewP();
            return new XWPFParagraph(ctp, mResult);
        }
        
        /**
         * {@inheritDoc}
         *
         * @see de.dorrevia.mtext.convert.xwpf.XWPFWriter.AbstractBuilder#addNewPicture(java.io.InputStream, java.lang.String)
         */
        @Override
        XWPFPictureData addNewPicture(InputStream data, String fileName) throws IOException
        {
            // Body images become parts of the main document.
            return mResult.createPicture(data, fileName);
        }
    }
    
    /**
     * Builder for one header or footer: paragraphs go into the given header/footer content and
     * pictures into the header/footer part. It has its own counters, object ids and read errors,
     * but shares the document's numbering.
     */
    private static class HeaderBuilder extends AbstractBuilder
    {
        private final XWPFHeaderFooter mHeader;
        private final CTHdrFtr mContent;
        
        public HeaderBuilder(XWPFNumbering numbering, XWPFHeaderFooter header, CTHdrFtr content)
        {
            super(numbering);
            mHeader = header;
            mContent = content;
        }
        
        @Override
        XWPFParagraph addNewParagraph()
        {
            CTP par = mContent.addNewP();
            // The paragraph is wrapped with the header or footer as its owner.
            XWPFParagraph result = new XWPFParagraph(par, mHeader);
            return result;
        }
        
        /**
         * {@inheritDoc}
         *
         * @see de.dorrevia.mtext.convert.xwpf.XWPFWriter.AbstractBuilder#addNewPicture(java.io.InputStream, java.lang.String)
         */
        @Override
        XWPFPictureData addNewPicture(InputStream data, String fileName) throws IOException
        {
            // The cast holds for parts made through HEADEREX or FOOTEREX, which create
            // XWPFHeaderEx and XWPFFooterEx.
            return ((IHeaderFooterEx) mHeader).createPicture(data, fileName);
        }
    }

    /**
     * Header part class created through HEADEREX. It adds image parts related to itself and
     * records them in its own picture list, so header images keep their relationships inside the
     * header part.
     */
    public static class XWPFHeaderEx extends XWPFHeader implements IHeaderFooterEx
    {
        /**
         * Forwards to this header's protected createRelationship, so the shared createPicture
         * relates the image to the header.
         */
        private final IRelationshipFactory mRelationshipFactory = new IRelationshipFactory()
        {
            @Override
            public POIXMLDocumentPart createRelationship(POIXMLRelation rel, POIXMLFactory factory, int x,
                boolean parent)
            {
                return XWPFHeaderEx.this.createRelationship(rel, factory, x, parent).getDocumentPart();
            }
        };
        
        /**
         * {@inheritDoc}
         *
         * @see de.dorrevia.mtext.convert.xwpf.XWPFWriter.IHeaderFooterEx#createPicture(java.io.InputStream, java.lang.String)
         */
        @Override
        public XWPFPictureData createPicture(InputStream data, String fileName) throws IOException
        {
            XWPFPictureData img = XWPFWriter.createPicture(mRelationshipFactory, getPackagePart().getPackage(), data,
                fileName);
            addPicture(this, img);
            return img;
        }
    }

    /**
     * Footer counterpart of XWPFHeaderEx, created through FOOTEREX.
     */
    public static class XWPFFooterEx extends XWPFFooter implements IHeaderFooterEx
    {
        private final IRelationshipFactory mRelationshipFactory = new IRelationshipFactory()
        {
            @Override
            public POIXMLDocumentPart createRelationship(POIXMLRelation rel, POIXMLFactory factory, int x,
                boolean parent)
            {
                return XWPFFooterEx.this.createRelationship(rel, factory, x, parent).getDocumentPart();
            }
        };
        
        /**
         * Creates the image part under the footer and records it in the footer's picture list.
         */
        public XWPFPictureData createPicture(InputStream data, String fileName) throws IOException
        {
            XWPFPictureData img = XWPFWriter.createPicture(mRelationshipFactory, getPackagePart().getPackage(), data,
                fileName);
            addPicture(this, img);
            return img;
        }
    }
    
    /**
     * Pairs a header or footer with the kind of reference a section uses for it.
     */
    private static class HeaderFooterInfo
    {
        private final AbstractPageHeader mValue;
        private final HeaderFooterType mType;
        
        public HeaderFooterInfo(AbstractPageHeader value, HeaderFooterType type)
        {
            mValue = value;
            mType = type;
        }
        
        public AbstractPageHeader getValue()
        {
            return mValue;
        }
        
        public HeaderFooterType getType()
        {
            return mType;
        }
    }
    
    /**
     * Layout occurrences tried in this order for the default header when the section has none of
     * its own.
     */
    private static final SectionLayoutOccurenceType[] DEFAULT_OCCURENCES = new SectionLayoutOccurenceType[] {
        SectionLayoutOccurenceType.DEFAULT, SectionLayoutOccurenceType.ALL_BUT_FIRST, SectionLayoutOccurenceType.ODD, };
    
    /**
     * Collects up to three references for a section: the default one, a first-page one when
     * allowed, and an even-page one. Without a layout the result is empty, even if the section
     * names its own header. The even entry is the layout's EVEN header. Failing that, when the ODD
     * header is the same object as the default one, the shared empty header or footer is used, so
     * even pages show nothing rather than the odd-page content.
     */
    private static HeaderFooterInfo[] findHeaders(DocumentSection section, DocumentSectionProperty property,
        boolean firstSection)
    {
        Document document = section.getDocument();
        boolean header = DocumentSectionProperty.HEADER.equals(property);
        Object o = header ? section.getPageHeader() : section.getPageFooter();
        SectionLayoutProperty layout = section.getLayout();
        ArrayList<HeaderFooterInfo> result = new ArrayList<HeaderFooterInfo>();
        if (layout != null) {
            if (o == null) {
                for (SectionLayoutOccurenceType occurence : DEFAULT_OCCURENCES) {
                    o = getLayoutPageHeader(document, layout, occurence, property);
                    if (o != null) {
                        break;
                    }
                }
            }
            if (o != null) {
                result.add(new HeaderFooterInfo((AbstractPageHeader) o, HeaderFooterType.DEFAULT));
            }
            // First-page references are offered only to the first section with text, or to a
            // section whose page numbering starts at 1.
            if (firstSection || Integer.valueOf(1).equals(section.getPageNumberStart())) {
                AbstractPageHeader firstHeader = getLayoutPageHeader(document, layout,
                    SectionLayoutOccurenceType.FIRST, property);
                if (firstHeader != null) {
                    result.add(new HeaderFooterInfo(firstHeader, HeaderFooterType.FIRST));
                }
            }
            Object layoutPageHeader = getLayoutPageHeader(document, layout, SectionLayoutOccurenceType.EVEN, property);
            if (layoutPageHeader == null) {
                AbstractPageHeader oddHeader = getLayoutPageHeader(document, layout, SectionLayoutOccurenceType.ODD,
                    property);
                if (oddHeader != null) {
                    if (oddHeader == o) {
                        layoutPageHeader = header ? EMPTY_HEADER : EMPTY_FOOTER;
                    }
                }
            }
            if (layoutPageHeader != null) {
                result.add(new HeaderFooterInfo((AbstractPageHeader) layoutPageHeader, HeaderFooterType.EVEN));
            }
        }
        
        return result.toArray(new HeaderFooterInfo[result.size()]);
    }
    
    /**
     * Resolves the layout name for the occurrence, then the named section layout's header or
     * footer; a missing name or layout gives null.
     */
    private static AbstractPageHeader getLayoutPageHeader(Document document, SectionLayoutProperty layout,
        SectionLayoutOccurenceType type, DocumentSectionProperty property)
    {
        String layoutName = layout.getLayoutName(type);
        if (layoutName != null) {
            SectionLayout sectionLayout = document.getSectionLayout(layoutName);
            if (sectionLayout != null) {
                return (AbstractPageHeader) sectionLayout.getPropertyValue(property);
            }
        }
        return null;
    }

    /**
     * Lets the static createPicture use a part's protected createRelationship; x is the number put
     * into the new part's name, and the new part is returned.
     */
    static interface IRelationshipFactory
    {
        public POIXMLDocumentPart createRelationship(POIXMLRelation rel, POIXMLFactory factory, int x, boolean parent);
    }
    
    /**
     * Implemented by the header and footer part classes, so HeaderBuilder can add pictures without
     * knowing which of the two it holds.
     */
    private static interface IHeaderFooterEx
    {
        public XWPFPictureData createPicture(InputStream data, String fileName) throws IOException;
    }
}
