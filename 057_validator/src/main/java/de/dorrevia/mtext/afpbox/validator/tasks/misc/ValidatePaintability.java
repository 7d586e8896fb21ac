/*
 * Replays the whole document through the paint pipeline with a painter that records extents
 * instead of drawing, to find content that lands outside the medium. The field handler paints
 * resource groups into a shared paint context and passes inline and invoked medium maps to a
 * summary page builder. For each Begin Page, it builds a page DOM, a summary page and a child
 * paint context, then paints the page through ValidationPagePainter. The painter keeps its own
 * transform and unions the transformed bounds of each drawing call into a running box. On end() it
 * checks that box against the medium through AFPTransformHelper and clears it. An IOException
 * during processing turns the whole check into a skip.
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

public class ValidatePaintability
{
	@InjectAFPValidationContext
	private AFPValidationContext mContext;

	@InjectAFPHelper
	private AFPPaintContextFactory mPaintContextFactory;

	@AFPValidation
	public void validate(
			@InjectAFPRootNode
			AFPObjectNode root)
		throws IOException
	{
		AFPProcessor processor = root.newAFPProcessor();
		ValidationSFHandler validationSFHandler = new ValidationSFHandler(root);

		try
		{
			processor.processAll(validationSFHandler);
		}
		catch(IOException e)
		{
			// The exception message becomes the skip reason.
			throw new AFPValidationSkippedException(e.getMessage());
		}
	}

	private class ValidationSFHandler implements AFPProcessor.StructuredFieldHandler
	{
		private final AFPObjectNode mRoot;
		/**
		 * One builder serves every field in document order, so medium map fields processed before
		 * a page are already applied when buildPage runs for that page.
		 */
		private final AFPSummaryPageBuilder mSummaryPageBuilder = new AFPSummaryPageBuilder();
		private final AFPPaintContext mPaintContext;

		public ValidationSFHandler(
				AFPObjectNode root)
		{
			// Resource groups are painted into this single context, and each page is painted in a
			// child of it.
			mPaintContext = mPaintContextFactory.newChildContext();
			mRoot = root;
		}

		@Override
		public void onStructuredField(int typeID, AFPProcessor processor)
				throws IOException
		{
			// Field types not tested here are ignored by this handler.
			if (typeID == 0xd3a8c6) // Begin Resource Group
			{
				processor.processObject(
						new PaintResourceGroupSFHandler(mPaintContext, mSummaryPageBuilder));
			}
			else if (typeID == 0xd3a8cc) // Begin Medium Map
			{
				mSummaryPageBuilder.inlineMediumMap(processor);
			}
			else if (typeID == 0xd3abcc) // Invoke Medium Map
			{
				mSummaryPageBuilder.invokeMediumMap(processor);
			}
			else if (typeID == 0xd3a8af) // Begin Page
			{
				// The page is first built as a DOM, then painted by a new processor over that DOM
				// rather than by the outer processor.
				AFPObjectNode pageDom = AFPBoxDOMLayer.buildDOM(processor);

				AFPSummary.AFPSummaryPage summaryPage = mSummaryPageBuilder.buildPage(pageDom);

				AFPPaintContext childContext = new AFPPaintContext(mPaintContext);
				ValidationPagePainter painter = new ValidationPagePainter(mRoot, summaryPage);
				PaintPageSFHandler paintPageSFHandler =
						new PaintPageSFHandler(painter, childContext, summaryPage);

				AFPBoxDOMLayer.newProcessor(pageDom).processObject(paintPageSFHandler);
			}
		}

		@Override
		public void close()
		{
			// Nothing to close
		}
	}

	private class ValidationPagePainter implements AFPBoxPainter
	{
		private final AFPObjectNode mRoot;
		private final AFPSummary.AFPSummaryPage mSummaryPage;
		/**
		 * Mirrors the begin/end nesting of painted objects; entries may be null when a field has
		 * no matching node in the root DOM.
		 */
		private final List<AFPNode> mNodeStack = new ArrayList<AFPNode>();

		/**
		 * The ApplyToTransform handler changes this transform in place, so each drawing call sees
		 * the transform currently in effect.
		 */
		private final AffineTransform mTransform = new AffineTransform();
		private final AFPBoxTransformHandler mTransformHandler =
				new AFPBoxTransformHandler.ApplyToTransform(mTransform);

		/**
		 * Null means nothing was painted since the last reported end(); otherwise it holds the
		 * union of all bounds painted since then.
		 */
		private Rectangle2D mCurrentBoundingBox = null;

		public ValidationPagePainter(AFPObjectNode root, AFPSummary.AFPSummaryPage summaryPage)
		{
			mRoot = root;
			mSummaryPage = summaryPage;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void setTransform(AffineTransform transform)
				throws IOException
		{
			mTransformHandler.setTransform(transform);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void concatenateTransform(AffineTransform transform)
				throws IOException
		{
			mTransformHandler.concatenateTransform(transform);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void setUnits(double unitX, double unitY)
				throws IOException
		{
			mTransformHandler.setUnits(unitX, unitY);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void pushTransform()
				throws IOException
		{
			mTransformHandler.pushTransform();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void popTransform()
				throws IOException
		{
			mTransformHandler.popTransform();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void setClipRect(Rectangle2D clipRect)
		{
			// The ValidationPagePainter ignores the clip rect
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void draw(Shape path, Color color, BasicStroke stroke)
		{
			// Bounds come from the path mapped through the current transform.
			Rectangle2D bounds = mTransform.createTransformedShape(path).getBounds2D();
			addBoundingBox(bounds);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void fill(Shape path, Paint paint)
				throws IOException
		{
			Rectangle2D bounds = mTransform.createTransformedShape(path).getBounds2D();
			addBoundingBox(bounds);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void drawGlyphVector(List<AFPPositionedGlyph> glyphVector, Color color)
				throws IOException
		{
			Shape shape = AFPGlyphVectorUtil.toShape(glyphVector);
			Rectangle2D bounds = mTransform.createTransformedShape(shape).getBounds2D();
			addBoundingBox(bounds);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void drawImage(BufferedImage image, AffineTransform transform)
		{
			Rectangle2D shape =
					new Rectangle2D.Double(0, 0, image.getWidth(), image.getHeight());

			// The image's own transform is applied first, then the painter transform; for a 100 by
			// 50 image scaled by 2 under an identity painter transform, the bounds are 0,0 to
			// 200,100.
			AffineTransform concatenatedTransform = new AffineTransform(mTransform);
			concatenatedTransform.concatenate(transform);

			Rectangle2D bounds =
					concatenatedTransform.createTransformedShape(shape).getBounds2D();

			addBoundingBox(bounds);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void drawBarCode(AFPPaintBarCode barCode)
		{
			// Bar codes are not measured; only their origin is recorded
			Shape shape = new Rectangle2D.Double(0, 0, 0, 0);
			// With a translation of (300, 400), this yields a zero-size box at 300,400, so only
			// that point takes part in the union.
			Rectangle2D bounds = mTransform.createTransformedShape(shape).getBounds2D();
			addBoundingBox(bounds);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void bypassToG2D(
				AFPBoxPainterG2DAction action,
				Rectangle2D boundingBox)
		{
			// The supplied box is used as given and is not mapped through mTransform.
			addBoundingBox(boundingBox);
		}

		private void addBoundingBox(Rectangle2D rectangle2D)
		{
			// The first box is stored as is; later ones are unioned, e.g. (0,0,10,10) with
			// (20,5,5,5) gives (0,0,25,10).
			if (mCurrentBoundingBox == null)
				mCurrentBoundingBox = rectangle2D;
			else
				mCurrentBoundingBox = mCurrentBoundingBox.createUnion(rectangle2D);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void reportError(Throwable exception)
		{
			// Paint errors are ignored
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void begin(StructuredFieldAccessor accessor)
				throws IOException
		{
			StructuredField structuredField = accessor.current();
			AFPNode node = mRoot.getLeafNodeByStructuredField(structuredField);

			// getLeafNodeByStructuredField returns the leaf for the Begin field; stepping to its
			// parent yields the object node whose type ID end() compares against the Begin IDs.
			if ((node != null) &&
					(SFTypeIDs.getTypeCode(structuredField.mTypeID) == 0xa8))
			{
				// For Begin fields, use the enclosing object node
				node = node.getParent();
			}

			// A null node is still pushed so that end() pops in step with begin().
			mNodeStack.add(node);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void end()
				throws IOException
		{
			AFPNode node = mNodeStack.remove(mNodeStack.size() - 1);

			// If the node is null or nothing was painted, the box is not reported and keeps
			// growing into the enclosing object, so its extent is checked when that object ends.
			if ((node != null) && (mCurrentBoundingBox != null))
			{
				String type;

				// 0xd3a8fb: Begin Image Object, 0xd3a87b: Begin IM Image
				if ((node.getTypeID() == 0xd3a8fb) || (node.getTypeID() == 0xd3a87b))
				{
					type = "image";
				}
				else if (node.getTypeID() == 0xd3a8bb) // Begin Graphics Object
				{
					type = "graphics object";
				}
				else if (node.getTypeID() == 0xd3a892) // Begin Object Container
				{
					type = "container object";
				}
				else if (node.getTypeID() == 0xd3a89b) // Begin Presentation Text
				{
					type = "text";
				}
				else if (node.getTypeID() == 0xd3a8eb) // Begin Bar Code Object
				{
					type = "barcode object";
					// Bar codes contribute only their origin to the box, so the check is marked as
					// partly skipped.
					mContext.logValidationPartSkipped("Barcodes are not fully supported");
				}
				else
				{
					// Any other object type is named by its structured field type ID.
					type = SFTypeIDs.toString(node.getTypeID());
				}

				AFPTransformHelper transformHelper = new AFPTransformHelper(mContext, node);
				transformHelper.validateOutOfBounds(
						new AFPTransformHelper.InnerHolderBounds(type, mCurrentBoundingBox),
						new AFPTransformHelper.OuterHolderMedium(mSummaryPage),
						AFPValidationMessage.Severity.ERROR);

				// The box is reset only after a report, so the next object starts from empty.
				mCurrentBoundingBox = null;
			}
		}
	}
}
