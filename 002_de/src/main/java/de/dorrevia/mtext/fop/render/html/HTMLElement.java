/*
 * Holds one node of a mutable HTML tree and writes it, with all its descendants, back out as
 * markup. appendChild, insertToIndex and insertBefore link nodes and set each child's parent, and
 * change listeners registered on a node can veto its text, child and attribute changes. toString
 * walks the tree depth-first, indents each start tag by two spaces per ancestor and marks those
 * ancestors so that their end tags also start on a new line. Lookups by structure pointer, tag
 * name and parent tag search the same tree. The active flag, which activate propagates upward,
 * lets toString(true) leave parts of the tree out.
 */
package de.dorrevia.mtext.fop.render.html;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Diese Klasse repräsentiert ein Element des HTML-Baumes.
 */
public class HTMLElement {

	public final static String NODE_NAME_PROPERTY = "nodeName";

	public final static String NOTE_ID_PROPERTY = "noteID";

	// Tag des HTML-Elements
	private String mTag;

	// die Liste der Kindelemente
	private LinkedList<HTMLElement> mChildern;

	// der Elternknoten
	private HTMLElement mParent;

	// die Liste der Attribute (wenn Elemente erzeugt werden, so werden die
	// Strings für die Attribute zur Zeit nicht gecloned)
	private Map<String, String> mAttributes;

	// Lage des aktuellen Knotens im Strukturbaum (Verzeichnis aus
	// Gliederungsebenen)
	private List<String> mStructurePointer;

	// der Textinhalt
	private String mTextContent;

	// mit Hilfe eines key-value-Paares koennen noch zusaetzliche Informationen
	// abgelegt werden
	HashMap<String, String> mProperties;

	// soll das Element gerendert werden
	private boolean mActive;

	// Flag, ob das Element nach einem harten automatischen Zeilenumbruch
	// erzeugt wurde
	private boolean mHardLineBreak;

	/**
	 * Asked in registration order by setTextContent, appendChild and addAttribute; a single false
	 * from any listener cancels the change.
	 */
	private ArrayList<HTMLElementChangeListener> mChangeListeners = new ArrayList<HTMLElementChangeListener>();

	private static final String DEFAULT_LINE_SEPARATOR = "\n";

	/**
	 * Set by descendants while their start tags are written and read when this node's end tag is
	 * written; nothing resets it, so it carries over to later toString calls.
	 */
	private boolean isEndTagOnNewLine = false;

	// ein Text besteht möglicherweise aus mehreren Zeilen; das Ende einer Zeile
	// markiert ein <br> Tag; nach dem Ende des Textes kann noch ein
	// Leerzeichen folgen, das auf den Anfang der nächsten Zeile verweist;
	// dieses wird als private Spaces gespeichert
	private String mTrailingSpaces;

	// Attribute, die für den Text gesetzt sein sollen, also z.B. bold oder
	// italic; muss auf beiden Seiten des Textes bgesetzt und wieder geschlossen
	// werden
	private List<String> mTextAttributes;

	/**
	 * Konstruktor
	 * 
	 * @param tag
	 *            der Tag-Name des Elements
	 */
	public HTMLElement(String tag) {
		this(tag, true);
	}

	/**
	 * Konstruktor
	 * 
	 * @param tag
	 *            der Tag-Name des Elements
	 * @param active
	 *            soll das Element gerendert werden
	 */
	public HTMLElement(String tag, boolean active) {
		// Lower-cased here because toString, isVoidElementTag and isListWithoutContent compare the
		// tag case-sensitively; setTag stores its argument without this step.
		mTag = tag.toLowerCase();
		mActive = active;
	}

	@Override
	public String toString() {
		return toString(false);
	}

	/**
	 * Void elements with neither text nor children are written self-closing, e.g. <br/>; any other
	 * empty element gets an explicit end tag, e.g. <p></p>.
	 */
	private boolean isVoidElementTag(String tag) {
		switch (tag) {
		case "br":
		case "img":
		case "area":
		case "base":
		case "col":
		case "embed":
		case "hr":
		case "input":
		case "keygen":
		case "link":
		case "menuitem":
		case "meta":
		case "param":
		case "source":
		case "track":
		case "wbr":
			return true;
		}
		return false;
	}

