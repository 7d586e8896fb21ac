/*
 * Reads and writes the system clipboard through SWT in three formats: plain text, HTML, and a
 * Tonic DOM serialized as XML. On copy, getSelectedContent adds the serialized selection root (or
 * a selected image) to the base content map, and setContents hands each non-null entry to its
 * matching SWT Transfer. On paste, getClipboardData merges the base data with getTonicDomData,
 * which deserializes internal DOM data or falls back to registered external transfers. HTML is
 * parsed with Swing's HTMLEditorKit and fed into the shared mResolver, paragraph by paragraph and
 * span by span, between init and finish. The SWT Clipboard is created lazily by checkClipboard and
 * disposed after setContents and getClipboardData, so every reading method calls checkClipboard
 * first.
 */
package de.dorrevia.mtext.tonic.swt;

import de.dorrevia.mtext.tonic.dom.AbstractImage;
import de.dorrevia.mtext.tonic.dom.Image;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.TextSelection;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.serialize.ElementSerializerContext;
import de.dorrevia.mtext.tonic.dom.serialize.PartRefClipboardSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.ReaderUtil;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.editor.controller.AbstractClipboardManager;
import de.dorrevia.mtext.tonic.editor.controller.ClipboardDataResolver;
import de.dorrevia.mtext.tonic.serialize.Reader;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.Writer;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionCollector;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionHandler;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.serialize.xml.XMLStreamReaderInput;
import de.dorrevia.mtext.tonic.serialize.xml.XMLStreamWriterOutput;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.utils.shared.logger.StaticLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

import javax.swing.text.AttributeSet;
import javax.swing.text.ElementIterator;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.HTMLTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Display;

/**
 * Implementation of {@link AbstractClipboardManager} using SWT.
 */
public class ClipboardManager extends AbstractClipboardManager
{
   /**
    * Created lazily by checkClipboard and disposed at the end of setContents and getClipboardData,
    * so it may be null or disposed at any entry point.
    */
   private Clipboard mClipboard;

   /**
    * Maps a property key to an optional handler that receives an attribute lookup and the raw
    * value and returns the adjusted value; a null handler means the value is used as is. These
    * keys are read from the attributes of each paragraph element.
    */
   private static final Map<Object, BiFunction<Function<Object, Object>, String, String>> PAR_PROPERTIES =
      new HashMap<>();
   /**
    * Same shape as PAR_PROPERTIES, but read from the attributes of each content or br element,
    * which become spans.
    */
   private static final Map<Object, BiFunction<Function<Object, Object>, String, String>> SPAN_PROPERTIES =
      new HashMap<>();

   static
   {
      PAR_PROPERTIES.put(CSS.Attribute.TEXT_ALIGN, null);
      PAR_PROPERTIES.put(CSS.Attribute.BACKGROUND_COLOR, null);

      SPAN_PROPERTIES.put(CSS.Attribute.COLOR, null);
      SPAN_PROPERTIES.put(CSS.Attribute.BACKGROUND_COLOR, null);
      SPAN_PROPERTIES.put(CSS.Attribute.FONT_FAMILY, null);
      SPAN_PROPERTIES.put(CSS.Attribute.FONT_SIZE, null);
      SPAN_PROPERTIES.put(CSS.Attribute.FONT_WEIGHT, null);
      SPAN_PROPERTIES.put(CSS.Attribute.FONT_STYLE, null);
      // Three keys have handlers: strike-through is derived from the S tag, "sup" is normalised to
      // "super", and the non-CSS "hyperlink" key gets its value from the href of an A tag.
      SPAN_PROPERTIES.put(CSS.Attribute.TEXT_DECORATION, ClipboardManager::handleTextDecoration);
      SPAN_PROPERTIES.put(CSS.Attribute.VERTICAL_ALIGN, ClipboardManager::handleVerticalAlign);
      SPAN_PROPERTIES.put("hyperlink", ClipboardManager::handleHyperlink);
   }

   /**
    * Probed by getTonicDomData only when no internal DOM data is on the clipboard; as a HashSet it
    * has no defined order, and the first transfer that returns non-null content wins.
    */
   private static final Set<Transfer> EXTERNAL_TRANSFER_IMPLEMENTATIONS = new HashSet<>();

