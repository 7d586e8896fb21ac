/*
 * Builds a Swing tree model of a document's structure: wrapper nodes stand for the document, its
 * models, insertion points, plain-text commands, images, attachments and the text runs between
 * them. The root wraps the Document. Each ElementWrapper builds its child list in initialize(),
 * either from the element's own children (full-structure mode) or from the sorted list that
 * getModelList() returns. updateModel() later compares that list with the existing children and
 * fires insert and remove events through the owning DefaultTreeModel. All wrappers read the owning
 * model's document and its two display flags. Offset lookups walk the wrappers by start and end
 * offsets, and formatHtmlText turns document text into table-based HTML for tooltips.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.device.swing.SwingDeviceUtil;
import de.dorrevia.mtext.editor.model.AbstractDocumentElement;
import de.dorrevia.mtext.editor.model.AbstractDocumentPart;
import de.dorrevia.mtext.editor.model.CommandPlainText;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.DocumentSection;
import de.dorrevia.mtext.editor.model.Element;
import de.dorrevia.mtext.editor.model.ElementPosition;
import de.dorrevia.mtext.editor.model.ElementType;
import de.dorrevia.mtext.editor.model.FontData;
import de.dorrevia.mtext.editor.model.Image;
import de.dorrevia.mtext.editor.model.InsertionPoint;
import de.dorrevia.mtext.editor.model.InsertionPointEnd;
import de.dorrevia.mtext.editor.model.InsertionPointStart;
import de.dorrevia.mtext.editor.model.ModelEndMark;
import de.dorrevia.mtext.editor.model.ModelError;
import de.dorrevia.mtext.editor.model.ModelErrorType;
import de.dorrevia.mtext.editor.model.ModelMarkInfo;
import de.dorrevia.mtext.editor.model.ModelStartMark;
import de.dorrevia.mtext.editor.model.Paragraph;
import de.dorrevia.mtext.editor.model.ParentedElement;
import de.dorrevia.mtext.editor.model.ParentedLeafElement;
import de.dorrevia.mtext.editor.model.Table;
import de.dorrevia.mtext.editor.model.TableCell;
import de.dorrevia.mtext.editor.model.TableRow;
import de.dorrevia.mtext.editor.model.UndoRedoOperation;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.util.debug.Debug;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * The superclass is created with a null root, but getRoot() is overridden to return
 * mDocumentWrapper, so the visible root is whatever the last updateModel call produced, or null
 * without a document.
 */
public class SwingDocumentTreeModel extends DefaultTreeModel implements TreeModel
{
	private static final long serialVersionUID = -7409757111252709809L;

	/**
	 * In formatHtmlText, a space that comes after more than 36 characters on the current line
	 * becomes a line break, and once more than MAX_HTML_LINES breaks have been counted the output
	 * is cut off with "...".
	 */
	private static final int MAX_HTML_LINE_LEN = 36;
	private static final int MAX_HTML_LINES = 6;
	private static final boolean HTML_USE_TABLE = true;
	/**
	 * Each output line is one table row: HTML_NEW_LINE closes the current cell and row and opens
	 * the next, while HTML_TABSTOP only opens a new cell in the same row.
	 */
	private static final String HTML_NEW_LINE = "</td></tr><tr><td>";
	private static final String HTML_PROLOG = 
		"<html><table cellspacing=\"0\" cellpadding=\"0\"><tr><td>";
	private static final String HTML_EPILOG = 
		"</td></tr></table></html>";
	private static final String HTML_TABSTOP = 
		"</td><td>";
	
	/**
	 * Category reported by getNodeType(); ModelElementWrapper compares it with ERROR_MODEL to
	 * decide which tooltip to build.
	 */
	enum DocumentStructureNodeType
	{
		UNKNOWN,
		ROOT,
		MODEL,
		ERROR_MODEL,
		PARAGRAPH,
		INSERTION_POINT,
		PLAIN_TEXT_INFO,
		IMAGE,
		ATTACHMENT,
		ATTACHMENT_PAGE
	}

	/**
	 * Base tree node around a single Element, with a parent fixed at construction and no children
	 * by default. Subclasses supply the start and end offsets that the offset searches below rely
	 * on.
	 */
	static abstract class LeafElementWrapper implements TreeNode
	{
		final Element mElement;
		final TreeNode mParent;
		/**
		 * Lazily computed tooltip cache; null means not computed yet, and ModelElementWrapper
		 * clears it when its range changes.
		 */
		String mToolTipText;

		LeafElementWrapper(TreeNode parent, Element element)
		{
			mElement = element;
			mParent = parent;
		}

		/** Find the innermost element wrapper containing the given offset
		 * @param documentOffset The document offset to search
		 * @return The corresponding wrapper or null
		 */
		public LeafElementWrapper findElement(int documentOffset)
		{
			// Ranges are half-open: for a node covering 10..20, offset 19 matches and offset 20
			// returns null.
			if (documentOffset < getStartOffset() || documentOffset >= getEndOffset())
			{
				return null;
			}
			// Children are tried in list order and the first child that contains the offset wins;
			// if none does, this node is the innermost match.
			for (int i=0; i < getChildCount(); i++)
			{
				TreeNode node = getChildAt(i);
				if (node instanceof LeafElementWrapper)
				{
					LeafElementWrapper leaf = (LeafElementWrapper) node;
					LeafElementWrapper result = leaf.findElement(documentOffset);
					if (result != null)
					{
						return result;
					}
				}
			}
			return this;
		}

		/** Find all concrete element wrappers in the specified document region
		 * @param from Start offset of the region
		 * @param to End offset of the region
		 * @param result The list to add all element wrappers to
		 */
		public void findElements(int from, int to, List result)
		{
			// Overlap test for the half-open ranges [from,to) and [start,end): asking for 5..10
			// against a node at 10..20 returns without adding anything.
			if (to <= getStartOffset() || from >= getEndOffset())
			{
				return;
			}
			// Only nodes without wrapper children are reported, so a container whose children all
			// miss the region adds nothing itself, even though it overlaps.
			boolean foundChild = false;
			for (int i=0; i < getChildCount(); i++)
			{
				TreeNode node = getChildAt(i);
				if (node instanceof LeafElementWrapper)
				{
					LeafElementWrapper leaf = (LeafElementWrapper) node;
					leaf.findElements(from, to, result);
					foundChild = true;
				}
			}
			if (!foundChild)
			{
				result.add(this);
			}
		}

		public String getTooltipText(Localizator localizator)
		{
			// Only text-run nodes build a tooltip here. When formatHtmlText finds no visible text
			// the cache stays null, so the lookup is repeated on each call.
			if (mToolTipText == null && getElement() instanceof TextElement)
			{
				mToolTipText = ((TextElement) getElement()).getTooltipText();
			}
			return mToolTipText;
		}

		/**
		 * Walks up through the parents, inserting each one at the front, so the resulting path
		 * runs from the root down to this node.
		 */
		public TreePath getTreePath()
		{
			ArrayList result = new ArrayList();
			TreeNode node = this;
			while (node != null)
			{
				result.add(0, node);
				node = node.getParent();
			}
			TreeNode[] path = new TreeNode[result.size()];
			path = (TreeNode[]) result.toArray(path);
			return new TreePath(path);
		}

		public int getChildCount()
		{
			return 0;
		}

		public boolean getAllowsChildren()
		{
			return false;
		}

		public boolean isLeaf()
		{
			return true;
		}

		public Enumeration children()
		{
			return new Enumeration()
			{

				public boolean hasMoreElements()
				{
					return false;
				}

				public Object nextElement()
				{
					return null;
				}
			};
		}

