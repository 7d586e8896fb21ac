/*
 * Wraps one jsoup Element as the builder's Tag, so rendering code can read, navigate, query and
 * edit the HTML tree through one interface. Every navigation or query result is a new wrapper
 * around the element jsoup returns, and two wrappers are equal when they hold the same element
 * object. Edits such as appending children, text, data nodes or attributes go straight into the
 * shared jsoup tree, so every wrapper of that element sees them at once. The closing-tag markup
 * depends on the current Freemarker output format.
 */
package de.dorrevia.mtext.tonic.render.html;

import de.dorrevia.mtext.tonic.render.html.HTMLBuilder.Tag;
import de.dorrevia.mtext.tonic.render.html.HTMLBuilder.TagAttribute;
import de.dorrevia.mtext.tonic.render.html.JSoupHtmlBuilder.HasTextContentChecker;
import de.dorrevia.mtext.tonic.render.html.ftl.FreemarkerContextUtil;

import freemarker.core.HTMLOutputFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Attributes;
import org.jsoup.nodes.DataNode;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;
import org.jsoup.select.Evaluator;

class JSoupElementTag implements Tag {

   /**
    * The wrapped element; every read and write goes to it.
    */
   final Element mElement;

   public JSoupElementTag(Element element) {
      mElement = element;
   }

   @Override
   public String getName() {
      return mElement.tagName();
   }

   @Override
   public boolean hasTextContent() {
      // The checker is handed to traverse, which visits this element's whole subtree, and its
      // result is read only after the walk ends.
      HasTextContentChecker checker = new HasTextContentChecker();
      mElement.traverse(checker);
      return checker.isResult();
   }

   /**
    * Looks only at direct element children and compares tag names exactly; returns the first match
    * in document order, or null if there is none.
    */
   private Element findChild(String name) {
      for (int i = 0; i < mElement.childrenSize(); i++) {
         Element n = mElement.child(i);
         if (name.equals(n.tagName())) {
            return n;
         }
      }
      return null;
   }

   private List<Element> findChildren(String name) {
      List<Element> result = new ArrayList<>();
      for (int i = 0; i < mElement.childrenSize(); i++) {
         Element n = mElement.child(i);
         if (name.equals(n.tagName())) {
            result.add(n);
         }
      }
      return result;
   }

   /**
    * Reuses the first existing child with this name and appends a new one only when none exists,
    * so repeated calls return the same element.
    */
   public JSoupElementTag findOrCreateChild(String name) {
      Element child = findChild(name);
      if (child == null) {
         child = mElement.appendElement(name);
      }
      return new JSoupElementTag(child);
   }

   /**
    * Always appends, even when a child with this name already exists.
    */
   public JSoupElementTag createChild(String name) {
      Element child = mElement.appendElement(name);
      return new JSoupElementTag(child);
   }

   public void appendText(String text) {
      mElement.appendText(text);
   }

   public void appendCDATA(String text) {
      // A DataNode holds raw content that jsoup writes out without escaping, unlike appendText.
      mElement.appendChild(new DataNode(text));
   }

   @Override
   public JSoupElementTag getParent() {
      Element parent = mElement.parent();
      if (parent == null) {
         return null;
      }
      // The Document root counts as no parent, so walking upward stops at the top-level element.
      if (parent instanceof Document) {
         return null;
      }
      return new JSoupElementTag(parent);
   }

   @Override
   public Tag getNextSibling() {
      // Element siblings only; text and other non-element nodes in between are skipped.
      Element sibling = mElement.nextElementSibling();
      return sibling == null ? null : new JSoupElementTag(sibling);
   }

   @Override
   public Tag getPreviousSibling() {
      Element sibling = mElement.previousElementSibling();
      return sibling == null ? null : new JSoupElementTag(sibling);
   }

   public void setAttribute(String name, String value) {
      mElement.attr(name, value);
   }

   @Override
   public String getAttributeValue(String name) {
      // JSoup does not distinguish between attributes with empty values and
      // ones without a value (e.g. no '="..."'); always returns the empty string
      // in both cases
      return mElement.attr(name);
   }

   @Override
   public TagAttribute getAttribute(String name) {
      Attributes attributes = mElement.attributes();
      return attributes.hasKey(name) ? new JSoupTagAttribute(new Attribute(name, attributes.get(name))) : null;
   }

   @Override
   public List<TagAttribute> getAttributes() {
      Attributes attributes = mElement.attributes();
      // The shared empty list cannot be modified, so callers must not add to the result.
      if (attributes.isEmpty()) {
         return Collections.emptyList();
      }
      ArrayList<TagAttribute> result = new ArrayList<>();
      for (Attribute a : attributes) {
         result.add(new JSoupTagAttribute(a));
      }
      return result;
   }