   /**
    * Adds a transfer implementation for resolving external transfers (Tonic DOM and text are internally supported).
    * 
    * @param transfer is the transfer implementation
    */
   public static void addTransfer(Transfer transfer)
   {
      // Static, so the transfer applies to every instance, and adding an equal transfer twice has
      // no effect.
      EXTERNAL_TRANSFER_IMPLEMENTATIONS.add(transfer);
   }

   ClipboardManager()
   {
      super(new ClipboardDataResolver());
   }

   private void checkClipboard()
   {
      // Recreated when it was never built or was disposed by an earlier call; Display.getCurrent()
      // is the display of the calling thread, so this needs a thread that owns a display.
      if (mClipboard == null || mClipboard.isDisposed())
      {
         mClipboard = new Clipboard(Display.getCurrent());
      }
   }

   @Override
   public String getTextData()
   {
      checkClipboard();
      // Null when the clipboard holds no text.
      return (String)mClipboard.getContents(TextTransfer.getInstance());
   }

   @Override
   public Object getHtmlData()
   {
      checkClipboard();
      String html = getHtmlContents();
      // Returns before mResolver.init(), so the resolver is left untouched when there is no HTML.
      if (html == null || html.isEmpty())
      {
         return null;
      }

      // init must precede parsing; if parsing throws, finish is skipped and null is returned,
      // leaving partial resolver state until the next init.
      mResolver.init();

      try
      {
         parseHtml(html);
      }
      catch (Exception e)
      {
         return null;
      }

      mResolver.finish();

      return mResolver.getElements();
   }

   /**
    * Protected so a subclass can supply the HTML string differently; it relies on checkClipboard
    * having run.
    */
   protected String getHtmlContents()
   {
      return (String)mClipboard.getContents(HTMLTransfer.getInstance());
   }

   public Object getTonicDomData()
   {
      checkClipboard();

      // Internal DOM data takes precedence over every external transfer.
      TonicDOMData data = (TonicDOMData)mClipboard.getContents(TonicDOMTransfer.getInstance());
      if (data != null)
      {
         return readTonicDomData(data);
      }

      Object contents;
      for (Transfer t : EXTERNAL_TRANSFER_IMPLEMENTATIONS)
      {
         contents = mClipboard.getContents(t);
         if (contents != null)
         {
            return contents;
         }
      }

      return null;
   }

   /**
    * Rebuilds an element from the XML string and unwraps it. Tables, images and part refs are
    * returned whole. A paragraph with children or several translations is also kept whole.
    * Example: a Par with no children and one translation is replaced by that translation, then by
    * its only child, or by a list of all its children.
    */
   private Object readTonicDomData(TonicDOMData data)
   {
      Reader reader = new Reader();
      java.io.Reader stringReader = new StringReader(data.mSerializedDom);
      XMLStreamReader streamReader = null;

      // Swallows uncategorized exceptions for the duration of the read; the finally block pops it
      // so the registry stack stays balanced on every path.
      ContextRegistry.getInstance().push(ContextExceptionHandler.class, new ContextExceptionCollector()
      {
         @Override
         public void handleUncategorizedException(Exception e)
         {
            // Suppress exceptions here
         }
      });
      try
      {
         XMLInputFactory factory = XMLInputFactory.newInstance();
         try
         {
            // Disables DTDs and external entities; a StAX implementation that rejects these
            // properties throws IllegalArgumentException, and parsing then continues with its
            // defaults.
            factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
         }
         catch (IllegalArgumentException e)
         {
            // Not supported: ignore
         }
         streamReader = factory.createXMLStreamReader(stringReader);
         // The root class comes from the stored type name; an unknown name raises
         // ClassNotFoundException, which is logged and yields null.
         Element dom = (Element)reader.read(new XMLStreamReaderInput(streamReader),
            Class.forName(data.mRootType));
         if (dom instanceof Table || dom instanceof Image || dom instanceof PartRef)
         {
            return dom;
         }

         if (dom instanceof Par)
         {
            Par par = (Par)dom;
            if (par.hasTranslations())
            {
               if (par.getChildCount() > 0 || par.getTranslations().size() > 1)
               {
                  return dom;
               }

               // If the paragraph only has one translation use the content of this translation rather than the paragraph
               dom = (Element)par.getTranslations().get(0);
            }
         }

         // With exactly one child, that child is returned; otherwise all children are returned as
         // a list, e.g. three paragraphs become a three-element list and no children give an empty
         // list.
         if (dom.getChildren().size() == 1)
         {
            // If we only have one child (can either be a paragraph or a child of it) use this child as content
            return dom.getChildren().get(0);
         }

         List<Element> elements = new ArrayList<>();
         dom.getChildren().forEach(c -> elements.add((Element)c));
         return elements;
      }
      catch (XMLStreamException | SerializationException | ClassNotFoundException e)
      {
         // Logged at warn level; the method then falls through to return null after the finally
         // block.
         handleException("Failed to read clipboard data.", e);
      }
      finally
      {
         ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
         closeQuietly(streamReader);
         closeQuietly(stringReader);
      }

      return null;
   }

