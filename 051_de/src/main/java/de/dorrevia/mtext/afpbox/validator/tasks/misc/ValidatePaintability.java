/*
 * Paints every page of the document into a painter that draws nothing, to find objects whose
 * painted area falls outside the medium. The validate method runs an AFPProcessor over all
 * structured fields with ValidationSFHandler. That handler feeds resource groups and medium maps
 * into one shared paint context and summary page builder. For each page, it builds a DOM, a
 * summary page and a fresh ValidationPagePainter. The painter merges the transformed bounds of
 * everything drawn and, at each end of a field with a DOM node, checks the merged box against the
 * page's medium through AFPTransformHelper. An IOException during processing turns the whole
 * validation into a skipped one.
 */
package de.dorrevia.mtext.afpbox.validator.tasks.misc;

import de.dorrevia.mtext.afpbox.dom.AFPBoxDOMLayer;
import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.layout.AFPBoxTransformHandler;
import de.dorrevia.mtext.afpbox.obj.AFPProcessor;
import de.dorrevia.mtext.afpbox.paint.PaintPageSFHandler;
import de.dorrevia.mtext.afpbox.paint.PaintResourceGroupSFHandler;
import de.dorrevia.mtext.afpbox.paint.bcoca.AFPPaintBarCode;
import de.dorrevia.mtext.afpbox.paint.context.AFPPaintContext;
import de.dorrevia.mtext.afpbox.paint.foca.glyphvector.AFPGlyphVectorUtil;
import de.dorrevia.mtext.afpbox.paint.foca.glyphvector.AFPPositionedGlyph;
import de.dorrevia.mtext.afpbox.paint.painters.AFPBoxPainter;
import de.dorrevia.mtext.afpbox.sf.raw.SFTypeIDs;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;
import de.dorrevia.mtext.afpbox.tools.summary.AFPSummary;
import de.dorrevia.mtext.afpbox.tools.summary.AFPSummaryPageBuilder;
import de.dorrevia.mtext.afpbox.validator.AFPValidation;
import de.dorrevia.mtext.afpbox.validator.AFPValidationContext;
import de.dorrevia.mtext.afpbox.validator.AFPValidationMessage;
import de.dorrevia.mtext.afpbox.validator.AFPValidationSkippedException;
import de.dorrevia.mtext.afpbox.validator.InjectAFPHelper;
import de.dorrevia.mtext.afpbox.validator.InjectAFPRootNode;
import de.dorrevia.mtext.afpbox.validator.InjectAFPValidationContext;
import de.dorrevia.mtext.afpbox.validator.tasks.AFPPaintContextFactory;
import de.dorrevia.mtext.afpbox.validator.tasks.AFPTransformHelper;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ValidatePaintability {
    @InjectAFPValidationContext
    private AFPValidationContext mContext;

    @InjectAFPHelper
    private AFPPaintContextFactory mPaintContextFactory;

    @AFPValidation
    public void validate(@InjectAFPRootNode AFPObjectNode root) throws IOException {
        // If painting fails, this validation is skipped

        AFPProcessor processor = root.newAFPProcessor();

        ValidationSFHandler validationSFHandler = new ValidationSFHandler(root);

        // Only IOException becomes AFPValidationSkippedException, carrying just the message. Other
        // exceptions propagate unchanged.
        try {
            processor.processAll(validationSFHandler);
        }
        catch (IOException e) {
            throw new AFPValidationSkippedException(e.getMessage());
        }
    }

    /**
     * The paint context and summary page builder live for the whole document run. Resource groups
     * and medium maps met earlier in the stream are therefore present when later pages are
     * painted, so field order matters.
     */
    private class ValidationSFHandler implements AFPProcessor.StructuredFieldHandler {
        private final AFPObjectNode mRoot;
        private final AFPSummaryPageBuilder mSummaryPageBuilder = new AFPSummaryPageBuilder();
        private final AFPPaintContext mPaintContext;

        public ValidationSFHandler(AFPObjectNode root) {
            mPaintContext = mPaintContextFactory.newChildContext();
            mRoot = root;
        }

        @Override
        public void onStructuredField(int typeID, AFPProcessor processor) throws IOException {
            // Field types not matched by any branch are ignored. The processor moves on without
            // touching the context or builder.
            if (typeID == 13871302) {
                processor.processObject(new PaintResourceGroupSFHandler(mPaintContext, mSummaryPageBuilder));
            }
            else
            if (typeID == 13871308) {
                mSummaryPageBuilder.inlineMediumMap(processor);
            }
            else
            if (typeID == 13872076) {
                mSummaryPageBuilder.invokeMediumMap(processor);
            }
            else
            if (typeID == 13871279) {
                // The page is first read into a DOM so the summary page can be built from it. The
                // DOM is then processed again for painting.
                AFPObjectNode pageDom = AFPBoxDOMLayer.buildDOM(processor);

                AFPSummary.AFPSummaryPage summaryPage = mSummaryPageBuilder.buildPage(pageDom);

                // Each page gets its own child context and painter, so the node stack and bounding
                // box start empty for every page.
                AFPPaintContext childContext = new AFPPaintContext(mPaintContext);
                ValidationPagePainter painter = new ValidationPagePainter(mRoot, summaryPage);
                PaintPageSFHandler paintPageSFHandler = new PaintPageSFHandler(painter, childContext, summaryPage);

                AFPBoxDOMLayer.newProcessor(pageDom).processObject(paintPageSFHandler);
            }
        }

        @Override
        public void close() {
        }
    }

    /**
     * This AFPPainter keeps track of opening and closing the begin-end structured fields, and calculates the bounding box
     * of all structured fields individually. This allows to verify, if objects are painted out of bounds.
     */
    private class ValidationPagePainter implements AFPBoxPainter {
        private final AFPObjectNode mRoot;
        private final AFPSummary.AFPSummaryPage mSummaryPage;

        /**
         * Holds one entry per begin and loses one per end. A null entry is pushed when a field has
         * no DOM node, so begin and end calls stay paired.
         */
        private final List<AFPNode> mNodeStack = new ArrayList<>();

        /**
         * Updated by mTransformHandler through ApplyToTransform whenever a transform call arrives.
         * The draw methods read it to map shapes into page space.
         */
        private final AffineTransform mTransform = new AffineTransform();
        private final AFPBoxTransformHandler mTransformHandler = new AFPBoxTransformHandler.ApplyToTransform(mTransform);

        /**
         * Holds the union of all bounds drawn since the last reported end. Null means nothing has
         * been drawn since then.
         */
        private Rectangle2D mCurrentBoundingBox = null;

        public ValidationPagePainter(AFPObjectNode root, AFPSummary.AFPSummaryPage summaryPage) {
            mRoot = root;
            mSummaryPage = summaryPage;
        }

        @Override
        public void setTransform(AffineTransform transform) throws IOException {
            mTransformHandler.setTransform(transform);
        }

        @Override
        public void concatenateTransform(AffineTransform transform) throws IOException {
            mTransformHandler.concatenateTransform(transform);
        }

        @Override
        public void setUnits(double unitX, double unitY) throws IOException {
            mTransformHandler.setUnits(unitX, unitY);
        }

        @Override
        public void pushTransform() throws IOException {
            mTransformHandler.pushTransform();
        }

        @Override
        public void popTransform() throws IOException {
            mTransformHandler.popTransform();
        }

        @Override
        public void setClipRect(Rectangle2D clipRect) {
        }

        @Override
        public void draw(Shape path, Color color, BasicStroke basicStroke) {
            // Only the path geometry is transformed. The stroke is not used, so the box covers the
            // outline without line width.
            Rectangle2D bounds = mTransform.createTransformedShape(path).getBounds2D();
            addBoundingBox(bounds);
        }

        @Override
        public void fill(Shape path, Paint paint) throws IOException {
            Rectangle2D bounds = mTransform.createTransformedShape(path).getBounds2D();
            addBoundingBox(bounds);
        }

        @Override
        public void drawGlyphVector(List<AFPPositionedGlyph> glyphVector, Color color) throws IOException {
            // Glyphs are merged into one shape first, so a whole text run adds a single box.
            Shape shape = AFPGlyphVectorUtil.toShape(glyphVector);
            Rectangle2D bounds = mTransform.createTransformedShape(shape).getBounds2D();
            addBoundingBox(bounds);
        }

        @Override
        public void drawImage(BufferedImage image, AffineTransform transform) {
            // The image occupies 0..width by 0..height in its own space. Concatenating applies the
            // image transform before the current one. For example, a 100 by 50 image with a scale
            // of 2 and an identity mTransform gives bounds (0, 0, 200, 100).
            Rectangle2D.Double shape = new Rectangle2D.Double(0, 0, image.getWidth(), image.getHeight());
            AffineTransform concatenatedTransform = new AffineTransform(mTransform);
            concatenatedTransform.concatenate(transform);
            Rectangle2D bounds = concatenatedTransform.createTransformedShape(shape).getBounds2D();
            addBoundingBox(bounds);
        }

        @Override
        public void drawBarCode(AFPPaintBarCode barCode) {
            Shape shape = new Rectangle2D.Double(0, 0, 0, 0);
            Rectangle2D bounds = mTransform.createTransformedShape(shape).getBounds2D();
            addBoundingBox(bounds);
        }

        @Override
        public void bypassToG2D(AFPBoxPainterG2DAction action, Rectangle2D boundingBox) {
            // The caller's box is added as given, without applying mTransform.
            addBoundingBox(boundingBox);
        }

        /**
         * Unions boxes, so for example (0,0,10,10) and (20,5,5,5) merge into (0,0,25,10).
         */
        private void addBoundingBox(Rectangle2D rectangle2D) {
            if (mCurrentBoundingBox == null) {
                mCurrentBoundingBox = rectangle2D;
            }
            else {
                mCurrentBoundingBox = mCurrentBoundingBox.createUnion(rectangle2D);
            }
        }

        @Override
        public void begin(StructuredFieldAccessor accessor) throws IOException {
            StructuredField structuredField = accessor.current();
            // The raw structured field is mapped back to its leaf in the document DOM, so messages
            // point at a node in the whole document.
            AFPNode node = mRoot.getLeafNodeByStructuredField(structuredField);
            // For a field whose type code is 168, the enclosing node is pushed instead of the leaf
            // itself.
            if (node != null && SFTypeIDs.getTypeCode(structuredField.mTypeID) == 168) {
                node = node.getParent();
            }
            mNodeStack.add(node);
        }

        @Override
        public void end() throws IOException {
            // The box is reported and reset only when the popped node exists and something was
            // drawn. Drawing under a field without a node carries over to the next enclosing end.
            // A nested end reports its own drawings, so the outer end sees only what was drawn
            // after it.
            AFPNode node = mNodeStack.remove(mNodeStack.size() - 1);
            if (node != null && mCurrentBoundingBox != null) {
                String type;
                // The type label only feeds the message. Unlisted node types fall back to the name
                // from SFTypeIDs.
                if (node.getTypeID() == 13871355 || node.getTypeID() == 13871227) {
                    type = "image";
                }
                else
                if (node.getTypeID() == 13871291) {
                    type = "graphics object";
                }
                else
                if (node.getTypeID() == 13871250) {
                    type = "container object";
                }
                else
                if (node.getTypeID() == 13871259) {
                    type = "text";
                }
                else
                if (node.getTypeID() == 13871339) {
                    type = "barcode object";
                    // TODO implement bar code!
                    mContext.logValidationPartSkipped("Barcodes are not fully supported");
                }
                else {
                    type = SFTypeIDs.toString(node.getTypeID());
                }

                // Each reported box is checked against the medium of the current summary page at
                // ERROR severity.
                AFPTransformHelper transformHelper = new AFPTransformHelper(mContext, node);

                transformHelper.validateOutOfBounds(new AFPTransformHelper.InnerHolderBounds(type, mCurrentBoundingBox),
                        new AFPTransformHelper.OuterHolderMedium(mSummaryPage),
                        AFPValidationMessage.Severity.ERROR);

                mCurrentBoundingBox = null;
            }
        }

        @Override
        public void reportError(Throwable exception) {
        }
    }
}
