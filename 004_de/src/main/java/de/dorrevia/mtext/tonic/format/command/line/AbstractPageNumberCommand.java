package de.dorrevia.mtext.tonic.format.command.line;

import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.element.PageNotFoundExeption;
import de.dorrevia.mtext.tonic.dom.marker.PageNumberPosition;
import de.dorrevia.mtext.tonic.dom.marker.PageNumberScope;
import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.SpanStyle;
import de.dorrevia.mtext.tonic.dom.style.propgroup.MarkerPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingFormat;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingPattern;
import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;
import de.dorrevia.mtext.tonic.format.command.context.OffsetCommandContext;
import de.dorrevia.mtext.tonic.format.configuration.LineFormatterContext;
import de.dorrevia.mtext.tonic.format.line.appender.CommandAllocationContext;
import de.dorrevia.mtext.tonic.format.line.loader.SpanOffsetContext;
import de.dorrevia.mtext.tonic.format.numbering.NumberingValueConverter;
import de.dorrevia.mtext.tonic.i18n.FormatterMessagesService;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.view.DocumentView;
import de.dorrevia.mtext.tonic.view.PageView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.SpanView;
import de.dorrevia.mtext.tonic.view.ViewFactory;
import de.dorrevia.mtext.tonic.view.ViewPropertiesHandler;
import de.dorrevia.mtext.tonic.view.propgroup.FormatterStyleProperties;
import de.dorrevia.mtext.tonic.view.propgroup.PageNumbers;

/**
 * Base for line commands that print a page number for a scope (section, document, logical
 * document) and a position (current, next, previous, last). The pattern and format are resolved
 * once, in the constructor, and the text is recomputed on each pre-allocation.
 */
public abstract class AbstractPageNumberCommand extends AbstractLineCommand<SpanView, OffsetCommandContext, SpanOffsetContext> {
	private String mPageNumberText;

	private final NumberingPattern mNumberPattern;

	private NumberingFormat mNumberFormat;

	protected final PageNumberScope mScope;

	protected final PageNumberPosition mPosition;

	AbstractPageNumberCommand(OffsetCommandContext contentContext, PageNumberScope scope, PageNumberPosition position, int spanItemId,
			Property<NumberingPattern, MarkerPropertyGroup> numberingPatternProperty,
			Property<NumberingFormat, MarkerPropertyGroup> numberingFormatProperty) {
		super(contentContext, spanItemId);

		mScope = scope;
		mPosition = position;

		// The SpanStyle is used to retrieve the properties (pattern and format) to be
		// used for formatting.
		SpanStyle spanStyle = contentContext.getSpanContext().getSpan().getStyle();
		try {
			// Provide the current part instance path while the properties are resolved.
			ContextRegistry.getInstance().push(PartInstancePath.class,
				new PartInstancePath(contentContext.getSpanContext().getCurrentInstance()));

			mNumberPattern = spanStyle.getProperty(numberingPatternProperty);
			mNumberFormat = spanStyle.getProperty(numberingFormatProperty);
		} finally {
			// The pop is in finally so the registry stays balanced even when a property lookup
			// throws.
			ContextRegistry.getInstance().pop(PartInstancePath.class);
		}
	}

	@Override
	public void linePreAllocation(CommandAllocationContext allocationContext) {
		// The page number text and spacing are set before the base allocation runs.
		Integer pageNumber = evaluatePageNumber(allocationContext);

		setPageNumberText(pageNumber);

		super.linePreAllocation(allocationContext);
	}

	/**
	 * Set the page number to be displayed.
	 *
	 * @param pageNumber page number, or <code>null</code> to clear the text
	 */
	protected void setPageNumberText(Integer pageNumber) {
		// The text is cleared first so a null page number leaves no text from an earlier
		// allocation.
		mPageNumberText = null;

		if (pageNumber != null) {
			mPageNumberText = NumberingValueConverter.convert(mNumberFormat, mNumberPattern, pageNumber);

			// Reset the spacing values based on the formatted page number.
			getContext().getSpacingOperators().resetSpacingValueBasedOn(mPageNumberText, getSpanContext().getFontMetrics());
		}
	}

