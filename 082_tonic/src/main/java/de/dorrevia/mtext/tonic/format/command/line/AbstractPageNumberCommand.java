/*
 * Turns a page-number field inside a span into text while a line is formatted. The constructor
 * reads the numbering pattern and format from the span style. linePreAllocation walks up from the
 * line to its page view and asks the static getPageNumberFrom for a number, based on the command's
 * scope and position. That number is converted to text, and the spacing operators are reset before
 * the base allocation runs; doCreateContentView later appends a span holding that text. NEXT and
 * LAST request deferred formatting, and until then they are estimated from the current page. When
 * a previous or next page cannot be found, it is reported to a global handler and the result is
 * null.
 */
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

public abstract class AbstractPageNumberCommand extends AbstractLineCommand<SpanView, OffsetCommandContext, SpanOffsetContext> {
	/**
	 * Stays null when the last allocation found no page number, and is passed as-is to appendSpan.
	 */
	private String mPageNumberText;
	private final NumberingPattern mNumberPattern;
	private NumberingFormat mNumberFormat;
	protected final PageNumberScope mScope;
	protected final PageNumberPosition mPosition;

	AbstractPageNumberCommand(OffsetCommandContext contentContext, final PageNumberScope scope, final PageNumberPosition position, int spanItemId, 
			Property<NumberingPattern, MarkerPropertyGroup> numberingPatternProperty, 
			Property<NumberingFormat, MarkerPropertyGroup> numberingFormatProperty) {
		super(contentContext, spanItemId);

		mScope = scope;
		mPosition = position;
		
		SpanStyle spanStyle = contentContext.getSpanContext().getSpan().getStyle(); 

		try {
			// Style lookups run while the current part-instance path sits on the registry; popping
			// in finally keeps push and pop paired even if a lookup throws.
			ContextRegistry.getInstance().push(PartInstancePath.class, new PartInstancePath(contentContext.getSpanContext().getCurrentInstance()));
			mNumberPattern = spanStyle.getProperty(numberingPatternProperty);
			mNumberFormat = spanStyle.getProperty(numberingFormatProperty);
		} finally {
			ContextRegistry.getInstance().pop(PartInstancePath.class);						 
		}
	}
	
	@Override
	public void linePreAllocation(final CommandAllocationContext allocationContext) {
		// The text is set and spacing is reset before the base allocation is delegated to.
		Integer pageNumber = evaluatePageNumber(allocationContext);
		setPageNumberText(pageNumber);
		super.linePreAllocation(allocationContext);
	}

	protected void setPageNumberText(Integer pageNumber) {
		// Cleared first, so a null page number leaves no text from an earlier allocation.
		mPageNumberText = null;
		
		if (pageNumber != null) {
			mPageNumberText = NumberingValueConverter.convert(mNumberFormat, mNumberPattern, pageNumber);

			/*
			 * Adjust the spacing operators to the new page number text.
			 */
			getContext().getSpacingOperators().resetSpacingValueBasedOn(mPageNumberText, getSpanContext().getFontMetrics());
		}
	}
	
	/**
	 * Subclasses can choose another starting view; evaluatePageNumber climbs from it to the
	 * nearest enclosing PageView.
	 */
	protected ParentedView<?> getEvaluatedView(CommandAllocationContext allocationContext) {
		return allocationContext.getLineContext().getLineView();
	}
	
	@Override
	protected SpanView doCreateContentView(final ViewFactory viewFactory, final LineFormatterContext lineContext) {
		return viewFactory.appendSpan(lineContext.getLineView(), getSpanContext(), isFormatterBasedContent(), mPageNumberText, mSpanItemId);
	}

	public String getPageNumberText() {
		return mPageNumberText;
	}
	
	@Override
	public String getLocalizedName() {
		return FormatterMessagesService.Instance.get().lineElementPageNumber();
	}
	
	@Override
	protected boolean isDeferredFormattingNeeded() {
		// Only these two positions read pages after the current one, so only they ask for a
		// deferred pass; CURRENT and PREVIOUS resolve right away.
		return mPosition == PageNumberPosition.LAST || mPosition == PageNumberPosition.NEXT;
	}
	
	protected Integer evaluatePageNumber(CommandAllocationContext allocationContext) {
		PageView pageView = findPageView(getEvaluatedView(allocationContext));
		return getPageNumberFrom(getContext().getSpanContext().getSpan(), pageView, mScope, mPosition, allocationContext.isDferredFormatting());
	}

