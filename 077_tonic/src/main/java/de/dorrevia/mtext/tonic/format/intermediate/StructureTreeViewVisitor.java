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

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.fop.accessibility.StructureTree;
import org.apache.fop.render.intermediate.IFDocumentHandler;
import org.apache.fop.render.intermediate.IFException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Visits the view tree of document and creates the structure tree to be put
 * into intermediate format document header.
 * 
 */
public class StructureTreeViewVisitor extends ViewVisitorAdapter {

	private final IFDocumentHandler mDocumentHandler;

	private StructureTree mStrucTree = new StructureTree();
	private final StructureTreeBuilder mStructureBuilder = new StructureTreeBuilder();
	IFException mProcessingException;
	private BookmarkTreeBuilder mBookmarkTreeBuilder;
	private ListStructureBuilder mBodyListStructureBuilder = new ListStructureBuilder();
	private ListStructureBuilder mListStructureBuilder;
	private Node mCurrentSectionNodeParent = null;
	private Node mListItemLabelImage;
	private boolean mTableHeaderFooterArtifact = false;
	private SpanHyperlinkMerger mSpanHyperlinkMerger = new SpanHyperlinkMerger();
	private PtrRegistry mPtrReg;
	private final Stack<Boolean> mRealTable = new Stack<Boolean>();
	private Element mCurrentTextLine;
	private boolean mInlineField;
	// The footnotes or endnotes container currently being visited; paragraphs inside
	// it are attached to the element of their note.
	private ContainerView mInsideNoteContainer;
	private int mFootnoeContainerCounter;
	private final Map<String, Element> mNotes = new HashMap<String, Element>();
	private final Set<String> mProcessedFootnotes = new HashSet<String>();

	public StructureTreeViewVisitor(IFDocumentHandler documentHandler, PtrRegistry ptrReg) {
		mDocumentHandler = documentHandler;
		mPtrReg = ptrReg;
	}

	/**
	 * Visitor methods cannot throw IFException, so the first error is stored and ABORT is
	 * returned. Callers must call this after the traversal.
	 */
	void rethrowExceptions() throws IFException {
		if (mProcessingException != null) {
			throw mProcessingException;
		}
	}