		/**
		 * Branch order matters: a node without a parent is ROOT whatever it wraps, and the error
		 * check must come before the plain model check because both match ModelStartMark.
		 */
		DocumentStructureNodeType getNodeType()
		{
			if (mParent == null)
			{
				return DocumentStructureNodeType.ROOT;
			}
			else if (mElement instanceof ModelStartMark && ((ModelStartMark) mElement).isError())
			{
				return DocumentStructureNodeType.ERROR_MODEL;
			}
			else if (mElement instanceof ModelStartMark)
			{
				return DocumentStructureNodeType.MODEL;
			}
			else if (mElement instanceof TextElement || mElement instanceof Paragraph)
			{
				return DocumentStructureNodeType.PARAGRAPH;
			}
			else if (mElement instanceof InsertionPoint)
			{
				return DocumentStructureNodeType.INSERTION_POINT;
			}
			else if (mElement instanceof CommandPlainText)
			{
				return DocumentStructureNodeType.PLAIN_TEXT_INFO;
			}
			else if (mElement instanceof AttachmentElementWrapper)
			{
				return DocumentStructureNodeType.ATTACHMENT;
			}
			else if (mElement instanceof Image)
			{
				if (((Image) mElement).isAttachmentPageImage())
				{
					return DocumentStructureNodeType.ATTACHMENT_PAGE;
				}
				else
				{
					return DocumentStructureNodeType.IMAGE;
				}
			}
			else
			{
				return DocumentStructureNodeType.UNKNOWN;
			}
		}

		public TreeNode getParent()
		{
			return mParent;
		}

		public TreeNode getChildAt(int childIndex)
		{
			// Leaves never have children; ElementWrapper overrides this with a real lookup.
			throw new ArrayIndexOutOfBoundsException(toString() + " has no children");
		}

		public int getIndex(TreeNode node)
		{
			return -1;
		}

		Element getElement()
		{
			return mElement;
		}

		/**
		 * Nothing to resynchronise for a leaf; ElementWrapper overrides this to update its child
		 * list.
		 */
		void updateModel()
		{
		}

		/**
		 * Label shown in the tree, chosen by element type: most structural elements get a
		 * localized fixed string, text runs and insertion points give their own text, and anything
		 * else falls back to the element's toString().
		 */
		public String getText(Localizator localizator)
		{
			if (mElement instanceof Document)
			{
				return ((Document) mElement).getName().getName();
			}
			else if (mElement instanceof DocumentSection)
			{
				boolean textFrame = ((DocumentSection) mElement).isTextFrame();
				return textFrame
					? localizator.getString("DOC_STRUCTURE_TEXT_FRAME")
					: localizator.getString("DOC_STRUCTURE_SECTION");
			}
			else if (mElement instanceof AttachmentElement)
			{
				AttachmentElement att = (AttachmentElement) mElement;
				// Page number 0 selects the container title format rather than the per-page one.
				return getAttachmentTitle(localizator, att, 0);
			}
			else if (mElement instanceof Image)
			{
				Image image = (Image) mElement;
				if (image.isAttachmentPageImage())
				{
					return getAttachmentTitle(localizator, image, image.getAttachmentPage());
				}
				else
				{
					return localizator.getString("DOC_STRUCTURE_IMAGE");
				}
			}
			else if (mElement instanceof Table)
			{
				return localizator.getString("DOC_STRUCTURE_TABLE");
			}
			else if (mElement instanceof TableRow)
			{
				if (((TableRow) mElement).isInHeader())
				{
					return localizator.getString("DOC_STRUCTURE_TABLE_HEADER");
				}
				else if (((TableRow) mElement).isInFooter())
				{
					return localizator.getString("DOC_STRUCTURE_TABLE_FOOTER");
				}
				else
				{
					return localizator.getString("DOC_STRUCTURE_TABLE_ROW");
				}
			}
			else if (mElement instanceof TableCell)
			{
				return localizator.getString("DOC_STRUCTURE_TABLE_CELL");
			}
			else if (mElement instanceof TextElement)
			{
				return ((TextElement) mElement).getText();
			}
			else if (mElement instanceof InsertionPointStart)
			{
				return ((InsertionPointStart) mElement).getDescription();
			}
			else if (mElement instanceof InsertionPointEnd)
			{
				return localizator.getString("DOC_STRUCTURE_INSERTION_POINT");
			}
			else if (mElement instanceof CommandPlainText)
			{
				return ((CommandPlainText) mElement).getDisplayInfo();
			}
			else
			{
				return mElement.toString();
			}
		}

		/**
		 * Derives a file name from the attachment URL of the section that holds the element, then
		 * formats it with the page number. Returns an empty string when there is no parent section
		 * or no URL.
		 */
		private String getAttachmentTitle(Localizator localizator,
				ParentedElement image,
				int pageNumber)
		{
			DocumentSection section = (DocumentSection) image.getParent();
			if (section == null)
			{
				return "";
			}
			String attachmentURL = section.getAttachmentURL();
			if (attachmentURL != null)
			{
				// The name ends at the first '?' or at the end of the string. For "a/b\c.pdf?x=1"
				// the name is "c.pdf", taken after whichever of '/' and '\' appears last before
				// the '?'.
				int queryPart = attachmentURL.indexOf('?');
				if (queryPart < 0)
				{
					queryPart = attachmentURL.length();
				}
				// Without any separator both searches return -1, so the name starts at index 0.
				int namePart = attachmentURL.lastIndexOf('/', queryPart);
				namePart = Math.max(namePart, attachmentURL.lastIndexOf('\\', queryPart));
				if (pageNumber > 0)
				{
					return localizator.formatString("DOC_STRUCTURE_ATTACHMENT",
						new Object[]
							{attachmentURL.substring(namePart + 1, queryPart), pageNumber});
				}
				else
				{
					return localizator.formatString("DOC_STRUCTURE_ATTACHMENT_CONTAINER",
						new Object[]
							{attachmentURL.substring(namePart + 1, queryPart)});
				}
			}
			return "";
		}

		/**
		 * Used by the tree dump in SwingDocumentTreeModel.toString() and in the exception message
		 * of getChildAt.
		 */
		public String toString()
		{
			if (mElement instanceof Document)
			{
				return ((Document) mElement).getName().getName();
			}
			else if (mElement instanceof ModelStartMark)
			{
				return ((ModelStartMark) mElement).getResolvedModelName();
			}
			else
			{
				return mElement.getClass().getName();
			}
		}

		/**
		 * Null tells the renderer to use its default; ModelElementWrapper overrides this with the
		 * model's color.
		 */
		public Color getLabelColor()
		{
			return null;
		}

		/**
		 * Null means no specific icon; ModelElementWrapper returns the model's icon name.
		 */
		public String getDefaultIconName()
		{
			return null;
		}

		/**
		 * Exclusive end, matching the half-open checks in findElement and findElements.
		 */
		abstract int getEndOffset();

		/**
		 * Ignored by default; ElementWrapper.updateModel passes each matching child its freshly
		 * computed end, and ModelElementWrapper stores it.
		 */
		void setEndOffset(int endOffset)
		{
		}

		abstract int getStartOffset();

		/**
		 * By default this only recurses into the children; the insertion point and plain-text
		 * command wrappers override it to add themselves.
		 */
		public void findInsertionPointsContainingModels(ArrayList<LeafElementWrapper> result)
		{
			for (int i=0; i < getChildCount(); i++)
			{
				TreeNode node = getChildAt(i);
				if (node instanceof LeafElementWrapper)
				{
					LeafElementWrapper leaf = (LeafElementWrapper) node;
					leaf.findInsertionPointsContainingModels(result);
				}
			}
		}
	}

	/**
	 * Node with a child list. The constructor calls initialize() before any subclass constructor
	 * body or subclass field initializer has run, so subclass fields assigned there, such as
	 * ModelElementWrapper.mModelEnd or ParagraphWrapper.mLastChange, still hold their defaults
	 * while the children are being built.
	 */
	static abstract class ElementWrapper extends LeafElementWrapper implements TreeNode
	{
		/**
		 * Child wrappers in display order; positions in this list are the child indices reported
		 * in tree events.
		 */
		final ArrayList mModels = new ArrayList();
		final SwingDocumentTreeModel mDocumentModel;

		ElementWrapper(SwingDocumentTreeModel documentModel, TreeNode parent, Element element)
		{
			super(parent, element);
			mDocumentModel = documentModel;
			initialize();
		}