   /**
    * Serializes dom as UTF-8 XML. The part-ref clipboard serializer is enabled only when dom is
    * not itself a PartRef and the selection inside it holds part refs, and it is disabled in
    * finally on every path.
    */
   private String writeTonicDomData(Element dom)
   {
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      XMLStreamWriter streamWriter = null;

      PartRefClipboardSerializer modelSerializer = null;
      boolean containsModel = !(dom instanceof PartRef) && !Utils.isEmpty(
         ElementFinder.getPartRefs(getTextSelection(), dom));
      if (containsModel)
      {
         modelSerializer = new PartRefClipboardSerializer();
         modelSerializer.enable();
      }

      try
      {
         // Writer and buffer are closed in finally before the buffer is turned into a string.
         streamWriter = XMLOutputFactory.newInstance().createXMLStreamWriter(stream, "UTF-8");
         Writer writer = new Writer();
         writer.write(dom, new XMLStreamWriterOutput(streamWriter),
            new ElementSerializerContext(dom, getTextSelection()));
      }
      catch (XMLStreamException | SerializationException e)
      {
         handleException("Failed to write clipboard data.", e);
         return null;
      }
      finally
      {
         closeQuietly(streamWriter);
         closeQuietly(stream);

         if (modelSerializer != null)
         {
            modelSerializer.disable();
         }
      }

      try
      {
         // Decodes with the same charset used for writing; UTF-8 is a charset every Java platform
         // must support.
         return stream.toString("UTF-8");
      }
      catch (UnsupportedEncodingException e)
      {
         // unreachable
      }

      return null;
   }

   /**
    * Null is ignored and close failures are only logged, so the finally blocks that call these
    * helpers never throw.
    */
   private void closeQuietly(XMLStreamWriter writer)
   {
      try
      {
         if (writer != null)
         {
            writer.close();
         }
      }
      catch (XMLStreamException e)
      {
         handleException("Failed to close a stream writer.", e);
      }
   }

   /**
    * Same contract as the writer variant: null is skipped and failures are logged, never thrown.
    */
   private void closeQuietly(XMLStreamReader reader)
   {
      try
      {
         if (reader != null)
         {
            reader.close();
         }
      }
      catch (XMLStreamException e)
      {
         handleException("Failed to close a stream reader.", e);
      }
   }

   /**
    * Same contract for plain streams and readers.
    */
   private void closeQuietly(Closeable stream)
   {
      try
      {
         if (stream != null)
         {
            stream.close();
         }
      }
      catch (IOException e)
      {
         handleException("Failed to close a stream.", e);
      }
   }

   private void handleException(String msg, Exception e)
   {
      // Uses the logger of the runtime class, so subclasses log under their own name.
      StaticLoggerFactory.getLogger(getClass()).warn(msg, e);
   }

