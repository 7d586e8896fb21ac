/*
 * Formats the content of one model part into a single region of a one-page document built just for
 * the preview. The constructor sizes the page as the region plus margins and registers the region
 * with the formatter. The visitor callbacks act only while mFormatting is set, between the start
 * and end of the model's PartRef. During that span, each element whose outermost container targets
 * this region gets a container, paragraph or table formatter pushed, and the element is then
 * handed to the main formatter's DOM visitor; elements for other regions are skipped. The
 * anonymous formatters route partRefEnd back here, so the model's end aborts traversal and closes
 * the open element; finishFormatting then undoes the pending style change and shrinks the region
 * to its content.
 */
package de.dorrevia.mtext.tonic.format;

import de.dorrevia.mtext.tonic.dom.AbstractContainer;
import de.dorrevia.mtext.tonic.dom.AttachmentSection;
import de.dorrevia.mtext.tonic.dom.Container;
import de.dorrevia.mtext.tonic.dom.Image;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Row;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.StaticContainer;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.additional.ImageDetails;
import de.dorrevia.mtext.tonic.dom.additional.Pages;
import de.dorrevia.mtext.tonic.dom.element.ElementException;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.marker.MarkerScope;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.ref.DataUri;
import de.dorrevia.mtext.tonic.dom.part.ref.IfNotExist;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.style.PropertyValues;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.RegionProperties;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AnchorSide;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Indents;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Region;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RegionAnchor;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.format.action.DelayedAction;
import de.dorrevia.mtext.tonic.format.configuration.LineFormatterContext;
import de.dorrevia.mtext.tonic.format.dimension.DimensionsContainer;
import de.dorrevia.mtext.tonic.format.dimension.SharedSizeRegister;
import de.dorrevia.mtext.tonic.format.exception.FormatterException;
import de.dorrevia.mtext.tonic.format.helper.BreakContainerOptions;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoadPendingException;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;
import de.dorrevia.mtext.tonic.view.ContainerView;
import de.dorrevia.mtext.tonic.view.DocumentView;
import de.dorrevia.mtext.tonic.view.PageView;
import de.dorrevia.mtext.tonic.view.ParView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.RegionView;
import de.dorrevia.mtext.tonic.view.TableView;
import de.dorrevia.mtext.tonic.view.ViewFactory;
import de.dorrevia.mtext.tonic.view.propgroup.FormatterStyleProperties;
import de.dorrevia.mtext.tonic.view.propgroup.OutputControlProperties;
import de.dorrevia.mtext.tonic.view.proptypes.Point;

import java.util.Arrays;
import java.util.Map;
import java.util.Stack;

/**
 * Partial formatter responsible for formatting a region's model as a preview.
 *
 */