		boolean isShowFullStructure()
		{
			return mDocumentModel.isShowFullStructure();
		}

		boolean isShowHiddenModels()
		{
			return mDocumentModel.isShowHiddenModels();
		}

		Document getDocument()
		{
			return mDocumentModel.getDocument();
		}

		/**
		 * Two modes: full structure mirrors every visible child element of the wrapped element,
		 * while the model-list mode takes the entries returned by getModelList().
		 */
		void initialize()
		{
			if (isShowFullStructure())
			{
				// Add all children
				int count = mElement.getChildCount();
				for (int i = 0; i < count; i++)
				{
					Element e = mElement.getChild(i);
					if (isVisibleElement(e, isShowHiddenModels()))
					{
						if (e instanceof ModelStartMark)
						{
							ModelStartMark model = (ModelStartMark) e;
							// A model node needs the offset where its model ends so that it can
							// answer offset lookups for its whole range.
							int end = findModelEnd(model);
							add(e, end);
						}
						else
						{
							// Other wrappers compute their end themselves, so no end offset is
							// passed.
							add(e, -1);
						}
					}
				}
				return;
			}

			// Add the model list entries only
			List models = getModelList();
			if (models != null)
			{
				int count = models.size();
				for (int i = 0; i < count; i++)
				{
					Object next = models.get(i);
					Element e;
					if (next instanceof ModelMarkInfo)
					{
						e = ((ModelMarkInfo) next).getModelStart();
					}
					else
					{
						e = (Element) next;
					}
					if (isVisibleElement(e, isShowHiddenModels()))
					{
						add(e, -1);
					}
				}
			}
		}

		boolean isVisibleElement(Element e, boolean showHiddenModels)
		{
			// Hidden models are shown only when that option is on; implicitly inserted models and
			// insertion point ends and invisible paragraphs are never shown.
			if (e instanceof ModelStartMark)
			{
				if ((!isShowHiddenModels() && ((ModelStartMark) e).isHiddenModel())
					|| ((ModelStartMark) e).isImplicitlyInserted())
				{
					return false;
				}
				else
				{
					return true;
				}
			}
			else if (e instanceof InsertionPointEnd
				|| (e instanceof Paragraph && ((Paragraph) e).isInvisibleParagraph()))
			{
				return false;
			}
			// Everything else, including text runs, images and attachments, is shown.
			return true;
		}

		/**
		 * Maps an element to its wrapper kind and inserts it at index without firing an event.
		 * Returns false when nothing was inserted, so callers can keep their indices in step.
		 * AttachmentElement is tested before ParentedElement because it implements that interface
		 * and would otherwise get the generic wrapper.
		 */
		boolean add(int index, Element e, int nextIndex)
		{
			Object node = null;
			if (e instanceof Paragraph)
			{
				Paragraph p = (Paragraph) e;
				if (p.isInvisibleParagraph())
				{
					return false;
				}
				node = new ParagraphWrapper(mDocumentModel, this, (Paragraph) e);
			}
			else if (e instanceof ModelStartMark)
			{
				node = new ModelElementWrapper(mDocumentModel, this, (ModelStartMark) e, nextIndex);
			}
			else if (e instanceof InsertionPointStart)
			{
				node = new InsertionPointElementWrapper(mDocumentModel, this, (InsertionPoint) e);
			}
			else if (e instanceof InsertionPointEnd)
			{
				return false;
			}
			else if (e instanceof CommandPlainText)
			{
				node = new PlainModelMarkerElementWrapper(mDocumentModel, this, (CommandPlainText) e);
			}
			else if (e instanceof AttachmentElement)
			{
				node = new AttachmentElementWrapper(mDocumentModel, this, (AttachmentElement) e);
			}
			else if (e instanceof ParentedElement)
			{
				node = new ParentedElementWrapper(mDocumentModel, this, (ParentedElement) e);
			}
			else if (e instanceof TextElement)
			{
				node = new TextElementWrapper(mDocumentModel, this, (TextElement) e);
			}
			if (node == null)
			{
				return false;
			}
			// The caller is responsible for firing nodesWereInserted for this index.
			mModels.add(index, node);
			return true;
		}

		boolean add(Element e, int nextIndex)
		{
			return add(getChildCount(), e, nextIndex);
		}

		/**
		 * Null means the wrapper has no model list, and updateModel then leaves the children
		 * untouched.
		 */
		List getModelList()
		{
			return null;
		}

		/**
		 * Brings mModels in line with the current element list. changeIndex tracks the position in
		 * mModels: a matching element is updated in place; when the old list is longer than the
		 * new one, old nodes are removed until a match appears; otherwise the new element is
		 * inserted. Example: old [A,B,C], new [A,C]: B is removed and C then matches. Old [A,C],
		 * new [A,B,C]: B is inserted at 1 and C matches at 2.
		 */
		void updateModel()
		{
			int count = 0;

			List newList = null;
			if (isShowFullStructure())
			{
				count = mElement.getChildCount();
			}
			else
			{
				newList = getModelList();
				if (newList == null)
				{
					return;
				}
				count = newList.size();
			}

			// Becomes true if any tree event throws. Because || short-circuits, later events are
			// then skipped while the list is still updated, and the whole subtree is reloaded at
			// the end.
			boolean runtimeError = false;
			// One-element arrays reused as the index and child arguments of every event.
			int[] change = new int[1];
			Object[] removed = new Object[1];
			int changeIndex = -1;
			for (int j = 0; j < count; j++)
			{
				Element e;
				int nextOffset = -1;
				if (newList == null)
				{
					e = mElement.getChild(j);
					// In full-structure mode the end offset comes from the model end search for
					// models and from offset plus length for other parented elements; anything
					// else keeps -1.
					if (e instanceof ModelStartMark)
					{
						ModelStartMark model = (ModelStartMark) e;
						nextOffset = findModelEnd(model);
					}
					else if (e instanceof ParentedElement)
					{
						nextOffset = ((ParentedElement) e).getDocumentOffset() + e.getLength();
					}
				}
				else
				{
					Object next = newList.get(j);
					if (next instanceof ModelMarkInfo)
					{
						e = ((ModelMarkInfo) next).getModelStart();
						nextOffset = findModelEnd((ModelStartMark) e);
					}
					else if (next instanceof TextElement)
					{
						e = (Element) next;
						nextOffset = ((TextElement) next).getDocumentOffset()
							+ ((TextElement) next).getLength();
					}
					else
					{
						e = (Element) next;
					}
				}
				// Invisible entries are skipped without advancing changeIndex, just as initialize
				// never added them.
				if (!isVisibleElement(e, isShowHiddenModels()))
				{
					continue;
				}

				changeIndex++;
				// Past the existing children the element is appended; if add refuses it (for
				// example an invisible paragraph), changeIndex is stepped back so the next entry
				// reuses the slot.
				if (changeIndex >= mModels.size())
				{
					if (!add(e, nextOffset))
					{
						changeIndex--;
						continue;
					}
					change[0] = changeIndex;
					runtimeError = runtimeError || nodesWereInserted(change);
					continue;
				}

				LeafElementWrapper current = (LeafElementWrapper) mModels.get(changeIndex);
				// Matching relies on element equals: TextElement compares its bounds and
				// AttachmentElement its pages, so rebuilt synthetic entries still match their
				// existing nodes.
				if (current.mElement.equals(e))
				{
					current.setEndOffset(nextOffset);
					current.updateModel();
				}
				else if (getChildCount() > count)
				{
					boolean found = false;
					while (changeIndex < mModels.size())
					{
						removed[0] = mModels.remove(changeIndex);
						change[0] = changeIndex;
						runtimeError = runtimeError || nodesWereRemoved(change, removed);
						if (changeIndex < mModels.size()
							&& e.equals(((LeafElementWrapper) mModels.get(changeIndex)).mElement))
						{
							found = true;
							break;
						}
					}
					// Every remaining old node was removed without finding the element, so it is
					// inserted as new at the current position.
					if (!found)
					{
						add(changeIndex, e, nextOffset);
						change[0] = changeIndex;
						runtimeError = runtimeError || nodesWereInserted(change);
					}
				}
				else
				{
					add(changeIndex, e, nextOffset);
					change[0] = changeIndex;
					runtimeError = runtimeError || nodesWereInserted(change);
				}
			}

			// Any old nodes beyond the last matched position are removed from the end, one event
			// each.
			int realCount = changeIndex + 1;
			while (realCount < mModels.size())
			{
				removed[0] = mModels.remove(realCount);
				change[0] = realCount;
				runtimeError = runtimeError || nodesWereRemoved(change, removed);
			}
			if (runtimeError)
			{
				reloadTreeModel();
			}
		}