   @Override
   public Map<ClipboardFormat, Object> getSelectedContent()
   {
      // When the base class offers nothing, a selected image becomes the DOM source and its URI
      // the text entry; otherwise the root of the text selection is used.
      Map<ClipboardFormat, Object> data = super.getSelectedContent();

      Element tonicDomDom = null;
      if (data == null)
      {
         AbstractImage image = getImage();
         if (image != null)
         {
            tonicDomDom = image;
            data = new EnumMap<>(ClipboardFormat.class);
            data.put(ClipboardFormat.TEXT, image.getImageUri());
         }
      }

      if (tonicDomDom == null)
      {
         tonicDomDom = resolveRoot(getTextSelection());
      }

      // Both a root and a map are required, so if the base returns null and no image is selected,
      // null is returned even when a root exists; the DOM entry is added only when serialization
      // yields a non-empty string.
      if (tonicDomDom != null && data != null)
      {
         TonicDOMData domData = new TonicDOMData();
         domData.mRootType = tonicDomDom.getClass().getName();
         domData.mSerializedDom = writeTonicDomData(tonicDomDom);

         if (!Utils.isEmpty(domData.mSerializedDom))
         {
            data.put(ClipboardFormat.TONIC_DOM, domData);
         }
      }

      return data;
   }

   @Override
   protected Element resolveRoot(TextSelection selection)
   {
      return super.resolveRoot(selection);
   }

   @Override
   public Map<ClipboardFormat, Object> getClipboardData()
   {
      Map<ClipboardFormat, Object> data = super.getClipboardData();

      // Requires the base map to be mutable; the DOM entry is stored even when it is null.
      data.put(ClipboardFormat.TONIC_DOM, getTonicDomData());

      // Disposed after reading, so the next access goes through checkClipboard and builds a new
      // clipboard.
      mClipboard.dispose();

      return data;
   }

   /**
    * Walks the Swing element tree in depth-first order. Each content or br element becomes a span,
    * and a paragraph call is issued whenever the parent element changes. bodyStart starts at the
    * body start offset and then moves to the end of each emitted span.
    */
   private void parseHtml(String html) throws Exception
   {
      StringReader reader = new StringReader(html);

      HTMLEditorKit htmlKit = new HTMLEditorKit();
      HTMLDocument htmlDoc = (HTMLDocument)htmlKit.createDefaultDocument();

      htmlKit.read(reader, htmlDoc, 0);

      javax.swing.text.Element element;
      ElementIterator iterator = new ElementIterator(htmlDoc);
      javax.swing.text.Element parent = null;
      int bodyStart = -1;
      int bodyEnd = -1;
      while ((element = iterator.next()) != null)
      {
         String name = element.getName();
         boolean br = HTML.Tag.BR.toString().equals(name);
         if (HTML.Tag.CONTENT.toString().equals(name) || br)
         {
            int startOffset = element.getStartOffset();
            javax.swing.text.Element currentParent = element.getParentElement();
            int parentEndOffset = currentParent.getEndOffset();
            // Skips the trailing newline element: for a paragraph [0,6) holding "Hello\n", content
            // [5,6) has 5 >= 6-1 and is dropped.
            if (startOffset >= parentEndOffset - 1)
            {
               // EOL:
               // In case our current parent element ends at the startOffset of our current element this element
               // only represents the EOL of the paragraph
               continue;
            }

            if (parent != currentParent)
            {
               // An implied paragraph spanning the whole body emits no paragraph metadata, so
               // plain inline HTML yields spans only. Because parent stays unchanged, this check
               // repeats for later spans of the same parent.
               if (startOffset == bodyStart)
               {
                  // Current parent starts at body start offset: only provide paragraph meta data in case the default
                  // p tag (implied) behavior gets changed
                  if (!HTML.Tag.IMPLIED.toString().equals(currentParent.getName()) ||
                      currentParent.getEndOffset() != bodyEnd)
                  {
                     resolveParElement(currentParent.getAttributes());
                     parent = currentParent;
                  }
               }
               else
               {
                  resolveParElement(currentParent.getAttributes());
                  parent = currentParent;
               }
            }

            final AttributeSet attributes = element.getAttributes();
            Map<String, String> properties = resolveProperties(new HashMap<>(),
               id -> attributes.getAttribute(id), SPAN_PROPERTIES);
            // A br element contributes a line break; other elements contribute their document text
            // between their offsets.
            mResolver.resolveSpanElement(properties, br ? "\n" :
               htmlDoc.getText(startOffset, element.getEndOffset() - startOffset));

            bodyStart = element.getEndOffset();
         }
         else if (HTML.Tag.BODY.toString().equals(name))
         {
            // In depth-first order the body is reached before its content, so these offsets are
            // set before the first span is checked.
            bodyStart = element.getStartOffset();
            bodyEnd = element.getEndOffset();
         }
      }
   }

