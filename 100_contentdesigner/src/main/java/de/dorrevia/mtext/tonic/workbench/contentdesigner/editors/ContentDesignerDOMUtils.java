package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors;

import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.tonic.dom.Cell;
import de.dorrevia.mtext.tonic.dom.Container;
import de.dorrevia.mtext.tonic.dom.ContainerElement;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.DocumentElement;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.ParElement;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.Row;
import de.dorrevia.mtext.tonic.dom.RowElement;
import de.dorrevia.mtext.tonic.dom.Section;
import de.dorrevia.mtext.tonic.dom.SectionElement;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.SpanItemParent;
import de.dorrevia.mtext.tonic.dom.TableElement;
import de.dorrevia.mtext.tonic.dom.Text;
import de.dorrevia.mtext.tonic.dom.TextSelection;
import de.dorrevia.mtext.tonic.dom.TonicDOMUtils;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ItemList;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.extensions.ExtensionDef;
import de.dorrevia.mtext.tonic.dom.marker.Marker;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.ModificationRight;
import de.dorrevia.mtext.tonic.dom.part.ModificationRights;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.PartOperation;
import de.dorrevia.mtext.tonic.dom.part.RootPart;
import de.dorrevia.mtext.tonic.dom.part.RootPartInstance;
import de.dorrevia.mtext.tonic.dom.part.ref.DataUri;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.RootPartRef;
import de.dorrevia.mtext.tonic.dom.style.CellStyle;
import de.dorrevia.mtext.tonic.dom.style.ContainerStyle;
import de.dorrevia.mtext.tonic.dom.style.ParStyle;
import de.dorrevia.mtext.tonic.dom.style.RowStyle;
import de.dorrevia.mtext.tonic.dom.style.SpanStyle;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.style.StyleCollection;
import de.dorrevia.mtext.tonic.dom.style.TableHeaderStyle;
import de.dorrevia.mtext.tonic.dom.style.TableStyle;
import de.dorrevia.mtext.tonic.dom.style.matcher.ElementIndexMatcher;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Align;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontFamily;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontStyleValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Indents;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue.Unit;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.Writer;
import de.dorrevia.mtext.tonic.serialize.xml.XMLStreamWriterOutput;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.util.PrettyPrintXMLStreamWriter;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class ContentDesignerDOMUtils
{
  /**
   * Creates an element builder for a class of elements.
   * <p>
   * This method uses reflection and searches a class for a static builder
   * method and then creates the builder.
   * 
   * @param elementClass the class of elements for which the builder should be
   *        created
   * 
   * @return builder for the element class or {@code null}
   */
  public static AbstractElement.Builder createElementBuilder(Class<? extends AbstractElement> elementClass)
  {
    // getMethods returns only public methods, inherited ones included, in no particular order. The
    // first "builder" method that takes zero or one parameter wins. A "builder" method with more
    // parameters is skipped.
    Method[] methods = elementClass.getMethods();
    for (Method m : methods)
    {
      if (m.getName().equals("builder"))
      {
        Class[] params = m.getParameterTypes();
        try
        {
          if (params.length == 1)
          {
            // The cast to Object passes one null argument. Without it, null would be taken as the
            // whole argument array.
            return (AbstractElement.Builder) m.invoke(null, (Object) null);
          }
          else if (params.length == 0)
          {
            return (AbstractElement.Builder) m.invoke(null);
          }
        }
        catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
        {
          // A failed invocation returns null at once, without trying any other "builder" method.
          return null;
        }
      }
    }
    return null;
  }

  /**
   * Same lookup as createElementBuilder, but for span items. It returns null when no usable public
   * "builder" method exists.
   */
  public static Span.SpanItemBuilder createSpanItemBuilder(Class<? extends SpanItem> elementClass)
  {
    Method[] methods = elementClass.getMethods();
    for (Method m : methods)
    {
      if (m.getName().equals("builder"))
      {
        Class[] params = m.getParameterTypes();
        try
        {
          if (params.length == 1)
          {
            return (Span.SpanItemBuilder) m.invoke(null, (Object) null);
          }
          else if (params.length == 0)
          {
            return (Span.SpanItemBuilder) m.invoke(null);
          }
        }
        catch (IllegalAccessException | IllegalArgumentException
            | InvocationTargetException e)
        {
          return null;
        }
      }
    }
    return null;
  }

  /**
   * Creates an empty part.
   * 
   * @param partType the part type
   * 
   * @return the empty part
   */
  public static Element createEmptyPart(final Class<Part> partType)
  {
    // partType must declare a public "builder" method. Otherwise builder is null and build()
    // throws a NullPointerException.
    AbstractElement.Builder builder = createElementBuilder(partType);
    Part part = (Part) builder.build();
    insertEmptyText(part);
    return (Element) part;
  }

  public static RootPart createEmptyTemplate()
  {
    // The template is a Root holding the root part at child index 0 and its instance at index 1.
    AbstractElement.Builder builder = ContentDesignerDOMUtils.createElementBuilder(Root.class);
    Root root = (Root) builder.build();

    builder = ContentDesignerDOMUtils.createElementBuilder(RootPart.class);
    builder.setParent(root, 0);
    // Everyone may perform INPUT on the new template's root part.
    ModificationRight allowed = new ModificationRight("_EVERYONE_", PartOperation.INPUT, null);
    ModificationRights rights = new ModificationRights(allowed, null);
    ((RootPart.Builder) builder).setModificationRights(rights);
    RootPart rootPart = (RootPart) builder.build();
    // The empty text chain is added before the instance is built, so the root part already has
    // content.
    insertEmptyText(rootPart);

    builder = ContentDesignerDOMUtils.createElementBuilder(RootPartInstance.class);
    // Index 1 places the instance after the root part built above.
    builder.setParent(root, 1);
    builder.build();

    return root.getRootPart();
  }

  /**
   * Inserts an empty text.
   * <p>
   * This is used to generate an empty document with the minimum structure
   * possible.
   * 
   * @param part the referring to the part where to add the empty text
   */
  public static void insertEmptyText(Part part)
  {
    ContentDesignerDOMUtils.insertChild((Element) part);
  }

  /**
   * Inserts an empty text for a specified model element.
   * 
   * @param parent the parent model element
   */
  private static void insertChild(Element parent)
  {
    // This recursion builds the smallest valid chain below parent, always at child index 0. For
    // example, RootPart gets Document, Section, Container, Par, Span and an empty Text. A table
    // gets Row, then Cell, then the same Container chain. Parent types not listed here get no
    // child.
    if (parent instanceof RootPart)
    {
      Element element = ContentDesignerDOMUtils.createElement(Document.class, parent);
      ContentDesignerDOMUtils.insertChild(element);
    }
    else if (parent instanceof DocumentElement)
    {
      Element element = ContentDesignerDOMUtils.createElement(Section.class, parent);
      ContentDesignerDOMUtils.insertChild(element);
    }
    else if (parent instanceof SectionElement || parent instanceof Cell)
    {
      Element element = ContentDesignerDOMUtils.createElement(Container.class, parent);
      ContentDesignerDOMUtils.insertChild(element);
    }
    else if (parent instanceof ContainerElement)
    {
      Element element = ContentDesignerDOMUtils.createElement(Par.class, parent);
      ContentDesignerDOMUtils.insertChild(element);
    }
    else if (parent instanceof ParElement)
    {
      Element element = ContentDesignerDOMUtils.createElement(Span.class, parent);
      ContentDesignerDOMUtils.insertChild(element);
    }
    else if (parent instanceof Span)
    {
      // The empty Text is the leaf that ends the recursion.
      Text.Builder builder = Text.builder((Span) parent);
      builder.setText("");
      builder.build();
    }
    else if (parent instanceof TableElement)
    {
      Element element = ContentDesignerDOMUtils.createElement(Row.class, parent);
      ContentDesignerDOMUtils.insertChild(element);
    }
    else if (parent instanceof RowElement)
    {
      Element element = ContentDesignerDOMUtils.createElement(Cell.class, parent);
      ContentDesignerDOMUtils.insertChild(element);
    }
  }

  /**
   * Creates an element where is inserted into a model element.
   * 
   * @param elementClass the class of the element
   * @param parent the parent element where to insert the new element
   * 
   * @return the created element
   */
  private static Element createElement(Class<? extends AbstractElement> elementClass, Element parent)
  {
    AbstractElement.Builder builder = ContentDesignerDOMUtils.createElementBuilder(elementClass);
    // Index 0 makes the new element the first child of parent.
    builder.setParent(parent, 0);
    return (Element) builder.build();
  }

  /**
   * Serializes an element as pretty printed XML.
   * 
   * @param element the element to serialize
   * 
   * @return a stream with the UTF-8 encoded XML or null if serialization failed
   */
  public static <T> InputStream elementToStream(T element)
  {
    try
    {
      // The XML is first collected as characters. The byte encoding is fixed only when getBytes
      // runs below.
      StringWriter out = new StringWriter();
      XMLStreamWriter streamWriter = XMLOutputFactory.newInstance().createXMLStreamWriter(out);
      PrettyPrintXMLStreamWriter prettyPrintWrapper = new PrettyPrintXMLStreamWriter(streamWriter);
      new Writer().write(element, new XMLStreamWriterOutput(prettyPrintWrapper));
      streamWriter.close();
      String content = out.toString();
      out.close();
      // getBytes with a charset name can throw UnsupportedEncodingException, which is an
      // IOException. Callers must handle a null result.
      return new ByteArrayInputStream(content.getBytes("UTF-8"));
    }
    catch (XMLStreamException | SerializationException | IOException e)
    {
      CommonPlugin.logError(ContentDesignerDOMUtils.class, "Error serializing element.", e);
      return null;
    }
  }

  /**
   * Gets a documents of a specified element.
   * 
   * @param element the element where to document should be returned
   * 
   * @return the document to which the element belongs to or null if the
   *         element is not a child of a document
   */
  public static Document getDocument(Element element)
  {
    // The element itself counts as its own document. A null element throws a NullPointerException.
    if (element instanceof Document)
    {
      return (Document) element;
    }

    Element parent = element.getParent();
    while (parent != null)
    {
      if (parent instanceof Document)
      {
        return (Document) parent;
      }
      parent = parent.getParent();
    }
    return null;
  }

  /**
   * Checks if a text selection is valid for inserting a marker.
   * 
   * @param selection the text selection object to check
   * 
   * @return true if markers can be added for the input text selections, false
   *         if not
   */
  public static boolean canInsertMarker(TextSelection selection)
  {
    if (selection == null)
    {
      return false;
    }

    TreePosition startPosition = selection.getStartPosition();
    TreePosition endPosition = selection.getEndPosition();

    // A marker may be inserted only when start and end lie in the same element and the same part
    // instance. Selections that cross either boundary are rejected.
    if (startPosition.equalElement(endPosition))
    {
      if (selection.getStartPositionInstance().equals(selection.getEndPositionInstance()))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Checks if the caret is above an existing marker.
   * <p>
   * This method can be used to check if the caret is above a marker. If e.g. a
   * marker should be deleted this method tells us if the caret in inside a
   * marker.
   * 
   * @param selected the element currently selected
   * @param caretPosition the position of the caret in a editor
   * @param abstractPartInstance the abstractPartInstance to get the offset
   * 
   * @return true if caret is above a marker, false if not
   */
  public static boolean isAboveMarker(Element selected, TreePosition caretPosition,
      AbstractPartInstance abstractPartInstance)
  {
    if (!(selected instanceof Span))
    {
      return false;
    }

    // Each item covers offsets startPos to endPos, where the lengths are measured in the span's
    // style language. That style must be a SpanStyle.
    int startPos = 0;
    int endPos = 0;
    int offset = caretPosition.getOffset();

    Span span = (Span) selected;

    for (SpanItem spanItem : span.getItems())
    {
      endPos = startPos + spanItem.length(abstractPartInstance, ((SpanStyle) span.getStyle()).getLanguage());
      // check if element is in range
      if (endPos < offset)
      {
        startPos = endPos;
        // we don't care about other elements, keep iterating
        continue;
      }
      // we are in a range now, check if it is a marker

      // if the caret is above a marker, return true right away
      if (spanItem instanceof Marker)
      {
        return true;
      }
      // if the caret is in range of a non marker object, we can break the
      // iteration
      break;
    }

    return false;
  }

  /**
   * Gets the part ref of a specified element.
   * <p>
   * This methods will select the closest part ref, traversing up the hierarchy
   * of the specified child element.
   * 
   * @param element the element of which the part ref should be returned
   * 
   * @return the closest part ref up the model elements hierarchy or null if no
   *         part ref exists.
   */
  public static PartRef findPartRefFromElement(Element element)
  {
    // The element itself is checked first. A null element returns null.
    while (element != null)
    {
      if (element instanceof PartRef)
      {
        return (PartRef) element;
      }
      element = element.getParent();
    }
    return null;
  }

  /**
   * Creates a default style collection.
   * 
   * @return the default style collection with a set of styles
   */
  public static StyleCollection createDefaultStyleCollection()
  {
    // Only the named table and paragraph styles go into the list. The row, cell, container,
    // paragraph and span styles built beneath them are tied in only through setParentElementStyle,
    // and their build results are not kept.
    List<Style> defaultStyles = new ArrayList<Style>();

    //Table
    //Grid
    TableStyle tableStyleParent = TableStyle.builder()
        .setSpaceBefore(new Spacing(UnitValue.valueOf(0.5, Unit.CM))).setName("Grid")
        .build();

    RowStyle rowStyle = RowStyle.builder().setParentElementStyle(tableStyleParent).build();
    // This line style is shared by all four borders of the Grid cells.
    LineStyle border = new LineStyle(UnitValue.valueOf(500.0, Unit.MPT), LineType.SOLID,
        Color.fromRGBA(0, 0, 0, 255));
    CellStyle.builder().setParentElementStyle(rowStyle)
        .setPadding(new Indents(UnitValue.valueOf(0.3, Unit.CM), UnitValue.valueOf(0.05, Unit.CM),
            UnitValue.valueOf(0.3, Unit.CM), UnitValue.valueOf(0.05, Unit.CM)))
        .setBorder(new Borders(border, border, border, border)).build();

    // Grid is listed before the stripe styles, which use it as parent.
    defaultStyles.add(tableStyleParent);

    //Stripes
    TableStyle tableStyle = TableStyle.builder().setName("Stripes").setParent(tableStyleParent)
        .build();
    TableHeaderStyle headerStyle = TableHeaderStyle.builder().setParentElementStyle(tableStyle)
        .build();
    rowStyle = RowStyle.builder().setParentElementStyle(headerStyle).build();
    CellStyle.builder().setParentElementStyle(rowStyle)
        .setBackgroundColor(Color.fromRGBA(224, 224, 224, 255)).build();
    rowStyle = RowStyle.builder().setParentElementStyle(tableStyle)
        .setElementMatcher(new ElementIndexMatcher("even")).build();
    CellStyle.builder().setParentElementStyle(rowStyle)
        .setBackgroundColor(Color.fromRGBA(224, 224, 224, 255)).build();

    defaultStyles.add(tableStyle);

    //Stripes 2
    tableStyle = TableStyle.builder().setName("Stripes 2").setParent(tableStyleParent).build();
    headerStyle = TableHeaderStyle.builder().setParentElementStyle(tableStyle).build();
    rowStyle = RowStyle.builder().setParentElementStyle(headerStyle).build();
    CellStyle cellStyle = CellStyle.builder().setParentElementStyle(rowStyle)
        .setBackgroundColor(Color.fromRGBA(227, 0, 24, 255)).build();
    ContainerStyle containerStyle = ContainerStyle.builder().setParentElementStyle(cellStyle)
        .build();
    ParStyle parStyle = ParStyle.builder().setParentElementStyle(containerStyle).build();
    SpanStyle.builder().setParentElementStyle(parStyle)
        .setTextColor(Color.fromRGBA(255, 255, 255, 255)).build();
    rowStyle = RowStyle.builder().setParentElementStyle(tableStyle)
        .setElementMatcher(new ElementIndexMatcher("even")).build();
    CellStyle.builder().setParentElementStyle(rowStyle)
        .setBackgroundColor(Color.fromRGBA(251, 153, 162, 255)).build();

    defaultStyles.add(tableStyle);

    //Normal
    ParStyle style = ParStyle.builder().setName("Normal")
        .setLeftIndent(UnitValue.valueOf(0.0, Unit.MPT))
        .setRightIndent(UnitValue.valueOf(0.0, Unit.MPT)).setAlign(Align.LEFT).build();
    SpanStyle.builder().setParentElementStyle(style).setFontFamily(new FontFamily("SANS"))
        .setFontSize(new FontSize(12000)).build();

    defaultStyles.add(style);

    //Heading Styles
    style = ParStyle.builder().setName("Heading 1")
        .setSpaceBefore(new Spacing(UnitValue.valueOf(0.15, Unit.CM)))
        .setSpaceAfter(new Spacing(UnitValue.valueOf(0.15, Unit.CM))).setAlign(Align.LEFT).build();
    SpanStyle.builder().setParentElementStyle(style).setFontFamily(new FontFamily("SANS"))
        .setFontSize(new FontSize(16000)).build();

    defaultStyles.add(style);

    style = ParStyle.builder().setName("Heading 2")
        .setSpaceBefore(new Spacing(UnitValue.valueOf(0.15, Unit.CM)))
        .setSpaceAfter(new Spacing(UnitValue.valueOf(0.15, Unit.CM))).setAlign(Align.LEFT).build();
    SpanStyle.builder().setParentElementStyle(style).setFontFamily(new FontFamily("SANS"))
        .setFontSize(new FontSize(14000)).setFontStyle(new FontStyleValue(new FontStyle[] { FontStyle.BOLD })).build();

    defaultStyles.add(style);

    style = ParStyle.builder().setName("Heading 3")
        .setSpaceBefore(new Spacing(UnitValue.valueOf(0.15, Unit.CM)))
        .setSpaceAfter(new Spacing(UnitValue.valueOf(0.15, Unit.CM))).setAlign(Align.LEFT).build();
    SpanStyle.builder().setParentElementStyle(style).setFontFamily(new FontFamily("SANS"))
        .setFontSize(new FontSize(13000)).setFontStyle(new FontStyleValue(new FontStyle[] { FontStyle.BOLD }))
        .setTextColor(Color.fromRGBA(102, 102, 102, 255)).build();

    defaultStyles.add(style);

    style = ParStyle.builder().setName("Heading 4")
        .setSpaceBefore(new Spacing(UnitValue.valueOf(0.15, Unit.CM)))
        .setSpaceAfter(new Spacing(UnitValue.valueOf(0.15, Unit.CM))).setAlign(Align.LEFT).build();
    SpanStyle.builder().setParentElementStyle(style).setFontFamily(new FontFamily("SANS"))
        .setFontSize(new FontSize(12000)).setFontStyle(new FontStyleValue(new FontStyle[] { FontStyle.UNDERLINED })).build();

    defaultStyles.add(style);

    return new StyleCollection(defaultStyles);
  }

  /**
   * Gets the first leaf item of a span item parent.
   * <p>
   * This method is used to determine the first span item in a possibly nested
   * element structure.
   * 
   * @param spanItemParent an element containing items which extends
   *        {@link SpanItem}.
   * 
   * @return the first leaf span item or null if there are no items
   */
  public static SpanItem getFirstLeafChildItem(SpanItemParent spanItemParent)
  {
    // Only the first item is followed at each level. If that first item is an empty parent, the
    // result is null, even when later siblings hold leaves.
    ItemList<SpanItem> items = spanItemParent.getItems();
    if (!items.isEmpty())
    {
      SpanItem spanItem = items.get(0);
      if (spanItem instanceof SpanItemParent)
      {
        return getFirstLeafChildItem((SpanItemParent) spanItem);
      }
      else
      {
        return spanItem;
      }
    }
    return null;
  }

  /**
   * Gets the URI of the element content.
   * @param element The element for which the content uri should be retrieved
   * @return The effective uri for the element
   */
  public static String findUri(Element element)
  {
    String result = TonicDOMUtils.getUriOwner(element);
    return result;
  }

  /**
   * Returns the file that is either the environment currently edited, or for
   * elements referenced with URI the contents of this file
   * 
   * @param element The element for which the file should be returned
   * @param activeEditor The active environment editor
   * @return The file for the element
   */
  public static IFile findFile(Element element, ContentDesigner activeEditor)
  {
    IFile result = null;
    PartRef partRef = null;
    Part currentPart = null;

    // The walk stops at the nearest PartRef. currentPart ends up as the last Part passed on the
    // way up, so it is null when element is itself the PartRef.
    while (element != null && partRef == null)
    {
      if (element instanceof ExtensionDef)
      {
        element = ((ExtensionDef) element).getExtension().getParent();
      }
      else if (element instanceof PartRef)
      {
        partRef = (PartRef) element;
      }
      else if (element instanceof Part)
      {
        currentPart = (Part) element;
      }
      element = element.getParent();
    }
    if (partRef != null)
    {
      String uri = "";
      // An explicit URI on the reference takes precedence. Otherwise, when a data URI is set, the
      // resolved URI of the part beneath the reference is used. An empty result leaves result as
      // null.
      if (!Utils.isEmpty(partRef.getUri()))
      {
        uri = partRef.getUri();
      }
      else if (DataUri.hasUriSet(partRef.getDataUri()) && currentPart != null)
      {
        uri = currentPart.getResolvedUri();
      }
      if (!Utils.isEmpty(uri))
      {
        IPath path = new Path(PathUtil.toWorkspacePath(uri));
        try
        {
          // activeEditor may be null on this path, in which case no source project is passed.
          IProject sourceProject = (activeEditor != null) ? activeEditor.getCurrentFile().getProject() : null;
          Root root = partRef.getRoot();
          // Fragments come from the root part instance. They are null when the reference is not
          // attached to a Root.
          List<String> fragments = root == null ? null : root.getRootPartInstance().getFragmentsInstance();
          result = WorkspaceResourceUtils.getResourceFile(sourceProject, path,
              (partRef instanceof RootPartRef) ? ResourceType.TONIC_TEMPLATE : ResourceType.TONIC_MODEL, fragments);
        }
        catch (IOException exc)
        {
          // Ignore and return null in any case
        }
      }
    }
    else
    {
      // Without a PartRef, activeEditor must not be null.
      result = activeEditor.getCurrentTemplateFile();
    }
    return result;
  }
}