		/**
		 * reload(node) tells listeners that the structure below this node changed. Failures are
		 * only reported and are not passed on to the caller.
		 */
		void reloadTreeModel()
		{
			try
			{
				mDocumentModel.reload(this);
			}
			catch (RuntimeException e)
			{
				Debug.reportException("Failed to update document structure tree", e);
			}
		}

		/**
		 * Returns true if the event threw, so updateModel can fall back to a full reload.
		 */
		private boolean nodesWereRemoved(int[] change, Object[] removed)
		{
			try
			{
				mDocumentModel.nodesWereRemoved(this, change, removed);
				return false;
			}
			catch (RuntimeException e)
			{
				return true;
			}
		}

		/**
		 * Same pattern as nodesWereRemoved: returns true if firing the event threw.
		 */
		private boolean nodesWereInserted(int[] change)
		{
			try
			{
				mDocumentModel.nodesWereInserted(this, change);
				return false;
			}
			catch (RuntimeException e)
			{
				return true;
			}
		}

		/**
		 * Uses the document's model end offset and moves one position further when the element
		 * there is a shifted end mark, so the mark itself is covered: an end at 40 with a shifted
		 * mark gives 41.
		 */
		private int findModelEnd(ModelStartMark model)
		{
			Document doc = getDocument();
			int endOffset = doc.findModelEnd(model);
			Element endMark = doc.getElementAt(endOffset);
			if (endMark instanceof ModelEndMark && ((ModelEndMark) endMark).isShifted())
			{
				// Shifted model end mark => include it as well
				endOffset++;
			}
			return endOffset;
		}

		Object getChild(int index)
		{
			return mModels.get(index);
		}

		public int getChildCount()
		{
			return mModels.size();
		}

		int getIndexOfChild(Object child)
		{
			return mModels.indexOf(child);
		}

		/**
		 * An ElementWrapper that has no children yet is shown as a leaf, even though it allows
		 * children.
		 */
		public boolean isLeaf()
		{
			if (getChildCount() == 0)
			{
				return true;
			}
			else
			{
				return false;
			}
		}

		public boolean getAllowsChildren()
		{
			return true;
		}

		/**
		 * The enumeration is backed by the live ArrayList iterator, so changing mModels while
		 * enumerating makes the next call throw ConcurrentModificationException.
		 */
		public Enumeration children()
		{
			final Iterator it = mModels.iterator();
			return new Enumeration()
			{
				public boolean hasMoreElements()
				{
					return it.hasNext();
				}

				public Object nextElement()
				{
					return it.next();
				}
			};
		}

		public TreeNode getParent()
		{
			return mParent;
		}

		public TreeNode getChildAt(int childIndex)
		{
			return (TreeNode) mModels.get(childIndex);
		}

		public int getIndex(TreeNode node)
		{
			return mModels.indexOf(node);
		}
	}

	/**
	 * Node for a marker element whose range runs from the marker to the next marker of the same
	 * kind. mEndOffset is -1 while that is unknown.
	 */
	static abstract class ParentedLeafElementWrapper extends ElementWrapper
	{
		int mEndOffset;

		ParentedLeafElementWrapper(SwingDocumentTreeModel documentModel,
				TreeNode parent,
				ParentedLeafElement element)
		{
			super(documentModel, parent, element);
		}

		void initialize()
		{
			// Reset before super.initialize(), because getModelList() called from there may set
			// mEndOffset through buildChildrenList. The field has no initializer, so the value set
			// here is kept after the constructor returns.
			mEndOffset = -1;
			super.initialize();
		}

		int getEndOffset()
		{
			// Without a known end the marker covers one position: a marker at 12 gives 13.
			return mEndOffset < 0 ? getStartOffset() + 1 : mEndOffset;
		}

		int getStartOffset()
		{
			return ((ParentedLeafElement) getElement()).getDocumentOffset();
		}

		/**
		 * After the children are updated, the end is taken from the next object of the same kind
		 * in the document's list, or the document length when this one is last. With markers at 5
		 * and 30, the one at 5 gets 31, the end offset of a single-position marker at 30. A marker
		 * missing from the list gets -1.
		 */
		void updateModel()
		{
			super.updateModel();

			Document document = ((ParentedLeafElement) mElement).getParent().getDocument();
			List insertionPoints = getObjectList(document);
			int idx = insertionPoints.indexOf(mElement);
			if (idx > -1)
			{
				if (idx + 1 < insertionPoints.size())
				{
					mEndOffset = getObjectEndOffset(insertionPoints.get(idx + 1));
				}
				else
				{
					mEndOffset = document.getLength();
				}
			}
			else
			{
				mEndOffset = -1;
			}
		}

		/**
		 * Drops models with an empty name, walking backwards so that removals do not shift entries
		 * not yet visited.
		 */
		public List getModelInfoList()
		{
			Document document = ((ParentedLeafElement) mElement).getParent().getDocument();
			List infoList = document.getModelInfos();
			for (int i = infoList.size() - 1; i >= 0; i--)
			{
				ModelMarkInfo info = (ModelMarkInfo) infoList.get(i);
				String modelName = info.getModelStart().getModelName();
				if (modelName.length() == 0)
				{
					infoList.remove(i);
				}
			}
			return infoList;
		}

		/**
		 * The list is sorted by start offset and then scanned for this element. After it, visible
		 * models and the text runs between entries are collected until the next non-model object,
		 * whose end becomes mEndOffset. Example: this marker at 5, a model from 10 ending at 20, a
		 * marker at 40: text 6..10 if present, the model, text 20..40, and then mEndOffset 41.
		 */
		public List buildChildrenList(Document document, List infoList)
		{
			// Collections.sort is stable, so entries with equal start offsets keep the order in
			// which they were added to the list.
			Collections.sort(infoList, new Comparator()
			{
				public int compare(Object o1, Object o2)
				{
					int ofs1 = getObjectStartOffset(o1);
					int ofs2 = getObjectStartOffset(o2);
					return ofs1 < ofs2 ? -1 : (ofs1 == ofs2 ? 0 : 1);
				}
			});

			List newList = new ArrayList();
			int size = infoList.size();
			int documentLength = document.getLength();
			int nextModel = documentLength;
			boolean start = false;
			for (int i = 0; i < size; i++)
			{
				Object info = infoList.get(i);
				// Identity check: the wrapped element itself marks where this marker's range
				// begins.
				if (info == getElement())
				{
					start = true;
				}
				else if (!(info instanceof ModelMarkInfo))
				{
					if (start)
					{
						mEndOffset = getObjectEndOffset(info);
						return newList;
					}
				}
				else
				{
					if (start
						&& isVisibleElement(((ModelMarkInfo) info).getModelStart(),
							isShowHiddenModels()))
					{
						newList.add(info);
					}
				}

				nextModel = documentLength;
				if (i + 1 < size)
				{
					Object next = infoList.get(i + 1);
					nextModel = getObjectStartOffset(next);
				}

				int textOffset = getObjectEndOffset(info);
				// Text runs are added only after this element, and only for a non-empty gap that
				// containsText accepts.
				if (start && nextModel > textOffset && containsText(document, textOffset, nextModel))
				{
					newList.add(new TextElement(document, textOffset, nextModel));
				}
			}
			return newList;
		}

		abstract List<ParentedLeafElement> getObjectList(Document document);
	}