public class PartialFormatterModelPreview
		extends AbstractPartialFormatter<AbstractPartialFormatter, DocumentView> {

	/**
	 * Thrown by breakContainer to stop the traversal when the content would need a container or
	 * page break.
	 */
	public static class AbortOnPageBreakException extends DOMVisitorException { }

	/**
	 * The model reference being previewed. It is compared by identity in partRefStart and
	 * partRefEnd, and it is the target of the style undo in finishFormatting.
	 */
	private final PartRef mModel;
	/**
	 * The only region in the preview page; container and table views are appended directly under
	 * it. Its NAME property is what matchingRegion compares against REGION_REF.
	 */
	private final RegionView mRegionView;

	/**
	 * True only between the start and the end of mModel's PartRef; outside that span the visit
	 * methods just return CONTINUE.
	 */
	private boolean mFormatting;
	/**
	 * Style operation last executed by prepareContainer on a nested container; finishFormatting
	 * undoes it. It is null when nothing is pending or the execute failed.
	 */
	private Operation mChangedStyle;

	/**
	 * PartialFormatterModelPreview constructor.
	 * @param formatter The parent tonic formatter
	 * @param model The PartRef of the model
	 * @param instance The part instance
	 * @param name The invariant name of the region to preview
	 * @param width The width of the region
	 * @param height The height of the region
	 * @param horizontalMargin The margin size for left/right edges
	 * @param verticalMargin The margin size for top/bottom edges
	 */
	protected PartialFormatterModelPreview(final TonicFormatter formatter, final PartRef model,
										   final AbstractPartInstance instance,
										   final String name,
										   final int width, final int height, final int horizontalMargin,
										   final int verticalMargin) {
		// No parent formatter; the view is a fresh document created by the formatter's view
		// factory.
		super(formatter, null, formatter.getViewFactory().createDocument(), null);
		mModel = model;
		final ViewFactory viewFactory = formatter.getViewFactory();
		PageView pageView = viewFactory.appendPage(getView(), null, null);
		// The page surrounds the region with the margins on both sides, e.g. width 400, height
		// 300, margins 20 and 10 give a 440 by 320 page with the region at (20, 10).
		pageView.setSize(Point.valueOf(width + 2 * horizontalMargin, height + 2 * verticalMargin));
		pageView.setProperty(OutputControlProperties.PAPER_SIZE_NAME, "custom");
		pageView.setProperty(FormatterStyleProperties.FIRST_SECTION_PAGE_ID, "");
		mRegionView = viewFactory.appendRegion(pageView, Point.valueOf(horizontalMargin, verticalMargin),
			Point.valueOf(width, height), -1, false, name);
		mRegionView.setProperty(FormatterStyleProperties.NAME, name);
		// Content width and both breaking limits are taken from the region size, not from the
		// page.
		mDimensions.setContentWidth(width);
		mDimensions.setBreakingWidth(width);
		mDimensions.setBreakingSize(height);
		formatter.getBoundariesRegister().initRegionBox(mRegionView);
		// Register region
		RegionAnchor edge = new RegionAnchor(UnitValue.NULL, AnchorSide.SAME);
		Region region = new Region(name, edge,
										edge, edge, edge);
		formatter.getFormattingDetails().setRegion(region.getName(), mRegionView.getSize(), region);
	}

	/** Returns the formatters name as string.
	 * @return The formatters name */
	public String getName() {
		return "PFModelPreview";
	}

	/** Prepares the dimension container for a children from the
	 * current formatting state.
	 * @return The new dimensions container */
	protected DimensionsContainer prepareChildDimensions() {
		// Each child starts at this formatter's child origin with the full content width and
		// whatever height is still left.
		return new DimensionsContainer(getChildTopLeft(0, 0), getContentWidth(), getRemainingSize());
	}

	/** Undoes a changed style and sets the regions height to the maximum child height. */
	void finishFormatting() {
		// The base class finishes first; the style undo and the resize below run after it.
		super.finishFormatting();
		if (mChangedStyle != null) {
			try {
				// Undo failures are ignored; the field is cleared either way, so a repeated
				// finishFormatting does not undo twice.
				mChangedStyle.undo(mModel);
			}
			catch (OperationFailedException e) {
				/* ignore */
			}
			mChangedStyle = null;
		}
		// The region height becomes the largest bottom edge among its direct children, e.g.
		// children ending at 120 and 85 give 120; with no children the height becomes 0.
		int maxY = 0;
		for (int out = 0; out < mRegionView.getChildCount(); out++) {
			final ParentedView child = mRegionView.getChild(out);
			maxY = Math.max(maxY, child.getMaxY());
		}
		mRegionView.setSize(mRegionView.getWidth(), maxY);
	}

	/** Returns a new SharedSizeRegister for this preview.
	 * @return The provider stores all shared size changes */
	protected SharedSizeRegister getSharedSizeProvider() {
		// Returns a new register instance on every call.
		return new SharedSizeRegister();
	}

	protected DOMVisitorResult partRefStart(final DOMVisitor visitor, final PartRef element, final Map userData)
			throws DOMVisitorException {
		// Identity check: only the model's own PartRef starts formatting, not other references met
		// during the visit.
		if (element == mModel) {
			mFormatting = true;
		}
		return super.partRefStart(visitor, element, userData);
	}

	protected DOMVisitorResult partRefEnd(final DOMVisitor visitor, final PartRef element, final DOMVisitorResult currentResult)
			throws DOMVisitorException {
		// The base class handles the end first, so its work is done before the result is replaced
		// by ABORT.
		final DOMVisitorResult result = super.partRefEnd(visitor, element, currentResult);
		if (mFormatting && (element == mModel)) {
			mFormatting = false;
			// ABORT stops the whole traversal once the model has been formatted; the flag is reset
			// first so later partRefEnd calls fall through.
			return DOMVisitorResult.ABORT;
		}
		return result;
	}

	public DOMVisitorResult visitContainerStart(final AbstractContainer element, final Map userData)
			throws DOMVisitorException {
		// Outside the model nothing is formatted, but CONTINUE lets the visit descend until the
		// model's PartRef is reached.
		if (mFormatting) {
			// Create view and stuff directly within this context.
			AbstractContainer realParent = ElementFinder.getParentContainer(element);
			if (realParent == null) {
				realParent = element;
			}
			if (matchingRegion(realParent)) {
				prepareContainer(realParent);
				// The delegate's result is not used; this preview always continues into the
				// children.
				getFormatter().getDomVisitor().visitContainerStart(element, userData);
				return DOMVisitorResult.CONTINUE;
			}
			// A container bound to another region is skipped together with its content.
			return DOMVisitorResult.SKIP_CHILDREN;
		}
		return DOMVisitorResult.CONTINUE;
	}

	/**
	 * Climbs from the given container to the outermost one and checks its style. An own REGION
	 * declaration means no match; a REGION_REF must equal this region's name, e.g. "header"
	 * against a region named "body" gives false. No REGION_REF at all counts as a match.
	 */
	private boolean matchingRegion(AbstractContainer realParent) {
		AbstractContainer<?, ?, ?> parent = realParent;
		while (parent != null) {
			realParent = parent;
			parent = ElementFinder.getParentContainer(parent);
		}
		final Style<?> style = realParent.getStyle();
		if (style.getProperty(RegionProperties.REGION) != null) {
			/* Container defines it's own region. */
			return false;
		}
		String reference = style.getProperty(RegionProperties.REGION_REF);
		if (reference != null && !reference.equals(mRegionView.getProperty(FormatterStyleProperties.NAME))) {
			return false;
		}
		return true;
	}

	public DOMVisitorResult visitStaticContainerStart(final StaticContainer element, final Map userData)
			throws DOMVisitorException {
		if (mFormatting) {
			// Create view and stuff directly within this context.
			if (matchingRegion(element)) {
				prepareContainer(element);
				getFormatter().getDomVisitor().visitStaticContainerStart(element, userData);
				return DOMVisitorResult.CONTINUE;
			}
			return DOMVisitorResult.SKIP_CHILDREN;
		}
		return DOMVisitorResult.CONTINUE;
	}

	public DOMVisitorResult visitImageStart(Image element, Map userData) throws DOMVisitorException {
		if (mFormatting) {
			final AbstractContainer parent = ElementFinder.getParentContainer(element);
			if (matchingRegion(parent)) {
				prepareContainer(parent);
				// Unlike containers and tables, the delegate's result is returned as is.
				return getFormatter().getDomVisitor().visitImageStart(element, userData);
			}
			return DOMVisitorResult.SKIP_CHILDREN;
		}
		return DOMVisitorResult.CONTINUE;
	}

	public DOMVisitorResult visitParStart(final Par element, final Map userData)
			throws DOMVisitorException {
		if (mFormatting) {
			// Create view and stuff directly within this context.
			AbstractContainer parent = ElementFinder.getParentContainer(element);
			if (matchingRegion(parent)) {
				prepareContainer(parent);
				return getFormatter().getDomVisitor().visitParStart(element, userData);
			}
			return DOMVisitorResult.SKIP_CHILDREN;
		}
		return DOMVisitorResult.CONTINUE;
	}

	public DOMVisitorResult visitSpanStart(final Span element, final Map userData)
			throws DOMVisitorException {
		if (mFormatting) {
			// Create view and stuff directly within this context.
			AbstractContainer parent = ElementFinder.getParentContainer(element);
			if (matchingRegion(parent)) {
				// A span needs both a container formatter for its parent and a paragraph formatter
				// for its enclosing paragraph before the main visitor sees it.
				AbstractPartialFormatterContainer containerFormatter = prepareContainer(parent);
				preparePar(element, containerFormatter);
				return getFormatter().getDomVisitor().visitSpanStart(element, userData);
			}
			return DOMVisitorResult.SKIP_CHILDREN;
		}
		return DOMVisitorResult.CONTINUE;
	}

	public DOMVisitorResult visitTableStart(final Table element, final Map userData)
			throws DOMVisitorException {
		if (mFormatting) {
			// Create view and stuff directly within this context.
			AbstractContainer parent = ElementFinder.getParentContainer(element);
			if (!matchingRegion(parent)) {
				return DOMVisitorResult.SKIP_CHILDREN;
			}
			// The delegate's result is ignored, and CONTINUE is returned whether or not the table
			// matched while formatting.
			prepareContainer(parent);
			getFormatter().getDomVisitor().visitTableStart(element, userData);
		}
		return DOMVisitorResult.CONTINUE;
	}

	public DOMVisitorResult visitRowStart(final Row element, final Map userData)
			throws DOMVisitorException {
		if (mFormatting) {
			// Create view and stuff directly within this context.
			AbstractContainer parent = ElementFinder.getParentContainer(element);
			if (!matchingRegion(parent)) {
				return DOMVisitorResult.SKIP_CHILDREN;
			}
			// A row gets a table formatter for its parent table instead of a container formatter.
			prepareTable(element);
			getFormatter().getDomVisitor().visitRowStart(element, userData);
		}
		return DOMVisitorResult.CONTINUE;
	}

	public DOMVisitorResult visitAttachmentSectionStart(final AttachmentSection element,
														final Map userData) throws DOMVisitorException {
		// An attachment is previewed only into an empty region; any earlier content ends the
		// traversal.
		if (!mRegionView.isEmpty()) {
			return DOMVisitorResult.ABORT;
		}

		// Load attachment and create image from it.
		Pages attachmentPages = null;
		AttachmentSection.AttachmentResourceKey key = null;
		try {
			// The resource key depends on the current part instance and the document language.
			key = element.createResourceKey(getCurrentInstance(), getDocumentLanguage());
			attachmentPages = getAttachments().loadResource(key);
		}
		catch (ResourceLoadPendingException e) {
			ElementException.globalHandler(new ElementException(element, e.getLocalizedMessage(), e));
			return DOMVisitorResult.CONTINUE;
		}
		catch (ResourceLoaderException e) {
			// Without a data URI every load failure is reported. With one, IfNotExist decides:
			// OMIT skips silently, USE_ALTERNATIVE retries with the alternative key, and any other
			// value is reported.
			if (!DataUri.hasUriSet(element.getDataUri())) {
				ElementException.globalHandler(new ElementException(element, e.getLocalizedMessage(), e));
				return DOMVisitorResult.CONTINUE;
			}
			if (IfNotExist.OMIT.equals(element.getDataUri().getIfNotExist())) {
				return DOMVisitorResult.CONTINUE;
			}
			else if (IfNotExist.USE_ALTERNATIVE.equals(element.getDataUri().getIfNotExist())) {
				key = element.createDataUriAlternativeResourceKey(getCurrentInstance(), getDocumentLanguage());
				try {
					attachmentPages = getAttachments().loadResource(key);
				}
				catch (ResourceLoaderException e2) {
					ElementException.globalHandler(new ElementException(element, e.getLocalizedMessage(), e2));
					return DOMVisitorResult.CONTINUE;
				}
			}
			else {
				ElementException.globalHandler(new ElementException(element, e.getLocalizedMessage(), e));
				return DOMVisitorResult.CONTINUE;
			}
		}

		// Format first page
		ImageDetails attachmentPage = attachmentPages.getFirstPageDetails();
		if (attachmentPage != null) {
			Image attachImage = PartialFormatterAttachmentPage.provideAttachmentImage(element, getCurrentInstance(), attachmentPage);
			// A parentless container is built just for this image, so prepareContainer makes no
			// style change for it. It is closed right away with a null result.
			Container container = Container.builder(null).build();
			prepareContainer(container);
			attachImage.accept(getFormatter().getDomVisitor(), userData);
			visitContainerEnd(container, null);
		}
		return DOMVisitorResult.CONTINUE;
	}

	private AbstractPartialFormatterContainer prepareContainer(AbstractContainer parentContainer) throws DOMVisitorException {
		// For a nested container, top and bottom margin and padding are dropped and the border is
		// cleared, e.g. a margin with top 10 and bottom 5 keeps its left and right values while
		// top and bottom become UnitValue.NULL. The change is overlaid with a DelegatingStyle and
		// applied as an undoable operation.
		if (parentContainer.getParent() != null) {
			// For a nested container drop the vertical margin and padding and the border.
			PropertyValues propertyValues = new PropertyValues();
			final Style<?> style = parentContainer.getStyle();
			Indents marginProp = style.getProperty(BackgroundBorderProperties.MARGIN);
			// Margin and padding are only overridden when a vertical side is non-zero; otherwise
			// the original value stays.
			if (marginProp.getTopMpt() != 0 || marginProp.getBottomMpt() != 0) {
				propertyValues.put(BackgroundBorderProperties.MARGIN,
						new Indents(marginProp.getLeft(), UnitValue.NULL, marginProp.getRight(), UnitValue.NULL));
			}
			Indents paddingProp = style.getProperty(BackgroundBorderProperties.PADDING);
			if (paddingProp.getTopMpt() != 0 || paddingProp.getBottomMpt() != 0) {
				propertyValues.put(BackgroundBorderProperties.PADDING,
						new Indents(paddingProp.getLeft(), UnitValue.NULL, paddingProp.getRight(), UnitValue.NULL));
			}
			propertyValues.put(BackgroundBorderProperties.BORDER, null);
			mChangedStyle = parentContainer.changeStyle(new TreePosition(parentContainer),
					new DelegatingStyle<>(parentContainer.getStyle(), propertyValues));
			try {
				// If execute fails the field is cleared, so finishFormatting does not try to undo
				// a change that was never applied.
				mChangedStyle.execute(parentContainer);
			}
			catch (OperationFailedException e) {
				/* ignore */
				mChangedStyle = null;
			}
		}
		AbstractPartialFormatterContainer containerFormatter = null;
		DimensionsContainer childDimensions = prepareChildDimensions();
		// The container view is appended straight under the region, not under any enclosing view.
		ContainerView childView = getViewFactory().appendContainer(mRegionView, parentContainer, childDimensions, null);
		try {
			containerFormatter = new PartialFormatterContainer(getFormatter(), this, parentContainer, childDimensions,
					null, childView) {

					// Routes the end of a part reference back to the preview. Once the model's end
					// has cleared mFormatting, the container is closed with the result before the
					// abort spreads.
					protected DOMVisitorResult partRefEnd(DOMVisitor visitor, PartRef model,
														  DOMVisitorResult currentResult) throws DOMVisitorException {
						DOMVisitorResult result = PartialFormatterModelPreview.this.partRefEnd(visitor, model, currentResult);
						if (!PartialFormatterModelPreview.this.mFormatting) {
							visitContainerEnd(parentContainer, result);
						}
						return result;
					}

				/** Returns the height of the preview region.
				 *
				 * @return The height of the preview region */
				protected int getRegionHeight() {
					// The region height comes from the preview's region view.
					return PartialFormatterModelPreview.this.mRegionView.getHeight();
				}
			};
		}
		catch (FormatterException e) {
			throw new DOMVisitorException(e);
		}
		// The formatter is pushed before contentFlowPropertiesBefore, so that call runs with it as
		// the current formatter.
		pushPartialFormatter(containerFormatter);
		containerFormatter.contentFlowPropertiesBefore();
		return containerFormatter;
	}

	private void preparePar(Span element, AbstractPartialFormatterContainer containerFormatter) throws DOMVisitorException {
		final Par parentPar = element.getParentContentElement();
		PartialFormatterParagraph paragraphFormatter = null;
		// The paragraph's dimensions and view come from the container formatter just pushed, so
		// the paragraph is nested inside that container.
		DimensionsContainer childDimensions = containerFormatter.prepareChildDimensions(parentPar);
		ParView childView = getViewFactory().appendPar(containerFormatter.getView(), parentPar, null, true);
		try {
			paragraphFormatter = new PartialFormatterParagraph(getFormatter(), containerFormatter, parentPar,
					childDimensions, null, childView, new CaseCorrectionManager()) {

				protected DOMVisitorResult partRefEnd(DOMVisitor visitor, PartRef model,
													  DOMVisitorResult currentResult) throws DOMVisitorException {
					DOMVisitorResult result = PartialFormatterModelPreview.this.partRefEnd(visitor, model, currentResult);
					if (!PartialFormatterModelPreview.this.mFormatting) {
						visitParEnd(parentPar, result);
					}
					return result;
				}

				// Line formatters also forward partRefEnd, because the model may end inside a
				// line; the enclosing paragraph is then closed too.
				protected PartialFormatterLine newLineFormatter(final LineFormatterContext lineContext, final Point lineStartExternalCoord) {
					return new PartialFormatterLine(getFormatter(), this, lineContext, lineStartExternalCoord) {

						protected DOMVisitorResult partRefEnd(DOMVisitor visitor, PartRef model,
															  DOMVisitorResult currentResult) throws DOMVisitorException {
							DOMVisitorResult result = PartialFormatterModelPreview.this.partRefEnd(visitor, model, currentResult);
							if (!PartialFormatterModelPreview.this.mFormatting) {
								visitParEnd(parentPar, result);
							}
							return result;
						}
					};
				}
			};
		}
		catch (FormatterException e) {
			throw new DOMVisitorException(e);
		}
		pushPartialFormatter(paragraphFormatter);
		paragraphFormatter.contentFlowPropertiesBefore();
	}

	private PartialFormatterTable prepareTable(Row element) throws DOMVisitorException {
		final Table parentTable = element.getParentTable();
		PartialFormatterTable containerFormatter = null;
		DimensionsContainer childDimensions = prepareChildDimensions();
		// Like container views, the table view is appended directly under the region.
		TableView childView = getViewFactory().appendTable(mRegionView, parentTable, null);
		try {
			containerFormatter = new PartialFormatterTable(getFormatter(), this, parentTable, childView, childDimensions, null) {

				protected DOMVisitorResult partRefEnd(DOMVisitor visitor, PartRef model,
													  DOMVisitorResult currentResult) throws DOMVisitorException {
					DOMVisitorResult result = PartialFormatterModelPreview.this.partRefEnd(visitor, model, currentResult);
					if (!PartialFormatterModelPreview.this.mFormatting) {
						visitTableEnd(parentTable, result);
					}
					return result;
				}
			};
		}
		catch (FormatterException e) {
			throw new DOMVisitorException(e);
		}
		pushPartialFormatter(containerFormatter);
		containerFormatter.contentFlowPropertiesBefore();
		return containerFormatter;
	}

	/** Container breaks are not supported in the model preview; formatting is aborted instead.
	 * @param delayedActions The delayed actions stack
	 * @param options The options for the current container's break handling
	 * @return Never returns
	 * @throws AbortOnPageBreakException Always */
	public DOMVisitorResult breakContainer(Stack<DelayedAction> delayedActions, BreakContainerOptions options) throws DOMVisitorException {
		// Any request to break a container aborts the preview.
		throw new AbortOnPageBreakException();
	}

	protected Iterable<MarkerScope> getScopes() {
		// The preview reports every marker scope and accepts any requested one.
		return Arrays.asList(MarkerScope.values());
	}

	protected boolean hasScope(MarkerScope requestedScope) {
		return true;
	}
}
