/*
 * Renders the serialized element stream as indented XML, one element per line, escaping attribute
 * and text values. Each start element pushes an ElementInfo whose opening tag is kept in a buffer
 * until a child, text or end arrives, so attributes written after the start can still be inserted
 * into it. A namespace is declared on the first open element that uses it, and the first namespace
 * set becomes the default namespace. A per-namespace depth counter drops the registration once its
 * outermost element closes. Calls must nest: start element, attributes, then content or children,
 * then end element.
 */
package de.dorrevia.mtext.tonic.serialize.indented;

import de.dorrevia.mtext.tonic.utils.shared.EscapeUtil;
import de.dorrevia.mtext.tonic.utils.shared.StringAppender;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * Writes data elements into a printable stream for easy debugging. The output contains encoded
 * values for text and attribute values.
 */
public class IndentedXMLStringOutput extends IndentedStringOutput {

  private static class NamespaceRegistration {

    private final String mPrefix;

    private int mDepth;

    public NamespaceRegistration(final String prefix) {
      mPrefix = prefix;
    }

    public void increaseDepth() {
      mDepth++;
    }

    /**
     * Returns true when the last open element in this namespace has closed, telling the caller to
     * forget the prefix.
     */
    public boolean decreaseDepth() {
      mDepth--;
      return mDepth == 0;
    }

    public String getPrefix() {
      return mPrefix;
    }

  }

  /**
   * Non-static because it reads the enclosing output's namespace registry, default namespace and
   * writer.
   */
  class ElementInfo {

    private final String mNamespace;

    private final String mName;

    private final StringBuilder mHeader;

    private boolean isFlushedHeader;

    private boolean isFlushedFooter;

    ElementInfo(final String nameSpace, final String elementName, final boolean isRoot) {
      mNamespace = nameSpace;
      mHeader = new StringBuilder();
      mHeader.append("<");

      String elementName_ = elementName;
      String prefix = null;
      StringBuilder namespaceDecl = null;
      // Unregistered default namespace gives `<name xmlns="ns">` with an empty prefix; another
      // unregistered namespace gives `<p:name xmlns:p="ns">` with p from Utils.getNamespacePrefix;
      // an already registered one reuses its prefix and is not declared again.
      if (!Utils.isEmpty(nameSpace)) {
        final NamespaceRegistration ns = mRegisteredNameSpaces.get(nameSpace);
        if (ns == null) {
          // namespace was not registered yet - declare it, either as default namespace or
          // with a prefix
          if (nameSpace.equals(mDefaultNamespace)) {
            namespaceDecl = new StringBuilder();
            namespaceDecl.append(" xmlns=\"");
            namespaceDecl.append(mDefaultNamespace);
            namespaceDecl.append("\"");
            prefix = "";
          }
          else {
            prefix = Utils.getNamespacePrefix(nameSpace);

            namespaceDecl = new StringBuilder();
            namespaceDecl.append(" xmlns:");
            namespaceDecl.append(prefix);
            namespaceDecl.append("=\"");
            namespaceDecl.append(nameSpace);
            namespaceDecl.append("\"");
          }
          mRegisteredNameSpaces.put(nameSpace, new NamespaceRegistration(prefix));
        }
        else {
          prefix = ns.getPrefix();
        }
        // An empty prefix leaves the name unqualified, and mName keeps the qualified form so the
        // closing tag matches the opening one.
        if (!Utils.isEmpty(prefix)) {
          elementName_ = prefix + ":" + elementName_;
        }
      }

      mName = elementName_;
      mHeader.append(mName);
      if (namespaceDecl != null) {
        mHeader.append(namespaceDecl);
      }
      mHeader.append(">");
    }

    public void flushHeader() {
      if (!isFlushedHeader) {
        mWriter.print(mHeader);
        isFlushedHeader = true;
      }
    }

    public String getNamespace() {
      return mNamespace;
    }

    /**
     * Example: `<a>` becomes `<a x="1">`; this only reaches the output before flushHeader, since a
     * flushed header is never printed again.
     */
    public void addAttribute(final String value) {
      // replace closing ">" with attribute
      final int lastIndex = mHeader.length() - 1;
      mHeader.replace(lastIndex, lastIndex + 1, " ");
      mHeader.append(value);
      mHeader.append(">");
    }

    public void flushFooter() {
      if (!isFlushedFooter) {
        mWriter.print("</");
        mWriter.print(mName);
        mWriter.print(">");
        isFlushedFooter = true;
      }
    }

