/*
 * Converts the formatting properties of one WordprocessingML element into child elements and
 * attributes of one tonic style element. The element can be a style definition, paragraph, run,
 * table, row, cell or conditional table part. Each subclass converts its own property block and
 * its nested child styles, driven by convertStyleDefinition or convertInlineProperties.
 * Definitions take parentName from w:basedOn, while inline elements take it from their style
 * reference or the type's default style and report the style ids they meet to the context's
 * invocation listener. Child styles pass the same docx element down the chain Table, Row, Cell,
 * Par, Span, so table-style row, cell, paragraph and run properties land in nested tonic styles.
 * Values that depend on inheritance are resolved by visitWholeInheritanceChain, which visits
 * enclosing elements, then the referenced style chain, then the element itself, so later visits
 * win.
 */
package de.dorrevia.mtext.tonic.docx.docx2tonic.styles;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mtext.tonic.docx.utils.ColorUtils;
import de.dorrevia.mtext.tonic.docx.utils.DocxNamespaceContext;
import de.dorrevia.mtext.tonic.docx.utils.OpenXMLUtils;
import de.dorrevia.mtext.tonic.docx.utils.TonicNamespaceContext;
import de.dorrevia.mtext.tonic.docx.utils.UnitUtils;
import de.dorrevia.mtext.tonic.migration.exceptions.TonicMigrationException;
import de.dorrevia.mtext.tonic.migration.utils.XMLManipulator;
import de.dorrevia.mtext.tonic.migration.utils.XMLUtils;
import de.dorrevia.mtext.tonic.migration.utils.XPathHelper;

import java.awt.Color;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An abstract superclass for all docx to tonic style converters.
 * These converters process exactly one docx style-like element
 * and the resulting tonic style element at a time.
 */
public abstract class PropertiesToStyleConverter
{
  /**
   * Sentinel compared by reference in formatColor: only this very instance prints as "none", while
   * any other black Color prints as rgb(0,0,0). It is passed as the fallback colour where an
   * absent shading fill should be written as "none".
   */
  public static final Color COLOR_NONE = new Color(0);

  private static final Log mLog = LogFactory.getLog(PropertiesToStyleConverter.class);

  /**
   * Matches pct5 and pct10 to pct95 in steps of five and captures the number; for example "pct25"
   * captures 25, while "pct12" or "pct100" do not match and fall through to the unsupported-value
   * warning.
   */
  private static final Pattern PATTERN_SHADING_VALUE_PERCENT = Pattern.compile("pct([1-9][05]|5)");

  /**
   * Style type key ("paragraph", "character", or null for table parts), used to look up the
   * default style id and the style parent chain of this element.
   */
  protected final String   mType;
  /**
   * The relevant docx style-like element, e.g. {@code <w:style>}, {@code <w:p>}, {@code <w:r>} or {@code <w:tbl>}
   */
  protected final Element mDocxStyleLike;
  /**
   * Tonic element that every conversion writes into; it is null for the helper converters built in
   * visitWholeInheritanceChain, which only read.
   */
  protected final Element mTonicStyle;
  /**
   * Flags of the invocation, folded into the tonic parent name built from w:basedOn; for tables
   * they hold the tblLook switches that select conditional formatting.
   */
  protected final Set<String> mInvocationFlags;
  /**
   * Shared conversion state: default style ids per type, style parent chains, the invocation
   * listener and flag bits. When the bit with value 2 is set, every warning comment in this class
   * is suppressed.
   */
  protected final DocxStyleContext mContext;
  /**
   * Prefixed tag names that handleUnsupportedChildren accepts without writing a warning comment.
   */
  protected final Set<String> mSupportedDocxProperties;
  /**
   * Evaluates XPath relative to mDocxStyleLike; evaluateFontStyle compares a visited helper
   * against this instance by identity.
   */
  protected final XPathHelper mXPathHelper;

  public PropertiesToStyleConverter(
    Element docxStyleLike,
    Element tonicStyle,
    Set<String> invocationFlags,
    DocxStyleContext context,
    String type,
    Set<String> supportedDocxProperties)
  {
    this.mDocxStyleLike = docxStyleLike;
    this.mTonicStyle = tonicStyle;
    this.mInvocationFlags = invocationFlags;
    this.mContext = context;
    this.mType = type;
    this.mSupportedDocxProperties = supportedDocxProperties;
    this.mXPathHelper = new XPathHelper(this.mDocxStyleLike, DocxNamespaceContext.INSTANCE);
  }

  // -------------------------------------------------------------------------

  public final void convertInlineProperties() throws IOException
  {
    // Inline elements first get parentName from their referenced or default style, then their own
    // direct properties; child styles are not converted on this path.
    convertStyleInvocation();

    convertProperties();
  }

  public final void convertStyleDefinition() throws IOException
  {
    // Style definitions take their parent from w:basedOn instead of a style reference, then
    // convert properties and nested child styles.
    convertBasedOn();

    convertInclChildStyles();
  }

  protected void convertInclChildStyles() throws IOException
  {
    // Direct properties come first, then child styles, which hand the same docx element to the
    // next converter in the nesting chain.
    convertProperties();

    convertChildStyles();
  }

  protected abstract void convertProperties() throws IOException;

  protected abstract void convertChildStyles() throws IOException;

  // -------------------------------------------------------------------------

  protected final void convertBasedOn() throws IOException
  {
    // Converters created without a docx element leave the tonic style untouched.
    if (this.mDocxStyleLike == null)
      return;

    // Example: <w:basedOn w:val="Heading1"/> yields "Heading1"; an empty result means no parent,
    // so no parentName attribute is written.
    String parentReference = this.mXPathHelper.evaluateString("w:basedOn/@w:val");
    if (parentReference.isEmpty() == false)
    {
      String tonicStyleName = DocxStyleContext.makeTonicStyleName(parentReference, this.mInvocationFlags);
      new XMLManipulator(this.mTonicStyle).setAttribute("parentName", tonicStyleName);
    }
  }

// -------------------------------------------------------------------------

  protected void convertStyleInvocation() throws IOException
  {
    // Non-table converters report and name their invocation without flags; Table overrides this to
    // pass its tblLook flags.
    doConvertStyleInvocation(Collections.emptySet());
  }

  protected final void doConvertStyleInvocation(Set<String> invocationFlags) throws IOException
  {
    // Resolved before the chain walk; falls back to the default style id of mType when the element
    // names no style itself.
    String parentReference = getStyleReferenceInclDefault();

    // Each chain entry with a non-empty w:styleId is reported, so an inline run also reports the
    // style ids reached through its enclosing paragraph. Entries without that attribute, such as
    // the runs and paragraphs themselves, are skipped.
    visitWholeInheritanceChain(xPathHelper ->
    {
      String id = xPathHelper.evaluateString("@w:styleId");
      if (id.isEmpty() == false)
      {
        this.mContext.mInvocationListener.styleInvocationFound(id, invocationFlags);
      }
    });

    // Neither a reference nor a default style exists, so the style keeps no parentName.
    if (parentReference == null || parentReference.isEmpty())
      return;

    String tonicStyleName = DocxStyleContext.makeTonicStyleName(parentReference, invocationFlags);
    new XMLManipulator(this.mTonicStyle).setAttribute("parentName", tonicStyleName);
  }

  protected final String getStyleReferenceInclDefault()
  {
    // Null here means there is no docx element at all, which differs from an empty reference.
    if (this.mDocxStyleLike == null)
      return null;

    String parentReference = getStyleReference();
    if (parentReference == null || parentReference.isEmpty())
    {
      // An empty or null reference falls back to the default style id registered for this type;
      // for example, a paragraph without w:pStyle uses the default paragraph style id if the map
      // holds one.
      parentReference = this.mContext.mMapTypeToDefaultStyleID.get(this.mType);
    }
    return parentReference;
  }

  protected abstract String getStyleReference();

  // -------------------------------------------------------------------------

  protected static String formatColor(Color color)
  {
    // Identity check rather than equals, so only the COLOR_NONE instance yields "none".
    if (color == COLOR_NONE)
    {
      return "none";
    }
    // Example: new Color(255,128,0) gives "rgb(255,128,0)".
    return String.format("rgb(%s,%s,%s)", color.getRed(), color.getGreen(), color.getBlue());
  }

  protected static String formatPoints(double sizePt)
  {
    // Locale.ROOT keeps a dot as the decimal separator whatever the default locale; 12.5 gives
    // "12.50pt".
    return String.format(Locale.ROOT, "%.2fpt", sizePt);
  }

  // -------------------------------------------------------------------------

