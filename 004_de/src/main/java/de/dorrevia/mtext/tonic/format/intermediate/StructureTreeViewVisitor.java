/*
 * Walks a view tree of document, pages, regions, paragraphs, spans, tables and images, and builds
 * a structure-tree DOM through StructureTreeBuilder, plus a bookmark tree fed from paragraphs with
 * bookmark roles. At document end both trees are handed to the IF document handler's context.
 * Start and end callbacks are paired: each start either pushes a marker or enters a node, and the
 * matching end pops back, so they must test the same conditions. Errors cannot be thrown from
 * visitor callbacks, so they are stored and the callback returns ABORT; the caller must call
 * rethrowExceptions after the walk. The visitor also keeps shared state for the current text line,
 * open note container, table kind, list nesting and hyperlinks.
 */
package de.dorrevia.mtext.tonic.format.intermediate;

import de.dorrevia.mtext.format.intermediate.BookmarkTreeBuilder;
import de.dorrevia.mtext.format.intermediate.HyperlinkStructuredObjectWrapper;
import de.dorrevia.mtext.format.intermediate.PtrRegistry;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.dom.marker.NoteType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RoleType;
import de.dorrevia.mtext.tonic.format.command.line.NoteInlineCommand;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.view.CellView;
import de.dorrevia.mtext.tonic.view.ContainerView;
import de.dorrevia.mtext.tonic.view.DocumentView;
import de.dorrevia.mtext.tonic.view.HeaderFooterView;
import de.dorrevia.mtext.tonic.view.ImageBoxView;
import de.dorrevia.mtext.tonic.view.ImageView;
import de.dorrevia.mtext.tonic.view.InlineFieldView;
import de.dorrevia.mtext.tonic.view.NumberingView;
import de.dorrevia.mtext.tonic.view.PageView;
import de.dorrevia.mtext.tonic.view.ParView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.RegionView;
import de.dorrevia.mtext.tonic.view.RowView;
import de.dorrevia.mtext.tonic.view.SpanView;
import de.dorrevia.mtext.tonic.view.TableView;
import de.dorrevia.mtext.tonic.view.TrailingSpacesView;
import de.dorrevia.mtext.tonic.view.ViewPropertiesHandler;
import de.dorrevia.mtext.tonic.view.ViewVisitorAdapter;
import de.dorrevia.mtext.tonic.view.ViewVisitorResult;
import de.dorrevia.mtext.tonic.view.propgroup.ElementProperties;
import de.dorrevia.mtext.tonic.view.propgroup.FormatterStyleProperties;
import de.dorrevia.mtext.tonic.view.propgroup.FormattingProcessProperties;
import de.dorrevia.mtext.tonic.view.propgroup.MetadataProperties;
import de.dorrevia.mtext.tonic.view.propgroup.StructureTreeProperties;
import de.dorrevia.mtext.tonic.view.proptypes.ElementType;
import de.dorrevia.mtext.tonic.view.proptypes.ListNumberingType;
import de.dorrevia.mtext.tonic.view.symbols.Symbol;
import de.dorrevia.mtext.tonic.view.symbols.SymbolView;
import de.dorrevia.mtext.tonic.view.symbols.TabSymbolView;
import de.dorrevia.mtext.util.escapers.CSSEscaper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.fop.accessibility.StructureTree;
import org.apache.fop.render.intermediate.IFDocumentHandler;
import org.apache.fop.render.intermediate.IFException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class StructureTreeViewVisitor extends ViewVisitorAdapter {
	
	private final IFDocumentHandler mDocumentHandler;
	
	/**
	 * Receives exactly one page-sequence structure, the whole document, in visitDocumentEnd.
	 */
	private StructureTree mStrucTree = new StructureTree();

	private final StructureTreeBuilder mStructureBuilder = new StructureTreeBuilder();
	
	/**
	 * Set instead of thrown because visitor callbacks cannot throw IFException; a later failure
	 * overwrites an earlier one, and rethrowExceptions reports only the last.
	 */
	IFException mProcessingException;
	
	private BookmarkTreeBuilder mBookmarkTreeBuilder;

	/** Used for main body region blocks. */
	private ListStructureBuilder mBodyListStructureBuilder = new ListStructureBuilder();
	/**
	 * Builder for the region being visited; it is assigned in visitRegionStart and cleared at
	 * document end, and visitParStart and visitCellEnd dereference it, so paragraphs and cells are
	 * expected inside a region.
	 */
	private ListStructureBuilder mListStructureBuilder;
	
	/**
	 * Node under which every section's flow element is appended, so each new section returns here
	 * and adds a sibling flow rather than nesting inside the previous one.
	 */
	private Node mCurrentSectionNodeParent = null;

	/**
	 * List-item-label node of an image numbering; the next image box is placed into it instead of
	 * the current node.
	 */
	private Node mListItemLabelImage;
	
	/**
	 * True while inside a repeated table header or footer copy; insertAsArtifactIfNeeded then
	 * creates fresh artifact nodes instead of looking nodes up by id.
	 */
	private boolean mTableHeaderFooterArtifact = false;

	private SpanHyperlinkMerger mSpanHyperlinkMerger = new SpanHyperlinkMerger();

	private PtrRegistry mPtrReg;

	/**
	 * One entry per open table, true when the table emits structure nodes; row, cell,
	 * header/footer and container callbacks peek it to decide whether to add or pop nodes.
	 */
	private final Stack<Boolean> mRealTable = new Stack<Boolean>();

	/**
	 * Last text-line added by a span in the current paragraph; trailing-spaces and tab corrections
	 * are written onto it, and it is cleared at paragraph end.
	 */
	private Element mCurrentTextLine; 
	
	/**
	 * True between the start and end of an inline image box that holds an InlineFieldView;
	 * paragraphs visited meanwhile become list-item-label nodes instead of blocks.
	 */
	private boolean mInlineField;

	/**
	 * Footnotes or endnotes container currently open, compared by identity in visitContainerEnd to
	 * close note mode.
	 */
	private ContainerView mInsideNoteContainer;

	/**
	 * Incremented for each footnotes container; while a note container is open, getElementId
	 * prefixes ids with it, for example counter 3 and id "p7" give "3.p7", so ids repeated in
	 * different note areas stay distinct.
	 */
	private int mFootnoeContainerCounter;

	/**
	 * Note id to its footnote or endnote element, so later paragraphs of the same note re-enter
	 * that element; cleared at each section start.
	 */
	private final Map<String, Element> mNotes = new HashMap<String, Element>();

	/**
	 * Ids of footnotes re-entered on the current page; visitPageEnd drops them from mNotes so a
	 * continuation on the next page creates an endnote element.
	 */
	private final Set<String> mProcessedFootnotes = new HashSet<String>();

	/**
	 * The registry hands out pointer strings for views; these are stored on nodes so the renderer
	 * can tie content back to structure.
	 */
	public StructureTreeViewVisitor(IFDocumentHandler documentHandler, PtrRegistry ptrReg) {
		mDocumentHandler = documentHandler;
		mPtrReg = ptrReg;
	}
	
	/**
	 * Throws the encountered exception if there was any during the
	 * processing of the view.
	 * 
	 * @throws IFException
	 */
	void rethrowExceptions() throws IFException {
		if (mProcessingException != null) {
			throw mProcessingException;
		}
	}
	
	@Override
	public ViewVisitorResult visitDocumentStart(DocumentView element, @SuppressWarnings("rawtypes") Map userData) {
		// Fresh builders per document so list nesting and bookmarks from an earlier document do
		// not carry over.
		mBodyListStructureBuilder = new ListStructureBuilder();
		mBookmarkTreeBuilder = new BookmarkTreeBuilder();
		Element documentNode;
		try {
			// startDocument can fail while creating the DOM; the error is wrapped in IFException,
			// kept for rethrowExceptions, and the walk aborts.
			documentNode = mStructureBuilder.startDocument();
		} catch (ParserConfigurationException e) {
			mProcessingException = new IFException(e.getMessage(), e);
			return ViewVisitorResult.ABORT;
		}

		setCommonAttributes(documentNode, element);
		return ViewVisitorResult.CONTINUE;
	}
	
	@Override
	public ViewVisitorResult visitDocumentEnd(DocumentView element, ViewVisitorResult currentResult) {
		// The fields are nulled afterwards, so a new visitDocumentStart and region start are
		// needed before this visitor is reused.
		mStrucTree.addPageSequenceStructure(mStructureBuilder.endDocument());
		mDocumentHandler.getContext().setStructureTree(mStrucTree);
		mDocumentHandler.getContext().setBookmarkTree(mBookmarkTreeBuilder.getBookmarkTree());
		mBookmarkTreeBuilder = null;
		mListStructureBuilder = null;
		mBodyListStructureBuilder = null;
		mCurrentSectionNodeParent = null;
		return currentResult;
	}

	@Override
	public ViewVisitorResult visitParStart(ParView element, @SuppressWarnings("rawtypes") Map userData) {
		// The marker lets visitParEnd return to the node current before the paragraph, whatever
		// note, list or link nodes were entered inside it.
		mStructureBuilder.pushMarker();
		// Only paragraphs inside a note container that carry a note id take part; a known id
		// re-enters the element created by the reference or by an earlier paragraph, and a
		// re-entered footnote is recorded for removal at page end.
		if (mInsideNoteContainer != null && element.getNoteId() != null) {
			// Is it the first paragraph of the note?
			Element noteContainer = mNotes.get(element.getNoteId());
			if (noteContainer != null) {
				// yes, we already processed the note item, switch to it again
				mStructureBuilder.setCurrentNode(noteContainer);
				if (noteContainer.getTagName().endsWith("footnote")) {
					mProcessedFootnotes.add(element.getNoteId());
				}
			} else {
				// create new one
				Element noteBody = mStructureBuilder.appendChild("endnote", null, null, true);
				mStructureBuilder.setNodeAttribute(noteBody, "id", element.getNoteId());
				mStructureBuilder.setNodeAttribute(noteBody, "http://xmlgraphics.apache.org/fop/internal", "foi:note-id", element.getNoteId());
				mNotes.put(element.getNoteId(), noteBody);
			}
		}
		// A view without an element id records an exception and stops the walk; this check runs
		// after any note node has been appended.
		String paragraphPtr = getElementId(element);
		if (paragraphPtr == null) {
			return ViewVisitorResult.ABORT;
		}
		RoleType role = ViewPropertiesHandler.getElementRole(element);
		// A numbered paragraph is walked by the list builder, which leaves the current node inside
		// a new list-item-body; any other paragraph clears the numbering map so the next numbered
		// paragraph starts a new list-block.
		if (ViewPropertiesHandler.isNumberingRelated(element)) {
			element.accept(mListStructureBuilder, null);
		} else {
			mListStructureBuilder.clearNumbering();
		}
		Element parElem = insertAsArtifactIfNeeded(mInlineField ? "list-item-label" : "block", paragraphPtr);
		setCommonAttributes(parElem, element);
		// For bookmark roles the paragraph is registered in the pointer registry and the pointer
		// is stored as foi:ptr, so the bookmark and the block refer to the same object.
		if (role != null && BookmarkTreeBuilder.isBookmark(role.toString())) {
			String parPtr = mPtrReg.putObject(element);
			parElem.setAttributeNS("http://xmlgraphics.apache.org/fop/internal", "foi:ptr", parPtr);
			mBookmarkTreeBuilder.add(parPtr, new BookmarkTreeBuilder.BookmarkSource() {
				
				@Override
				public String getRole() {
					return role.toString();
				}
				
				@Override
				public String getAsText() {
					// The text is built lazily by walking the paragraph again: span and numbering
					// values are concatenated, tab and space symbols add one space and other
					// symbols add nothing; for example numbering "1.", a tab and span "Intro" give
					// "1. Intro".
					final StringBuilder text = new StringBuilder();
					ViewVisitorAdapter visitor = new ViewVisitorAdapter() {
						
						@Override
						public ViewVisitorResult visitSpanStart(SpanView span, @SuppressWarnings("rawtypes") Map data) {
							text.append(span.getValue(false));
							return super.visitSpanStart(span, data);
						}
						
						@Override
						public ViewVisitorResult visitNumberingStart(NumberingView numbering, @SuppressWarnings("rawtypes") Map data) {
							text.append(numbering.getValue(false));
							return super.visitNumberingStart(numbering, data);
						}

						@Override
						public ViewVisitorResult visitSymbolStart(SymbolView symbolView, @SuppressWarnings("rawtypes") Map data) {
							Symbol symbol = symbolView.getSymbol();
							if (Symbol.TAB.equals(symbol) || Symbol.SPACE.equals(symbol)) {
								text.append(" ");
							}
							return super.visitSymbolStart(symbolView, data);
						}

					};
					element.accept(visitor, null);
					return text.toString();
				}

			});
		}
		return ViewVisitorResult.CONTINUE;
	}
	
	@Override
	public ViewVisitorResult visitParEnd(ParView element, ViewVisitorResult currentResult) {
		// Clearing the text line stops a tab or trailing-spaces view in the next paragraph from
		// correcting this paragraph's last line.
		mStructureBuilder.popToMarker();
		mCurrentTextLine = null;
		return currentResult;
	}

	@Override
	public ViewVisitorResult visitSpanStart(SpanView element, @SuppressWarnings("rawtypes") Map userData) {
		// A trailing-spaces view makes no node; its value is written onto the last text-line of
		// the paragraph, or dropped if there is none; visitSpanEnd repeats both tests so it does
		// not pop.
		if (element instanceof TrailingSpacesView) {
			// add correction to the last added foi:text-line node
			if (mCurrentTextLine != null) {
				mStructureBuilder.setNodeAttribute(mCurrentTextLine, "http://xmlgraphics.apache.org/fop/internal", "foi:trailing-spaces", 
						element.getValue(false)); 
			}
			return ViewVisitorResult.CONTINUE;
		} else if (element.isEmpty() && Utils.isEmpty(element.getProperty(MetadataProperties.IDENTIFIER))) {
			// ignore not identifiable empty spans
			return ViewVisitorResult.CONTINUE;
		}
		String spanId = getElementId(element);
		if (spanId == null) {
			return ViewVisitorResult.ABORT;
		}
		Element spanNode = insertAsArtifactIfNeeded("inline", spanId);
		
		// Outside a note container a reference first gets a note-reference node pointing at the
		// note id via foi:struct-ref; in both cases a note-label node then takes the span's
		// attributes in place of the inline node.
		if (element instanceof NoteInlineCommand.NoteRefView) {
			if (mInsideNoteContainer == null) {
				Element noteRefNode = mStructureBuilder.appendChild("note-reference", null, null, true);
				NoteInlineCommand.NoteRefView noteRef = (NoteInlineCommand.NoteRefView) element;
				mStructureBuilder.setNodeAttribute(noteRefNode, "http://xmlgraphics.apache.org/fop/internal",
						"foi:struct-ref", noteRef.getNoteId());
			}
			spanNode = mStructureBuilder.appendChild("note-label", null, null, true);
		}
		// A span with a link opens or continues a basic-link through the merger; a span without
		// one resets the merger, so a later link never joins one seen before it.
		String link = element.getProperty(FormatterStyleProperties.HYPERLINK);
		if (link != null && !link.isEmpty()) {
			mSpanHyperlinkMerger.startHyperlink(element, link);
		} else {
			mSpanHyperlinkMerger.reset();
		}
		String alt = ViewPropertiesHandler.getElementAltText(element);
		if (alt != null) {
			mStructureBuilder.setNodeAttribute(spanNode, "http://xmlgraphics.apache.org/fop/extensions", "fox:alt-text", alt);
		}
		setCommonAttributes(spanNode, element);

		// The text-line gets the span's own pointer and is kept as the target for later
		// trailing-space corrections; forced breaks are flagged with an empty foi:hard-line-break
		// attribute.
		mCurrentTextLine = mStructureBuilder.appendChild("text-line", null, mPtrReg.putObject(element), false);
		if (element.isForcedLineBreak()) {
			mStructureBuilder.setNodeAttribute(mCurrentTextLine, "http://xmlgraphics.apache.org/fop/internal", "foi:hard-line-break", "");
		}
		mSpanHyperlinkMerger.endHyperlink();
		// A footnote body is created right after its first reference, outside any note container,
		// so the note's paragraphs later find it in mNotes and re-enter it; endnotes are created
		// instead by their first paragraph.
		if (element instanceof NoteInlineCommand.NoteRefView && mInsideNoteContainer == null) {
			NoteInlineCommand.NoteRefView noteRef = (NoteInlineCommand.NoteRefView) element;
			if (noteRef.getNoteType() == NoteType.FOOTNOTE) {
				Element noteBody = mNotes.get(noteRef.getNoteId());
				if (noteBody == null) {
					// create new one
					noteBody = mStructureBuilder.appendChild("footnote", null, null, false);
					mStructureBuilder.setNodeAttribute(noteBody, "id", noteRef.getNoteId());
					mStructureBuilder.setNodeAttribute(noteBody, "http://xmlgraphics.apache.org/fop/internal", "foi:note-id", noteRef.getNoteId());
					mNotes.put(noteRef.getNoteId(), noteBody);
				}
			}
		}

		return ViewVisitorResult.CONTINUE;
	}

	@Override
	public ViewVisitorResult visitSpanEnd(SpanView element, ViewVisitorResult currentResult) {
		if (element instanceof TrailingSpacesView) {
			return ViewVisitorResult.CONTINUE;
		} else if (element.isEmpty() && Utils.isEmpty(element.getProperty(MetadataProperties.IDENTIFIER))) {
			return ViewVisitorResult.CONTINUE;
		}
		// Pops the node entered for this span; skipped spans never entered one, hence the same
		// tests as visitSpanStart.
		mStructureBuilder.popToParent();
		return currentResult;
	}
	
	@Override
	public ViewVisitorResult visitSymbolStart(SymbolView element, @SuppressWarnings("rawtypes") Map userData) {
		// Always-rendered symbols other than hyphens get their own text-line; a tab otherwise adds
		// its value as trailing spaces to the previous text-line, searched for in the tree when
		// the paragraph has none yet.
		if (element.isAlwaysRendered() && !element.isHyphenView()) {
			mStructureBuilder.appendChild("text-line", null, mPtrReg.putObject(element), false); 
		} else if (element instanceof TabSymbolView) {
			// add correction to the last added foi:text-line node
			Element previousText = mCurrentTextLine;
			if (previousText == null) {
				previousText = findPreviousText(mStructureBuilder.getCurrentNode());
			}
			if (previousText != null) {
				mStructureBuilder.setNodeAttribute(previousText, "http://xmlgraphics.apache.org/fop/internal", "foi:trailing-spaces", 
						element.getValue(false));
			}
		}
		return ViewVisitorResult.CONTINUE;
	}
	
	/**
	 * Descends from the given node along last children only and returns the first node named
	 * fo:text-line; text-lines in earlier siblings are never found, and null is returned when the
	 * chain ends.
	 */
	private Element findPreviousText(Node current) {
		String nodeName = "fo:text-line";
		for (Node result = current; result != null; result = result.getLastChild()) {
			if (nodeName.equals(result.getNodeName())) {
				return result instanceof Element ? (Element) result : null; 
			}
		}
		return null;
	}

	@Override
	public ViewVisitorResult visitPageStart(PageView element, @SuppressWarnings("rawtypes") Map userData) {
		// On a section's first page the builder returns to the remembered section parent (on the
		// first section that is the current node), appends a new flow and forgets earlier notes,
		// so note ids match only within one section.
		if (ViewPropertiesHandler.isFirstSectionPage(element)) {
			if (mCurrentSectionNodeParent != null) {
				mStructureBuilder.setCurrentNode(mCurrentSectionNodeParent);
			}
			mCurrentSectionNodeParent = mStructureBuilder.getCurrentNode();
			Element sectionNode = mStructureBuilder.appendChild("flow", null, null, true);
			setCommonAttributes(sectionNode, element);
			mNotes.clear();
		}
		return ViewVisitorResult.CONTINUE;
	}
	
	@Override
	public ViewVisitorResult visitPageEnd(PageView element, ViewVisitorResult currentResult) {
		// no other items will be added to removed footnotes on next page, it will be appended to endnotes (is added to 'notes' map again on paragraph start)
		for (String noteId : mProcessedFootnotes) {
			mNotes.remove(noteId);
		}
		mProcessedFootnotes.clear();
		return currentResult;
	}

	@Override
	public ViewVisitorResult visitRegionStart(RegionView element, @SuppressWarnings("rawtypes") Map userData) {
		mStructureBuilder.pushMarker();
		// Main-flow regions share the body builder, so lists continue across pages; every other
		// region gets a new builder, so its numbering never joins body lists.
		if (element.getProperty(ElementProperties.TYPE) == ElementType.MAIN_CONTENT_FLOW) {
			mListStructureBuilder = mBodyListStructureBuilder;
		} else {
			mListStructureBuilder = new ListStructureBuilder();
		}
		RoleType regionRole = ViewPropertiesHandler.getElementRole(element);
		// Only artifact regions get a wrapping block-container; other regions add no node, and the
		// marker pops back either way.
		if (regionRole != null && regionRole.equals(RoleType.ARTIFACT)) {
			Element regionNode = mStructureBuilder.appendChild("block-container", null, null, true);
			setCommonAttributes(regionNode, element);
		}
		return super.visitRegionStart(element, userData);
	}

	@Override
	public ViewVisitorResult visitRegionEnd(RegionView element,	ViewVisitorResult currentResult) {
		mStructureBuilder.popToMarker();
		return super.visitRegionEnd(element, currentResult);
	}
	
	/**
	 * A container directly inside a cell of a layout-only table, with no role or an artifact role,
	 * adds no node; the stack is only peeked when the parent is a cell, so a table is known to be
	 * open.
	 */
	private boolean isIgnoreContainer(ContainerView element) {
		if (element.getParent() instanceof CellView && !mRealTable.peek()) {
			RoleType role = ViewPropertiesHandler.getElementRole(element);
			if (role == null || role == RoleType.ARTIFACT) {
				return true;
			}
		}
		return false;
	}

	@Override
	public ViewVisitorResult visitContainerStart(ContainerView element, @SuppressWarnings("rawtypes") Map userData) {
		if (isIgnoreContainer(element)) {
			return ViewVisitorResult.CONTINUE;
		}
		String id = getElementId(element);
		if (id == null) {
			return ViewVisitorResult.ABORT;
		}
		ElementType type = element.getProperty(ElementProperties.TYPE);
		// A footnotes container adds no node; it only switches note mode and bumps the counter
		// used to prefix ids of later views.
		if (ElementType.FOOTNOTES_CONTAINER == type) {
			mInsideNoteContainer = element;
			mFootnoeContainerCounter++;
			return ViewVisitorResult.CONTINUE;
		}
		Element containerNode;
		// Endnote containers get a block-container and enter note mode; a repeated container opens
		// a new element map, closed by popElementMap in visitContainerEnd, before its node is
		// appended.
		if (ElementType.ENDNOTES_CONTAINER == type) {
			mInsideNoteContainer = element;
			containerNode = mStructureBuilder.appendChild("block-container", id, null, true);
		} else if (ElementType.REPEATED_CONTAINER.equals(type)) {
			mStructureBuilder.pushElementMap();
			containerNode = mStructureBuilder.appendChild("block-container", id, null, true);
		} else {
			containerNode = insertAsArtifactIfNeeded("block-container", id);
		}
		setCommonAttributes(containerNode, element);
		return super.visitContainerStart(element, userData);
	}
	
	/**
	 * Falls back to the name of a parent region, so a container without identifier directly in a
	 * region named "header" gets id "header".
	 */
	private String getIdName(ContainerView element) {
		String idName = element.getProperty(MetadataProperties.IDENTIFIER);
		if (idName == null) {
			ParentedView parent = element.getParent();
			if (parent != null && parent instanceof RegionView) {
				idName = parent.getProperty(FormatterStyleProperties.NAME);
			}
		}
		return idName;
	}

	@Override
	public ViewVisitorResult visitContainerEnd(ContainerView element, ViewVisitorResult currentResult) {
		// The note container is checked first: a footnotes container added no node and pops
		// nothing, while an endnotes container pops its block-container.
		if (mInsideNoteContainer == element) {
			mInsideNoteContainer = null;
			if (ElementType.ENDNOTES_CONTAINER == element.getProperty(ElementProperties.TYPE)) {
				mStructureBuilder.popToParent();
			}
			return currentResult;
		}
		if (isIgnoreContainer(element)) {
			return currentResult;
		}
		// The map of a repeated container is closed only after its node has been popped, mirroring
		// the start order.
		mStructureBuilder.popToParent();
		ElementType type = element.getProperty(ElementProperties.TYPE);
		if (ElementType.REPEATED_CONTAINER.equals(type)) {
			mStructureBuilder.popElementMap();
		}
		return super.visitContainerEnd(element, currentResult);
	}

	/**
	 * Containers take their id from getIdName, other views from their identifier; style names are
	 * normalized by CSSEscaper, and a language becomes xml:lang joined with a hyphen, for example
	 * "de" and "DE" give "de-DE".
	 */
	private void setCommonAttributes(Element node, ParentedView element) {
		String id;
		if (element instanceof ContainerView) {
			id = getIdName((ContainerView) element);
		} else {
			id = element.getProperty(MetadataProperties.IDENTIFIER);
		}
		if (id != null) {
			mStructureBuilder.setNodeAttribute(node, "id", id);
		}
		String styleName = element.getProperty(MetadataProperties.STYLE_NAME);
		if (styleName != null) {
			mStructureBuilder.setNodeAttribute(node, "style", CSSEscaper.normalizeStyleName(styleName));
		}
		RoleType role = ViewPropertiesHandler.getElementRole(element);
		if (role != null) {
			mStructureBuilder.setNodeAttribute(node, "role", role.toString());
		}
		Language lang = element.getProperty(StructureTreeProperties.LANGUAGE);
		if (lang != null) {
			mStructureBuilder.setNodeAttribute(node, "http://www.w3.org/XML/1998/namespace", "xml:lang", lang.getLanguage() + "-" + lang.getCountry());
		}
	}

	/**
	 * Returns null after recording an exception when the view has no id; callers turn that null
	 * into ABORT.
	 */
	private String getElementId(ParentedView view) {
		String id = view.getElementId();
		if (id == null) {
			mProcessingException = new IFException("The view "
					+ view.getClass().toString()
					+ " hasn't assigned ID needed for the structure tree!",
					null);
			return null;
		}
		if (mInsideNoteContainer != null) {
			id = mFootnoeContainerCounter + "." + id;
		}
		return id;
	}

	@Override
	public ViewVisitorResult visitTableStart(TableView element, @SuppressWarnings("rawtypes") Map userData) {
		String tableId = getElementId(element);
		if (tableId == null) {
			return ViewVisitorResult.ABORT;
		}
		// A header or footer makes the table a real one, and an explicit role overrides that: no
		// header with a non-artifact role is included, while a header with the artifact role is
		// not.
		boolean hasHeader = element.hasHeader();
		boolean hasFooter = element.hasFooter();
		boolean includeTable = hasHeader || hasFooter;
		RoleType role = ViewPropertiesHandler.getElementRole(element);
		if (role != null) {
			includeTable = role != RoleType.ARTIFACT;
		}
		// Pushed even for layout-only tables so that visitTableEnd always pops one entry.
		mRealTable.push(includeTable);
		if (includeTable) {
			mStructureBuilder.pushMarker();
			// The table node is looked up or created under its id, and header, body and footer
			// children under ids "TH", "TB" and "TF" plus that id; body and footer are only
			// created when the table has a header.
			Element tableNode = mStructureBuilder.ensureChildExists("table", tableId, null, true);
			setCommonAttributes(tableNode, element);
			if (hasHeader) {
				String childId = "TH" + tableId;
				mStructureBuilder.ensureChildExists("table-header", childId, null, false);
				childId = "TB" + tableId;
				mStructureBuilder.ensureChildExists("table-body", childId, null, false);
				if (hasFooter) {
					childId = "TF" + tableId;
					mStructureBuilder.ensureChildExists("table-footer", childId, null, false);
				}
			}
		}
		return ViewVisitorResult.CONTINUE;
	}
	
	@Override
	public ViewVisitorResult visitTableEnd(TableView element, ViewVisitorResult currentResult) {
		Boolean realTable = mRealTable.pop();
		if (realTable) {
			mStructureBuilder.popToMarker();
		}
		return currentResult;
	}

	@Override
	public ViewVisitorResult visitRowStart(RowView element, @SuppressWarnings("rawtypes") Map userData) {
		// The parent test handles a row that moves into the header or footer section.
		if (mRealTable.peek()) {
			ParentedView parent = element.getParent(); 
			if (parent instanceof HeaderFooterView) {
				// first row of the header or footer
				popToHeaderFooter((HeaderFooterView) parent);
			}
			String rowId = getElementId(element);
			if (rowId == null) {
				return ViewVisitorResult.ABORT;
			}
			Element rowNode = insertAsArtifactIfNeeded("table-row", rowId);
			setCommonAttributes(rowNode, element);
		}
		return ViewVisitorResult.CONTINUE;
	}
	
	@Override
	public ViewVisitorResult visitRowEnd(RowView element, ViewVisitorResult currentResult) {
		if (mRealTable.peek()) {
			mStructureBuilder.popToParent();
		}
		return currentResult;
	}

	@Override
	public ViewVisitorResult visitHeaderFooterStart(HeaderFooterView element,
			@SuppressWarnings("rawtypes") Map userData) {
		if (mRealTable.peek()) {
			boolean isHeader = popToHeaderFooter(element);
			if (isHeader) {
				// Only the first header and the last footer are real content; every other copy,
				// including one whose property is unset, is marked as artifact until
				// visitHeaderFooterEnd.
				mTableHeaderFooterArtifact = element.getProperty(FormattingProcessProperties.FIRST_HEADER) != Boolean.TRUE;
			} else {
				mTableHeaderFooterArtifact = element.getProperty(FormattingProcessProperties.LAST_FOOTER) != Boolean.TRUE;
			}
			// If no section node was found, for example a footer when the table has no header, the
			// attributes go on whatever node is current.
			setCommonAttributes((Element) mStructureBuilder.getCurrentNode(), element);
		}
		return ViewVisitorResult.CONTINUE;
	}

	/**
	 * Moves to the TH or TF node of the parent table when it exists and tells the caller whether
	 * the view is a header.
	 */
	private boolean popToHeaderFooter(HeaderFooterView element) {
		String tableId = getElementId(element.getParent());
		boolean isHeader = ViewPropertiesHandler.isHeader(element);
		String tableHeaderFooter = isHeader ? "TH" + tableId : "TF" + tableId; 
		Element headerFooter = mStructureBuilder.getElementById(tableHeaderFooter);
		if (headerFooter != null) {
			mStructureBuilder.setCurrentNode(headerFooter);
		}
		return isHeader;
	}
	
	@Override
	public ViewVisitorResult visitHeaderFooterEnd(HeaderFooterView element, ViewVisitorResult currentResult) {
		// After a header or footer the builder goes back to the table body, or to the table itself
		// when no body node exists.
		if (mRealTable.peek()) {
			String tableId = getElementId(element.getParent());
			String tableBodyId = "TB" + tableId;
			if (mStructureBuilder.getElementById(tableBodyId) != null) {
				mStructureBuilder.popToNode(tableBodyId);
			} else {
				mStructureBuilder.popToNode(tableId);
			}
			mTableHeaderFooterArtifact = false;
		}
		return currentResult;
	}
	
	@Override
	public ViewVisitorResult visitCellStart(CellView element, @SuppressWarnings("rawtypes") Map userData) {
		if (mRealTable.peek()) {
			String cellId = getElementId(element);
			if (cellId == null) {
				return ViewVisitorResult.ABORT;
			}
			Element tableCellElem = insertAsArtifactIfNeeded("table-cell", cellId);
			setCommonAttributes(tableCellElem, element);
			
			// Spans of one are not written; header cell ids are joined with commas, for example
			// "h1" and "h2" give "h1,h2".
			int span = ViewPropertiesHandler.getRowspan(element);
			if (span > 1) {
				tableCellElem.setAttributeNS(null, "number-rows-spanned", Integer.toString(span));
			}
			span = ViewPropertiesHandler.getColspan(element);
			if (span > 1) {
				tableCellElem.setAttributeNS(null, "number-columns-spanned", Integer.toString(span));
			}
			String[]  headerIds = ViewPropertiesHandler.getHeaderCellIds(element);
			if (headerIds != null) {
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < headerIds.length; i++) {
					if (i > 0) {
						sb.append(',');
					}
					sb.append(headerIds[i]);
				}
				tableCellElem.setAttributeNS(null, "header-cell-IDs", sb.toString());
			}
		}
		return ViewVisitorResult.CONTINUE;
	}

	@Override
	public ViewVisitorResult visitCellEnd(CellView element, ViewVisitorResult currentResult) {
		if (mRealTable.peek()) {
			mStructureBuilder.popToParent();
			// Lists never continue from one cell into the next, because the numbering map is
			// cleared.
			mListStructureBuilder.clearNumbering();
		}
		return currentResult;
	}
	
	@Override
	public ViewVisitorResult visitImageBoxStart(ImageBoxView element, @SuppressWarnings("rawtypes") Map userData) {
		boolean isInlineImage = element.isInlineImage();
		// For an image numbering the box goes into the list label, restored through the marker at
		// the end; an inline box gets an inline node plus an interactive-form for its first
		// InlineFieldView child; a block box adds nothing here.
		if (mListItemLabelImage != null) {
			// the following image is part of the list item label
			// structure tree node with the list item label was created while visiting the numbering
			mStructureBuilder.pushMarker();
			mStructureBuilder.setCurrentNode(mListItemLabelImage);
		} else if (isInlineImage) {
			String spanId = getElementId(element);
			if (spanId == null) {
				return ViewVisitorResult.ABORT;
			}
			insertAsArtifactIfNeeded("inline", spanId);

			for (int i = 0, cnt = element.getChildCount(); i < cnt; i++) {
				ParentedView child = element.getChild(i);
				if (child instanceof InlineFieldView) {
					mStructureBuilder.appendChild("interactive-form", null, mPtrReg.putObject(child), true);
					mInlineField = true;
					break;
				}
			}
		}
		return ViewVisitorResult.CONTINUE;
	}

	@Override
	public ViewVisitorResult visitImageBoxEnd(ImageBoxView element, ViewVisitorResult currentResult) {
		if (mListItemLabelImage != null) {
			mStructureBuilder.popToMarker();
			mListItemLabelImage = null;
		} else if (element.isInlineImage()) {
			mInlineField = false;
			mStructureBuilder.popToParent();
		}
		return currentResult;
	}
	
	@Override
	public ViewVisitorResult visitInlineFieldStart(InlineFieldView element, @SuppressWarnings("rawtypes") Map userData) {
		return ViewVisitorResult.CONTINUE;
	}

	
	@Override
	public ViewVisitorResult visitImageStart(ImageView element, @SuppressWarnings("rawtypes") Map userData) {
		// The cast expects every image to sit in an image box; images with neither URI nor type
		// produce no node.
		ImageBoxView parent = (ImageBoxView) element.getParent();
		String uri = ViewPropertiesHandler.getUri(element);
		String imageType = ViewPropertiesHandler.getImageType(element);
		if (uri != null || imageType != null) {
			String link = element.getProperty(FormatterStyleProperties.HYPERLINK);
			// Inline images link through the span merger; block images get their own basic-link
			// with a wrapper pointer, popped right after the graphic node.
			if (link != null && !link.isEmpty()) {
				if (parent.isInlineImage()) {
					mSpanHyperlinkMerger.startHyperlink(parent, link);
				} else {
					HyperlinkStructuredObjectWrapper hyperlinkWrapper = new HyperlinkStructuredObjectWrapper(element, 0, link);
					mStructureBuilder.appendChild("basic-link", null, mPtrReg.putObject(hyperlinkWrapper), true);
				}
			}
			Element imageNode = mStructureBuilder.appendChild(parent.isInlineImage() ? "inline-image" : "external-graphic", null, mPtrReg.putObject(element), false);
			setCommonAttributes(imageNode, element);
			String alt = ViewPropertiesHandler.getElementAltText(element);
			if (alt != null) {
				mStructureBuilder.setNodeAttribute(imageNode, "http://xmlgraphics.apache.org/fop/extensions", "fox:alt-text", alt);
			}
			if (link != null && !link.isEmpty()) {
				mStructureBuilder.popToParent();
			}

		}
		return ViewVisitorResult.CONTINUE;
	}

	@Override
	public ViewVisitorResult visitImageEnd(ImageView element, ViewVisitorResult currentResult) {
		mSpanHyperlinkMerger.endHyperlink();
		return currentResult;
	}

	/**
	 * Keeps, per numbering view id, the list-block node of each nesting level; the map is cleared
	 * whenever numbering must restart.
	 */
	private class ListStructureBuilder extends ViewVisitorAdapter {
		
		private Map<String, Map<Integer, Node>> mNumberingMap = new HashMap<String, Map<Integer,Node>>();
		
		@Override
		public ViewVisitorResult visitNumberingStart(NumberingView element,	@SuppressWarnings("rawtypes") Map userData) {
			String text = element.getValue(false);
			boolean isNewListBlock = true;
			String viewId = ViewPropertiesHandler.getViewId(element);
			ListNumberingType numberingType = ViewPropertiesHandler.getNumberingType(element);
			Map<Integer, Node> numberingNodesList = mNumberingMap.get(viewId);
			Integer numberingLevel = ViewPropertiesHandler.getNumberingLevel(element);
			// An existing list-block for this level is reused after deeper levels are dropped, so
			// the next item at level 2 closes any open level 3 list.
			if (numberingNodesList != null) {
				Node listNode = numberingNodesList.get(numberingLevel);
				if (listNode != null) {
					Iterator<Map.Entry<Integer, Node>> it = numberingNodesList.entrySet().iterator();
					while (it.hasNext()) {
						Map.Entry<Integer, Node> pair = it.next();
						Integer key = pair.getKey();
						if (key > numberingLevel) {
						    it.remove();
						}
					}
					isNewListBlock = false;
					mStructureBuilder.setCurrentNode(listNode);
				}
			}
			if (isNewListBlock) {
				if (numberingNodesList == null) {
					numberingNodesList = new HashMap<Integer, Node>();
					mNumberingMap.put(viewId, numberingNodesList);
				}
				// If the parent level exists, the new list goes into the last child of that list's
				// last child, which this builder always leaves as a list-item-body.
				Node numberingNode = numberingNodesList.get(numberingLevel - 1);
				if (numberingNode == null) {
					Node prevNumberingNode = null;
					int prevNumberingLevel;
					// Otherwise the nearest lower level is searched and missing levels are filled
					// with empty list-blocks; for example with only level 1 known and a level-3
					// numbering, the loop stops at 1, creates level 2, then level 3 follows.
					for (prevNumberingLevel = numberingLevel - 1; prevNumberingLevel > 0; prevNumberingLevel--) {  
						prevNumberingNode = numberingNodesList.get(prevNumberingLevel);
						if (prevNumberingNode != null) {
							break;
						}
					}
					if (prevNumberingNode != null) {
						mStructureBuilder.setCurrentNode(prevNumberingNode);
					}
					for (int i = prevNumberingLevel + 1; i < numberingLevel; i++) {
						Element newNumbering = mStructureBuilder.appendChild("list-block", null, null, true);
						numberingNodesList.put(i, newNumbering);
					}
				} else {
					mStructureBuilder.setCurrentNode(numberingNode.getLastChild().getLastChild());
				}
				Element listBlock = mStructureBuilder.appendChild("list-block", null, null, true);
				String listType = numberingType == null ? null : numberingType.getClassicName();
				if (listType != null) {
					listBlock.setAttributeNS("http://xmlgraphics.apache.org/fop/extensions", "foi:list-type", listType);
				}

				Integer numberingStart = ViewPropertiesHandler.getNumberingStart(element);
				if (numberingStart != null) {
					listBlock.setAttributeNS("http://xmlgraphics.apache.org/fop/extensions", "foi:list-start", numberingStart.toString());
				}
				numberingNodesList.put(numberingLevel, listBlock);
			}
			// The label holds a character and a text-line with the numbering's pointer when the
			// numbering has text; the builder then returns to the item and appends the body, where
			// the paragraph's content continues.
			Element listItem = mStructureBuilder.appendChild("list-item", null, null, true);
			Element listLabel = mStructureBuilder.appendChild("list-item-label", null, null, true);
			mListItemLabelImage = ListNumberingType.IMAGE.equals(numberingType) ? listLabel : null;
			if (text.length() > 0) {
				mStructureBuilder.appendChild("character", null, null, true);
				mStructureBuilder.appendChild("text-line", null, mPtrReg.putObject(element), false);
			}
			mStructureBuilder.setCurrentNode(listItem);
			mStructureBuilder.appendChild("list-item-body", null, null, true);
			// Don't visit any other children of the numbering
			return ViewVisitorResult.ABORT;
		}
		
		void clearNumbering() {
			if (!mNumberingMap.isEmpty()) {
				mNumberingMap.clear();
			}
		}


	};
	
	/**
	 * In a repeated header or footer a fresh node with artifact role and no id is appended;
	 * otherwise the node registered under the id is looked up or created, so a view met again
	 * under the same id continues the same node.
	 */
	private Element insertAsArtifactIfNeeded(String elementType, String id) {
		Element result;
		if (mTableHeaderFooterArtifact) {
			result = mStructureBuilder.appendChild(elementType, null, null, true);
			result.setAttributeNS(null, "role", RoleType.ARTIFACT.toString());
		} else {
			result = mStructureBuilder.ensureChildExists(elementType, id, null, true);
		}		
		return result;
	}
	
	/**
	 * Lets consecutive fragments of one owner share a single basic-link element; the pointer of
	 * the first fragment is reused for later ones.
	 */
	private class SpanHyperlinkMerger {
		
		private ParentedView mLastOwner;
		private Element mHyperlinkElement;
		private boolean mHyperlinkStarted;
		private String mLastPtr;
		
		/**
		 * Starts (if needed creates new). The same owner (SpanView or ImageView) doesn't create new hyperlink tag. 
		 * 
		 * @param view the owner of the hyperlink
		 * @param link the hyperlink target
		 */
		void startHyperlink(ParentedView view, String link) {
			if (mHyperlinkElement == null) {
				createNewLink(view, link);
			} else if (getElementId(mLastOwner).equals(getElementId(view))) {
				HyperlinkStructuredObjectWrapper hyperlinkWrapper = new HyperlinkStructuredObjectWrapper(view, 0, link);
				mPtrReg.putObject(hyperlinkWrapper, mLastPtr); // again this same link but it fills new start and end position
				mStructureBuilder.setCurrentNode(mHyperlinkElement);
			} else {
				endHyperlink();
				createNewLink(view, link);
			}
			mHyperlinkStarted = true;
		}

		/**
		 * Ends hyperlink tag if started.
		 */
		void endHyperlink() {
			// Moves the current node to the link's parent, so following nodes land beside the link
			// rather than inside it.
			if (mHyperlinkStarted && mHyperlinkElement != null) {
				mStructureBuilder.setCurrentNode(mHyperlinkElement.getParentNode());
				mHyperlinkStarted = false;
			}
		}

		/**
		 * Clears state - should be called every time we move to next line or paragraph.
		 */
		void reset() {
			mHyperlinkElement = null;
			mHyperlinkStarted = false;
			mLastOwner = null;
		}

		/**
		 * The pointer is kept in mLastPtr so later fragments of the same owner can register under
		 * it.
		 */
		private void createNewLink(ParentedView view, String link) {
			HyperlinkStructuredObjectWrapper hyperlinkWrapper = new HyperlinkStructuredObjectWrapper(view, 0, link);
			mLastPtr = mPtrReg.putObject(hyperlinkWrapper);
			mHyperlinkElement = mStructureBuilder.appendChild("basic-link", null, mLastPtr, true);
			mLastOwner = view;
		}

	};

}