    public boolean isFlushedHeader() {
      return isFlushedHeader;
    }

    public boolean isFlushedFooter() {
      return isFlushedFooter;
    }

  }

  /**
   * Open elements, innermost on top; every write after a start element acts on the top entry.
   */
  private Stack<ElementInfo> mElements;

  private String mDefaultNamespace;

  /**
   * Namespace for the next start element; restored to the parent's after each end element.
   */
  private String mCurrentNamespace;

  /**
   * Namespace URI to prefix for namespaces used by currently open elements.
   */
  private final Map<String, NamespaceRegistration> mRegisteredNameSpaces = new HashMap<>();

  public IndentedXMLStringOutput(final StringAppender writer) {
    super(writer);
    mElements = new Stack<>();
  }

  @Override
  public void setNamespace(final String namespace) {
    // set namespace for next created element
    if (mDefaultNamespace == null) {
      // only first namespace defines default namespace
      mDefaultNamespace = namespace;
    }
    mCurrentNamespace = namespace;
  }

  @Override
  public void writeStartElement(final String name) {
    // ensure parent header is written and previous line is terminated
    if (!mElements.isEmpty()) {
      // Flushing the parent first puts the child after its parent's complete opening tag and fixes
      // the parent's attributes.
      mElements.peek().flushHeader();
    }
    if (mFirstElementPrinted) {
      mWriter.println();
    }
    else {
      mFirstElementPrinted = true;
    }
    printIndent();
    // The indent was printed at the old depth, so an element at depth d gets d indents and its
    // children d+1.
    mDepth++;
    mElements.push(new ElementInfo(mCurrentNamespace, name, mElements.isEmpty()));
    if (mCurrentNamespace != null) {
      // Counts this element against its namespace so the declaration outlives nested elements in
      // the same namespace.
      mRegisteredNameSpaces.get(mCurrentNamespace).increaseDepth();
    }
  }

  @Override
  public void writeEndElement() {
    // must be done before printing the footer indent!
    super.writeEndElement();
    final ElementInfo currentElement = mElements.pop();
    // Footer already printed by text or CDATA: nothing left. Header unprinted (no children, no
    // text): `<a></a>` on one line. Header printed by a child: newline, indent, then the closing
    // tag.
    if (!currentElement.isFlushedFooter()) {
      if (!currentElement.isFlushedHeader()) {
        // nothing was written - footer directly follows header
        currentElement.flushHeader();
      }
      else {
        // complex form - add CR/indent
        mWriter.println();
        printIndent();
      }
      currentElement.flushFooter();
    }

    if (currentElement.getNamespace() != null) {
      final NamespaceRegistration ns = mRegisteredNameSpaces.get(currentElement.getNamespace());
      // Removing the registration once its outermost user closes makes a later sibling declare the
      // namespace again.
      if (ns.decreaseDepth()) {
        mRegisteredNameSpaces.remove(currentElement.getNamespace());
      }
    }

    // Siblings that follow inherit the parent's namespace unless setNamespace is called again.
    mCurrentNamespace = mElements.isEmpty() ? null : mElements.peek().getNamespace();
  }

  @Override
  public void writeAttribute(final String name, final String value_) {
    final String value = EscapeUtil.escape(value_, true);
    mElements.peek().addAttribute(name + "=\"" + value + "\"");
  }

  @Override
  public void writeCharacters(final String content_) {
    // Header, escaped content and footer go out together, so the element closes on its own line
    // and writeEndElement only pops it.
    mElements.peek().flushHeader();
    mWriter.print(EscapeUtil.escape(content_, false));
    mElements.peek().flushFooter();
  }

  @Override
  public void writeCData(final String text) {
    mElements.peek().flushHeader();
    // Example "a]]>b": first section prints "a]]" and pos becomes 3, the last prints ">b"; the
    // sections join back to the original text. Empty text yields one empty section.
    int pos = 0;
    int cdataEnd = text.indexOf("]]>");
    // split CDATA sections at each contained "]]>"
    while (cdataEnd > -1) {
      mWriter.print("<![CDATA[");
      mWriter.print(text.substring(pos, cdataEnd + 2));
      mWriter.print("]]>");
      pos = cdataEnd + 2;
      cdataEnd = text.indexOf("]]>", pos);
    }
    mWriter.print("<![CDATA[");
    mWriter.print(pos > 0 ? text.substring(pos) : text);
    mWriter.print("]]>");
    mElements.peek().flushFooter();
  }

}