  protected void convertShading(String xPath) throws IOException
  {
    // Without a shading element nothing is written, so whatever the tonic parent defines stays in
    // effect.
    if (this.mXPathHelper.evaluateElement(xPath) == null)
      return;

    // A missing w:val counts as "clear", meaning only the fill colour matters.
    String shadingValue = this.mXPathHelper.evaluateString(xPath + "/@w:val", "clear");
    if (Objects.equals(shadingValue, "nil") || Objects.equals(shadingValue, "clear"))
    {
      // For clear or nil, the fill is the background; COLOR_NONE is passed as fallback, which
      // formatColor writes as "none".
      Color backgroundColor = DocxPropertiesUtils.evaluateColor(this.mXPathHelper, xPath + "/@w:fill", COLOR_NONE);
      if (backgroundColor != null)
      {
        new XMLManipulator(this.mTonicStyle)
          .replaceElement("BackgroundColor")
          .enterIt()
          .addRawText(formatColor(backgroundColor));
      }
    }
    else if (Objects.equals(shadingValue, "solid"))
    {
      // For solid shading, the pattern colour w:color becomes the background instead of w:fill,
      // with black as fallback.
      Color patternColor = DocxPropertiesUtils.evaluateColor(this.mXPathHelper, xPath + "/@w:color", Color.BLACK);
      if (patternColor != null)
      {
        new XMLManipulator(this.mTonicStyle)
          .replaceElement("BackgroundColor")
          .enterIt()
          .addRawText(formatColor(patternColor));
      }
    }
    else
    {
      Matcher percentMatcher = PATTERN_SHADING_VALUE_PERCENT.matcher(shadingValue);
      if (percentMatcher.matches())
      {
        // Percentage patterns mix fill and pattern colour; a missing fill counts as white and a
        // missing pattern colour as black.
        Color backgroundColor = DocxPropertiesUtils.evaluateColor(this.mXPathHelper, xPath + "/@w:fill", null);
        if (backgroundColor == null)
          backgroundColor = Color.WHITE;

        Color patternColor = DocxPropertiesUtils.evaluateColor(this.mXPathHelper, xPath + "/@w:color", null);
        if (patternColor == null)
          patternColor = Color.BLACK;

        // Example: "pct25" gives alpha 0.25, passed to ColorUtils.blend with white and black when
        // both colours are absent.
        double alpha = Integer.parseInt(percentMatcher.group(1)) / 100.0;
        Color color = ColorUtils.blend(backgroundColor, patternColor, alpha);
        new XMLManipulator(this.mTonicStyle)
          .replaceElement("BackgroundColor")
          .enterIt()
          .addRawText(formatColor(color));
      }
      else if ((this.mContext.mFlags & 2) == 0)
      {
        // Any other value is not converted; a warning comment is added unless the flag bit with
        // value 2 is set.
        String warningMessage = String.format("Warning: Shading value <%s> not supported.", shadingValue);
        new XMLManipulator(this.mTonicStyle).addComment(warningMessage);
      }
    }
  }

  protected void convertBorder(String xPath, Element tonicParent) throws IOException
  {
    // Returns before Border is touched, so an absent border element leaves any existing Border as
    // it is.
    if (this.mXPathHelper.evaluateElement(xPath) == null)
      return;

    // Border is replaced as a whole under tonicParent; sides missing in the docx get no child
    // element.
    Element tonicBorder = new XMLManipulator(tonicParent)
      .replaceElement("Border")
      .enterIt()
        .getAs(Element.class);

    // Each side is looked up and converted on its own; only sides present in the docx produce a
    // child.
    convertBorderSide(xPath + "/w:top"   , tonicBorder, "Top"   );
    convertBorderSide(xPath + "/w:bottom", tonicBorder, "Bottom");
    convertBorderSide(xPath + "/w:left"  , tonicBorder, "Left"  );
    convertBorderSide(xPath + "/w:right" , tonicBorder, "Right" );

    // w:between has no tonic counterpart and only leads to a warning comment on the Border
    // element.
    if (this.mXPathHelper.evaluateElement(xPath + "/w:between") != null)
    {
      if ((this.mContext.mFlags & 2) == 0)
      {
        new XMLManipulator(tonicBorder)
          .addInitialUniqueComment("Warning: Border side <w:between> is not supported.");
      }
    }
  }

  private void convertBorderSide(String xPath, Element tonicBorder, String sideTagName) throws IOException
  {
    if (this.mXPathHelper.evaluateElement(xPath) == null)
      return;

    XMLManipulator xmlManipulator = new XMLManipulator(tonicBorder)
      .replaceElement(sideTagName)
      .enterIt();

    // A side without w:val is treated as single.
    String borderValue = this.mXPathHelper.evaluateString(xPath + "/@w:val", "single");
    switch (borderValue)
    {
      // single and thick both become solid; the thickness comes from w:sz further down.
      case "single":
      case "thick":
        xmlManipulator.setAttribute("style", "solid");
        break;
      case "double":
        xmlManipulator.setAttribute("style", "double");
        break;
      case "triple":
        xmlManipulator.setAttribute("style", "triple");
        break;
      case "nil":
      case "none":
        xmlManipulator.setAttribute("style", "none");
        break;
      case "dashed":
        xmlManipulator.setAttribute("style", "dashed");
        break;
      case "dotted":
        xmlManipulator.setAttribute("style", "dotted");
        break;

      // Unknown styles set no style attribute, but width and colour are still written.
      default:
        if ((this.mContext.mFlags & 2) == 0)
        {
          xmlManipulator.addComment(String.format("Unsupported border style: %s", borderValue));
        }
    }

    // w:sz counts eighths of a point: 4 gives 0.5pt and 12 gives 1.5pt; a NaN result writes no
    // width.
    double borderWidthPt = this.mXPathHelper.evaluateDouble(xPath + "/@w:sz") * 0.125;
    if (Double.isNaN(borderWidthPt) == false)
    {
      // Widths below 0.25pt are raised; for example w:sz="1" gives 0.125 and is written as 0.25pt.
      borderWidthPt = Math.max(0.25, borderWidthPt);

      xmlManipulator.setAttribute("width", UnitUtils.formatPt(borderWidthPt));
    }

    // Black is passed as fallback; when evaluateColor returns null, no color attribute is written.
    Color borderColor = DocxPropertiesUtils.evaluateColor(this.mXPathHelper, xPath + "/@w:color", Color.BLACK);
    if (borderColor != null)
    {
      xmlManipulator.setAttribute("color", formatColor(borderColor));
    }
  }

  protected void convertBorderPadding(String xPath, Element tonicPaddingParent) throws IOException
  {
    // Padding comes from the w:space attributes of the border sides, not from a separate margin
    // element.
    if (this.mXPathHelper.evaluateElement(xPath) == null)
      return;

    Element tonicPadding = new XMLManipulator(tonicPaddingParent)
      .replaceElement("Padding")
      .enterIt()
      .getAs(Element.class);

    convertPaddingSide(xPath + "/w:top"   , tonicPadding, "top"   );
    convertPaddingSide(xPath + "/w:bottom", tonicPadding, "bottom");
    convertPaddingSide(xPath + "/w:left"  , tonicPadding, "left"  );
    convertPaddingSide(xPath + "/w:right" , tonicPadding, "right" );

    // No side had w:space, so the Padding element just created carries no attributes and is
    // detached again with DOM removeChild.
    if (tonicPadding.getAttributes().getLength() == 0)
    {
      tonicPaddingParent.removeChild(tonicPadding);
    }
  }

  private void convertPaddingSide(String xPath, Element tonicPadding, String sideAttrName) throws IOException
  {
    // w:space is taken unscaled as points; for example w:space="4" is passed on as 4 points.
    double paddingPt = this.mXPathHelper.evaluateDouble(xPath + "/@w:space");
    if (Double.isNaN(paddingPt) == false)
    {
      tonicPadding.setAttribute(sideAttrName, UnitUtils.formatPt(paddingPt));
    }
  }

  protected void handleUnsupportedChildren(Element docxProperties, Element tonicElement)
  {
    // When the flag bit with value 2 is set, no warnings are written at all.
    if ((this.mContext.mFlags & 2) != 0)
      return;

    List<Node> childNodes = XMLUtils.getChildNodes(docxProperties);
    for (Node childNode : childNodes)
    {
      // Text, comment and other non-element nodes between properties are ignored.
      if ((childNode instanceof Element) == false)
        continue;

      // getTagName returns the prefixed name, such as "w:jc", which is the form the supported sets
      // hold.
      String tagName = ((Element) childNode).getTagName();
      if (this.mSupportedDocxProperties.contains(tagName) == false)
      {
        String warningMessage = String.format("Warning: Property <%s> not supported.", tagName);
        // One comment per unsupported child element, so two unknown children give two comments.
        new XMLManipulator(tonicElement).addComment(warningMessage);
      }
    }
  }

  // -------------------------------------------------------------------------