	@Override
	public ViewVisitorResult visitDocumentStart(DocumentView element, Map userData) {
		mBodyListStructureBuilder = new ListStructureBuilder();
		mBookmarkTreeBuilder = new BookmarkTreeBuilder();
		Element documentNode;
		try {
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
		// mStrucTree is created once per visitor, so visiting another document adds another page
		// sequence to the same tree.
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
	public ViewVisitorResult visitParStart(ParView element, Map userData) {
		mStructureBuilder.pushMarker();
		// The marker is pushed before setCurrentNode can move into a note, so popToMarker in
		// visitParEnd restores the position outside the note.
		if (mInsideNoteContainer != null && element.getNoteId() != null) {
			// we are processing either a paragraph of endnotes/footnotes container or
			// external note history/intro
			Element noteContainer = mNotes.get(element.getNoteId());
			if (noteContainer != null) {
				// we are inside a note and we already know about the note, set appropriate
				// container
				// as current element to collect the note's paragraphs, footnotes can be printed
				// as two or more duplicate pars, endnotes history/intro should always be only one
				// par
				mStructureBuilder.setCurrentNode(noteContainer);
				// Recording processed footnotes lets visitPageEnd forget them, so a reference on a
				// later page creates a new footnote element.
				if (noteContainer.getTagName().endsWith("footnote")) {
					mProcessedFootnotes.add(element.getNoteId());
				}
			} else {
				// we are inside a container and we currently don't know about the corresponding note,
				// it must be the history/introduction of the endnote and as it comes as the first
				// paragraph, we need to start the endnote here
				Element noteBody = mStructureBuilder.appendChild("endnote", null, null, true);
				mStructureBuilder.setNodeAttribute(noteBody, "id", element.getNoteId());
				mStructureBuilder.setNodeAttribute(noteBody, "http://xmlgraphics.apache.org/fop/internal",
						"foi:note-id", element.getNoteId());
				mNotes.put(element.getNoteId(), noteBody);
			}
		}
		String paragraphPtr = getElementId(element);
		if (paragraphPtr == null) {
			return ViewVisitorResult.ABORT;
		}
		RoleType role = ViewPropertiesHandler.getElementRole(element);
		if (ViewPropertiesHandler.isNumberingRelated(element)) {
			// mListStructureBuilder is set only by visitRegionStart, so paragraphs are expected
			// inside a region.
			element.accept(mListStructureBuilder, null);
		} else {
			mListStructureBuilder.clearNumbering();
		}
		// Inside an inline image box holding a form field, the paragraph becomes a list-item-label
		// instead of a block.
		Element parElem = insertAsArtifactIfNeeded(mInlineField ? "list-item-label" : "block", paragraphPtr);
		setCommonAttributes(parElem, element);
		if (role!= null && BookmarkTreeBuilder.isBookmark(role.toString())) {
			// The paragraph is registered so the bookmark tree can refer to it through foi:ptr.
			String parPtr = mPtrReg.putObject(element);
			parElem.setAttributeNS("http://xmlgraphics.apache.org/fop/internal", "foi:ptr", parPtr);
			mBookmarkTreeBuilder.add(parPtr, new BookmarkTreeBuilder.BookmarkSource() {
				public String getRole() {
					return role.toString();
				}

				public String getAsText() {
					// The bookmark text is built only when asked for. It joins span text and
					// numbering text, with a tab or space symbol turned into one blank. For
					// example, numbering "1.", a tab, and span "Intro" give "1. Intro".
					final StringBuilder text = new StringBuilder();
					ViewVisitorAdapter visitor = new ViewVisitorAdapter() {
						@Override
						public ViewVisitorResult visitSpanStart(SpanView span, Map userData) {
							text.append(span.getValue(false));
							return super.visitSpanStart(span, userData);
						}

						@Override
						public ViewVisitorResult visitNumberingStart(NumberingView numbering, Map userData) {
							text.append(numbering.getValue(false));
							return super.visitNumberingStart(numbering, userData);
						}

						@Override
						public ViewVisitorResult visitSymbolStart(SymbolView symbolView, Map userData) {
							Symbol symbol = symbolView.getSymbol();
							if (Symbol.TAB.equals(symbol) || Symbol.SPACE.equals(symbol)) {
								text.append(" ");
							}
							return super.visitSymbolStart(symbolView, userData);
						};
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
		mStructureBuilder.popToMarker();
		// Prevents trailing spaces of the next paragraph from being attached to this paragraph's
		// last text-line.
		mCurrentTextLine = null;
		return currentResult;
	}

	@Override
	public ViewVisitorResult visitSpanStart(SpanView element, Map userData) {
		// Trailing spaces become an attribute of the preceding text-line, not a node of their own.
		// visitSpanEnd returns early for them too, so nothing is popped.
		if (element instanceof TrailingSpacesView) {
			// not exactly correct (as these are annotations not span's) but as long as we are
			// using one unique id for span and as long as this trailing span views are really
			// at end of the span (=par) we can handle this in this way
			if (mCurrentTextLine != null) {
				mStructureBuilder.setNodeAttribute(mCurrentTextLine, "http://xmlgraphics.apache.org/fop/internal",
						"foi:trailing-spaces", element.getValue(false));
			}
			return ViewVisitorResult.CONTINUE;
		}
		// Empty spans without an identifier get no node. visitSpanEnd repeats exactly this test,
		// so pushes and pops stay balanced; both tests must change together.
		if (element.isEmpty() && Utils.isEmpty((CharSequence) element.getProperty(MetadataProperties.IDENTIFIER))) {
			return ViewVisitorResult.CONTINUE;
		}
		String spanId = getElementId(element);
		if (spanId == null) {
			return ViewVisitorResult.ABORT;
		}
		// This must run before startHyperlink, so a basic-link is created under the span node and
		// the text-line is created under the basic-link.
		Element spanNode = insertAsArtifactIfNeeded("inline", spanId);
		// exception for referenced note
		if (element instanceof NoteInlineCommand.NoteRefView) {
			// Only references in body text get a note-reference pointing to the note id. A
			// reference repeated inside a notes container gets only the label.
			if (mInsideNoteContainer == null) {
				Element noteRefNode = mStructureBuilder.appendChild("note-reference", null, null, true);
				NoteInlineCommand.NoteRefView noteRef = (NoteInlineCommand.NoteRefView) element;
				mStructureBuilder.setNodeAttribute(noteRefNode, "http://xmlgraphics.apache.org/fop/internal",
						"foi:struct-ref", noteRef.getNoteId());
			}
			spanNode = mStructureBuilder.appendChild("note-label", null, null, true);
		}
		String link = element.getProperty(FormatterStyleProperties.HYPERLINK);
		// we want two hyperlinks that are in two different data containing one
		// image
		// spans to be merged so we need to set them to one element
		if (link != null && !link.isEmpty()) {
			mSpanHyperlinkMerger.startHyperlink(element, link);
		} else {
			// A span without a link drops the remembered link element, so the next linked span
			// always creates a new basic-link instead of merging across unlinked text.
			mSpanHyperlinkMerger.reset();
		}
		String alt = ViewPropertiesHandler.getElementAltText(element);
		if (alt != null) {
			mStructureBuilder.setNodeAttribute(spanNode, "http://xmlgraphics.apache.org/fop/extensions",
					"fox:alt-text", alt);
		}
		setCommonAttributes(spanNode, element);
		mCurrentTextLine = mStructureBuilder.appendChild("text-line", null, mPtrReg.putObject(element), false);
		if (element.isForcedLineBreak()) {
			mStructureBuilder.setNodeAttribute(mCurrentTextLine, "http://xmlgraphics.apache.org/fop/internal",
					"foi:hard-line-break", "");
		}
		// After the text-line is added, this returns the current node to the link's parent, the
		// span node. As a result, the popToParent in visitSpanEnd leaves the span and not the
		// link.
		mSpanHyperlinkMerger.endHyperlink();
		// we are finishing processing of the note
		if (element instanceof NoteInlineCommand.NoteRefView && mInsideNoteContainer == null) {
			NoteInlineCommand.NoteRefView noteRef = (NoteInlineCommand.NoteRefView) element;
			// footnotes we can create when we get to their references, endnotes we
			// create for their container or we don't create at all
			if (noteRef.getNoteType() == NoteType.FOOTNOTE) {
				Element noteBody = mNotes.get(noteRef.getNoteId());
				if (noteBody == null) {
					noteBody = mStructureBuilder.appendChild("footnote", null, null, false);
					mStructureBuilder.setNodeAttribute(noteBody, "id", noteRef.getNoteId());
					mStructureBuilder.setNodeAttribute(noteBody, "http://xmlgraphics.apache.org/fop/internal",
							"foi:note-id", noteRef.getNoteId());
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
		}
		if (element.isEmpty() && Utils.isEmpty((CharSequence) element.getProperty(MetadataProperties.IDENTIFIER))) {
			return ViewVisitorResult.CONTINUE;
		}
		mStructureBuilder.popToParent();
		return currentResult;
	}

	@Override
	public ViewVisitorResult visitSymbolStart(SymbolView element, Map userData) {
		// Always-rendered symbols other than hyphens get a text-line of their own, because no span
		// start or end covers them.
		if (element.isAlwaysRendered() && !element.isHyphenView()) {
			// it is a line break or a province break which is not processed by
			// visitSpanStart/End
			mStructureBuilder.appendChild("text-line", null, mPtrReg.putObject(element), false);
		} else if (element instanceof TabSymbolView) {
			Element previousText = mCurrentTextLine;
			if (previousText == null) {
				// that's because we process every view within a par, otherwise we would reset
				// mCurrentTextLine to null prematurely:
				// spanViewStart
				// symboViewStart
				// symbolViewEnd
				// spanViewEnd
				// but we expect that only views that would create a text-line element will also
				// create a trailing-spaces annotation
				previousText = findPreviousText(mStructureBuilder.getCurrentNode());
			}
			if (previousText != null) {
				mStructureBuilder.setNodeAttribute(previousText,
						"http://xmlgraphics.apache.org/fop/internal", "foi:trailing-spaces", element.getValue(false));
			}
		}
		return ViewVisitorResult.CONTINUE;
	}

	private Element findPreviousText(Node current) {
		// The text-line is matched by its prefixed node name "fo:text-line".
		String nodeName = "fo" + ":text-line";
		Node result = current;
		// Follows only the chain of last children from the current node, so the text-line found is
		// the most recently appended one along that chain. The method returns null when the chain
		// ends without a match.
		while (result != null) {
			if (nodeName.equals(result.getNodeName())) {
				return result instanceof Element ? (Element) result : null;
			}
			result = result.getLastChild();
		}
		return null;
	}

	@Override
	public ViewVisitorResult visitPageStart(PageView element, Map userData) {
		if (ViewPropertiesHandler.isFirstSectionPage(element)) {
			// Each new section's flow is appended to the same parent as the previous flow, so
			// flows become siblings and are not nested.
			if (mCurrentSectionNodeParent != null) {
				// we rather use parent of the last section node
				mStructureBuilder.setCurrentNode(mCurrentSectionNodeParent);
			}
			// remember the current node (this the parent of the "flow" node) so that we can restore it
			// the next time a section starts
			mCurrentSectionNodeParent = mStructureBuilder.getCurrentNode();
			// flow/wrapper node
			Element sectionNode = mStructureBuilder.appendChild("flow", null, null, true);
			setCommonAttributes(sectionNode, element);
			// duplicate footnotes that appear at the following sections needs
			// to be added again
			mNotes.clear();
		}
		return ViewVisitorResult.CONTINUE;
	}

	@Override
	public ViewVisitorResult visitPageEnd(PageView element, ViewVisitorResult currentResult) {
		for (String noteId : mProcessedFootnotes) {
			mNotes.remove(noteId);
		}
		mProcessedFootnotes.clear();
		return currentResult;
	}

	@Override
	public ViewVisitorResult visitRegionStart(RegionView element, Map userData) {
		mStructureBuilder.pushMarker();
		if (ElementType.MAIN_CONTENT_FLOW == element.getProperty(ElementProperties.TYPE)) {
			// for the main content flow we always use the same builder,
			// otherwise numbering would restart with every section.
			mListStructureBuilder = mBodyListStructureBuilder;
		} else {
			mListStructureBuilder = new ListStructureBuilder();
		}
		RoleType regionRole = ViewPropertiesHandler.getElementRole(element);
		// Artifact regions are wrapped in a block-container so the artifact role applies to all
		// their content.
		if (regionRole != null && regionRole.equals(RoleType.ARTIFACT)) {
			Element regionNode = mStructureBuilder.appendChild("block-container", null, null, true);
			setCommonAttributes(regionNode, element);
		}
		return super.visitRegionStart(element, userData);
	}

	@Override
	public ViewVisitorResult visitRegionEnd(RegionView element, ViewVisitorResult currentResult) {
		mStructureBuilder.popToMarker();
		return super.visitRegionEnd(element, currentResult);
	}

	private boolean isIgnoreContainer(ContainerView element) {
		// The CellView test comes first, so the table stack is only read for containers placed in
		// cells. The same test runs at start and end, so ignored containers push and pop nothing.
		if (element.getParent() instanceof CellView && !mRealTable.peek()) {
			RoleType role = ViewPropertiesHandler.getElementRole(element);
			if (role == null || RoleType.ARTIFACT == role) {
				return true;
			}
		}
		return false;
	}

	@Override
	public ViewVisitorResult visitContainerStart(ContainerView element, Map userData) {
		if (isIgnoreContainer(element)) {
			return ViewVisitorResult.CONTINUE;
		}
		String id = getElementId(element);
		if (id == null) {
			return ViewVisitorResult.ABORT;
		}
		ElementType type = element.getProperty(ElementProperties.TYPE);
		// Footnotes containers get no node of their own; their paragraphs are routed into the note
		// elements.
		if (ElementType.FOOTNOTES_CONTAINER == type) {
			mInsideNoteContainer = element;
			mFootnoeContainerCounter++;
			return ViewVisitorResult.CONTINUE;
		}
		Element containerNode;
		if (ElementType.ENDNOTES_CONTAINER == type) {
			mInsideNoteContainer = element;
			// this is here the endnotes container with deleter space
			containerNode = mStructureBuilder.appendChild("block-container", id, null, true);
		} else if (ElementType.REPEATED_CONTAINER.equals(type)) {
			// we are inserting block container elements to the "root" element of the document
			mStructureBuilder.pushElementMap();
			containerNode = mStructureBuilder.appendChild("block-container", id, null, true);
		} else {
			containerNode = insertAsArtifactIfNeeded("block-container", id);
		}
		setCommonAttributes(containerNode, element);
		return super.visitContainerStart(element, userData);
	}

	private String getIdName(ContainerView element) {
		String idName = element.getProperty(MetadataProperties.IDENTIFIER);
		if (idName == null) {
			ParentedView parent = element.getParent();
			// Without its own identifier, a container directly in a region takes the region's name
			// as its id.
			if (parent != null && parent instanceof RegionView) {
				idName = parent.getProperty(FormatterStyleProperties.NAME);
			}
		}
		return idName;
	}

	@Override
	public ViewVisitorResult visitContainerEnd(ContainerView element, ViewVisitorResult currentResult) {
		// A notes container is recognised before the ignore test. For a footnotes container,
		// nothing was pushed, so nothing is popped.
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
		mStructureBuilder.popToParent();
		ElementType type = element.getProperty(ElementProperties.TYPE);
		if (ElementType.REPEATED_CONTAINER.equals(type)) {
			mStructureBuilder.popElementMap();
		}
		return super.visitContainerEnd(element, currentResult);
	}

	/**
	 * Sets common attributes for the given FO node
	 */
	private void setCommonAttributes(Element node, ParentedView element) {
		// preserve elements that doesn't hold the IDENTIFIER property even though
		// they need an unique ID
		String id;
		if (element instanceof ContainerView) {
			id = getIdName((ContainerView) element);
		} else {
			id = element.getProperty(MetadataProperties.IDENTIFIER);
		}
		if (id != null) {
			mStructureBuilder.setNodeAttribute(node, "id", id);
		}
		// component's style name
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
			// The tag is language and country joined by a hyphen. For example, "de" and "DE" give
			// "de-DE".
			mStructureBuilder.setNodeAttribute(node, XMLConstants.XML_NS_URI, "xml:lang",
					lang.getLanguage() + "-" + lang.getCountry());
		}
	}

	private String getElementId(ParentedView view) {
		String id = view.getElementId();
		if (id == null) {
			mProcessingException = new IFException(
					"The view " + view.getClass().toString() + " hasn't assigned ID needed for the structure tree!",
					null);
			return null;
		}
		if (mInsideNoteContainer != null) {
			// Inside a notes container the view id is prefixed with the footnotes container
			// counter, so the same view printed again in another container gets a distinct
			// structure id. For example, counter 2 and id "p7" give "2.p7". An endnotes container
			// does not advance the counter, so before any footnotes container its ids start with
			// "0.".
			id = mFootnoeContainerCounter + "." + id;
		}
		return id;
	}

	@Override
	public ViewVisitorResult visitTableStart(TableView element, Map userData) {
		String tableId = getElementId(element);
		if (tableId == null) {
			return ViewVisitorResult.ABORT;
		}
		boolean hasHeader = element.hasHeader();
		boolean hasFooter = element.hasFooter();
		// if the table has header or footer it probably is a real table
		// this is a bit problematic because of presentational tables
		// but those should have marked the table with role=artifact
		boolean includeTable = hasHeader || hasFooter;
		RoleType role = ViewPropertiesHandler.getElementRole(element);
		if (role != null) {
			// An explicit role decides on its own: any role other than artifact includes the table
			// even without a header or footer.
			includeTable = role != RoleType.ARTIFACT;
		}
		// One entry is kept per open table, so nested tables are tracked. Rows, cells and headers
		// or footers read the innermost entry, and visitTableEnd pops it.
		mRealTable.push(includeTable);
		if (includeTable) {
			mStructureBuilder.pushMarker();
			Element tableNode = mStructureBuilder.ensureChildExists("table", tableId, null, true);
			setCommonAttributes(tableNode, element);
			if (hasHeader) {
				// Part ids are the table id with a prefix. For example, table id "t4" gives
				// "THt4", "TBt4" and "TFt4".
				String childId = "TH" + tableId;
				// the header part
				mStructureBuilder.ensureChildExists("table-header", childId, null, false);
				// and the real body part
				childId = "TB" + tableId;
				mStructureBuilder.ensureChildExists("table-body", childId, null, false);
				// A table-footer part is created only when there is also a header. Otherwise
				// popToHeaderFooter finds no TF element and keeps the current node.
				if (hasFooter) {
					// the footer part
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
	public ViewVisitorResult visitRowStart(RowView element, Map userData) {
		if (mRealTable.peek()) {
			ParentedView parent = element.getParent();
			if (parent instanceof HeaderFooterView) {
				// Each header or footer row first moves back to the matching part, because the
				// previous row end only popped to its parent.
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
	public ViewVisitorResult visitHeaderFooterStart(HeaderFooterView element, Map userData) {
		if (mRealTable.peek()) {
			boolean isHeader = popToHeaderFooter(element);
			// every header except the first one and every footer except the last one
			// is marked as artifact so it is not considered as real content
			if (isHeader) {
				mTableHeaderFooterArtifact = element.getProperty(FormattingProcessProperties.FIRST_HEADER) != Boolean.TRUE;
			} else {
				mTableHeaderFooterArtifact = element.getProperty(FormattingProcessProperties.LAST_FOOTER) != Boolean.TRUE;
			}
			setCommonAttributes((Element) mStructureBuilder.getCurrentNode(), element);
		}
		return ViewVisitorResult.CONTINUE;
	}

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
		if (mRealTable.peek()) {
			String tableId = getElementId(element.getParent());
			// the real body part
			String tableBodyId = "TB" + tableId;
			// Moving back to the body lets body rows continue in one table-body between repeated
			// headers and footers.
			if (mStructureBuilder.getElementById(tableBodyId) != null) {
				// part where header and footer can be vertically adjacent as table can span
				// over page
				mStructureBuilder.popToNode(tableBodyId);
			} else {
				// we must go to the table so that the table body part within the table is ignored
				mStructureBuilder.popToNode(tableId);
			}
			mTableHeaderFooterArtifact = false;
		}
		return currentResult;
	}

	@Override
	public ViewVisitorResult visitCellStart(CellView element, Map userData) {
		if (mRealTable.peek()) {
			String cellId = getElementId(element);
			if (cellId == null) {
				return ViewVisitorResult.ABORT;
			}
			Element tableCellElem = insertAsArtifactIfNeeded("table-cell", cellId);
			setCommonAttributes(tableCellElem, element);
			int span = ViewPropertiesHandler.getRowspan(element);
			if (span > 1) {
				// Spans are written only above 1, so a cell spanning one row or column gets no
				// attribute.
				tableCellElem.setAttributeNS(null, "number-rows-spanned", Integer.toString(span));
			}
			span = ViewPropertiesHandler.getColspan(element);
			if (span > 1) {
				tableCellElem.setAttributeNS(null, "number-columns-spanned", Integer.toString(span));
			}
			String[] headerIds = ViewPropertiesHandler.getHeaderCellIds(element);
			if (headerIds != null) {
				// Header cell ids are joined with commas. For example, {"c1", "c2"} gives "c1,c2".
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
			// Numbering does not continue from one cell into the next.
			mListStructureBuilder.clearNumbering();
		}
		return currentResult;
	}

	@Override
	public ViewVisitorResult visitImageBoxStart(ImageBoxView element, Map userData) {
		boolean isInlineImage = element.isInlineImage();
		if (mListItemLabelImage != null) {
			// A marker lets visitImageBoxEnd return from the list label to where the paragraph
			// was.
			mStructureBuilder.pushMarker();
			mStructureBuilder.setCurrentNode(mListItemLabelImage);
		} else if (isInlineImage) {
			String spanId = getElementId(element);
			if (spanId == null) {
				return ViewVisitorResult.ABORT;
			}
			insertAsArtifactIfNeeded("inline", spanId);
			int cnt = element.getChildCount();
			// Only the first inline field child creates an interactive-form node.
			for (int i = 0; i < cnt; i++) {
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
	public ViewVisitorResult visitImageStart(ImageView element, Map userData) {
		// An image is expected to sit directly in an image box; any other parent fails this cast.
		ImageBoxView parent = (ImageBoxView) element.getParent();
		String uri = ViewPropertiesHandler.getUri(element);
		String imageType = ViewPropertiesHandler.getImageType(element);
		// images with neither uri nor image type are left out of the structure tree
		if (uri != null || imageType != null) {
			String link = element.getProperty(FormatterStyleProperties.HYPERLINK);
			if (link != null && !link.isEmpty()) {
				if (parent.isInlineImage()) {
					// we need to add or continue the link in the parent's span view within which
					// we process the image so that it is clear what text /multiple placeholders/
					// that link belongs
					mSpanHyperlinkMerger.startHyperlink(parent, link);
				} else {
					HyperlinkStructuredObjectWrapper hyperlinkWrapper = new HyperlinkStructuredObjectWrapper(element, 0,
							link);
					mStructureBuilder.appendChild("basic-link", null, mPtrReg.putObject(hyperlinkWrapper), true);
				}
			}
			Element imageNode = mStructureBuilder.appendChild(
					parent.isInlineImage() ? "inline-image" : "external-graphic", null, mPtrReg.putObject(element),
					false);
			setCommonAttributes(imageNode, element);
			String alt = ViewPropertiesHandler.getElementAltText(element);
			if (alt != null) {
				mStructureBuilder.setNodeAttribute(imageNode, "http://xmlgraphics.apache.org/fop/extensions",
						"fox:alt-text", alt);
			}
			if (link != null && !link.isEmpty()) {
				// Moves back out of the basic-link so that following siblings are not placed
				// inside the link.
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

	private class ListStructureBuilder extends ViewVisitorAdapter {

		// Map<ViewId, Map<Integer(NumberingLevel), Node(NumberingNode)>>
		private Map<String, Map<Integer, Node>> mNumberingMap = new HashMap<String, Map<Integer, Node>>();

		@Override
		public ViewVisitorResult visitNumberingStart(NumberingView element, Map userData) {
			String text = element.getValue(false);
			boolean isNewListBlock = true;
			String viewId = ViewPropertiesHandler.getViewId(element);
			ListNumberingType numberingType = ViewPropertiesHandler.getNumberingType(element);
			Map<Integer, Node> numberingNodesList = mNumberingMap.get(viewId);
			Integer numberingLevel = ViewPropertiesHandler.getNumberingLevel(element);

			if (numberingNodesList != null) {
				Node listNode = numberingNodesList.get(numberingLevel);
				// how to know if the current level creates new list block or reuses existing one?
				if (listNode != null) {
					// remove higher levels
					for (Iterator it = numberingNodesList.entrySet().iterator(); it.hasNext();) {
						Map.Entry<Integer, Node> pair = (Map.Entry<Integer, Node>) it.next();
						Integer key = pair.getKey();
						if (key.intValue() > numberingLevel.intValue()) {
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
				// we can start the new list block
				// first check if the numbering level is higher than the parent numbering
				Node numberingNode = numberingNodesList.get(numberingLevel.intValue() - 1);
				if (numberingNode == null) {
					// the level is higher, set appropriate node
					Node prevNumberingNode = null;
					// Searches downward for the nearest existing lower level. For example, with
					// only level 1 known, a level 3 item stops at tmp = 1, creates the missing
					// level 2 list-block, and then creates the level 3 block. With no lower level,
					// tmp ends at 0 and levels 1 to n - 1 are created first.
					int tmp = numberingLevel.intValue() - 1;
					for (; tmp > 0; tmp--) {
						prevNumberingNode = numberingNodesList.get(tmp);
						if (prevNumberingNode != null) {
							break;
						}
					}
					if (prevNumberingNode != null) {
						mStructureBuilder.setCurrentNode(prevNumberingNode);
					}
					// generate as many levels as missing so that we can continue to current level and
					// add the list block
					for (int i = tmp + 1; i < numberingLevel.intValue(); i++) {
						Element newNumbering = mStructureBuilder.appendChild("list-block", null, null, true);
						numberingNodesList.put(i, newNumbering);
					}
				} else {
					// the level is same or lower than the parent numbering, set as current node the
					// list-item-body node and create the list block there
					mStructureBuilder.setCurrentNode(numberingNode.getLastChild().getLastChild());
				}
				Element listBlock = mStructureBuilder.appendChild("list-block", null, null, true);
				String listType = numberingType == null ? null : numberingType.getClassicName();
				if (listType != null) {
					listBlock.setAttributeNS("http://xmlgraphics.apache.org/fop/extensions",
							"foi:list-type", listType);
				}
				Integer numberingStart = ViewPropertiesHandler.getNumberingStart(element);
				if (numberingStart != null) {
					listBlock.setAttributeNS("http://xmlgraphics.apache.org/fop/extensions",
							"foi:list-start", numberingStart.toString());
				}
				numberingNodesList.put(numberingLevel, listBlock);
			}
			// finally append list-item with label and body and text-line
			Element listItem = mStructureBuilder.appendChild("list-item", null, null, true);
			Element listLabel = mStructureBuilder.appendChild("list-item-label", null, null, true);
			// For image numbering, the label is remembered so that the following image box is
			// placed inside the label rather than at the current node.
			mListItemLabelImage = ListNumberingType.IMAGE.equals(numberingType) ? listLabel : null;
			// create both dummy elements "character" and "text-line" only when text is not empty
			// when it is there for preserving XML structure of the structure tree
			if (text.length() > 0) {
				mStructureBuilder.appendChild("character", null, null, true);
				// the number is not part of some span so we use same id as the number that's
				// represented by the VIEW_ID at the vien tree and can hold PTR reference
				mStructureBuilder.appendChild("text-line", null, mPtrReg.putObject(element), false);
			}
			mStructureBuilder.setCurrentNode(listItem);
			// dummy list item body
			mStructureBuilder.appendChild("list-item-body", null, null, true);
			// ABORT ends this builder's walk over the paragraph once the numbering has produced
			// its list item, so the paragraph's remaining views are not visited here.
			return ViewVisitorResult.ABORT;
		}

		void clearNumbering() {
			if (!mNumberingMap.isEmpty()) {
				mNumberingMap.clear();
			}
		}

	}

	/**
	 * Inside a table header or footer marked as artifact appends a new element with role=artifact,
	 * otherwise ensures that the element with the given id exists.
	 */
	private Element insertAsArtifactIfNeeded(String elementType, String id) {
		Element result;
		if (mTableHeaderFooterArtifact) {
			// Repeated header or footer copies are appended without an id. Otherwise
			// ensureChildExists would return the element of the first copy.
			result = mStructureBuilder.appendChild(elementType, null, null, true);
			result.setAttributeNS(null, "role", RoleType.ARTIFACT.toString());
		} else {
			result = mStructureBuilder.ensureChildExists(elementType, id, null, true);
		}
		return result;
	}

	@Override
	public ViewVisitorResult visitInlineFieldStart(InlineFieldView element, Map userData) {
		return ViewVisitorResult.CONTINUE;
	}

	/**
	 * Helper class for merging spans that belong to the same hyperlink thus preventing the structure tree to be
	 * polluted by unneeded XML elements.
	 */
	private class SpanHyperlinkMerger {

		// the view that owns the current hyperlink element
		private ParentedView mLastOwner;
		private Element mHyperlinkElement;
		private boolean mHyperlinkStarted;
		private String mLastPtr;

		void startHyperlink(ParentedView view, String link) {
			if (mHyperlinkElement == null) {
				createNewLink(view, link);
			} else {
				// Ids are compared after the note container prefix, so the same view in different
				// containers never merges links.
				if (getElementId(mLastOwner).equals(getElementId(view))) {
					HyperlinkStructuredObjectWrapper hyperlinkWrapper = new HyperlinkStructuredObjectWrapper(view, 0,
							link);
					// The merged view is registered under the existing pointer so that one
					// basic-link refers to all its parts.
					mPtrReg.putObject(hyperlinkWrapper, mLastPtr);
					mStructureBuilder.setCurrentNode(mHyperlinkElement);
				} else {
					endHyperlink();
					createNewLink(view, link);
				}
			}
			mHyperlinkStarted = true;
		}

		void endHyperlink() {
			if (mHyperlinkStarted && mHyperlinkElement != null) {
				// Only takes effect after a startHyperlink; a repeated call does not move the
				// current node again.
				mStructureBuilder.setCurrentNode(mHyperlinkElement.getParentNode());
				mHyperlinkStarted = false;
			}
		}

		void reset() {
			mHyperlinkElement = null;
			mHyperlinkStarted = false;
			mLastOwner = null;
		}

		private void createNewLink(ParentedView view, String link) {
			HyperlinkStructuredObjectWrapper hyperlinkWrapper = new HyperlinkStructuredObjectWrapper(view, 0, link);
			mLastPtr = mPtrReg.putObject(hyperlinkWrapper);
			mHyperlinkElement = mStructureBuilder.appendChild("basic-link", null, mLastPtr, true);
			mLastOwner = view;
		}

	}

}
