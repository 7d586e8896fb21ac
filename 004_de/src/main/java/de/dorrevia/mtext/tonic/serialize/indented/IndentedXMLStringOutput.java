/*
 * Writes XML as indented text, starting each element on its own line. It keeps a stack of open
 * elements whose start tags stay buffered until text, CDATA or a child follows, so attributes can
 * still be added to them. A namespace is declared on the start tag of an element that uses it when
 * no open element has declared it. The first namespace set becomes the unprefixed default, and the
 * others get a prefix. A count of open elements per namespace drops the registration at zero, so a
 * later element declares it again.
 */
package de.dorrevia.mtext.tonic.serialize.indented;

import de.dorrevia.mtext.tonic.utils.shared.EscapeUtil;
import de.dorrevia.mtext.tonic.utils.shared.StringAppender;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class IndentedXMLStringOutput extends IndentedStringOutput
{

   private Stack<ElementInfo> mElements;
   private String mDefaultNamespace;
   private String mCurrentNamespace;
   /**
    * Maps a namespace to its prefix and the number of open elements using it; an entry exists only
    * while an element in that namespace is open.
    */
   private final Map<String, NamespaceRegistration> mRegisteredNameSpaces = new HashMap<String, NamespaceRegistration>();

   /*
    * Prefix of a declared namespace and the number of open elements using it.
    */
   private static class NamespaceRegistration
   {
      private final String mPrefix;
      private int          mDepth;

      public NamespaceRegistration(String prefix)
      {
         super();
         mPrefix = prefix;
      }

      public void increaseDepth()
      {
         mDepth++;
      }

      /**
       * Returns true when the last open element using the namespace closes, telling
       * writeEndElement to remove the registration.
       */
      public boolean decreaseDepth()
      {
         mDepth--;
         if (mDepth == 0) return true;
         return false;
      }

      public String getPrefix()
      {
         return mPrefix;
      }

   }

   public IndentedXMLStringOutput(StringAppender writer)
   {
      super(writer);
      mElements = new Stack<ElementInfo>();
   }

   @Override
   public void setNamespace(String namespace)
   {
      // The first namespace ever set becomes the default, declared as xmlns without a prefix, and
      // it is never reset.
      if (mDefaultNamespace == null) mDefaultNamespace = namespace;
      mCurrentNamespace = namespace;
   }

   @Override
   public void writeStartElement(String name)
   {
      // A child is starting, so the parent's buffered start tag must be printed now, before the
      // child's tag.
      if (mElements.isEmpty() == false) mElements.peek().flushHeader();
      // Every element after the first begins on a new line.
      if (mFirstElementPrinted)
      {
         mWriter.println();
      }
      else
      {
         mFirstElementPrinted = true;
      }
      printIndent();

      mDepth++;

      // The ElementInfo constructor creates the namespace registration when it is missing, so the
      // push must come before the depth increment below.
      mElements.push(new ElementInfo(mCurrentNamespace, name, mElements.isEmpty()));

      if (mCurrentNamespace != null)
      {
         mRegisteredNameSpaces.get(mCurrentNamespace).increaseDepth();
      }
   }

   @Override
   public void writeEndElement()
   {
      super.writeEndElement();

      final ElementInfo currentElement = mElements.pop();
      // If text or CDATA already printed the closing tag, nothing more is written. An element with
      // no content gets its start and end tags on one line, as in <a></a>. One whose header was
      // flushed by a child gets its closing tag on a new indented line.
      if (currentElement.isFlushedFooter() == false)
      {
         if (currentElement.isFlushedHeader() == false)
         {
            currentElement.flushHeader();
         }
         else
         {
            mWriter.println();
            printIndent();
         }
         currentElement.flushFooter();
      }

      if (currentElement.getNamespace() != null)
      {
         NamespaceRegistration ns = mRegisteredNameSpaces.get(currentElement.getNamespace());
         // Once no open element uses the namespace, its registration is removed, so the next
         // element in that namespace declares it again.
         if (ns.decreaseDepth()) mRegisteredNameSpaces.remove(currentElement.getNamespace());
      }
      // The parent's namespace becomes current again, or null once the root closes.
      mCurrentNamespace = mElements.isEmpty() ? null : mElements.peek().getNamespace();
   }

   @Override
   public void writeAttribute(String name, String value)
   {
      final String escapedValue = EscapeUtil.escape(value, true);
      // The attribute lands in the buffered start tag of the innermost open element. After
      // flushHeader has printed that tag, further additions never reach the writer, so attributes
      // must come before content or children.
      mElements.peek().addAttribute(name + "=\"" + escapedValue + "\"");
   }

   @Override
   public void writeCharacters(String text)
   {
      // Prints the start tag, the escaped text and the closing tag at once, so writeEndElement
      // later only pops the element.
      mElements.peek().flushHeader();
      mWriter.print(EscapeUtil.escape(text, false));
      mElements.peek().flushFooter();
   }

   @Override
   public void writeCData(String text)
   {
      mElements.peek().flushHeader();

      // split at each "]]>" so the terminator never appears inside a CDATA section
      int pos = 0;
      int cdataEnd = text.indexOf("]]>");
      // For a]]>b the loop prints <![CDATA[a]]]]> and sets pos to 3. The tail below adds
      // <![CDATA[>b]]>, and the two sections together read back as a]]>b.
      while (cdataEnd > -1)
      {
         mWriter.print("<![CDATA[");
         mWriter.print(text.substring(pos, cdataEnd + 2));
         mWriter.print("]]>");
         pos = cdataEnd + 2;
         cdataEnd = text.indexOf("]]>", pos);
      }

      mWriter.print("<![CDATA[");
      // With no terminator in the text, pos stays 0 and the whole string goes into one section.
      mWriter.print(pos > 0 ? text.substring(pos) : text);
      mWriter.print("]]>");

      mElements.peek().flushFooter();
   }

   /*
    * Buffered start tag of an open element, written lazily so attributes can still be added.
    */
   class ElementInfo
   {
      private final String        mNamespace;
      private final String        mName;
      private final StringBuilder mHeader;
      private boolean             isFlushedHeader;
      private boolean             isFlushedFooter;

      ElementInfo(String nameSpace, String elementName, boolean isRoot)
      {
         mNamespace = nameSpace;

         mHeader = new StringBuilder();
         mHeader.append("<");

         String prefix = null;
         StringBuilder namespaceDecl = null;
         // An empty or null namespace leaves the name unprefixed and declares nothing.
         if (Utils.isEmpty(nameSpace) == false)
         {
            NamespaceRegistration ns = mRegisteredNameSpaces.get(nameSpace);
            if (ns == null)
            {
               // While a namespace is unregistered, its declaration is added to this start tag.
               // The default namespace gets xmlns with an empty prefix, and any other namespace
               // gets xmlns with a prefix from Utils.getNamespacePrefix.
               if (nameSpace.equals(mDefaultNamespace))
               {
                  namespaceDecl = new StringBuilder();
                  namespaceDecl.append(" xmlns=\"");
                  namespaceDecl.append(mDefaultNamespace);
                  namespaceDecl.append("\"");
                  prefix = "";
               }
               else
               {
                  prefix = Utils.getNamespacePrefix(nameSpace);
                  namespaceDecl = new StringBuilder();
                  namespaceDecl.append(" xmlns:");
                  namespaceDecl.append(prefix);
                  namespaceDecl.append("=\"");
                  namespaceDecl.append(nameSpace);
                  namespaceDecl.append("\"");
               }
               // The registration starts at depth zero, and writeStartElement raises it to one
               // right after this constructor returns.
               mRegisteredNameSpaces.put(nameSpace, new NamespaceRegistration(prefix));
            }
            else
            {
               prefix = ns.getPrefix();
            }
            if (Utils.isEmpty(prefix) == false)
            {
               elementName = prefix + ":" + elementName;
            }
         }
         mName = elementName;
         mHeader.append(mName);
         // The declaration sits right after the name, so attributes added later follow it, as in
         // <p:X xmlns:p="..." a="1">.
         if (namespaceDecl != null) mHeader.append(namespaceDecl);
         mHeader.append(">");
      }

      public void flushHeader()
      {
         if (isFlushedHeader == false)
         {
            mWriter.print(mHeader);
            isFlushedHeader = true;
         }
      }

      public String getNamespace()
      {
         return mNamespace;
      }

      /**
       * Swaps the trailing > for a space, appends the attribute and closes the tag again, so <a>
       * plus x="1" becomes <a x="1">.
       */
      public void addAttribute(String value)
      {
         final int lastIndex = mHeader.length() - 1;
         mHeader.replace(lastIndex, lastIndex + 1, " ");
         mHeader.append(value);
         mHeader.append(">");
      }

      /**
       * The flag makes the closing tag print at most once, whichever of text, CDATA or
       * writeEndElement reaches it first.
       */
      public void flushFooter()
      {
         if (isFlushedFooter == false)
         {
            mWriter.print("</");
            mWriter.print(mName);
            mWriter.print(">");
            isFlushedFooter = true;
         }
      }

      public boolean isFlushedHeader()
      {
         return isFlushedHeader;
      }

      public boolean isFlushedFooter()
      {
         return isFlushedFooter;
      }
   }
}