	/**
	 * Marker node for plain-text commands. Its range runs to the next command in the document's
	 * plain-text command list, and its children come from the models and text in that range.
	 */
	static class PlainModelMarkerElementWrapper extends ParentedLeafElementWrapper
	{
		PlainModelMarkerElementWrapper(SwingDocumentTreeModel documentModel,
				TreeNode parent,
				ParentedLeafElement element)
		{
			super(documentModel, parent, element);
		}

		List<ParentedLeafElement> getObjectList(Document document)
		{
			List result = document.getPlainTextCommands();
			return result;
		}

		List getModelList()
		{
			Document document = ((ParentedLeafElement) mElement).getParent().getDocument();
			List infoList = getModelInfoList();

			List insertionPoints = document.getPlainTextCommands();
			infoList.addAll(insertionPoints);

			return buildChildrenList(document, infoList);
		}

		public void findInsertionPointsContainingModels(ArrayList<LeafElementWrapper> result)
		{
			// Each plain-text command node adds itself, whether or not it contains models.
			result.add(this);
		}
	}

	/**
	 * Marker node for insertion points. Its range runs to the next insertion point, and its
	 * children are the models and text runs inside that range.
	 */
	static class InsertionPointElementWrapper extends ParentedLeafElementWrapper
	{
		InsertionPointElementWrapper(SwingDocumentTreeModel documentModel,
				TreeNode parent,
				InsertionPoint element)
		{
			super(documentModel, parent, element);
		}

		List<ParentedLeafElement> getObjectList(Document document)
		{
			List result = document.getInsertionPoints();
			return result;
		}

		List getModelList()
		{
			Document document = ((InsertionPointStart) mElement).getParent().getDocument();
			List infoList = getModelInfoList();

			List insertionPoints = document.getInsertionPoints();
			infoList.addAll(insertionPoints);

			return buildChildrenList(document, infoList);
		}

		/**
		 * Adds this node once if at least one direct child is a model, without looking any deeper.
		 */
		public void findInsertionPointsContainingModels(ArrayList<LeafElementWrapper> result)
		{
			for (int i=0; i < getChildCount(); i++)
			{
				TreeNode node = getChildAt(i);
				if (node instanceof ModelElementWrapper)
				{
					result.add(this);
					break;
				}
			}
		}

		/**
		 * Runs updateModel straight after the children are built, so the end offsets of the node
		 * and its children are set from construction on.
		 */
		void initialize()
		{
			super.initialize();
			updateModel();
		}
	}

	/**
	 * Node for one model, covering the range from its start mark to mModelEnd. mModelEnd is
	 * assigned only after the superclass constructor has built the children, so it is 0 while
	 * initialize runs.
	 */
	static class ModelElementWrapper extends ElementWrapper implements TreeNode
	{
		int mModelEnd;

		ModelElementWrapper(SwingDocumentTreeModel documentModel,
				TreeNode parent,
				ModelStartMark element,
				int modelEnd)
		{
			super(documentModel, parent, element);
			mModelEnd = modelEnd;
		}

		/**
		 * For error models this builds an HTML list with one line per error, separated by <br>;
		 * for other models it formats the document text of the model's range, which can be null
		 * when that range has no visible text.
		 */
		private String getToolTipText(ModelStartMark model, Localizator localizator)
		{
			if (DocumentStructureNodeType.ERROR_MODEL.equals(getNodeType()))
			{
				StringBuffer result = new StringBuffer("<html>");
				int count = model.getErrorCount();
				for (int i = 0; i < count; i++)
				{
					ModelError err = model.getError(i);
					VariableName var = err.getTargetVariable();
					// Message errors are prefixed with the formatted target variable when one is
					// set, followed by the error's own message.
					if (ModelErrorType.MSG_ERROR.equals(err.getType()))
					{
						if (var != null)
						{
							result.append(
								localizator.formatString("MODEL_ERROR_MSG", var.toMTextString()));
						}
						result.append(err.getMessage());
					}
					else if (ModelErrorType.SCRIPT_EXECUTION_ERROR.equals(err.getType()))
					{
						result.append(err.getMessage());
					}
					else if (err.getType() == null)
					{
						result.append(err.getMessage());
					}
					else
					{
						// The resource key is built from the type name: a type named T looks up
						// MODEL_ERRORT, or MODEL_ERROR_FMTT with the variable as argument.
						String errType = err.getType().getName();
						if (var == null)
						{
							result.append(localizator.getString("MODEL_ERROR" + errType));
						}
						else
						{
							result.append(localizator.formatString(
								"MODEL_ERROR_FMT" + errType,
								var.toMTextString()));
						}
					}
					if (i + 1 < count)
					{
						result.append("<br>");
					}
				}
				result.append("</html>");
				return result.toString();
			}
			else
			{
				String result = getDocument().getAsText(getStartOffset(), getEndOffset());
				return formatHtmlText(result);
			}
		}

		public String getText(Localizator localizator)
		{
			ModelStartMark model = (ModelStartMark) mElement;
			return model.getDescription();
		}

		public Color getLabelColor()
		{
			ModelStartMark model = (ModelStartMark) mElement;
			// The model's device color is converted to an AWT color; null keeps the renderer's
			// default.
			de.dorrevia.mtext.editor.device.Color color = model.getColor();
			return color == null ? null : SwingDeviceUtil.colorToAwtColor(color);
		}

		public String getDefaultIconName()
		{
			ModelStartMark model = (ModelStartMark) mElement;
			return model.getIconName();
		}

		@Override
		public String getTooltipText(Localizator localizator)
		{
			if (mToolTipText == null)
			{
				mToolTipText = getToolTipText((ModelStartMark) getElement(), localizator);
			}
			return mToolTipText;
		}

		int getEndOffset()
		{
			return mModelEnd;
		}

		int getStartOffset()
		{
			return ((ModelStartMark) mElement).getDocumentOffset();
		}

		/**
		 * The tooltip depends on the range, so it is cleared for rebuilding whenever a new end is
		 * set.
		 */
		void setEndOffset(int endOffset)
		{
			mToolTipText = null;
			mModelEnd = endOffset;
		}
	}

	/**
	 * Range is the element's document offset plus its length; for an attachment with three pages
	 * at 100 that gives 100..103.
	 */
	static class ParentedElementWrapper extends ElementWrapper
	{
		ParentedElementWrapper(SwingDocumentTreeModel documentModel,
				TreeNode parent,
				ParentedElement element)
		{
			super(documentModel, parent, element);
		}

		int getEndOffset()
		{
			return ((ParentedElement) mElement).getDocumentOffset() + mElement.getLength();
		}

		int getStartOffset()
		{
			return ((ParentedElement) mElement).getDocumentOffset();
		}
	}

	/**
	 * Root node for the whole document, covering 0 to the document length. In model-list mode its
	 * children are the models, insertion points, plain-text commands, images and attachments in
	 * offset order, with text runs between them.
	 */
	static class DocumentElementWrapper extends ElementWrapper
	{
		DocumentElementWrapper(SwingDocumentTreeModel documentModel, TreeNode parent, Document element)
		{
			super(documentModel, parent, element);
		}

		int getEndOffset()
		{
			return mElement.getLength();
		}

		int getStartOffset()
		{
			return 0;
		}