	/**
	 * <p>
	 * Get the view which is used to evaluate the page number.
	 * </p>
	 *
	 * @return the view which is used to evaluate the page number
	 */
	protected ParentedView getEvaluatedView(CommandAllocationContext allocationContext) {
		return allocationContext.getLineContext().getLineView();
	}

	@Override
	protected SpanView doCreateContentView(ViewFactory viewFactory, LineFormatterContext lineContext) {
		// The text is null when no page number could be evaluated.
		return viewFactory.appendSpan(lineContext.getLineView(), getSpanContext(), isFormatterBasedContent(), mPageNumberText, mSpanItemId);
	}

	/**
	 * @return the pageNumberText
	 */
	public String getPageNumberText() {
		return this.mPageNumberText;
	}

	@Override
	public String getLocalizedName() {
		return FormatterMessagesService.Instance.get().lineElementPageNumber();
	}

	@Override
	protected boolean isDeferredFormattingNeeded() {
		// Only LAST and NEXT depend on pages laid out after this one, so only they request
		// deferred formatting. PREVIOUS and CURRENT are final on the first pass.
		if (mPosition == PageNumberPosition.LAST || mPosition == PageNumberPosition.NEXT) {
			return true;
		}
		return false;
	}

	/**
	 * <p>
	 * Evaluate the page number based on page number properties on the view provided
	 * by evaluator.
	 * </p>
	 *
	 * @param allocationContext allocation context
	 * @return page number within the scope
	 * @see #getEvaluatedView(CommandAllocationContext)
	 */
	protected Integer evaluatePageNumber(CommandAllocationContext allocationContext) {
		// The page is found by walking up from the evaluated view, which is the line view unless a
		// subclass overrides it.
		PageView pageView = findPageView(getEvaluatedView(allocationContext));

		return getPageNumberFrom(getContext().getSpanContext().getSpan(), pageView, mScope, mPosition, allocationContext.isDferredFormatting());
	}

	public static Integer getPageNumberFrom(Span referencingSpan, PageView pageView, PageNumberScope scope, PageNumberPosition position,
			boolean deferredFormatting) {
		// Without deferred formatting, NEXT and LAST are estimated from the current page: NEXT is
		// current + 1 and LAST is the current number. On page 4, NEXT shows 5 and LAST shows 4
		// until deferred formatting supplies the real values.
		if (!deferredFormatting && (position == PageNumberPosition.NEXT || position == PageNumberPosition.LAST)) {
			Integer n = getPageNumberFrom(referencingSpan, pageView, scope, PageNumberPosition.CURRENT, deferredFormatting);
			// A current number that is not yet known counts as 0, so NEXT gives 1 and LAST gives
			// 0.
			int thisPage = n != null ? n : 0;
			return (position == PageNumberPosition.NEXT ? thisPage + 1 : thisPage);
		}

		PageNumbers current = pageView.getProperty(FormatterStyleProperties.PAGE_NUMBERS);

		// Page numbers are not set while pagination is still running, so every position yields
		// null here.
		if (current == null) {
			return null;
		}

		DocumentView documentView = AbstractPageNumberCommand.findDocumentView(pageView);
		switch (position) {
			case CURRENT:
				switch (scope) {
					case SECTION:
						return current.getSectionPageNumber();
					case DOCUMENT:
						return current.getDocumentPageNumber();
					case LOGICALDOCUMENT:
						return current.getLogicalDocumentPageNumber();
				}
				// Thrown only for a scope constant that this switch does not handle.
				throw new AssertionError();
			case NEXT:
				return findNextPage(pageView, referencingSpan, scope, current, documentView);
			case PREVIOUS:
				return findPreviousPage(documentView, referencingSpan, pageView, scope, current);
			case LAST:
				switch (scope) {
					case SECTION:
						return lastPageNumberSection(current, pageView);
					case DOCUMENT:
						return lastPageNumber(documentView);
					case LOGICALDOCUMENT:
						return lastPageNumberLogicalDocument(pageView, current);
				}
				throw new AssertionError();
		}

		throw new AssertionError();
	}