	public static Integer getPageNumberFrom(Span referencingSpan, PageView pageView, final PageNumberScope scope, final PageNumberPosition position, boolean deferredFormatting) {
		// Estimate used before the deferred pass: NEXT is current plus one and LAST is current.
		// For example, current document page 4 gives 5 and 4, and a null current counts as 0,
		// giving 1 and 0.
		if (!deferredFormatting && (position == PageNumberPosition.NEXT || position == PageNumberPosition.LAST)) {
			Integer n = getPageNumberFrom(referencingSpan, pageView, scope, PageNumberPosition.CURRENT, deferredFormatting);
			int thisPage = n != null ? n.intValue() : 0;
			
			return position == PageNumberPosition.NEXT ? thisPage + 1 : thisPage;
		}
		
		// A page without PAGE_NUMBERS yields null for every position in the deferred or
		// CURRENT/PREVIOUS path.
		PageNumbers current = pageView.getProperty(FormatterStyleProperties.PAGE_NUMBERS);
		if (current == null) {
			return null;
		}
		
		// Throws AssertionError if no ancestor of the page is a DocumentView.
		DocumentView documentView = findDocumentView(pageView);

		switch (position) {
			case CURRENT:
				switch (scope) {
					case DOCUMENT:
						return current.getDocumentPageNumber();
					case SECTION:
						return current.getSectionPageNumber();
					case LOGICALDOCUMENT:
						return current.getLogicalDocumentPageNumber();
					default:
						throw new AssertionError();
				}
			case PREVIOUS: {
				return findPreviousPage(documentView, referencingSpan, pageView, scope, current);
			}
			case NEXT: 
				return findNextPage(pageView, referencingSpan, scope, current, documentView);
			case LAST: 
				switch (scope) {
					case DOCUMENT:
						return lastPageNumber(documentView);
					case SECTION:
						return lastPageNumberSection(current, pageView);
					case LOGICALDOCUMENT:
						return lastPageNumberLogicalDocument(pageView, current);
					default:
						throw new AssertionError();
				}
			default:
				throw new AssertionError();
		}
	}

	/**
	 * For DOCUMENT and LOGICALDOCUMENT, a next number exists only below the last one: page 3 of 5
	 * gives 4, while page 5 gives null.
	 */
	private static Integer findNextPage(PageView pageView, Span referencingSpan, final PageNumberScope scope, PageNumbers current, DocumentView documentView) { 
		Integer next = null;
		
		switch (scope) {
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
			case SECTION: {
				Integer sectionEnd = lastPageNumberSection(current, pageView);
				if (sectionEnd != null) {
					int sectionPageNumber = current.getSectionPageNumber();
					
					if (sectionPageNumber < sectionEnd) {
						next = sectionPageNumber + 1;
					}
				}
				// At the end of a section, the answer falls back to the section page number of the
				// next page in the document, if there is one. A section ending on the document's
				// last page therefore yields null.
				if (next == null) {
					int childIndex = documentView.getChildIndex(pageView);
					if (childIndex + 1 < documentView.getChildCount()) {
						PageView nextPage = documentView.getChild(childIndex + 1);
						PageNumbers nextPageNumber = nextPage.getProperty(FormatterStyleProperties.PAGE_NUMBERS);
						if (nextPageNumber != null) {
							next = nextPageNumber.getSectionPageNumber();
						}
					}
				}
				break;
			}
			case LOGICALDOCUMENT: {
				final Integer last = lastPageNumberLogicalDocument(pageView, current);
				if (last != null) {
					int pageNumber = current.getLogicalDocumentPageNumber();
					
					if (last > pageNumber) {
						next = pageNumber + 1;
					}
					
					break;
				}
			}
		}
		// Each null result, whatever the scope, is reported before it is returned.
		if (next == null) {
			logPageNotFoundException(referencingSpan, scope == PageNumberScope.SECTION, false);
		}
		return next;
	}