  protected void visitWholeInheritanceChain(InheritanceVisitor visitor) throws IOException
  {
    // Without a docx element, the visitor is not called at all, not even for this converter.
    if (this.mDocxStyleLike == null)
      return;

    // Climbs to the nearest ancestor that is a run, paragraph, table, row or cell, lets it visit
    // its whole chain first, then stops. Further ancestors are reached through that converter's
    // own recursion, so a run visits its paragraph's chain before its own.
    for (Node parent = this.mDocxStyleLike.getParentNode(); parent instanceof Element; parent = parent.getParentNode())
    {
      // The helper converter gets no tonic style and empty flags; it is used only to read and
      // visit.
      PropertiesToStyleConverter converter = newConverter((Element) parent, null, Collections.emptySet(), this.mContext);
      if (converter != null)
      {
        converter.visitWholeInheritanceChain(visitor);
        break;
      }
    }

    // Uses the element's own style reference without the default fallback; the parent chain comes
    // from the context, keyed by type and id, and is walked from the last index down to 0.
    String styleID = getStyleReference();
    List<Element> parentChain = this.mContext.getStyleParentChain(this.mType, styleID);
    for (int i = parentChain.size() - 1; i >= 0; --i)
    {
      Element element = parentChain.get(i);
      XPathHelper xPathHelper = new XPathHelper(element, DocxNamespaceContext.INSTANCE);
      visitor.accept(xPathHelper);
    }

    // The element itself is visited last, so visitors that overwrite results give its own
    // properties priority over everything inherited.
    visitor.accept(this.mXPathHelper);
  }

  // -------------------------------------------------------------------------

  private static PropertiesToStyleConverter newConverter(Element docxStyleLike, Element tonicStyle,
                                                         Set<String> invocationFlags, DocxStyleContext context)
  {
    // Maps the tag to its converter; any other tag returns null, so the ancestor loop keeps
    // climbing.
    switch (docxStyleLike.getTagName())
    {
      case "w:r":   return new Span(docxStyleLike, tonicStyle, context);
      case "w:p":   return new Par (docxStyleLike, tonicStyle, context);
      case "w:tbl": return new Table(docxStyleLike, tonicStyle, invocationFlags, context);
      case "w:tr":  return new Row(docxStyleLike, tonicStyle, context);
      case "w:tc":  return new Cell(docxStyleLike, tonicStyle, context);
      default:      return null;
    }
  }

  private static Element makeStyleElementIfMissing(Element parent, String tag, String indexValue)
  throws TonicMigrationException
  {
    // With an index, reuses the child having that tag and exact index attribute, such as
    // RowStyle[@index='odd'], or appends a new one carrying that index.
    if (indexValue != null)
    {
      Element element = new XPathHelper(parent, TonicNamespaceContext.INSTANCE)
        .evaluateElement(String.format("%s[@index='%s']", tag, indexValue));
      if (element != null)
        return element;

      return new XMLManipulator(parent)
        .addElement(tag)
        .enterIt()
        .setAttribute("index", indexValue)
        .getAs(Element.class);
    }
    else
    {
      // Without an index, only a child lacking any index attribute is reused, so indexed
      // conditional styles are never taken as the base style.
      Element element = new XPathHelper(parent, TonicNamespaceContext.INSTANCE)
        .evaluateElement(String.format("%s[not(@index)]", tag));
      if (element != null)
        return element;

      return new XMLManipulator(parent)
        .addElement(tag)
        .enterIt()
        .getAs(Element.class);
    }
  }

  // -------------------------------------------------------------

  /**
   * Handles {@code <w:p>} elements, but is also used for handling whole tables.
   */
  public static final class Par extends PropertiesToStyleConverter
  {
    /**
     * Children of w:pPr, plus style-level tags such as w:basedOn, that are converted or accepted
     * without a warning.
     */
    private static final Set<String> SUPPORTED_PARAGRAPH_PROPERTIES =
      new LinkedHashSet<>(Arrays.asList(
        "w:pStyle",
        "w:basedOn",
        "w:bidi",
        "w:rPr",
        "w:jc",
        "w:spacing",
        "w:ind",
        "w:tabs",
        "w:numPr",
        "w:widowControl",
        "w:keepNext",
        "w:keepLines",
        "w:pageBreakBefore",
        "w:shd",
        "w:pBdr",
        "w:sectPr"
      ));

    public Par(Element docxParent, Element tonicStyle, DocxStyleContext context)
    {
      // Type "paragraph" selects the default paragraph style and the paragraph style parent chain.
      super(docxParent, tonicStyle, Collections.emptySet(), context, "paragraph", SUPPORTED_PARAGRAPH_PROPERTIES);
    }

    @Override
    protected String getStyleReference()
    {
      // Empty string when the paragraph names no style.
      return this.mXPathHelper.evaluateString("w:pPr/w:pStyle/@w:val");
    }

    @Override
    protected void convertProperties() throws IOException
    {
      if (this.mDocxStyleLike == null)
        return;

      // Without w:pPr, nothing is converted and no warnings are written.
      Element docxParProperties = this.mXPathHelper.evaluateElement("w:pPr");
      if (docxParProperties == null)
        return;

      // Each step reads only this element's w:pPr; convertParTabStops additionally merges tab
      // stops across the whole inheritance chain.
      convertBidi();

      convertParKeepWith();

      convertParAlign();

      convertParSpacing();

      convertParIndent();

      convertParTabStops();

      convertParWidowControl();

      convertShading("w:pPr/w:shd");

      // Border and its Padding are both written straight into the paragraph style from the same
      // w:pBdr.
      convertBorder("w:pPr/w:pBdr", this.mTonicStyle);

      convertBorderPadding("w:pPr/w:pBdr", this.mTonicStyle);

      handleUnsupportedChildren(docxParProperties, this.mTonicStyle);
    }

    public void adjustInsideTable() throws IOException
    {
      // A one-element array lets the lambda update the flag; the last pageBreakBefore seen in the
      // chain wins.
      boolean[] shouldPageBreakBeMovedToTable = new boolean[1];

      visitWholeInheritanceChain(xPathHelper ->
      {
        Boolean isPageBreakBefore = DocxPropertiesUtils.evaluateBooleanProperty(xPathHelper, "w:pPr/w:pageBreakBefore");
        if (isPageBreakBefore != null)
        {
          shouldPageBreakBeMovedToTable[0] = isPageBreakBefore.booleanValue();
        }
      });

      // A page break before a paragraph inside a table moves to the table: the paragraph style
      // gets BreakBefore none, and the enclosing Table gets a first Style child with BreakBefore
      // page.
      if (shouldPageBreakBeMovedToTable[0])
      {
        new XMLManipulator(this.mTonicStyle)
          .replaceElement("BreakBefore").enterIt()
            .addRawText("none")
            .moveToAncestor(Collections.singletonList("Table"))
          .addElementIfMissing("Style")
          .makeItFirstChild()
          .enterIt()
            .replaceElement("BreakBefore").enterIt()
              .addRawText("page");
      }
    }

    public static void addDocxDefaults(Element tonicStyle) throws IOException
    {
      // No paragraph defaults are added.
    }

    // -------------------------------------------------------------------------

    private void convertBidi() throws IOException
    {
      // bidi true gives rtl and an explicit false gives ltr; an absent property writes nothing.
      Boolean bidi = DocxPropertiesUtils.evaluateBooleanProperty(this.mXPathHelper, "w:pPr/w:bidi");
      if (bidi != null)
      {
        new XMLManipulator(this.mTonicStyle)
          .replaceElement("Direction")
          .enterIt()
          .addRawText(bidi.booleanValue() ? "rtl" : "ltr");
      }
    }

    // -------------------------------------------------------------------------

    private void convertParKeepWith() throws IOException
    {
      // Only explicit values are written; true or false goes out as text for both KeepWithNext and
      // KeepTogether.
      Boolean keepNext = DocxPropertiesUtils.evaluateBooleanProperty(this.mXPathHelper, "w:pPr/w:keepNext");
      if (keepNext != null)
      {
        new XMLManipulator(this.mTonicStyle)
          .replaceElement("KeepWithNext")
          .enterIt()
          .addRawText(Boolean.toString(keepNext.booleanValue()));
      }

      Boolean keepLines = DocxPropertiesUtils.evaluateBooleanProperty(this.mXPathHelper, "w:pPr/w:keepLines");
      if (keepLines != null)
      {
        new XMLManipulator(this.mTonicStyle)
          .replaceElement("KeepTogether")
          .enterIt()
          .addRawText(Boolean.toString(keepLines.booleanValue()));
      }

      Boolean pageBreakBefore = DocxPropertiesUtils.evaluateBooleanProperty(this.mXPathHelper, "w:pPr/w:pageBreakBefore");
      // Only an explicit true is written; false removes nothing, and an existing BreakBefore child
      // is never overwritten here.
      if (Objects.equals(pageBreakBefore, Boolean.TRUE))
      {
        XMLManipulator xmlManipulator = new XMLManipulator(this.mTonicStyle);
        if (xmlManipulator.hasChild("BreakBefore") == false)
        {
          xmlManipulator.replaceElement("BreakBefore")
            .enterIt()
            .addRawText("page");
        }
      }
    }

    // -------------------------------------------------------------------------