   private static String handleTextDecoration(Function<Object, Object> attributes, String value)
   {
      // Adds line-through when an S tag is present and the value lacks it: "underline" becomes
      // "underline line-through", and null becomes "line-through".
      if ((value == null || !value.contains("line-through"))
         && attributes.apply(HTML.Tag.S) != null)
      {
         value = value == null ? "line-through" : value + " line-through";
      }
      return value;
   }

   private static String handleVerticalAlign(Function<Object, Object> attributes, String value)
   {
      // Any value containing "sup", such as "sup" or "super", becomes "super"; other values such
      // as "sub" pass through unchanged.
      if (value != null && value.contains("sup"))
      {
         value = "super";
      }

      return value;
   }

   private static String handleHyperlink(Function<Object, Object> attributes, String value)
   {
      Object anchor = attributes.apply(HTML.Tag.A);
      // The A tag attribute holds an AttributeSet of the anchor; without one, or without an href,
      // no hyperlink is produced.
      if (anchor instanceof AttributeSet)
      {
         Object href = ((AttributeSet)anchor).getAttribute(HTML.Attribute.HREF);
         return href == null ? null : href.toString();
      }

      return null;
   }

   private void resolveParElement(AttributeSet attributes)
   {
      // Standard and custom paragraph properties are collected into one map, numbering is then
      // resolved from it, and only then is the paragraph handed to the resolver.
      Map propertyMap = resolveProperties(new HashMap<>(),
         id -> attributes.getAttribute(id), PAR_PROPERTIES);
      resolveProperties(propertyMap,
         id -> attributes.getAttribute(id), CUSTOM_PAR_PROPERTIES);

      resolveNumbering(propertyMap);

      mResolver.resolveParElement(propertyMap);
   }

   @Override
   protected <T> T readInput(String input, Class<T> cls) throws SerializationException
   {
      // Encodes the string as UTF-8 bytes for the resource reader; the third argument is passed as
      // null.
      return ReaderUtil.readResource(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)), cls, null);
   }

   @Override
   public void setContents(Map<ClipboardFormat, Object> data)
   {
      if (data == null || data.isEmpty())
      {
         return;
      }

      // Entries with null content are skipped, so the arrays are compacted: with three entries and
      // a null HTML value, i ends at 2 and both arrays are trimmed to length 2, keeping content
      // and transfer at the same index.
      int size = data.size();
      Object[] contents = new Object[size];
      Transfer[] transfers = new Transfer[size];

      int i = 0;
      Object content;
      Transfer transfer;
      ClipboardFormat format;

      for (Map.Entry<ClipboardFormat, Object> e : data.entrySet())
      {
         format = e.getKey();
         content = e.getValue();
         if (content == null)
         {
            continue;
         }
         transfer = getTransfer(format);
         contents[i] = content;
         transfers[i++] = transfer;
      }

      // When every value is null, the clipboard is neither created nor changed.
      if (i == 0)
      {
         return;
      }

      checkClipboard();

      mClipboard.setContents(Arrays.copyOf(contents, i), Arrays.copyOf(transfers, i));
      mClipboard.dispose();
   }

   private Transfer getTransfer(ClipboardFormat format)
   {
      // Only these three formats have a transfer; any other format maps to null.
      switch (format)
      {
         case TONIC_DOM:
            return TonicDOMTransfer.getInstance();
         case HTML:
            return HTMLTransfer.getInstance();
         case TEXT:
            return TextTransfer.getInstance();
         default:
            return null;
      }
   }

   @Override
   public boolean canPaste()
   {
      // Fetches every format, including full DOM deserialization, and disposes the clipboard; the
      // result is true as soon as any format holds a non-null value.
      Map<ClipboardFormat, Object> clipboardData = getClipboardData();

      for (Map.Entry<ClipboardFormat, Object> entry : clipboardData.entrySet())
      {
         if (entry.getValue() != null)
         {
            return true;
         }
      }

      return false;
   }
}