   @Override
   public boolean equals(Object e) {
      // Compares the wrapped elements by identity, not by content.
      if (e instanceof JSoupElementTag && ((JSoupElementTag) e).mElement == mElement) {
         return true;
      }
      return false;
   }

   @Override
   public int hashCode() {
      return mElement == null ? 3150 : mElement.hashCode();
   }

   @Override
   public String toString() {
      return mElement.toString();
   }

   @Override
   public String getAsString(boolean prettyPrint) {
      // The pretty-print setting is stored on the owner document, so it also affects later
      // serialization of any element in that document.
      mElement.ownerDocument().outputSettings().prettyPrint(prettyPrint);
      return mElement.outerHtml();
   }

   @Override
   public boolean isBlockTag() {
      return mElement.isBlock();
   }

   @Override
   public String getOpeningTag() {
      StringBuilder result = new StringBuilder();
      result.append("<");
      result.append(mElement.tagName());
      // jsoup writes each attribute with a leading space, so "<", "div", " class=\"x\"" and ">"
      // give <div class="x">.
      result.append(mElement.attributes().html());
      result.append(">");
      return result.toString();
   }

   @Override
   public String getClosingTag() {
      // Only a self-closing tag with no child nodes, under the HTML output format, gets no closing
      // tag: an empty br gives "", while under another output format it gives "</br>".
      if (mElement.tag().isSelfClosing() && mElement.childNodeSize() <= 0 &&
            FreemarkerContextUtil.getOutputFormat() == HTMLOutputFormat.INSTANCE) {
         return "";
      }
      return "</" + getName() + ">";
   }

   @Override
   public String getAttributesMarkup() {
      // The trim removes the leading space jsoup puts before the first attribute.
      return mElement.attributes().html().trim();
   }

   @Override
   public String getText() {
      // jsoup normalizes whitespace here and includes all descendant text, whereas wholeText keeps
      // whitespace as written and ownText takes only direct text children.
      return mElement.text();
   }

   @Override
   public String getPlainText() {
      return mElement.wholeText();
   }

   @Override
   public String getOwnText() {
      return mElement.ownText();
   }

   @Override
   public Tag getChild(String name) {
      Element child = findChild(name);
      if (child == null) {
         return null;
      }
      return new JSoupElementTag(child);
   }

   @Override
   public List<Tag> getChildren(String name) {
      // A null name returns all element children.
      List<Element> elements = name == null ? mElement.children() : findChildren(name);
      List<Tag> result = new ArrayList<>(elements.size());
      for (Element e : elements) {
         result.add(new JSoupElementTag(e));
      }
      return Collections.unmodifiableList(result);
   }

   @Override
   public int getSubNodeCount() {
      return mElement.childNodeSize();
   }

   @Override
   public List<Tag> select(String query) {
      // Takes a CSS-style jsoup query; the match set can include this element itself.
      Elements select = mElement.select(query);
      List<Tag> result = new ArrayList<>(select.size());
      for (Object o : select) {
         if (o instanceof Element) {
            result.add(new JSoupElementTag((Element) o));
         }
      }
      return result;
   }

   @Override
   public List<Tag> select(List<Tag> context, String xpath) {
      List<Tag> result = new ArrayList<>();
      // The query is run on each context tag in turn, and the results are concatenated in context
      // order without removing duplicates.
      for (int i = 0; i < context.size(); i++) {
         result.addAll(context.get(i).select(xpath));
      }
      return result;
   }

   @Override
   public List<Tag> select(Object evaluator) {
      // The argument must be a jsoup Evaluator, or the cast throws.
      Elements select = mElement.select((Evaluator) evaluator);
      List<Tag> result = new ArrayList<>(select.size());
      for (Object o : select) {
         if (o instanceof Element) {
            result.add(new JSoupElementTag((Element) o));
         }
      }
      return result;
   }

   /**
    * The index counts only DataNode children. For example, with children [text, data A, data B],
    * index 1 selects B. A null result from the function removes that node; otherwise its data is
    * replaced.
    */
   public void modifyContent(int index, Function<String, String> modification) {
      if (index > -1) {
         int i = -1;
         for (Node n : mElement.childNodes()) {
            if (n instanceof DataNode) {
               i++;
               if (i == index) {
                  String newValue = modification.apply(((DataNode) n).getWholeData());
                  if (newValue == null) {
                     n.remove();
                  } else {
                     ((DataNode) n).setWholeData(newValue);
                  }
                  return;
               }
            }
         }
      }
      // Reached when the index is negative or no data node exists at that position; the function
      // is applied to an empty string and the result is appended as a new data node.
      mElement.appendChild(new DataNode(modification.apply("")));
   }

}