    private void convertParAlign() throws IOException
    {
      // Only left, center, right and both are mapped, with both becoming justified; any other
      // value writes no Align.
      String align = this.mXPathHelper.evaluateString("w:pPr/w:jc/@w:val");
      String tonicAlign = null;
      if (align.isEmpty() == false)
      {
        switch (align)
        {
          case "left":
            tonicAlign = "left";
            break;
          case "center":
            tonicAlign = "center";
            break;
          case "right":
            tonicAlign = "right";
            break;
          case "both":
            tonicAlign = "justified";
            break;
        }
      }

      if (tonicAlign != null)
      {
        new XMLManipulator(this.mTonicStyle)
          .replaceElement("Align")
          .enterIt()
          .addRawText(tonicAlign);
      }
    }

    // -------------------------------------------------------------------------

    private void convertParSpacing() throws IOException
    {
      // Spacing is in twentieths of a point: w:before="240" gives 12pt, written with resolution
      // combine.
      double spaceBeforePt = this.mXPathHelper.evaluateDouble("w:pPr/w:spacing/@w:before") * 0.05;
      if (Double.isNaN(spaceBeforePt) == false)
      {
        new XMLManipulator(this.mTonicStyle)
          .replaceElement("SpaceBefore")
          .enterIt()
          .setAttribute("resolution", "combine")
          .addRawText(UnitUtils.formatPt(spaceBeforePt));
      }

      double spaceAfterPt = this.mXPathHelper.evaluateDouble("w:pPr/w:spacing/@w:after") * 0.05;
      if (Double.isNaN(spaceAfterPt) == false)
      {
        new XMLManipulator(this.mTonicStyle)
          .replaceElement("SpaceAfter")
          .enterIt()
          .setAttribute("resolution", "combine")
          .addRawText(UnitUtils.formatPt(spaceAfterPt));
      }

      String lineRule = this.mXPathHelper.evaluateString("w:pPr/w:spacing/@w:lineRule");
      // Example: w:line="360" gives 18pt as the value attribute.
      double spaceLinePt = this.mXPathHelper.evaluateDouble("w:pPr/w:spacing/@w:line") * 0.05;

      // LineSpacing is created when either the value or the rule is present, and it is reused if
      // it already exists.
      if (Double.isNaN(spaceLinePt) == false || lineRule.isEmpty() == false)
      {
        XMLManipulator lineSpacingXMLManipulator = new XMLManipulator(this.mTonicStyle)
          .addElementIfMissing("LineSpacing")
          .enterIt()
        ;

        if (Double.isNaN(spaceLinePt) == false)
        {
          lineSpacingXMLManipulator
            .setAttribute("value", UnitUtils.formatPt(spaceLinePt));
        }

        // auto and atLeast both become at_least, and exact becomes fixed; an empty or unknown rule
        // sets no type.
        switch (lineRule)
        {
          case "auto":
            lineSpacingXMLManipulator
              .setAttribute("type", "at_least");
            break;
          case "exact":
            lineSpacingXMLManipulator
              .setAttribute("type", "fixed");
            break;
          case "atLeast":
            lineSpacingXMLManipulator
              .setAttribute("type", "at_least");
            break;
        }
      }
    }

    // -------------------------------------------------------------------------

    private void convertParIndent() throws IOException
    {
      XMLManipulator xmlManipulator = new XMLManipulator(this.mTonicStyle);

      // Example: w:left="720" gives a LeftIndent of 36pt.
      double indentLeftPt = this.mXPathHelper.evaluateDouble("w:pPr/w:ind/@w:left") * 0.05;
      if (Double.isNaN(indentLeftPt) == false)
      {
        xmlManipulator
          .replaceElement("LeftIndent")
          .enterIt()
          .addRawText(formatPoints(indentLeftPt))
          .leave();
      }

      double indentRightPt = this.mXPathHelper.evaluateDouble("w:pPr/w:ind/@w:right") * 0.05;
      if (Double.isNaN(indentRightPt) == false)
      {
        xmlManipulator
          .replaceElement("RightIndent")
          .enterIt()
          .addRawText(formatPoints(indentRightPt))
          .leave();
      }

      double indentFirstLinePt = this.mXPathHelper.evaluateDouble("w:pPr/w:ind/@w:firstLine") * 0.05;
      double indentHangingPt   = this.mXPathHelper.evaluateDouble("w:pPr/w:ind/@w:hanging")   * 0.05;
      // Either value may be missing; a missing one counts as 0 and the hanging indent is subtracted.
      if (Double.isNaN(indentFirstLinePt) == false || Double.isNaN(indentHangingPt) == false)
      {
        // Example: firstLine 360 alone gives 18pt, hanging 360 alone gives -18pt, and both
        // together give 0pt.
        double resolvedIndentFirstLinePt
          = (Double.isNaN(indentFirstLinePt) ? 0 : indentFirstLinePt)
          - (Double.isNaN(indentHangingPt  ) ? 0 : indentHangingPt  );
        xmlManipulator
          .replaceElement("FirstIndent")
          .enterIt()
          .addRawText(formatPoints(resolvedIndentFirstLinePt))
          .leave();
      }
    }

    // -------------------------------------------------------------------------

    private void convertParTabStops() throws IOException
    {
      // Left indent in points, 0 when absent, which is subtracted from every tab position below.
      double indentLeftPt = this.mXPathHelper.evaluateDouble("w:pPr/w:ind/@w:left", 0) * 0.05;

      // Without w:tabs on this element nothing is written, even if styles in the chain define
      // tabs.
      if (this.mXPathHelper.evaluateElement("w:pPr/w:tabs") == null)
        return;

      // Tabs is replaced and always starts with a left tab at 0pt before any converted tab.
      XMLManipulator xmlManipulator = new XMLManipulator(this.mTonicStyle)
        .replaceElement("Tabs")
        .enterIt()

        .addElement("Tab")
        .enterIt()
        .setAttribute("position", "0pt")
        .setAttribute("tabType", "left")
        .setAttribute("underlineStyle", "default")
        .leave()
      ;

      // Keyed by formatted position, so a later chain entry at the same position replaces an
      // earlier one while keeping its first slot in insertion order. A clear tab therefore cancels
      // an inherited tab at that position.
      Map<String, Element> resolvedTabs = new LinkedHashMap<>();
      visitWholeInheritanceChain(xPathHelper ->
      {
        List<Element> docxTabs = xPathHelper.evaluateListOfElements("w:pPr/w:tabs/w:tab");
        for (Element resolvedDocxTab : docxTabs)
        {
          // Example: w:pos="1440" with a 36pt left indent gives 72 - 36 = 36pt; positions at or
          // before the indent are dropped.
          double resolvedPositionPt = 0.05 * Double.parseDouble(resolvedDocxTab.getAttribute("w:pos")) - indentLeftPt;
          if (resolvedPositionPt <= MIN_TAB_POSITION_PT)
            continue;

          String positionStr = UnitUtils.formatPt(resolvedPositionPt);
          resolvedTabs.put(positionStr, resolvedDocxTab);
        }
      });

      for (Element docxTab : resolvedTabs.values())
      {
        String docxVal = docxTab.getAttribute("w:val");
        // The position is computed again because the map keeps the element, not the number.
        double positionPt = 0.05 * Double.parseDouble(docxTab.getAttribute("w:pos")) - indentLeftPt;
        if (positionPt <= MIN_TAB_POSITION_PT)
          continue;

        String docxLeader = docxTab.getAttribute("w:leader");

        String tonicTabType;
        switch (docxVal)
        {
          // clear entries produce no Tab; having replaced the inherited entry in the map, they
          // remove it from the output.
          case "clear"  : continue;

          case "left"   : tonicTabType = "left"; break;
          case "center" : tonicTabType = "centered"; break;
          case "decimal": tonicTabType = "decimal"; break;
          case "right"  : tonicTabType = "right"; break;

          // All other values, e.g. "num" and "bar", are ignored.
          default: continue;
        }

        String tonicUnderlineStyle;
        // hyphen and underscore map to line, dot and middleDot to dots, heavy to double; none, an
        // empty leader or any unknown value maps to default.
        switch (docxLeader)
        {
          case "hyphen":
          case "underscore":
            tonicUnderlineStyle = "line";
            break;

          case "dot":
            tonicUnderlineStyle = "dots";
            break;

          case "heavy":
            tonicUnderlineStyle = "double";
            break;

          case "middleDot":
            tonicUnderlineStyle = "dots";
            break;

          case "none":
          default:
            tonicUnderlineStyle = "default";
        }

        xmlManipulator
          .addElement("Tab")
          .enterIt()
          .setAttribute("position", UnitUtils.formatPt(positionPt))
          .setAttribute("tabType", tonicTabType)
          .setAttribute("underlineStyle", tonicUnderlineStyle)
          .leave()
        ;
      }

    }

    /**
     * Threshold so that positions equal to the left indent, up to rounding, count as not positive.
     */
    private static final double MIN_TAB_POSITION_PT = 0.0001;

    // -------------------------------------------------------------------------

