/*
 * Renders a view tree into an off-screen AWT image and hands the result to a subclass as SWT
 * ImageData. The constructor fixes the pixel area and background through a GraphicProvider. init
 * must then supply the transforms, clip, font metrics, selections, special characters and
 * guideline, because every visitor created here is built from those fields. acceptAndFinish runs
 * the page visitor first. It then runs either the document visitor, for documents and pages, or
 * the content stack, for any other view, and finally converts the image. The document visitor
 * calls back into acceptVisitorContentStack for each child of a page, and visitors query this
 * class for active, focused, activated and editable state.
 */
package de.dorrevia.mtext.tonic.swt.viewpainter;

import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.PartOperation;
import de.dorrevia.mtext.tonic.dom.part.UserRolesContext;
import de.dorrevia.mtext.tonic.editor.controller.PartInstanceProvider;
import de.dorrevia.mtext.tonic.editor.controller.SpecialCharacter;
import de.dorrevia.mtext.tonic.resource.ImagePreviewCache;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionHandler;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.swt.AwtFontMetricsManager;
import de.dorrevia.mtext.tonic.swt.SingleSelection;
import de.dorrevia.mtext.tonic.view.AbsoluteViewPositionVisitor;
import de.dorrevia.mtext.tonic.view.ContentView;
import de.dorrevia.mtext.tonic.view.DocumentView;
import de.dorrevia.mtext.tonic.view.PageView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.ViewVisitor;
import de.dorrevia.mtext.tonic.view.proptypes.Point;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.graphics.ImageData;

public abstract class AbstractViewModelPainter
{
	public static final int STROKE_WIDTH_PX = 2;

	private final GraphicProvider mGraphicProvider;
	private final IResourceProvider mResourceProvider;
	/**
	 * Passed unchanged to every visitor this class creates.
	 */
	private final int mContentWidthMpt;
	private final PartInstanceProvider mInstanceProvider;
	private final ViewVisitorFactory mInlineFieldVisitorFactory;
	private final ImagePreviewCache mImageCache;

	/**
	 * This and the following fields up to mShowFormatterSymbols are assigned only in init or
	 * showFormatterSymbols, so they hold null or false until then.
	 */
	private AffineTransform mTransform;
	private AffineTransform mAbsTransform;
	private Rectangle mClipRect;
	private AwtFontMetricsManager mFontManager;
	private List<SingleSelection> mSelection;
	private Collection<SingleSelection> mMisspelled;
	private Rectangle mGuideline;
	private boolean mDrawPageBorder;
	private Map<ContentView, Set<SpecialCharacter>> mSpecialCharacters;
	/**
	 * Only the background/content visitor receives this flag; it defaults to false.
	 */
	private boolean mShowFormatterSymbols;
	/**
	 * While null, every state query below answers false.
	 */
	protected ViewStateProvider mViewStateProvider;

	/**
	 * Does a best effort to create an image that has the given size in pixels.
	 * 
	 * @param clipRectPx The clipRect in Pixels
	 */
	public AbstractViewModelPainter(org.eclipse.swt.graphics.Rectangle clipRectPx, int contentWidthMpt,
			Color backgroundColor, IResourceProvider resourceProvider, ImagePreviewCache imageCache,
			PartInstanceProvider instanceProvider, ViewVisitorFactory inlineFieldVisitorFactory)
	{
		// The image is allocated and filled with the background here, so it exists before init and
		// outlives repeated init calls.
		mGraphicProvider = new GraphicProvider(clipRectPx, backgroundColor);

		mResourceProvider = resourceProvider;
		mImageCache = imageCache;
		mContentWidthMpt = contentWidthMpt;

		mInstanceProvider = instanceProvider;

		mInlineFieldVisitorFactory = inlineFieldVisitorFactory;
	}

	/**
	 * Stores the references only and does not touch the image, so a second call paints over what
	 * is already drawn.
	 */
	public void init(AffineTransform transform, AffineTransform absTransform, Rectangle clipRect,
			AwtFontMetricsManager fontMetricsManager, List<SingleSelection> selection,
			Collection<SingleSelection> misspelled, Map<ContentView, Set<SpecialCharacter>> specialCharacters,
			Rectangle guideline, boolean drawPageBorder)
	{
		mTransform = transform;
		mAbsTransform = absTransform;
		mClipRect = clipRect;
		mFontManager = fontMetricsManager;
		mSelection = selection;
		mMisspelled = misspelled;
		mSpecialCharacters = specialCharacters;
		mGuideline = guideline;
		mDrawPageBorder = drawPageBorder;
	}

	// --------------------------------------------------------------------------------------------

	protected abstract void finishImage(ImageData image);

	// --------------------------------------------------------------------------------------------

	public void acceptAndFinish(ParentedView view)
	{
		// A null view still yields an image, holding only the background fill.
		if (view != null)
		{
			acceptVisitorsStack(view);
		}
		finishImage();
	}

	public void acceptVisitorsStack(ParentedView view)
	{
		// The page visitor runs before any content visitor, so page decoration lies beneath the
		// content.
		acceptPageVisitor(view);
		// Documents and pages go through the document visitor, which routes each page child back
		// through acceptVisitorContentStack with a position; any other view is painted directly
		// with no position.
		if ((view instanceof DocumentView) || (view instanceof PageView))
		{
			acceptDocumentVisitor(view);
		}
		else
		{
			acceptVisitorContentStack(view, null);
		}
	}

	private void acceptDocumentVisitor(ParentedView view)
	{
		PaintDocumentVisitor documentViewPainter = createDocumentVisitor();
		view.accept(documentViewPainter, null);
	}