		List getModelList()
		{
			List infoList = ((Document) mElement).getModelInfos();
			for (int i = infoList.size() - 1; i >= 0; i--)
			{
				ModelMarkInfo info = (ModelMarkInfo) infoList.get(i);
				String modelName = info.getModelStart().getModelName();
				if (modelName.length() == 0)
				{
					infoList.remove(i);
				}
			}
			// Insertion points and plain-text commands are mixed into the same list as the models
			// so that the sort below puts them all in document order.
			List insertionPoints = ((Document) mElement).getInsertionPoints();
			infoList.addAll(insertionPoints);
			infoList.addAll(((Document) mElement).getPlainTextCommands());

			Set images = ((Document) mElement).getImages();
			Iterator it = images.iterator();
			while (it.hasNext())
			{
				Image image = (Image) it.next();
				// Protected images are left out unless they are attachment pages.
				if (!image.isAttachmentPageImage() && image.isProtected())
				{
					continue;
				}
				infoList.add(image);
			}

			Collections.sort(infoList, new Comparator()
			{
				public int compare(Object o1, Object o2)
				{
					int ofs1 = getObjectStartOffset(o1);
					int ofs2 = getObjectStartOffset(o2);
					return ofs1 < ofs2 ? -1 : (ofs1 == ofs2 ? 0 : 1);
				}
			});

			List newList = new ArrayList();
			int size = infoList.size();
			int documentLength = mElement.getLength();
			Document document = (Document) mElement;
			int nextModel = documentLength;

			// A text run from the start of the document up to the first entry comes first, or up
			// to the document end when the list is empty.
			if (size > 0)
			{
				Object next = infoList.get(0);
				nextModel = getObjectStartOffset(next);
			}
			if (nextModel > 0 && containsText(document, 0, nextModel))
			{
				newList.add(new TextElement(document, 0, nextModel));
			}

			// ip is true while inside an insertion point or a shown plain-text command. Models and
			// text there belong to that marker's own node, so they are not added at the top level.
			// Any object other than a model, an image, an insertion point start or a shown command
			// start clears it.
			boolean ip = false;
			AttachmentElement lastAttachment = null;
			for (int i = 0; i < size; i++)
			{
				Object info = infoList.get(i);
				if (info instanceof ModelMarkInfo)
				{
					if (!ip
						&& isVisibleElement(
							((ModelMarkInfo) info).getModelStart(),
							isShowHiddenModels()))
					{
						newList.add(info);
					}
				}
				else if (info instanceof Image)
				{
					Image img = (Image) info;
					if (img.isAttachmentPageImage())
					{
						// An attachment page image joins the most recently created attachment when
						// both have the same parent section; otherwise it starts a new attachment.
						// Pages p1 and p2 in section S followed by p3 in T give [p1,p2] and [p3].
						if (lastAttachment != null && lastAttachment.getParent() == img.getParent())
						{
							lastAttachment.add(img);
						}
						else
						{
							lastAttachment = new AttachmentElement(img);
							newList.add(lastAttachment);
						}
					}
					else
					{
						newList.add(info);
					}
				}
				else if (info instanceof InsertionPointStart)
				{
					newList.add(info);
					ip = true;
				}
				else if (info instanceof CommandPlainText)
				{
					CommandPlainText plain = (CommandPlainText) info;
					// Only start commands with non-empty display info become nodes; any other
					// command ends the marker range.
					if (plain.isStart() && plain.getDisplayInfo().length() > 0)
					{
						newList.add(info);
						ip = true;
					}
					else
					{
						ip = false;
					}
				}
				else
				{
					ip = false;
				}

				nextModel = documentLength;
				if (i + 1 < size)
				{
					Object next = infoList.get(i + 1);
					nextModel = getObjectStartOffset(next);
				}

				int textOffset = getObjectEndOffset(info);
				// The gap after each entry becomes a text run only outside a marker range and only
				// when it holds text.
				if (!ip && nextModel > textOffset && containsText(document, textOffset, nextModel))
				{
					newList.add(new TextElement(document, textOffset, nextModel));
				}
			}
			return newList;
		}
	}

	/**
	 * Node for a synthetic text run. Its start is the original offset, which getText never moves.
	 * Its end, offset plus length, always equals the run's next-model offset.
	 */
	static class TextElementWrapper extends ElementWrapper
	{
		TextElementWrapper(SwingDocumentTreeModel documentModel, TreeNode parent, TextElement element)
		{
			super(documentModel, parent, element);
		}

		int getEndOffset()
		{
			return ((TextElement) mElement).getDocumentOffset() + mElement.getLength();
		}

		int getStartOffset()
		{
			return ((TextElement) mElement).getOriginalDocumentOffset();
		}
	}

	/**
	 * Paragraph node in full-structure mode. Its only children are model starts, and its label is
	 * cached until the paragraph's change counter moves on.
	 */
	static class ParagraphWrapper extends ParentedElementWrapper
	{
		private String mText;
		/**
		 * Change counter recorded when mText was last read. Its initializer runs after the
		 * superclass constructor, so it is -1 when construction ends.
		 */
		private int mLastChange = -1;

		void updateModel()
		{
			Paragraph par = (Paragraph) mElement;
			// Only paragraphs holding a model mark rebuild their children; the others keep their
			// list.
			if (par.containsModelStartMark() || par.containsModelEndMark())
			{
				super.updateModel();
			}
			// mLastChange is only updated in getText, so nodeChanged fires on every updateModel
			// until the label has been read again.
			if (mLastChange != ((Paragraph) mElement).getLastChange())
			{
				mText = null;
				try
				{
					mDocumentModel.nodeChanged(this);
				}
				catch (RuntimeException e)
				{
					reloadTreeModel();
				}
			}
		}

		ParagraphWrapper(SwingDocumentTreeModel documentModel, TreeNode parent, Paragraph paragraph)
		{
			super(documentModel, parent, paragraph);
		}

		/**
		 * Uses the showHiddenModels argument and accepts nothing but model starts, so text and
		 * other elements inside a paragraph never become children.
		 */
		@Override
		boolean isVisibleElement(Element e, boolean showHiddenModels)
		{
			if (e instanceof ModelStartMark)
			{
				if (!showHiddenModels && ((ModelStartMark) e).isHiddenModel())
				{
					return false;
				}
				else
				{
					return true;
				}
			}
			else
			{
				return false;
			}
		}

		public boolean isParagraph()
		{
			return true;
		}

		public String getText(Localizator localizator)
		{
			if (mText == null)
			{
				Paragraph para = (Paragraph) mElement;
				int start = para.getStartOffset();
				// The label holds at most 50 characters and leaves out the paragraph's last
				// character: length 10 gives start..start+9, and length 200 gives start..start+50.
				mText = getDocument().getAsText(
					start,
					start + Math.min(para.getLength() - 1, 50));
				mLastChange = para.getLastChange();
			}
			return mText;
		}

		@Override
		public String getTooltipText(Localizator localizator)
		{
			if (mToolTipText == null)
			{
				Paragraph para = (Paragraph) mElement;
				int start = para.getStartOffset();
				// The tooltip covers the whole paragraph and is cached in mToolTipText after the
				// first call.
				String text = getDocument().getAsText(start, start + para.getLength());
				mToolTipText = formatHtmlText(text);
			}
			return mToolTipText;
		}
	}

	/**
	 * Node for a grouped attachment; its children are its page images, in the order they were
	 * grouped.
	 */
	static class AttachmentElementWrapper extends ParentedElementWrapper
	{
		AttachmentElementWrapper(SwingDocumentTreeModel documentModel,
				TreeNode parent,
				AttachmentElement element)
		{
			super(documentModel, parent, element);
		}

		List getModelList()
		{
			ArrayList result = new ArrayList();
			AttachmentElement att = (AttachmentElement) mElement;
			for (int i = 0; i < att.getChildCount(); i++)
			{
				result.add(att.getChild(i));
			}
			return result;
		}

		DocumentStructureNodeType getNodeType()
		{
			return DocumentStructureNodeType.ATTACHMENT;
		}
	}

	/**
	 * Element created only here, grouping the page images of one attachment. The constructor
	 * always stores a first page, so mPages is never empty, and most properties come from that
	 * first page.
	 */
	static class AttachmentElement implements ParentedElement
	{
		private final ArrayList mPages = new ArrayList();

		public AttachmentElement(Image firstPage)
		{
			mPages.add(firstPage);
		}

		public void add(Image img)
		{
			mPages.add(img);
		}

		public char getCharacter()
		{
			return mPages.size() == 0 ? (char) 0 : ((Image) mPages.get(0)).getCharacter();
		}

		public FontData getFont()
		{
			return mPages.size() == 0 ? null : ((Image) mPages.get(0)).getFont();
		}

		public int getChildCount()
		{
			return mPages.size();
		}