    private void convertParWidowControl() throws IOException
    {
      // Absent widowControl leaves both Widows and Orphans unwritten.
      Boolean widowControl = DocxPropertiesUtils.evaluateBooleanProperty(this.mXPathHelper, "w:pPr/w:widowControl");
      if (widowControl == null)
        return;

      // true writes "2" and false writes "0", the same value for both Widows and Orphans.
      String tonicValue = widowControl.booleanValue() ? "2" : "0";

      new XMLManipulator(this.mTonicStyle)
        .replaceElement("Widows")
        .enterIt()
        .addRawText(tonicValue)
        .leave()

        .replaceElement("Orphans")
        .enterIt()
        .addRawText(tonicValue)
      ;
    }

    // -------------------------------------------------------------------------

    @Override
    protected void convertChildStyles() throws IOException
    {
      // The paragraph element's w:rPr is converted into a SpanStyle child without an index, which
      // is then handed to XMLUtils.removeIfEmpty.
      Element tonicSpanStyle = makeStyleElementIfMissing(this.mTonicStyle, "SpanStyle", null);
      new Span(this.mDocxStyleLike, tonicSpanStyle, this.mContext).convertInclChildStyles();
      XMLUtils.removeIfEmpty(tonicSpanStyle);
    }

    // -------------------------------------------------------------------------

    public static final class ParAuxProperties
    {
      /**
       * Stays null until a w:numPr is found somewhere in the chain.
       */
      public String mDocxNumberingId     = null;
      /**
       * Stays -1 when no numbering applies; a w:numPr without w:ilvl gives level 0.
       */
      public int    mDocxNumberingLevel  = -1;
      /**
       * NaN means no left indent was found anywhere in the chain.
       */
      public double mIndentLeftPt        = Double.NaN;
      public double mIndentFirstLinePt   = Double.NaN;
    }

    public ParAuxProperties calculateAuxProperties() throws IOException
    {
      // Resolved over the whole chain; each visit overwrites, so the element's own settings beat
      // those of its styles.
      ParAuxProperties auxProperties = new ParAuxProperties();

      visitWholeInheritanceChain(xPathHelper ->
      {
        double indentLeftPt = xPathHelper.evaluateDouble("w:pPr/w:ind/@w:left") * 0.05;
        if (Double.isNaN(indentLeftPt) == false)
        {
          auxProperties.mIndentLeftPt = indentLeftPt;
        }

        double indentFirstLinePt = xPathHelper.evaluateDouble("w:pPr/w:ind/@w:firstLine") * 0.05;
        double indentHangingPt   = xPathHelper.evaluateDouble("w:pPr/w:ind/@w:hanging") * 0.05;
        // Either value may be missing; a missing one counts as 0 and the hanging indent is subtracted.
        if (Double.isNaN(indentFirstLinePt) == false || Double.isNaN(indentHangingPt) == false)
        {
          double resolvedIndentFirstLinePt
            = (Double.isNaN(indentFirstLinePt) ? 0 : indentFirstLinePt)
              - (Double.isNaN(indentHangingPt  ) ? 0 : indentHangingPt  );
          auxProperties.mIndentFirstLinePt = resolvedIndentFirstLinePt;
        }

        if (xPathHelper.evaluateElement("w:pPr/w:numPr") != null)
        {
          // The level defaults to 0 when w:ilvl is absent; numId is kept as the raw string and may
          // be empty.
          int docxLevel = xPathHelper.evaluateInt("w:pPr/w:numPr/w:ilvl/@w:val", 0);
          String docxNumberingIdStr = xPathHelper.evaluateString("w:pPr/w:numPr/w:numId/@w:val");

          auxProperties.mDocxNumberingId      = docxNumberingIdStr;
          auxProperties.mDocxNumberingLevel   = docxLevel;
        }
      });

      return auxProperties;
    }

    public void fixProblemsWithNumbering(ParAuxProperties auxProperties, NumberingConverterDocxToTonic.LevelAuxProperties levelAuxProperties) throws IOException
    {
      // Without level data, the indents written by convertParIndent stay as they are.
      if (levelAuxProperties == null)
        return;

      if (Double.isNaN(levelAuxProperties.mIndentPt) == false
        && Double.isNaN(auxProperties.mIndentLeftPt) == false)
      {
        // Adjust LeftIndent
        double relativeIndentLeftPt = auxProperties.mIndentLeftPt - levelAuxProperties.mIndentPt;
        // Example: a paragraph left indent of 54pt and a level indent of 36pt give LeftIndent
        // 18pt, measured from the numbering level.
        new XMLManipulator(this.mTonicStyle)
          .replaceElement("LeftIndent")
            .enterIt()
              .addRawText(formatPoints(relativeIndentLeftPt))
            .leave();
      }

      if (Double.isNaN(levelAuxProperties.mIndentFirstLinePt) == false
          && Double.isNaN(auxProperties.mIndentFirstLinePt) == false)
      {
        // Adjust FirstIndent
        double relativeIndentFirstLinePt = auxProperties.mIndentFirstLinePt - levelAuxProperties.mIndentFirstLinePt;
        // Same subtraction for the first line: a resolved -18pt against a level value of -18pt
        // gives FirstIndent 0pt.
        new XMLManipulator(this.mTonicStyle)
          .replaceElement("FirstIndent")
            .enterIt()
              .addRawText(formatPoints(relativeIndentFirstLinePt))
            .leave();
      }
    }

  }

  // -------------------------------------------------------------

  /**
   * Handles {@code <w:r>} elements.
   */
  public static final class Span extends PropertiesToStyleConverter
  {
    /**
     * Children of w:rPr, plus style-level tags, that are converted or accepted without a warning.
     */
    private static final Set<String> SUPPORTED_RUN_PROPERTIES =
      new LinkedHashSet<>(Arrays.asList(
        "w:rStyle",
        "w:basedOn",
        "w:caps",
        "w:cs",
        "w:rFonts",
        "w:szCs",
        "w:sz",
        "w:bCs",
        "w:b",
        "w:iCs",
        "w:i",
        "w:vanish",
        "w:color",
        "w:shd",
        "w:highlight",
        "w:strike",
        "w:dstrike",
        "w:u",
        "w:vertAlign",
        "w:kern",
        "w:rtl"
      ));

    public Span(Element docxParent, Element tonicStyle, DocxStyleContext context)
    {
      // Type "character" selects the default character style and the character style parent chain.
      super(docxParent, tonicStyle, Collections.emptySet(), context, "character", SUPPORTED_RUN_PROPERTIES);
    }

    @Override
    protected String getStyleReference()
    {
      return this.mXPathHelper.evaluateString("w:rPr/w:rStyle/@w:val");
    }

    @Override
    protected void convertProperties() throws IOException
    {
      // Without w:rPr nothing is converted, including the font style resolved from the chain.
      Element docxRunProperties = this.mXPathHelper.evaluateElement("w:rPr");
      if (docxRunProperties == null)
        return;

      convertRTL();

      convertRunFont();

      convertFontStyle();

      convertVanish();

      convertTextColor();

      convertBackgroundColor();

      handleUnsupportedChildren(docxRunProperties, this.mTonicStyle);
    }

    /**
     * Converts the run properties of a numbering level: font, font style and text color.
     */
    public void convertNumberingLevelRunProperties() throws IOException
    {
      // Numbering levels convert only font family, size, font style and text colour; direction,
      // hidden text and backgrounds are skipped, yet their tags produce no warning.
      Element docxRunProperties = this.mXPathHelper.evaluateElement("w:rPr");
      if (docxRunProperties == null)
        return;

      convertRunFont();

      convertFontStyle();

      convertTextColor();

      handleUnsupportedChildren(docxRunProperties, this.mTonicStyle);
    }

    public static void addDocxDefaults(Element tonicStyle) throws IOException
    {
      // Adds Direction ltr only when the style has no Direction yet.
      XMLManipulator xmlManipulator = new XMLManipulator(tonicStyle);
      if (xmlManipulator.hasChild("Direction") == false)
      {
        xmlManipulator
          .replaceElement("Direction")
          .enterIt()
          .addRawText("ltr");
      }
    }

    private void convertRTL() throws IOException
    {
      Boolean rtl = DocxPropertiesUtils.evaluateBooleanProperty(this.mXPathHelper, "w:rPr/w:rtl");
      if (rtl != null)
      {
        new XMLManipulator(this.mTonicStyle)
          .replaceElement("Direction")
          .enterIt()
          .addRawText(rtl.booleanValue() ? "rtl" : "ltr");
      }
    }

    private void convertRunFont() throws IOException, TonicMigrationException
    {
      // Only an explicit true w:cs counts; false and absent both select w:sz instead of w:szCs.
      boolean isComplexScript = Objects.equals(DocxPropertiesUtils.evaluateBooleanProperty(this.mXPathHelper, "w:rPr/w:cs"), true);

      String fontFamily = evaluateFontFamily("w:rPr/w:rFonts");
      if (fontFamily != null && fontFamily.isEmpty() == false)
      {
        new XMLManipulator(this.mTonicStyle)
          .replaceElement("FontFamily")
          .enterIt()
          .addRawText(fontFamily);
      }

      // Sizes count half-points: 24 gives 12pt, written as "12.00pt".
      double sizePt =
        this.mXPathHelper.evaluateDouble(isComplexScript ? "w:rPr/w:szCs/@w:val" : "w:rPr/w:sz/@w:val")
        * 0.5;
      // isFinite also rejects the NaN that a missing size yields.
      if (Double.isFinite(sizePt))
      {
        new XMLManipulator(this.mTonicStyle)
          .replaceElement("FontSize")
          .enterIt()
          .addRawText(formatPoints(sizePt));
      }
    }