	/**
	 * Erzeugt aus diesem Knoten inklusive der Kindelementen einen XML-String
	 * 
	 * @return ein String
	 */
	public String toString(boolean onlyActive) {
		// Inactive nodes are dropped only in onlyActive mode, but a ul or ol with no text anywhere
		// below it is always left out, together with its children.
		if ((onlyActive && !mActive) || isListWithoutContent()) {
			return "";
		}
		// A children list counts as content even after removeChild has emptied it, so such a node
		// is still written as <tag>...</tag>.
		boolean hasContent = (mTextContent != null) || (mChildern != null);
		StringBuilder sb = new StringBuilder();
		// A text-line node writes no tag of its own: its text attributes are opened in list order
		// and closed in reverse around the text, so [b, i] around x gives <b><i>x</i></b>, and its
		// children follow.
		if (mTag.equals("text-line")) {
			if (mTextContent != null) {
				if (mTextAttributes != null) {
					for (String a : mTextAttributes) {
						sb.append("<");
						sb.append(a);
						sb.append(">");
					}
				}
				sb.append(mTextContent);

				if (mTextAttributes != null) {
					for (int i = mTextAttributes.size() - 1; i >= 0; i--) {
						String a = mTextAttributes.get(i);
						sb.append("</");
						sb.append(a);
						sb.append(">");
					}
				}
			}
			processChildren(sb, onlyActive);
		} else {
			// Must run before the children render, because their insertEOL calls set
			// isEndTagOnNewLine on this node, and the end-tag call below reads it.
			insertEOL(sb, true);
			sb.append("<" + mTag);
			// Attribute:
			if (mAttributes != null) {
				Set<Map.Entry<String, String>> entrySet = mAttributes.entrySet();
				for (Map.Entry<String, String> entry : entrySet) {
					// Attribute order follows HashMap iteration, not the order in which attributes
					// were added.
					sb.append(" " + entry.getKey() + "=\"" + entry.getValue() + "\"");
				}
			}
			if (hasContent) {
				sb.append(">");
				if (mTextContent != null) {
					sb.append(mTextContent);
				}
				processChildren(sb, onlyActive);
				insertEOL(sb, false);
				sb.append("</").append(mTag).append(">");
			} else if (isVoidElementTag(mTag)) {
				sb.append("/>");
			} else {
				sb.append("></").append(mTag).append(">");

			}
		}
		return sb.toString();
	}

	private void processChildren(StringBuilder sb, boolean onlyActive) {
		// Kindknoten:
		if (mChildern != null) {
			for (HTMLElement child : mChildern) {
				sb.append(child.toString(onlyActive));
			}
		}
	}

	/**
	 * A start tag gets a line break unless the tag is span or a, and an end tag gets one only if a
	 * descendant set the flag. Each ancestor adds two spaces, so a node under a parent and a
	 * grandparent starts with a newline and four spaces; a start tag also marks every ancestor for
	 * a line-broken end tag.
	 */
	private void insertEOL(StringBuilder sb, boolean isStartTag) {
		boolean insertNewLine = false;
		if (isStartTag) {
			insertNewLine = !"span".equalsIgnoreCase(mTag) && !"a".equalsIgnoreCase(mTag);
		} else {
			insertNewLine = isEndTagOnNewLine;
		}
		if (insertNewLine) {
			sb.append(DEFAULT_LINE_SEPARATOR);
			HTMLElement ancestor = mParent;
			while (ancestor != null) {
				if (isStartTag) {
					ancestor.isEndTagOnNewLine = true;
				}
				ancestor = ancestor.getParent();
				sb.append("  ");
			}
		}
	}

	public HTMLElement getParent() {
		return mParent;
	}

	public Map<String, String> getAttributes() {
		return mAttributes;
	}

	public String getAttribute(String name) {
		return mAttributes == null ? null : mAttributes.get(name);
	}

	public String getTextContent() {
		return mTextContent;
	}

	private void setParent(HTMLElement parent) {
		mParent = parent;
	}

	public void addStructurePointer(String structurePointer) {
		if (structurePointer != null) {
			if (mStructurePointer == null) {
				mStructurePointer = new ArrayList<>();
			}
			mStructurePointer.add(structurePointer);
		}
	}

	public void setTextContent(String textContent) {
		setTextContent(textContent, false);
	}

	/**
	 * Every listener is asked, even after one has vetoed. Text is appended only when append is
	 * true and text already exists; otherwise it replaces the old value, and a null argument
	 * clears it.
	 */
	public void setTextContent(String textContent, boolean append) {
		boolean set = true;
		for (HTMLElementChangeListener listener : mChangeListeners) {
			if (!listener.setText(this, textContent)) {
				set = false;
			}
		}
		if (!set) {
			return;
		}

		if (append && (mTextContent != null)) {
			mTextContent += textContent;
		} else {
			mTextContent = textContent;
		}
	}

	/**
	 * An element that is already in this list is moved to the end instead of being added twice.
	 */
	public void appendChild(HTMLElement element) {

		boolean append = true;
		for (HTMLElementChangeListener listener : mChangeListeners) {
			if (!listener.appendChild(this, element)) {
				append = false;
			}
		}
		if (!append) {
			return;
		}

		if (mChildern == null) {
			mChildern = new LinkedList<HTMLElement>();
		} else if (mChildern.contains(element)) {
			mChildern.remove(element);
		}
		mChildern.add(element);
		element.setParent(this);
	}

	/**
	 * Listeners can veto as in appendChild; an existing name takes the new value, so each name
	 * appears once.
	 */
	public void addAttribute(String name, String value) {
		boolean add = true;
		for (HTMLElementChangeListener listener : mChangeListeners) {
			if (!listener.addAttribute(this, name, value)) {
				add = false;
			}
		}
		if (!add) {
			return;
		}

		if (mAttributes == null) {
			mAttributes = new HashMap<String, String>();
		} else if (mAttributes.containsKey(name)) {
			mAttributes.remove(name);
		}
		mAttributes.put(name, value);
	}