	/**
	 * Document and logical-document numbers count down to 1, so page 1 has no previous page. For
	 * SECTION, the current number is compared with the section's first entry. For example, a
	 * section starting at 3 with current page 5 gives 4, while current page 3 falls back to the
	 * preceding page's section number.
	 */
	private static Integer findPreviousPage(DocumentView documentView, Span referencingSpan, PageView pageView, final PageNumberScope scope, 
			PageNumbers current) {
		Integer prev = null;

		switch (scope) {
			case DOCUMENT: {
				int documentPage = current.getDocumentPageNumber();
				if (documentPage > 1) {
					prev = documentPage - 1;
				}
				break;
			}
			case SECTION: {
				// The flag true is used for the section's first page numbers;
				// lastPageNumberSection passes false for the last ones.
				PageNumbers first = documentView.getPageNumbers(current.getLogicalSectionId(), true);
				if (first != null) {
					int sectionPage = current.getSectionPageNumber(); 
					
					if (sectionPage > first.getSectionPageNumber()) {
						prev = sectionPage - 1;
					}
				}

				if (prev == null) {
					int childIndex = documentView.getChildIndex(pageView);
					if (childIndex > 0) {
						PageView prevPage = documentView.getChild(childIndex - 1);
						PageNumbers prevPageNumber = prevPage.getProperty(FormatterStyleProperties.PAGE_NUMBERS);
						if (prevPageNumber != null) {
							prev = prevPageNumber.getSectionPageNumber();
						}
					}
				
				}
				break;
			}
			case LOGICALDOCUMENT:
				int logicalDocumentPage = current.getLogicalDocumentPageNumber();
				if (logicalDocumentPage > 1) {
					prev = logicalDocumentPage - 1;
				}
				break; 
		}
		if (prev == null) {
			logPageNotFoundException(referencingSpan, scope == PageNumberScope.SECTION, true);
		}
		return prev;
	}

	private static Integer lastPageNumberLogicalDocument(PageView pageView, PageNumbers current) {
		DocumentView documentView = findDocumentView(pageView);
		// Reads the last logical-document page number stored for this logical document id, or null
		// when none is registered.
		final PageNumbers pageNumbers = documentView.getPageNumbers(current.getLogicalDocumentId(), false);
		return pageNumbers == null ? null : Integer.valueOf(pageNumbers.getLogicalDocumentPageNumber());
	}

	/**
	 * Chooses between the section and document messages, and between previous and next; the
	 * LOGICALDOCUMENT scope reuses the document messages.
	 */
	private static void logPageNotFoundException(Span span, boolean section, boolean previous) {
		FormatterMessagesService messages = FormatterMessagesService.Instance.get();
		
		String message;
		if (section) {
			message = previous ? messages.invalidPreviousPageUsageSection() : messages.invalidNextPageUsageSection();
		} else {
			message = previous ? messages.invalidPreviousPageUsageDocument() : messages.invalidNextPageUsageDocument();
		}
		
		// The exception goes to the global handler instead of being thrown, so callers still
		// receive null and carry on.
		PageNotFoundExeption.globalHandler(new PageNotFoundExeption(span, message));
	}

	static Integer pageNumber(PageView thisPage) {
		return ViewPropertiesHandler.getDocumentPageNumber(thisPage);
	}

	static Integer pageNumberSection(PageView thisPage) {
		return ViewPropertiesHandler.getSectionPageNumber(thisPage);
	}

	/**
	 * Returns null for the document's final page, otherwise the document page number of the
	 * following sibling. The assert requires thisPage to be a direct child of its DocumentView.
	 */
	static Integer nextPageNumber(PageView thisPage) {
		DocumentView documentView = findDocumentView(thisPage);
		
		int index = documentView.getChildIndex(thisPage);
		assert index >= 0;
		
		if (index == documentView.getChildCount() - 1) {
			return null;
		}
		return pageNumber(documentView.getChild(index + 1));
	}

	/**
	 * Treats the document's final child page as the last page and returns its document page
	 * number.
	 */
	static Integer lastPageNumber(DocumentView documentView) {
		PageView lastPage = documentView.getChild(documentView.getChildCount() - 1);
		return ViewPropertiesHandler.getDocumentPageNumber(lastPage);
	}

	static Integer lastPageNumberSection(PageNumbers current, PageView thisPage) {
		DocumentView documentView = findDocumentView(thisPage);
		String sectionId = current.getLogicalSectionId();
		final PageNumbers pageNumbers = documentView.getPageNumbers(sectionId, false);
		// Takes the section page number from the entry registered as this section's last page, or
		// null when none exists.
		return pageNumbers == null ? null : Integer.valueOf(pageNumbers.getSectionPageNumber());
	}
	
	/**
	 * Checks the page itself first, then each parent in turn, and fails with AssertionError when
	 * the chain ends without a DocumentView.
	 */
	public static DocumentView findDocumentView(PageView pageView) {
		ParentedView<?> view = pageView;
		do {
			if (view instanceof DocumentView) {
				return (DocumentView) view;
			}
		} while ((view = view.getParent()) != null);
		throw new AssertionError();
	}

	/**
	 * Starts from any view, usually the line view, and climbs the parents until a PageView is
	 * found; the chain must contain one or an AssertionError is thrown.
	 */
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