    private String evaluateFontFamily(String xPath) throws IOException
    {
      // Null only when w:rFonts is absent; the result can still be empty when all four attributes
      // are empty, which the caller skips.
      if (this.mXPathHelper.evaluateElement(xPath) == null)
        return null;

      String fontFamilyAscii        = this.mXPathHelper.evaluateString(xPath + "/@w:ascii");
      String fontFamilyHAnsi        = this.mXPathHelper.evaluateString(xPath + "/@w:hAnsi");
      String fontFamilyEastAsia     = this.mXPathHelper.evaluateString(xPath + "/@w:eastAsia");
      String fontFamilyComplexScript= this.mXPathHelper.evaluateString(xPath + "/@w:cs");

      // Priority is ascii, then hAnsi, then eastAsia, then cs; only these four attributes are
      // read.
      String fontFamily
        = !fontFamilyAscii.isEmpty()        ? fontFamilyAscii
        : !fontFamilyHAnsi.isEmpty()        ? fontFamilyHAnsi
        : !fontFamilyEastAsia.isEmpty()     ? fontFamilyEastAsia
        :                                     fontFamilyComplexScript;

      // Log a warning if the font families differ
      if ((fontFamilyHAnsi.isEmpty() == false && Objects.equals(fontFamilyHAnsi, fontFamily) == false)
      ||  (fontFamilyEastAsia.isEmpty() == false && Objects.equals(fontFamilyEastAsia, fontFamily) == false)
      ||  (fontFamilyComplexScript.isEmpty() == false && Objects.equals(fontFamilyComplexScript, fontFamily) == false))
      {
        // Example: an ascii font and a different eastAsia font log this warning, and the ascii
        // value is still used.
        mLog.warn(String.format("Font family mismatch: Ascii = '%s', hAnsi = '%s', eastAsia = '%s', complexScript = '%s'.",
          fontFamilyAscii, fontFamilyHAnsi, fontFamilyEastAsia, fontFamilyComplexScript));
      }

      return fontFamily;
    }

    private void convertVanish() throws IOException
    {
      Boolean isVanish = DocxPropertiesUtils.evaluateBooleanProperty(this.mXPathHelper, "w:rPr/w:vanish");
      // Only true writes Hidden; an explicit false writes nothing.
      if (Objects.equals(isVanish, Boolean.TRUE))
      {
        new XMLManipulator(this.mTonicStyle)
          .replaceElement("Hidden")
          .enterIt()
          .addRawText("true");
      }
    }

    private void convertTextColor() throws IOException
    {
      // Black is passed as fallback; when evaluateColor returns null, no TextColor is written.
      Color textColor = DocxPropertiesUtils.evaluateColor(this.mXPathHelper, "w:rPr/w:color/@w:val", Color.BLACK);
      if (textColor != null)
      {
        new XMLManipulator(this.mTonicStyle)
          .replaceElement("TextColor")
          .enterIt()
          .addRawText(formatColor(textColor));
      }
    }

    private void convertBackgroundColor() throws IOException
    {
      // A highlight wins: when it yields a colour, the shading is not read at all.
      Color highlightColor = DocxPropertiesUtils.evaluateHighlight(this.mXPathHelper, "w:rPr/w:highlight/@w:val");
      if (highlightColor != null)
      {
        new XMLManipulator(this.mTonicStyle)
          .replaceElement("BackgroundColor")
          .enterIt()
          .addRawText(formatColor(highlightColor));
        return;
      }

      convertShading("w:rPr/w:shd");
    }

    private void convertFontStyle() throws TonicMigrationException, IOException
    {
      // The set inherited without this element is compared with the set including it; FontStyle is
      // written only when this element changes something. A run that merely repeats its style's
      // bold writes nothing.
      Set<String> expectedFontStyle = evaluateFontStyle(false);
      Set<String> actualFontStyle = evaluateFontStyle(true);

      // Set equality ignores order, so the same styles reached in another order also count as
      // unchanged.
      if (Objects.equals(expectedFontStyle, actualFontStyle))
        return;

      writeFontStyle(actualFontStyle);
    }

    public void overrideFontStyle(String additionalValue) throws IOException
    {
      // The full resolved set plus one value, written unconditionally; adding a value already
      // present changes nothing.
      Set<String> fontStyle = evaluateFontStyle(true);
      fontStyle.add(additionalValue);
      writeFontStyle(fontStyle);
    }

    private void writeFontStyle(Set<String> fontStyle) throws TonicMigrationException
    {
      XMLManipulator xmlManipulator = new XMLManipulator(this.mTonicStyle)
        .replaceElement("FontStyle")
        .enterIt()
      ;

      // Comma-joined in insertion order, such as "bold,underlined"; an empty set gives empty text.
      xmlManipulator.addRawText(String.join(",", fontStyle));
    }

    private Set<String> evaluateFontStyle(boolean includeThisElement) throws IOException
    {
      // Insertion-ordered set that each visit adds to or removes from, so later chain entries
      // switch inherited styles on or off.
      Set<String> fontStyleSet = new LinkedHashSet<>();

      visitWholeInheritanceChain(xPathHelper ->
      {
        // Identity comparison: only this converter's own helper is skipped, since ancestors and
        // styles are visited through other helper instances.
        if (includeThisElement == false && xPathHelper == this.mXPathHelper)
          return;

        // Complex-script runs read w:bCs and w:iCs instead of w:b and w:i.
        boolean isComplexScript = Objects.equals(DocxPropertiesUtils.evaluateBooleanProperty(xPathHelper, "w:rPr/w:cs"), true);
        Boolean bold = DocxPropertiesUtils.evaluateBooleanProperty(xPathHelper, isComplexScript ? "w:rPr/w:bCs" : "w:rPr/w:b");
        writeBooleanToSet(fontStyleSet, "bold", bold);

        Boolean italics = DocxPropertiesUtils.evaluateBooleanProperty(xPathHelper, isComplexScript ? "w:rPr/w:iCs" : "w:rPr/w:i");
        writeBooleanToSet(fontStyleSet, "italics", italics);

        Boolean strike = DocxPropertiesUtils.evaluateBooleanProperty(xPathHelper, "w:rPr/w:strike");
        Boolean dstrike = DocxPropertiesUtils.evaluateBooleanProperty(xPathHelper, "w:rPr/w:dstrike");
        // True in either strike property adds strikeout; otherwise an explicit false in either
        // removes it; both absent keep the inherited state.
        if (Boolean.TRUE.equals(strike) || Boolean.TRUE.equals(dstrike))
        {
          fontStyleSet.add("strikeout");
        }
        else if (Boolean.FALSE.equals(strike) || Boolean.FALSE.equals(dstrike))
        {
          fontStyleSet.remove("strikeout");
        }

        // <w:u w:val="none"> turns underlining off, any other value turns it on.
        String underline = xPathHelper.evaluateString("w:rPr/w:u/@w:val");
        if (Objects.equals(underline, "none"))
        {
          fontStyleSet.remove("underlined");
        }
        else if (underline.isEmpty() == false)
        {
          fontStyleSet.add("underlined");
        }

        String vertAlign = xPathHelper.evaluateString("w:rPr/w:vertAlign/@w:val");
        if (vertAlign.isEmpty() == false)
        {
          // superscript and subscript exclude each other, baseline clears both, and unknown values
          // change nothing.
          switch (vertAlign)
          {
            case "superscript":
              fontStyleSet.add("superscript");
              fontStyleSet.remove("subscript");
              break;
            case "subscript":
              fontStyleSet.remove("superscript");
              fontStyleSet.add("subscript");
              break;
            case "baseline":
              fontStyleSet.remove("superscript");
              fontStyleSet.remove("subscript");
              break;
          }
        }
      });

      return fontStyleSet;
    }

    private static void writeBooleanToSet(Set<String> fontStyleSet, String key, Boolean value)
    {
      // Null leaves the inherited state untouched.
      if (Boolean.TRUE.equals(value))
        fontStyleSet.add(key);
      else if (Boolean.FALSE.equals(value))
        fontStyleSet.remove(key);
    }

    @Override
    protected void convertChildStyles() throws IOException
    {
      // No child styles of <w:r>
    }

    // -------------------------------------------------------------------------

    public static final class SpanAuxProperties
    {
      public boolean mIsCapitalized = false;
    }