	/**
	 * Pre-order search: this node's own pointers are compared case-insensitively first, then each
	 * child's subtree in order. The first hit wins, and null means no match.
	 */
	public HTMLElement findNodeByPointer(String pointer) {
		if (mStructurePointer != null) {
			for (String structurePointer : mStructurePointer) {
				if (structurePointer.equalsIgnoreCase(pointer)) {
					return this;
				}
			}
		}
		if (mChildern != null) {
			for (HTMLElement child : mChildern) {
				HTMLElement foundNode = child.findNodeByPointer(pointer);
				if (foundNode != null) {
					return foundNode;
				}
			}
		}
		return null;
	}

	/**
	 * Collects every node in this subtree whose tag matches case-insensitively, this node first
	 * and then each child's matches in pre-order.
	 */
	public List<HTMLElement> findNodeByName(String name) {
		List<HTMLElement> result = new ArrayList<>();
		if (getTag().equalsIgnoreCase(name)) {
			result.add(this);
		}
		if (mChildern != null) {
			for (HTMLElement htmlElement : mChildern) {
				result.addAll(htmlElement.findNodeByName(name));
			}
		}
		return result;
	}

	/**
	 * When before is not a child, indexOf gives -1 and insertToIndex inserts nothing.
	 */
	public void insertBefore(HTMLElement before, HTMLElement elem) {
		int index = mChildern.indexOf(before);
		insertToIndex(elem, index);
	}

	public void removeChild(HTMLElement elem) {
		if (mChildern != null) {
			mChildern.remove(elem);
		}
	}

	/**
	 * An index of -1 inserts nothing but still sets elem's parent; an index greater than the list
	 * size makes LinkedList.add throw IndexOutOfBoundsException.
	 */
	public void insertToIndex(HTMLElement elem, int index) {
		if (mChildern == null) {
			mChildern = new LinkedList<>();
		}
		if (mChildern.contains((elem))) {
			mChildern.remove((elem));
		}

		if (index > -1) {
			mChildern.add(index, elem);
		}
		elem.setParent(this);
	}

	public void addElementChangeListener(HTMLElementChangeListener listener) {
		mChangeListeners.add(listener);
	}

	public String getTag() {
		return mTag;
	}

	public void setTag(String tag) {
		mTag = tag;
	}

	/**
	 * Sets this node and every ancestor up to the root active, except that an empty ul or ol is
	 * set inactive instead; the walk continues upward either way.
	 */
	public void activate() {
		if (isListWithoutContent()) {
			mActive = false;
		} else {
			mActive = true;
		}
		if (mParent != null) {
			mParent.activate();
		}
	}

	/**
	 * Returns the live list, or null if no child was ever added.
	 */
	public LinkedList<HTMLElement> getChildern() {
		return mChildern;
	}

	public boolean isActive() {
		return mActive;
	}

	public String getProperty(String key) {
		return mProperties == null ? null : mProperties.get(key);
	}

	/**
	 * A null value is ignored, so an existing entry cannot be cleared this way.
	 */
	public void setProperty(String key, String value) {
		if (value != null) {
			if (mProperties == null) {
				mProperties = new HashMap<>();
			}
			mProperties.put(key, value);
		}
	}

	/**
	 * True when this node or any descendant has non-null text, even an empty string.
	 */
	private boolean haveTextContent() {
		// Testen, ob bei diesem Node oder eehn einem Unterknoten ein
		// Textinhalt ist:
		if (mTextContent != null) {
			return true;
		}
		if (mChildern != null) {
			for (HTMLElement child : mChildern) {
				if (child.haveTextContent()) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean isListWithoutContent() {
		return ("ul".equals(mTag) || "ol".equals(mTag)) && !haveTextContent();
	}

	public boolean isHardLineBreak() {
		return mHardLineBreak;
	}

	public void setHardLineBreak(boolean value) {
		mHardLineBreak = value;
	}

	/**
	 * Duplicates are ignored, and the list order sets the nesting order in toString.
	 */
	public void addTextAttribute(String value) {
		if (mTextAttributes == null) {
			mTextAttributes = new ArrayList<>();
		}
		if (!mTextAttributes.contains(value)) {
			mTextAttributes.add(value);
		}
	}

	public boolean hasTextAttribute(String value) {
		return (mTextAttributes != null) && mTextAttributes.contains(value);
	}

	public String getTrailingSpaces() {
		return mTrailingSpaces;
	}

	public void setTrailingSpaces(String trailingSpaces) {
		mTrailingSpaces = trailingSpaces;
	}

	/**
	 * Searches only the ancestors, nearest first, comparing tags case-insensitively, and returns
	 * null if none matches.
	 */
	public HTMLElement findParentByName(String name) {
		if (mParent != null) {
			if (mParent.getTag().equalsIgnoreCase(name)) {
				return mParent;
			}
			return mParent.findParentByName(name);
		}
		return null;
	}
}
