/*
 * Builds an HTML page as a jsoup Document and writes it out. createRoot starts the document with
 * an html doctype and an html root element. The tag operations inherited from AbstractHtmlBuilder
 * are handed to JSoupElementTag wrappers by casting. produceInlineStyles turns a CSS string into
 * inline styles on the current document, and close serializes the document to the writer. The
 * document exists only once createRoot has run.
 */
package de.dorrevia.mtext.tonic.render.html;

import de.dorrevia.mtext.csstransformer.CssTransformer;

import java.io.IOException;
import java.io.StringReader;
import java.io.Writer;
import java.util.function.Function;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.DocumentType;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.NodeVisitor;

public class JSoupHtmlBuilder extends AbstractHtmlBuilder {

  /**
   * Null until createRoot assigns it, so getDocument returns null before then.
   */
  private Document mDocument;
  private final Writer mOutput;

  public JSoupHtmlBuilder(Writer out) {
    super();
    mOutput = out;
  }

  public Document getDocument() {
    return mDocument;
  }

  @Override
  public void produceInlineStyles(String css) throws IOException {
    CssTransformer transformer = new CssTransformer();
    transformer.transformToInlineStyling(new StringReader(css), getDocument());
  }

  @Override
  public void close() throws IOException {
    // A null writer skips serialization, leaving the result reachable only through getDocument.
    if (mOutput != null)
      mDocument.html(mOutput);
  }

  @Override
  protected Tag createRoot() {
    mDocument = new Document("");
    DocumentType doctype = new DocumentType("html", "", "");
    mDocument.appendChild(doctype);
    return new JSoupElementTag(mDocument.appendElement("html"));
  }

  @Override
  protected Tag findOrCreateChild(Tag parent, String name) {
    // Every Tag passed here must be a JSoupElementTag made by this builder, as any other Tag
    // throws ClassCastException.
    return ((JSoupElementTag) parent).findOrCreateChild(name);
  }

  @Override
  protected Tag createChild(Tag parent, String name) {
    return ((JSoupElementTag) parent).createChild(name);
  }

  @Override
  public void appendText(Tag tag, String text) {
    ((JSoupElementTag) tag).appendText(text);
  }

  @Override
  public void appendCDATA(Tag tag, String text) {
    ((JSoupElementTag) tag).appendCDATA(text);
  }

  @Override
  protected void modifyContentElements(Tag tag, int index, Function<String, String> modification) {
    ((JSoupElementTag) tag).modifyContent(index, modification);
  }

  @Override
  public void appendAttribute(Tag node, String name, String value) {
    ((JSoupElementTag) node).setAttribute(name, value);
  }

  @Override
  protected Tag getParent(Tag node) {
    Tag parent = ((JSoupElementTag) node).getParent();
    return parent;
  }

  /**
   * Once any non-blank text node or any li element is visited during a traversal, the result turns
   * true and stays true.
   */
  static class HasTextContentChecker implements NodeVisitor {
    private boolean mResult;

    public void head(Node node, int d) {
      if (node instanceof TextNode) {
        if (!((TextNode) node).isBlank())
          mResult = true;
      } else
      if (node instanceof Element) {
        if ("li".equals(((Element) node).tagName()))
          mResult = true;
      }
    }

    /**
     * Nothing is done on leaving a node, since the check happens on entry.
     */
    public void tail(Node node, int d) {
    }

    public boolean isResult() {
      return mResult;
    }
  }

}