    public SpanAuxProperties calculateAuxProperties() throws IOException
    {
      SpanAuxProperties auxProperties = new SpanAuxProperties();

      // The last w:caps in the chain wins; it stays false when none is found.
      visitWholeInheritanceChain(xPathHelper ->
      {
        Boolean caps = DocxPropertiesUtils.evaluateBooleanProperty(xPathHelper, "w:rPr/w:caps");
        if (caps != null)
        {
          auxProperties.mIsCapitalized = caps.booleanValue();
        }
      });

      return auxProperties;
    }

  }

  // -------------------------------------------------------------
  // -------------------------------------------------------------

  public static final class Table extends PropertiesToStyleConverter
  {
    /**
     * Names of the tblLook switches, carried as invocation flags.
     */
    private static final String FLAG_FIRST_ROW        = "firstRow";
    private static final String FLAG_FIRST_COLUMN     = "firstColumn";
    private static final String FLAG_NO_HORIZONTAL_BAND = "noHBand";
    private static final String FLAG_NO_VERTICAL_BAND = "noVBand";

    private static final Set<String> SUPPORTED_TABLE_PROPERTIES =
      new LinkedHashSet<>(Arrays.asList(
        "w:tblLook",
        "w:tblStyle",
        "w:basedOn",
        "w:bidiVisual",
        "w:shd",
        "w:tblBorders",
        "w:tblCellMar"
      ));

    public Table(Element docxParent, Element tonicStyle, Set<String> invocationFlags, DocxStyleContext context)
    {
      super(docxParent, tonicStyle, invocationFlags, context, null, SUPPORTED_TABLE_PROPERTIES);
    }

    @Override
    protected void convertStyleInvocation() throws IOException
    {
      Set<String> invocationFlags = new LinkedHashSet<>();
      // Each of the four tblLook attributes is checked on its own, and each one that parses as
      // true adds its flag.
      if (OpenXMLUtils.parseBoolean(this.mXPathHelper.evaluateString("w:tblPr/w:tblLook/@w:firstRow")))
      {
        invocationFlags.add(FLAG_FIRST_ROW);
      }
      if (OpenXMLUtils.parseBoolean(this.mXPathHelper.evaluateString("w:tblPr/w:tblLook/@w:firstColumn")))
      {
        invocationFlags.add(FLAG_FIRST_COLUMN);
      }
      if (OpenXMLUtils.parseBoolean(this.mXPathHelper.evaluateString("w:tblPr/w:tblLook/@w:noHBand")))
      {
        invocationFlags.add(FLAG_NO_HORIZONTAL_BAND);
      }
      if (OpenXMLUtils.parseBoolean(this.mXPathHelper.evaluateString("w:tblPr/w:tblLook/@w:noVBand")))
      {
        invocationFlags.add(FLAG_NO_VERTICAL_BAND);
      }
      // The flags go along with every style id reported and into the tonic parent name.
      doConvertStyleInvocation(invocationFlags);
    }

    @Override
    protected String getStyleReference()
    {
      return this.mXPathHelper.evaluateString("w:tblPr/w:tblStyle/@w:val");
    }


    @Override
    protected void convertProperties() throws IOException
    {
      if (this.mDocxStyleLike == null)
        return;

      Element docxTableProperties = new XPathHelper(this.mDocxStyleLike, DocxNamespaceContext.INSTANCE).evaluateElement("w:tblPr");
      if (docxTableProperties == null)
        return;

      convertBidiVisual();

      convertShading("w:tblPr/w:shd");

      // Table borders go into the nested cell style, while their w:space padding goes into the
      // table style itself.
      convertTableBorderAsCellBorder();

      convertBorderPadding("w:tblPr/w:tblBorders", this.mTonicStyle);

      convertTableCellMargin();

      handleUnsupportedChildren(docxTableProperties, this.mTonicStyle);
    }

    private void convertTableBorderAsCellBorder() throws IOException
    {
      // RowStyle and CellStyle are created if missing so that Border can be placed inside them.
      Element tonicCellStyle = new XMLManipulator(this.mTonicStyle)
        .addElementIfMissing("RowStyle")
        .enterIt()
          .addElementIfMissing("CellStyle")
          .enterIt()
          .getAs(Element.class);

      convertBorder("w:tblPr/w:tblBorders", tonicCellStyle);

      // The row style is read before any removal, because a removed DOM node no longer has a
      // parent.
      Element tonicRowStyle = (Element) tonicCellStyle.getParentNode();
      // The cell style is handled first, so the row style is checked after its only child may have
      // gone.
      XMLUtils.removeIfEmpty(tonicCellStyle);
      XMLUtils.removeIfEmpty(tonicRowStyle);
    }

    public static void addDocxDefaults(Element tonicStyle) throws IOException
    {
      XMLManipulator xmlManipulator = new XMLManipulator(tonicStyle);
      if (xmlManipulator.hasChild("Direction") == false)
      {
        xmlManipulator
          .addElement("Direction")
          .enterIt()
          .addRawText("ltr")
          .leave()
        ;
      }

      // Cell padding defaults to 0pt on each side not already set, and cell paragraphs get
      // SpaceAfter 0pt with resolution overwrite when they have none.
      xmlManipulator
        .addElementIfMissing("RowStyle")
        .enterIt()
          .addElementIfMissing("CellStyle")
          .enterIt()
          .addElementIfMissing("Padding")
          .enterIt()
            .setAttributeIfMissing("left"  , "0pt")
            .setAttributeIfMissing("right" , "0pt")
            .setAttributeIfMissing("top"   , "0pt")
            .setAttributeIfMissing("bottom", "0pt")
            .leave()
          .addElementIfMissing("ContainerStyle")
          .enterIt()
            .addElementIfMissing("ParStyle")
            .enterIt();
      if (xmlManipulator.hasChild("SpaceAfter") == false)
      {
        xmlManipulator
          .addElement("SpaceAfter")
          .enterIt()
          .setAttributeIfMissing("resolution", "overwrite")
          .addRawText("0pt")
        ;
      }
    }

    // -------------------------------------------------------------------------

    private void convertBidiVisual() throws IOException
    {
      // bidiVisual true gives rtl and an explicit false gives ltr; an absent property writes
      // nothing.
      Boolean bidiVisual = DocxPropertiesUtils.evaluateBooleanProperty(this.mXPathHelper, "w:tblPr/w:bidiVisual");
      if (bidiVisual != null)
      {
        new XMLManipulator(this.mTonicStyle)
          .replaceElement("Direction")
          .enterIt()
          .addRawText(bidiVisual.booleanValue() ? "rtl" : "ltr");
      }
    }

    // -------------------------------------------------------------------------

    private void convertTableCellMargin() throws IOException
    {
      if (this.mXPathHelper.evaluateElement("w:tblPr/w:tblCellMar") == null)
        return;

      // Padding is replaced under RowStyle/CellStyle; sides missing in w:tblCellMar are not
      // written.
      Element tonicPadding = new XMLManipulator(this.mTonicStyle)
        .addElementIfMissing("RowStyle")
        .enterIt()
          .addElementIfMissing("CellStyle")
          .enterIt()
          .replaceElement("Padding")
          .enterIt()
        .getAs(Element.class);

      convertTableCellMarginSide("w:tblPr/w:tblCellMar/w:top"     , tonicPadding, "top"    );
      convertTableCellMarginSide("w:tblPr/w:tblCellMar/w:bottom"  , tonicPadding, "bottom" );
      convertTableCellMarginSide("w:tblPr/w:tblCellMar/w:left"    , tonicPadding, "left"   );
      convertTableCellMarginSide("w:tblPr/w:tblCellMar/w:right"   , tonicPadding, "right"  );
    }

    private void convertTableCellMarginSide(String xPath, Element tonicPadding, String sideAttrName) throws IOException
    {
      if (this.mXPathHelper.evaluateElement(xPath) == null)
        return;

      // The width and its unit type are converted by DocxPropertiesUtils.evaluateTableWidthPt; a
      // NaN result writes nothing.
      double marginPt = DocxPropertiesUtils.evaluateTableWidthPt(this.mXPathHelper, xPath);
      if (Double.isNaN(marginPt) == false)
      {
        tonicPadding.setAttribute(sideAttrName, UnitUtils.formatPt(marginPt));
      }
    }

    // -------------------------------------------------------------------------

    @Override
    protected void convertChildStyles() throws IOException
    {
      // The base RowStyle without an index receives this element's w:trPr, w:tcPr, w:pPr and w:rPr
      // through Row, Cell, Par and Span.
      Element tonicRowStyle = makeStyleElementIfMissing(this.mTonicStyle, "RowStyle", null);
      new Row(this.mDocxStyleLike, tonicRowStyle, this.mContext).convertInclChildStyles();
      XMLUtils.removeIfEmpty(tonicRowStyle);

      // Runs after the base row style, so conditional columns find and reuse a RowStyle without an
      // index when one is left.
      convertTableConditionalFormatting();
    }