	private static Integer findNextPage(PageView pageView, Span referencingSpan, PageNumberScope scope, PageNumbers current,
			DocumentView documentView) {
		Integer next = null;
		switch (scope) {
			case SECTION: {
				Integer sectionEnd = lastPageNumberSection(current, pageView);
				if (sectionEnd != null) {
					int sectionPageNumber = current.getSectionPageNumber();
					// A next page exists within the section only below its last page. Page 3 of 5
					// gives 4; page 5 falls through to the following page.
					if (sectionPageNumber < sectionEnd) {
						next = sectionPageNumber + 1;
					}
				}

				// No next page within the section, so take the section page number of
				// the following page, if there is one.
				if (next == null) {
					int childIndex = documentView.getChildIndex(pageView);
					if ((childIndex + 1) < documentView.getChildCount()) {
						PageView nextPage = documentView.getChild(childIndex + 1);

						PageNumbers nextPageNumber = nextPage.getProperty(FormatterStyleProperties.PAGE_NUMBERS);
						// This takes the section page number of the following document page,
						// whichever section that page belongs to.
						next = nextPageNumber.getSectionPageNumber();
					}
				}
				break;
			}

			case DOCUMENT: {
				Integer documentEnd = lastPageNumber(documentView);
				if (documentEnd != null) {
					int pageNumber = current.getDocumentPageNumber();
					if (pageNumber < documentEnd) {
						next = pageNumber + 1;
					}
				}
				break;
			}

			case LOGICALDOCUMENT: {
				Integer last = lastPageNumberLogicalDocument(pageView, current);
				if (last != null) {
					int pageNumber = current.getLogicalDocumentPageNumber();
					// The same rule as for the document scope: a next page exists only below the
					// last logical-document page.
					if (last > pageNumber) {
						next = pageNumber + 1;
					}
				}
				break;
			}
		}
		// A missing next page is reported through the global handler, and null is still returned.
		// A logical-document scope is reported with the document messages.
		if (next == null) {
			logPageNotFoundException(referencingSpan, scope == PageNumberScope.SECTION, false);
		}

		return next;
	}

	private static Integer findPreviousPage(DocumentView documentView, Span referencingSpan, PageView pageView, PageNumberScope scope,
			PageNumbers current) {
		Integer prev = null;
		switch (scope) {
			case SECTION: {
				// The section page number of these page numbers is the lower bound. A previous
				// page within the section exists only above it.
				PageNumbers first = documentView.getPageNumbers(current.getLogicalSectionId(), true);
				if (first != null) {
					int sectionPage = current.getSectionPageNumber();
					if (sectionPage > first.getSectionPageNumber()) {
						prev = sectionPage - 1;
					}
				}

				// No previous page within the section, so take the section page number
				// of the preceding page, if there is one.
				if (prev == null) {
					int childIndex = documentView.getChildIndex(pageView);
					if ((childIndex) > 0) {
						PageView prevPage = documentView.getChild(childIndex - 1);

						PageNumbers prevPageNumber = prevPage.getProperty(FormatterStyleProperties.PAGE_NUMBERS);
						prev = prevPageNumber.getSectionPageNumber();
					}
				}
				break;
			}

			case DOCUMENT: {
				int documentPage = current.getDocumentPageNumber();
				// Document and logical-document numbering is treated as starting at 1, so page 1
				// has no previous page.
				if (documentPage > 1) {
					prev = documentPage - 1;
				}
				break;
			}

			case LOGICALDOCUMENT: {
				int logicalDocumentPage = current.getLogicalDocumentPageNumber();
				if (logicalDocumentPage > 1) {
					prev = logicalDocumentPage - 1;
				}
				break;
			}
		}
		if (prev == null) {
			logPageNotFoundException(referencingSpan, scope == PageNumberScope.SECTION, true);
		}
		return prev;
	}