		public int getLength()
		{
			// Each page counts as one position, so the length equals the page count.
			return mPages.size();
		}

		public Element getChild(int index) throws IndexOutOfBoundsException
		{
			return (Element) mPages.get(index);
		}

		public boolean isLeaf()
		{
			return false;
		}

		public ElementType getType()
		{
			return ElementType.IMAGE;
		}

		public boolean isVisible()
		{
			return true;
		}

		public boolean isProtected()
		{
			return mPages.size() == 0 ? false : ((Image) mPages.get(0)).isProtected();
		}

		public boolean isProtectionStart()
		{
			return false;
		}

		public boolean isProtectionEnd()
		{
			return false;
		}

		public UndoRedoOperation newUndoDeleteOperation(int position)
		{
			return null;
		}

		public ElementPosition requiredPosition()
		{
			return ElementPosition.ANY;
		}

		public AbstractDocumentPart getParent()
		{
			return mPages.size() == 0 ? null : ((Image) mPages.get(0)).getParent();
		}

		public int getDocumentOffset()
		{
			return ((Image) mPages.get(0)).getDocumentOffset();
		}

		/**
		 * Two attachments are equal when they hold the same page objects in the same order. Equal
		 * attachments share a first page and so a parent, which keeps hashCode consistent with
		 * equals.
		 */
		public boolean equals(Object obj)
		{
			if (obj instanceof AttachmentElement)
			{
				ArrayList otherPages = ((AttachmentElement) obj).mPages;
				if (otherPages.size() == mPages.size())
				{
					for (int i = 0; i < mPages.size(); i++)
					{
						if (otherPages.get(i) != mPages.get(i))
						{
							return false;
						}
					}
					return true;
				}
			}
			return false;
		}

		public int hashCode()
		{
			AbstractDocumentPart parent = getParent();
			return parent == null ? 0 : parent.hashCode();
		}

		public AttributeSet getAttributes()
		{
			return new SimpleAttributeSet();
		}
	}

	/**
	 * Element for the text between two structure entries, covering [position, nextModelOffset).
	 * Equality uses the original start and the end only, so a rebuilt run with the same bounds
	 * matches the node that already exists.
	 */
	static class TextElement implements Element
	{
		private final Document mDocument;
		private String mText;
		/**
		 * getText may move this forward to the offset returned by the document, which shortens the
		 * run's length.
		 */
		private int mDocumentOffset;
		private final int mOriginalDocumentOffset;
		private final int mNextModelOffset;

		TextElement(Document document, int position, int nextModelOffset)
		{
			mDocument = document;
			mOriginalDocumentOffset = position;
			mDocumentOffset = position;
			mNextModelOffset = nextModelOffset;
		}

		public int getChildCount()
		{
			return 0;
		}

		public int getLength()
		{
			// Measured from the current offset, so the length shrinks once getText has moved the
			// start.
			return mNextModelOffset - mDocumentOffset;
		}

		public Element getChild(int index) throws IndexOutOfBoundsException
		{
			throw new IndexOutOfBoundsException();
		}

		public boolean isLeaf()
		{
			return true;
		}

		public ElementType getType()
		{
			return ElementType.LETTER;
		}

		public boolean isVisible()
		{
			return true;
		}

		public boolean isProtected()
		{
			return false;
		}

		public boolean isProtectionStart()
		{
			return false;
		}

		public boolean isProtectionEnd()
		{
			return false;
		}

		public UndoRedoOperation newUndoDeleteOperation(int position)
		{
			return null;
		}

		public String toString()
		{
			return getText();
		}

		public int getDocumentOffset()
		{
			return mDocumentOffset;
		}

		public int getOriginalDocumentOffset()
		{
			return mOriginalDocumentOffset;
		}

		public boolean equals(Object obj)
		{
			if (obj instanceof TextElement)
			{
				TextElement other = (TextElement) obj;
				if (mOriginalDocumentOffset == other.mOriginalDocumentOffset
					&& mNextModelOffset == other.mNextModelOffset)
				{
					return true;
				}
				return false;
			}
			return false;
		}

		public int hashCode()
		{
			return 31 * mOriginalDocumentOffset + mNextModelOffset;
		}

		public String getText()
		{
			if (mText == null)
			{
				StringBuffer text = new StringBuffer();
				// Reads at most 50 characters of the run; a returned offset other than -1 becomes
				// the new start.
				int offset = mDocument.getAsText(
					mOriginalDocumentOffset,
					Math.min(mOriginalDocumentOffset + 50, mNextModelOffset),
					true,
					text);
				if (offset > -1)
				{
					mDocumentOffset = offset;
				}
				StringBuffer s = new StringBuffer(text.length());
				for (int i = 0; i < text.length(); i++)
				{
					char c = text.charAt(i);
					// Line breaks and the two special characters become single spaces and a tab
					// becomes ten spaces, so the label stays on one line.
					switch (c)
					{
						case '\n':
						case '\r':
						case '\u00a4':
							s.append(" ");
							break;
						case '\t':
							s.append("          ");
							break;
						case '\uf020':
							s.append(' ');
							break;
						default:
							s.append(c);
					}
				}
				// An empty run still gets a single space, so its label is never empty.
				mText = s.length() > 0 ? s.toString() : " ";
			}
			return mText;
		}

		public String getTooltipText()
		{
			// The tooltip covers the current start to the run's end, and is null when that range
			// has no visible text.
			String text = mDocument.getAsText(mDocumentOffset, mNextModelOffset);
			return formatHtmlText(text);
		}

		public char getCharacter()
		{
			return 0;
		}

		public FontData getFont()
		{
			return mDocument.getFont();
		}

		public ElementPosition requiredPosition()
		{
			return ElementPosition.ANY;
		}

		public AttributeSet getAttributes()
		{
			return new SimpleAttributeSet();
		}
	}