	/**
	 * Protected so a subclass can supply its own document visitor; it receives this painter for
	 * the callbacks.
	 */
	protected PaintDocumentVisitor createDocumentVisitor()
	{
		PaintDocumentVisitor documentViewPainter = new PaintDocumentVisitor(mTransform, mClipRect,
				mContentWidthMpt, mGraphicProvider, mGuideline, this);
		return documentViewPainter;
	}

	protected void acceptVisitorContentStack(ParentedView view, Point position)
	{
		// Painting failures go to the ContextExceptionHandler registered in the ContextRegistry if
		// there is one, and are rethrown otherwise.
		try
		{
			PaintBackgroundContentBordersViewVisitor viewPainter = new PaintBackgroundContentBordersViewVisitor(
					mTransform, mClipRect, mContentWidthMpt, mGraphicProvider, mFontManager, mResourceProvider,
					mImageCache, mSelection, mMisspelled, this);
			viewPainter.setShowFormatterSymbols(mShowFormatterSymbols);
			viewPainter.setSpecialCharacters(mSpecialCharacters);
			// A position is passed only by the document visitor, as the current page offset; with
			// null the visitor keeps its own start position.
			if (position != null)
			{
				viewPainter.setPosition(position);
			}
			view.accept(viewPainter, null);
		}
		catch (Exception e)
		{
			ContextExceptionHandler contextExceptionHandler = ContextRegistry.getInstance().get(
					ContextExceptionHandler.class);
			if (contextExceptionHandler != null)
			{
				contextExceptionHandler.handleUncategorizedException(e);
			}
			else
			{
				throw e;
			}
		}

		// Outside the try, so inline fields are still painted after a handled content failure, and
		// they are drawn after the content, on top of it.
		acceptInlineFieldVisitor(view, position);
	}

	private void acceptPageVisitor(ParentedView view)
	{
		try
		{
			view.accept(new PaintPageVisitor(mTransform, mClipRect, mContentWidthMpt, mGraphicProvider,
					mDrawPageBorder), null);
		}
		catch (Exception e)
		{
			ContextExceptionHandler contextExceptionHandler = ContextRegistry.getInstance().get(
					ContextExceptionHandler.class);
			if (contextExceptionHandler != null)
			{
				contextExceptionHandler.handleUncategorizedException(e);
			}
			else
			{
				throw e;
			}
		}
	}

	private void acceptInlineFieldVisitor(ParentedView view, Point position)
	{
		try
		{
			// Without a factory no inline-field pass happens.
			if (mInlineFieldVisitorFactory != null)
			{
				ViewVisitor viewVisitor = mInlineFieldVisitorFactory.createViewVisitor(mTransform, mAbsTransform,
						mClipRect, mContentWidthMpt, mGraphicProvider, mSelection);
				// Whenever a position is given, the factory's visitor must be an
				// AbsoluteViewPositionVisitor; otherwise the ClassCastException takes the same
				// handler path.
				if (position != null)
				{
					((AbsoluteViewPositionVisitor) viewVisitor).setPosition(position);
				}
				view.accept(viewVisitor, null);
			}
		}
		catch (Exception e)
		{
			ContextExceptionHandler contextExceptionHandler = ContextRegistry.getInstance().get(
					ContextExceptionHandler.class);
			if (contextExceptionHandler != null)
			{
				contextExceptionHandler.handleUncategorizedException(e);
			}
			else
			{
				throw e;
			}
		}
	}

	public void finishImage()
	{
		// Converts the whole image as it stands; calling it again converts the current pixels
		// again.
		finishImage(mGraphicProvider.convertImageToSWT());
	}

	// --------------------------------------------------------------------------------------------

	public void showFormatterSymbols(boolean showFormatterSymbols)
	{
		mShowFormatterSymbols = showFormatterSymbols;
	}

	// --------------------------------------------------------------------------------------------

	public boolean isInactiveElement(ParentedView element)
	{
		return mViewStateProvider == null ? false : mViewStateProvider.isInactiveElement(element);
	}

	public boolean isActiveElement(ParentedView element)
	{
		return mViewStateProvider == null ? false : mViewStateProvider.isActiveElement(element);
	}

	public boolean isFocusedElement(ParentedView element)
	{
		return mViewStateProvider == null ? false : mViewStateProvider.isFocusedElement(element);
	}

	public void setViewStateProvider(ViewStateProvider viewStateProvider)
	{
		mViewStateProvider = viewStateProvider;
	}

	// --------------------------------------------------------------------------------------------

	public boolean isEditable(ParentedView element)
	{
		// An element with no part instance counts as editable; otherwise the instance decides EDIT
		// for the user roles taken from the current context.
		AbstractPartInstance instance = mInstanceProvider.getPartInstance(element);
		if (instance != null)
		{
			return instance.isAllowed(UserRolesContext.getUserRolesFromContext(), PartOperation.EDIT);
		}
		else
		{
			return true;
		}
	}

	// --------------------------------------------------------------------------------------------

	public boolean isActivatedView(ParentedView view)
	{
		// Like the other state queries, this answers false while no ViewStateProvider is set.
		return mViewStateProvider == null ? false : mViewStateProvider.isActivatedElement(view);
	}

	// --------------------------------------------------------------------------------------------

	public PartInstanceProvider getPartInstanceProvider() {
		return mInstanceProvider;
	}
	
	// --------------------------------------------------------------------------------------------

	public interface ViewStateProvider
	{
		boolean isActiveElement(ParentedView element);

		boolean isInactiveElement(ParentedView element);

		boolean isFocusedElement(ParentedView element);

		boolean isActivatedElement(ParentedView view);
	}

	// --------------------------------------------------------------------------------------------
}