	private static Integer lastPageNumberLogicalDocument(PageView pageView, PageNumbers current) {
		DocumentView documentView = AbstractPageNumberCommand.findDocumentView(pageView);

		PageNumbers pageNumbers = documentView.getPageNumbers(current.getLogicalDocumentId(), false);
		return pageNumbers == null ? null : pageNumbers.getLogicalDocumentPageNumber();
	}

	/**
	 * Log a {@link PageNotFoundExeption}
	 *
	 * @param span     span
	 * @param section  <code>true</code> - scope section, <code>false</code> - scope
	 *                 document
	 * @param previous <code>true</code> - referenced previous page,
	 *                 <code>false</code> next page
	 */
	private static void logPageNotFoundException(Span span, boolean section, boolean previous) {
		FormatterMessagesService messages = FormatterMessagesService.Instance.get();
		String message;
		if (section) {
			message = previous ? messages.invalidPreviousPageUsageSection() : messages.invalidNextPageUsageSection();
		} else {
			message = previous ? messages.invalidPreviousPageUsageDocument() : messages.invalidNextPageUsageDocument();
		}
		PageNotFoundExeption.globalHandler(new PageNotFoundExeption(span, message));
	}

	/**
	 * Evaluate the page number within the document.
	 *
	 * @param thisPage current page
	 * @return page number within the document or <code>null</code> if the page
	 *         number is not yet set (while pagination).
	 */
	static Integer pageNumber(PageView thisPage) {
		return ViewPropertiesHandler.getDocumentPageNumber(thisPage);
	}

	/**
	 * Evaluate the page number within the logical section.
	 *
	 * @param thisPage current page
	 * @return page number within the section or <code>null</code> if the page
	 *         number is not yet set (while pagination).
	 */
	static Integer pageNumberSection(PageView thisPage) {
		return ViewPropertiesHandler.getSectionPageNumber(thisPage);
	}

	static Integer nextPageNumber(PageView thisPage) {
		DocumentView documentView = findDocumentView(thisPage);

		int index = documentView.getChildIndex(thisPage);
		assert index >= 0;

		// The last child of the document has no following page.
		if (index == (documentView.getChildCount() - 1)) {
			// last page in the document - there is no next page.
			return null;
		}

		return pageNumber(documentView.getChild(index + 1));
	}

	static Integer lastPageNumber(DocumentView documentView) {
		// This requires the document view to have at least one page child.
		PageView lastPage = documentView.getChild(documentView.getChildCount() - 1);

		return ViewPropertiesHandler.getDocumentPageNumber(lastPage);
	}

	/**
	 * Evaluate the last page number within the logical section of the current page.
	 *
	 * @param current  page numbers of the current page
	 * @param thisPage current page
	 * @return last page number within the section or <code>null</code> if unknown
	 */
	static Integer lastPageNumberSection(PageNumbers current, PageView thisPage) {
		DocumentView documentView = findDocumentView(thisPage);
		String sectionId = current.getLogicalSectionId();

		PageNumbers sectionPageNumbers = documentView.getPageNumbers(sectionId, false);
		return sectionPageNumbers == null ? null : sectionPageNumbers.getSectionPageNumber();
	}

	public static DocumentView findDocumentView(PageView pageView) {
		ParentedView<?> view = pageView;

		// The walk starts with the given view itself and goes up through its parents. If no match
		// is found before the root, an AssertionError is thrown.
		do {
			if (view instanceof DocumentView) {
				return (DocumentView) view;
			}
		} while ((view = view.getParent()) != null);

		throw new AssertionError();
	}

	static PageView findPageView(ParentedView<?> pageView) {
		ParentedView<?> view = pageView;

		do {
			if (view instanceof PageView) {
				return (PageView) view;
			}
		} while ((view = view.getParent()) != null);

		throw new AssertionError();
	}
}