	/** Formats the display string as html text. Line breaks are
	 * replaced by html table rows
	 * @param text The text to format as html
	 * @return A replacement string or null if the string contains no text
	 */
	public static String formatHtmlText(String text)
	{
		// Breaks are held back in lineBreak and only written out before the next visible output,
		// so trailing breaks are dropped. Example: "ab\n\ncd" gives "ab", two row breaks, then
		// "cd". After 37 characters on a line the next space is turned into a break.
		StringBuffer result = new StringBuffer(HTML_PROLOG);
		int lineBreak = 0;
		int lineCount = 0;
		int lineLen = 0;
		boolean lineHadText = false;
		boolean hadText = false;
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (c == ' ' && lineLen > MAX_HTML_LINE_LEN)
			{
				c = '\r';
			}
			switch (c)
			{
				case '\n':
				case '\r':
					// Breaks before any text are ignored and at most three pending breaks are
					// kept. Each accepted break counts as a line, and the seventh accepted break
					// appends one row break and "..." and ends the loop.
					if (hadText && lineBreak < 3)
					{
						lineCount++;
						lineLen = 0;
						if (lineCount > MAX_HTML_LINES)
						{
							appendHtmlLineBreaks(1, result);
							result.append("<bold>...</bold>");
							i = text.length();
						}
						else
						{
							lineBreak++;
						}
						lineHadText = false;
					}
					break;
				case '\t':
					if (lineHadText)
					{
						lineBreak = appendHtmlLineBreaks(lineBreak, result);
						result.append(HTML_TABSTOP);
						lineLen++;
					}
					break;
				case ' ':
					// Spaces before any text or at the start of a line are dropped; the others are
					// copied.
					if (hadText & lineHadText)
					{
						lineBreak = appendHtmlLineBreaks(lineBreak, result);
						result.append(c);
						lineLen++;
					}
					break;
				case '\uf020':
					if (hadText)
					{
						lineBreak = appendHtmlLineBreaks(lineBreak, result);
						result.append("&nbsp;");
						lineLen++;
					}
					break;
				default:
					lineBreak = appendHtmlLineBreaks(lineBreak, result);
					hadText = true;
					lineHadText = true;
					result.append(c);
					lineLen++;
			}
		}
		// Null signals that the input had no visible character; only then is the epilog skipped.
		if (!hadText)
		{
			return null;
		}
		result.append(HTML_EPILOG);
		return result.toString();
	}

	/**
	 * Returns 0 so callers can clear their pending break count in the same assignment.
	 */
	private static int appendHtmlLineBreaks(int count, StringBuffer result)
	{
		for (int i = 0; i < count; i++)
		{
			result.append(HTML_NEW_LINE);
		}
		return 0;
	}

	/**
	 * Root wrapper returned by getRoot(); null when there is no document.
	 */
	private ElementWrapper mDocumentWrapper;
	private Document mDocument;
	private boolean mShowFullStructure;
	private boolean mShowHiddenModels;

	/** Constructor
	 * @param document The document model to visualize or null
	 * @param showFullStructure TRUE to include the full structure
	 *  or FALSE to include the model list only
	 * @param showHiddenModels TRUE to visualize hidden models
	 */
	SwingDocumentTreeModel(Document document,
		boolean showFullStructure,
		boolean showHiddenModels)
	{
		// Null root and asksAllowsChildren true; the real root comes from the overridden
		// getRoot().
		super(null, true);
		updateModel(document, showFullStructure, showHiddenModels);
	}

	/** Find the innermost element wrapper containing the given offset
	 * @param documentOffset The document offset to search
	 * @return The corresponding wrapper or null
	 */
	public LeafElementWrapper findElement(int documentOffset)
	{
		return findElement((TreeNode) getRoot(), documentOffset);
	}

	/** Returns all element wrappers within the specified document range
	 * @param from Start offset of the document range
	 * @param to End offset of the document range.
	 * @return Array of element wrappers within the range
	 */
	public LeafElementWrapper[] findElements(int from, int to)
	{
		ArrayList result = new ArrayList();
		findElements((TreeNode) getRoot(), from, to, result);
		return (LeafElementWrapper[]) result.toArray(new LeafElementWrapper[result.size()]);
	}

	/** Find all concrete element wrappers in the specified document region
	 * @param from Start offset of the region
	 * @param to End offset of the region
	 * @param result The list to add all element wrappers to
	 */
	public void findElements(int from, int to, List result)
	{
		findElements((TreeNode) getRoot(), from, to, result);
	}

	/**
	 * With no document the root is null and the search finds nothing.
	 */
	private LeafElementWrapper findElement(TreeNode searchRoot, int documentOffset)
	{
		if (searchRoot == null)
		{
			return null;
		}
		else if (searchRoot instanceof LeafElementWrapper)
		{
			return ((LeafElementWrapper) searchRoot).findElement(documentOffset);
		}
		return null;
	}

	private void findElements(TreeNode searchRoot, int from, int to, List result)
	{
		if (searchRoot == null)
		{
			return;
		}
		else if (searchRoot instanceof LeafElementWrapper)
		{
			((LeafElementWrapper) searchRoot).findElements(from, to, result);
		}
	}

	boolean isShowFullStructure()
	{
		return mShowFullStructure;
	}

	boolean isShowHiddenModels()
	{
		return mShowHiddenModels;
	}

	/**
	 * Stores the flags first because wrappers read them while building. A new root wrapper is
	 * created only when the document differs by equals; otherwise the existing tree is brought up
	 * to date through the diff in ElementWrapper.updateModel.
	 */
	void updateModel(Document document, boolean showFullStructure, boolean showHiddenModels)
	{
		mShowFullStructure = showFullStructure;
		mShowHiddenModels = showHiddenModels;

		mDocument = document;
		if (document == null)
		{
			mDocumentWrapper = null;
		}
		else
		{
			if (mDocumentWrapper == null || !document.equals(mDocumentWrapper.getElement()))
			{
				mDocumentWrapper = new DocumentElementWrapper(this, null, document);
				mDocumentWrapper.updateModel();
			}
			mDocumentWrapper.updateModel();
		}
	}

	public Object getRoot()
	{
		return mDocumentWrapper;
	}

	public Object getChild(Object parent, int index)
	{
		return ((TreeNode) parent).getChildAt(index);
	}

	public int getChildCount(Object parent)
	{
		return ((TreeNode) parent).getChildCount();
	}

	public boolean isLeaf(Object node)
	{
		return ((TreeNode) node).isLeaf();
	}

	/**
	 * Plain leaf wrappers have no child list, so -1 is returned for them.
	 */
	public int getIndexOfChild(Object parent, Object child)
	{
		if (parent instanceof ElementWrapper)
		{
			return ((ElementWrapper) parent).getIndexOfChild(child);
		}
		else
		{
			return -1;
		}
	}

	/**
	 * Sort key for the mixed lists: model infos and document parts report their own start, and
	 * anything else must be a ParentedLeafElement or the cast throws.
	 */
	static int getObjectStartOffset(Object o)
	{
		if (o instanceof ModelMarkInfo)
		{
			return ((ModelMarkInfo) o).getStartOffset();
		}
		else if (o instanceof AbstractDocumentElement)
		{
			return ((AbstractDocumentElement) o).getStartOffset();
		}
		else
		{
			return ((ParentedLeafElement) o).getDocumentOffset();
		}
	}

	static int getObjectEndOffset(Object o)
	{
		if (o instanceof ModelMarkInfo)
		{
			// Exclusive end of a model: a shifted end offset of 19 gives 20.
			return ((ModelMarkInfo) o).getShiftedEndOffset() + 1;
		}
		else if (o instanceof AbstractDocumentElement)
		{
			return ((AbstractDocumentElement) o).getEndOffset();
		}
		else
		{
			// Single-position markers end one past their offset.
			return ((ParentedLeafElement) o).getDocumentOffset() + 1;
		}
	}

	/**
	 * First checks the whole range with argument 0. If that fails and the paragraph at the last
	 * position holds a model end mark, that position is dropped before a second check with
	 * argument 10: for 30..50 with such a paragraph at 49, the range 30..49 is checked.
	 */
	static boolean containsText(Document document, int from, int to)
	{
		if (document.containsText(from, to, 0))
		{
			return true;
		}

		AbstractDocumentPart part = document.getPartAtPosition(to - 1);
		if (part instanceof Paragraph && ((Paragraph) part).containsModelEndMark())
		{
			to--;
		}
		return document.containsText(from, to, 10);
	}

	/**
	 * Dump format: each node's toString(), then its children after "\r\n[" separated by commas and
	 * closed with "]".
	 */
	private void toString(TreeNode currentRoot, StringBuffer result)
	{
		result.append(currentRoot.toString());
		int count = currentRoot.getChildCount();
		if (count > 0)
		{
			result.append("\r\n[");
			for (int i = 0; i < count; i++)
			{
				toString(currentRoot.getChildAt(i), result);
				if (i + 1 < count)
				{
					result.append(',');
				}
			}
			result.append(']');
		}
	}

	public String toString()
	{
		StringBuffer result = new StringBuffer();
		if (mDocumentWrapper != null)
		{
			toString(mDocumentWrapper, result);
		}
		return result.toString();
	}

	Document getDocument()
	{
		return mDocument;
	}

	/**
	 * Collects the nodes from the root wrapper and builds a root-to-node path for each. Returns an
	 * empty array when there is no root.
	 */
	private TreePath[] findInsertionPointsContainingModels(TreeNode node)
	{
		if (node instanceof LeafElementWrapper)
		{
			ArrayList list = new ArrayList();
			((LeafElementWrapper) node).findInsertionPointsContainingModels(list);
			TreePath[] result = new TreePath[list.size()];
			for (int i = 0; i < list.size(); i++)
			{
				TreeNode next = (TreeNode) list.get(i);
				ArrayList path = new ArrayList();
				while (next != null)
				{
					path.add(0, next);
					next = next.getParent();
				}
				TreePath p = new TreePath(path.toArray());
				result[i] = p;
			}
			return result;
		}
		else
		{
			return new TreePath[0];
		}
	}

	TreePath[] findInsertionPointsContainingModels()
	{
		return findInsertionPointsContainingModels((TreeNode) getRoot());
	}
}