    private void convertTableConditionalFormatting() throws IOException
    {
      // First-row formatting applies only if the invocation asked for it and the style defines it;
      // this also shifts the band parity below.
      boolean hasFirstRow    = this.mInvocationFlags.contains(FLAG_FIRST_ROW)
                            && (this.mXPathHelper.evaluateElement("w:tblStylePr[@w:type='firstRow']") != null);
      boolean hasFirstColumn = this.mInvocationFlags.contains(FLAG_FIRST_COLUMN)
                            && this.mXPathHelper.evaluateElement("w:tblStylePr[@w:type='firstCol']") != null;

      boolean isTableLookNoHBand = this.mInvocationFlags.contains(FLAG_NO_HORIZONTAL_BAND);
      boolean isTableLookNoVBand = this.mInvocationFlags.contains(FLAG_NO_VERTICAL_BAND);

      // Conditional parts are processed in document order.
      List<Element> docxTblStylePrElements = this.mXPathHelper.evaluateListOfElements("w:tblStylePr");

      for (Element docxStyleLike : docxTblStylePrElements)
      {
        String type = docxStyleLike.getAttribute("w:type");

        switch (type)
        {
          case "wholeTable":
            // wholeTable is converted by a nested Table without flags, straight into this table
            // style.
            convertConditionalFormattingWholeTable(docxStyleLike);
            break;
          case "firstRow":
            if (hasFirstRow == false)
              break;

            // Index "0" is used for the first-row style.
            convertConditionalFormattingRow(docxStyleLike, "0");
            break;

          case "firstCol":
            if (hasFirstColumn == false)
              break;

            convertConditionalFormattingCol(docxStyleLike, "0");
            break;

          case "band1Horz":
          case "band2Horz":
          {
            if (isTableLookNoHBand)
              break;

            // Example: with a first row, band1Horz gives true XOR true = false, so "even"; without
            // a first row it gives "odd". band2Horz gives the opposite in each case.
            String tonicRowIndex = Objects.equals(type, "band1Horz") ^ hasFirstRow ? "odd" : "even";
            convertConditionalFormattingRow(docxStyleLike, tonicRowIndex);
            break;
          }

          case "band1Vert":
          case "band2Vert":
          {
            if (isTableLookNoVBand)
              break;

            // Same parity rule as rows, shifted by the first column.
            String tonicColIndex = Objects.equals(type, "band1Vert") ^ hasFirstColumn ? "odd" : "even";
            convertConditionalFormattingCol(docxStyleLike, tonicColIndex);
            break;
          }

          case "lastRow":
          case "nwCell":
          case "neCell":
          case "swCell":
          case "seCell":
          case "lastCol":
          default:
            // Unsupported types, whether listed here or unknown, only get a comment.
            addCommentConditionalFormattingNotSupported(type);
            break;
        }
      }
    }

    private void convertConditionalFormattingWholeTable(Element docxStyleLike) throws IOException
    {
      // The part converts with its own child styles into this table style, so it writes into the
      // same elements as the base style.
      new Table(docxStyleLike, this.mTonicStyle, Collections.emptySet(), this.mContext).convertInclChildStyles();
    }

    private void convertConditionalFormattingRow(Element docxStyleLike, String tonicRowIndex) throws IOException
    {
      Element tonicRowStyle = makeStyleElementIfMissing(this.mTonicStyle, "RowStyle", tonicRowIndex);
      new Row(docxStyleLike, tonicRowStyle, this.mContext).convertInclChildStyles();
      XMLUtils.removeIfEmpty(tonicRowStyle);
    }

    private void convertConditionalFormattingCol(Element docxStyleLike, String tonicColIndex) throws IOException
    {
      // Column formatting lives in a CellStyle carrying the column index, inside the base
      // RowStyle.
      Element tonicRowStyle = makeStyleElementIfMissing(this.mTonicStyle, "RowStyle", null);
      Element tonicCellStyle = makeStyleElementIfMissing(tonicRowStyle, "CellStyle", tonicColIndex);
      new Cell(docxStyleLike, tonicCellStyle, this.mContext).convertInclChildStyles();
      XMLUtils.removeIfEmpty(tonicCellStyle);
      XMLUtils.removeIfEmpty(tonicRowStyle);
    }

    private void addCommentConditionalFormattingNotSupported(String type)
    {
      if ((this.mContext.mFlags & 2) == 0)
      {
        new XMLManipulator(this.mTonicStyle)
          .addComment(String.format("Conditional table formatting of type '%s' not supported.", type));
      }
    }
  }

  public static final class Row extends PropertiesToStyleConverter
  {
    private static final Set<String> SUPPORTED_ROW_PROPERTIES =
      new LinkedHashSet<>(Arrays.asList(
        "w:trHeight"
      ));

    public Row(Element docxParent, Element tonicStyle, DocxStyleContext context)
    {
      super(docxParent, tonicStyle, Collections.emptySet(),
            context, null, SUPPORTED_ROW_PROPERTIES);
    }

    @Override
    protected String getStyleReference()
    {
      // Rows have no style reference of their own; they inherit only through enclosing elements.
      return null;
    }

    @Override
    protected void convertProperties() throws IOException
    {
      if (this.mDocxStyleLike == null)
        return;

      Element docxRowProperties = new XPathHelper(this.mDocxStyleLike, DocxNamespaceContext.INSTANCE).evaluateElement("w:trPr");
      if (docxRowProperties == null)
        return;

      convertRowHeight();

      handleUnsupportedChildren(docxRowProperties, this.mTonicStyle);
    }

    private void convertRowHeight() throws IOException
    {
      // Example: w:trHeight="400" gives 20pt, written as Height of the cell ContainerStyle
      // together with VerticalOverflow grow.
      double height = this.mXPathHelper.evaluateDouble("w:trPr/w:trHeight/@w:val") * 0.05;
      if (Double.isNaN(height) == false)
      {
        new XMLManipulator(this.mTonicStyle)
          .addElementIfMissing("CellStyle")
          .enterIt()
            .addElementIfMissing("ContainerStyle")
            .enterIt()
            .replaceElement("Height")
            .enterIt()
            .addRawText(UnitUtils.formatPt(height))
            .leave()
          .replaceElement("VerticalOverflow")
          .enterIt()
          .addRawText("grow");
      }
    }

    @Override
    protected void convertChildStyles() throws IOException
    {
      // The row element's cell properties go into a CellStyle without an index, which is then
      // handed to removeIfEmpty.
      Element tonicCellStyle = makeStyleElementIfMissing(this.mTonicStyle, "CellStyle", null);
      new Cell(this.mDocxStyleLike, tonicCellStyle, this.mContext).convertInclChildStyles();
      XMLUtils.removeIfEmpty(tonicCellStyle);
    }
  }

  public static final class Cell extends PropertiesToStyleConverter
  {
    private static final Set<String> SUPPORTED_CELL_PROPERTIES =
      new LinkedHashSet<>(Arrays.asList(
        "w:gridSpan",
        "w:vMerge",
        "w:shd",
        "w:tcBorders"
      ));

    public Cell(Element docxParent, Element tonicCellStyle, DocxStyleContext context)
    {
      super(docxParent, tonicCellStyle, Collections.emptySet(), context,
            null, SUPPORTED_CELL_PROPERTIES);
    }

    @Override
    protected String getStyleReference()
    {
      // Cells have no style reference of their own; they inherit only through enclosing elements.
      return null;
    }

    @Override
    protected void convertProperties() throws IOException
    {
      if (this.mDocxStyleLike == null)
        return;

      Element docxCellProperties = new XPathHelper(this.mDocxStyleLike, DocxNamespaceContext.INSTANCE).evaluateElement("w:tcPr");
      if (docxCellProperties == null)
        return;

      convertShading("w:tcPr/w:shd");

      // Borders go on the cell style, while their w:space padding goes into ContainerStyle,
      // created for this and handed to removeIfEmpty afterwards.
      convertBorder("w:tcPr/w:tcBorders", this.mTonicStyle);

      Element tonicContainerStyle = new XMLManipulator(this.mTonicStyle)
        .addElementIfMissing("ContainerStyle")
        .enterIt()
          .getAs(Element.class);

      convertBorderPadding("w:tcPr/w:tcBorders", tonicContainerStyle);

      XMLUtils.removeIfEmpty(tonicContainerStyle);

      handleUnsupportedChildren(docxCellProperties, this.mTonicStyle);
    }

    @Override
    protected void convertChildStyles() throws IOException
    {
      // Cell paragraph and run properties nest into ContainerStyle and then ParStyle, both without
      // an index.
      Element tonicContainerStyle = makeStyleElementIfMissing(this.mTonicStyle, "ContainerStyle", null);
      Element tonicParStyle = makeStyleElementIfMissing(tonicContainerStyle, "ParStyle", null);
      new Par(this.mDocxStyleLike, tonicParStyle, this.mContext).convertInclChildStyles();
      XMLUtils.removeIfEmpty(tonicParStyle);
      XMLUtils.removeIfEmpty(tonicContainerStyle);
    }
  }

  // -------------------------------------------------------------

  private interface InheritanceVisitor
  {
    /**
     * Called once per chain entry; it may throw IOException, so lambdas can call the XPath helpers
     * directly.
     */
    void accept(XPathHelper xPathHelper) throws IOException;
  }
}
