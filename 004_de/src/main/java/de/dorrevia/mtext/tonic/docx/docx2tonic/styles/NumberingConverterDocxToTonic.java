package de.dorrevia.mtext.tonic.docx.docx2tonic.styles;

import de.dorrevia.mtext.tonic.docx.utils.DocxNamespaceContext;
import de.dorrevia.mtext.tonic.docx.utils.OpenXMLUtils;
import de.dorrevia.mtext.tonic.migration.utils.TonicDOMHelper;
import de.dorrevia.mtext.tonic.migration.utils.XMLManipulator;
import de.dorrevia.mtext.tonic.migration.utils.XPathHelper;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * XWPFNumbering doesn't provide all required information. We read the numbering and levels by ourselves via DOM.
 * <h2>Implementation Notes</h2>
 * DOCX numbering and Tonic numbering differ a lot (DOCX numbering is very messy.......). Tonic numbering styles (like paragraph styles)
 * must always be wrapped into a containing element (e.g. {@link MContainerMainText}. It is not allowed, that the same numbering style is
 * used in different containers within the same MText document. Since numbering styles in DOCX are defined <em>globally</em>, we
 * <em>obviously</em> need to rips that apart.
 */
public class NumberingConverterDocxToTonic {

  private final XWPFDocument mXWPFDocument;

  private final DocxStyleContext mStyleContext;

  private final Document mDocxNumberingDocument;

  /**
   * Filled once per abstract numbering. Copied, not shared, when a concrete numbering is built
   * from it.
   */
  private Map<String /*tonic abstract numbering id*/, Map<Integer /*level index*/, LevelAuxProperties>> mAbstractNumberingsAuxProperties = new LinkedHashMap<>();

  /**
   * An entry here means the numbering was already emitted in some container. This is how use
   * across containers is detected.
   */
  private Map<String /*tonic numbering id*/, Map<Integer /*level index*/, LevelAuxProperties>> mAuxNumberingsProperties = new LinkedHashMap<>();

  /**
   * A numStyleLink pairs with the abstract numbering whose styleLink carries the same value. The
   * two maps together resolve one to the other.
   */
  private Map<String /*docx abstract numbering id*/, String /*docx numbering link id*/> mDocxAbstractNumberingIdToLink = new LinkedHashMap<>();

  private Map<String /*docx abstract numbering link id*/, String /*docx abstract numbering id*/> mDocxAbstractNumberingLinkToId = new LinkedHashMap<>();

  public NumberingConverterDocxToTonic(XWPFDocument xwpfDocument, DocxStyleContext styleContext) throws IOException {
    mXWPFDocument = xwpfDocument;
    mStyleContext = styleContext;

    var xwpfNumbering = mXWPFDocument.getNumbering();
    // Without a numbering part the DOM stays null and convertAbstractNumberings does nothing.
    mDocxNumberingDocument = xwpfNumbering != null ? OpenXMLUtils.parseDOM(xwpfNumbering.getPackagePart()) : null;
  }

  public void convertAbstractNumberings(Element tonicStyleWrapper) throws IOException {
    if (mDocxNumberingDocument == null) {
      return;
    }
    var xPathHelper = new XPathHelper(mDocxNumberingDocument, DocxNamespaceContext.INSTANCE);
    var abstractNumberings = xPathHelper.evaluateListOfElements("//w:abstractNum");
    for (var abstractNumbering : abstractNumberings) {
      convertAbstractNumbering(abstractNumbering, tonicStyleWrapper);
    }
  }

  /**
   * FIXME: No support for hybrid styles yet!
   */
  private void convertAbstractNumbering(Element abstractNumbering, Element tonicStyleWrapper) throws IOException {
    var xPathHelper = new XPathHelper(abstractNumbering, DocxNamespaceContext.INSTANCE);
    String docxAbstractNumberingId = xPathHelper.evaluateString("@w:abstractNumId");

    // Link-only abstract numberings get no NumberingStyle. They are resolved to their target in
    // convertNumbering, so the links must be parsed before any numbering is converted.
    if (parseAbstractNumberingLinks(xPathHelper, docxAbstractNumberingId)) {
      return;
    }

    String tonicAbstractNumberingId = convertAbstractNumberingId(docxAbstractNumberingId);
    var tonicNumberingStyle = new XMLManipulator(tonicStyleWrapper)
        .addElement("NumberingStyle")
        .enterIt()
        .setAttribute("name", tonicAbstractNumberingId)
        .getAs(Element.class);
    var tonicLevels = new XMLManipulator(tonicNumberingStyle)
        .addElement("Levels")
        .enterIt()
        .getAs(Element.class);
    var docxLevels = xPathHelper.evaluateListOfElements("w:lvl");
    // computeIfAbsent means a repeated abstract id adds its levels to the existing map.
    var auxAbstractNumberingProperties = mAbstractNumberingsAuxProperties.computeIfAbsent(
        tonicAbstractNumberingId,
        id -> new LinkedHashMap<>()
    );
    for (var docxLevel : docxLevels) {
      convertLevel(docxLevel, tonicLevels, auxAbstractNumberingProperties);
    }
  }

  /**
   * @return True, if &lt;w:numStyleLink> exists, i.e. the abstract numbering only links to another one; otherwise false.
   * A &lt;w:styleLink> is recorded as link target.
   */
  private boolean parseAbstractNumberingLinks(XPathHelper xPathHelper, String docxAbstractNumberingId) {
    // numStyleLink is checked first, so an element carrying both kinds of link counts only as a
    // link.
    String numStyleLinkRef = xPathHelper.evaluateString("w:numStyleLink/@w:val");
    if (!numStyleLinkRef.isEmpty()) {
      mDocxAbstractNumberingIdToLink.put(docxAbstractNumberingId, numStyleLinkRef);
      return true;
    }
    String numStyleLink = xPathHelper.evaluateString("w:styleLink/@w:val");
    if (!numStyleLink.isEmpty()) {
      mDocxAbstractNumberingLinkToId.put(numStyleLink, docxAbstractNumberingId);
    }
    return false;
  }

  /**
   * Creates a new numbering reference for the given paragraph.
   */
  public LevelAuxProperties convertNumberingAndReference(Element tonicPar, String docxNumberingId, int docxNumberingLevel) throws IOException {
    if (docxNumberingId == null) {
      return null;
    }
    int tonicLevelIndex = convertLevelIndex(docxNumberingLevel);
    // The reference is written before the id is validated. An invalid id therefore still leaves a
    // NumberingRef, followed by an error comment.
    new XMLManipulator(tonicPar).addElement("NumberingRef").makeItFirstChild().enterIt()
        .setAttribute("numberingId", convertNumberingId(docxNumberingId))
        .setAttribute("level", Integer.toString(tonicLevelIndex));

    var xPathHelper = new XPathHelper(mDocxNumberingDocument, DocxNamespaceContext.INSTANCE);
    Element docxNum = xPathHelper.evaluateElement(String.format("//w:num[@w:numId='%s']", docxNumberingId));
    if (docxNum == null) {
      new XMLManipulator(tonicPar).addComment("Error: Invalid numbering id: " + docxNumberingId);
      return null;
    }
    var auxNumberingProperties = convertNumbering(docxNum, tonicPar);
    // Null if the numbering defines no level at this index.
    return auxNumberingProperties.get(tonicLevelIndex);
  }

  /**
   * Creates a new numbering for the given paragraph. If there is an XWPFNumbering instance, convert it and allocate it if needed.
   *
   * @param docxNum Docx numbering instance to be converted.
   * @param tonicPar A tonic paragraph, which is the origin for searching the correct insertion container.
   */
  private Map<Integer, LevelAuxProperties> convertNumbering(Element docxNum, Element tonicPar) throws IOException {
    // docx
    var xPathHelper = new XPathHelper(docxNum, DocxNamespaceContext.INSTANCE);
    String docxNumberingId = xPathHelper.evaluateString("@w:numId");

    // tonic
    String tonicNumberingId = convertNumberingId(docxNumberingId);
    // Climbs to the outermost container element. The numbering is placed there so that all
    // paragraphs in that container share one definition.
    XMLManipulator xmlManipulator = new XMLManipulator(tonicPar).moveToAncestor(TonicDOMHelper.CONTAINER_ELEMENTS);
    while(xmlManipulator.hasAncestor(TonicDOMHelper.CONTAINER_ELEMENTS)) {
      xmlManipulator.moveToAncestor(TonicDOMHelper.CONTAINER_ELEMENTS);
    }

    Predicate<Element> isThisNumberingPredicate = element -> Objects.equals(element.getTagName(), "Numbering") &&
        Objects.equals(element.getAttribute("id"), tonicNumberingId);
    Map<Integer /*level index*/, LevelAuxProperties> numberingAuxProperties = mAuxNumberingsProperties.get(tonicNumberingId);
    // Already emitted in this container: reuse the cached properties and add no second element.
    if (xmlManipulator.hasChild(isThisNumberingPredicate)) {
      return numberingAuxProperties;
    }

    xmlManipulator.addElement("Numbering").makeItFirstChild().enterIt().setAttribute("id", tonicNumberingId);
    // Cached properties mean this id was emitted in another container. Each container gets its own
    // copy, and this comment marks the duplicate.
    if (numberingAuxProperties != null) {
      xmlManipulator.addComment(String.format("Warning: Numbering %s used in more than one container.", tonicNumberingId));
    }

    var tonicNumberingStyle = xmlManipulator.addElement("Style").enterIt().getAs(Element.class);

    String docxAbstractNumberingId = xPathHelper.evaluateString("w:abstractNumId/@w:val");
    // The link must be resolved before the id is converted. A linking abstract numbering has no
    // NumberingStyle that could serve as parentName.
    docxAbstractNumberingId = resolveAbstractNumberingLinks(docxAbstractNumberingId);
    String tonicAbstractNumberingId = convertAbstractNumberingId(docxAbstractNumberingId);
    // An empty abstract id produces no parentName.
    if (!tonicAbstractNumberingId.isEmpty()) {
      new XMLManipulator(tonicNumberingStyle).setAttribute("parentName", tonicAbstractNumberingId);
    }

    List<Element> docxLvlOverrides = xPathHelper.evaluateListOfElements("w:lvlOverride");
    numberingAuxProperties = mAbstractNumberingsAuxProperties.get(tonicAbstractNumberingId);
    // This is a copy, so the overrides below change only this numbering and not the abstract
    // numbering's shared level map.
    numberingAuxProperties = numberingAuxProperties != null ? new LinkedHashMap<>(numberingAuxProperties) : new LinkedHashMap<>();
    if (!docxLvlOverrides.isEmpty()) {
      Element tonicLevels = new XMLManipulator(tonicNumberingStyle).addElement("Levels").enterIt().getAs(Element.class);
      for (var docxLvlOverride : docxLvlOverrides) {
        convertLevelOverride(docxLvlOverride, tonicLevels, numberingAuxProperties);
      }
    }
    // Stored after the overrides are applied, so later calls for other containers see the final
    // properties.
    mAuxNumberingsProperties.put(tonicNumberingId, numberingAuxProperties);
    return numberingAuxProperties;
  }

  /**
   * Follows one hop only. A missing target keeps the original id.
   */
  private String resolveAbstractNumberingLinks(String docxAbstractNumberingId) {
    String abstractNumberingLink = mDocxAbstractNumberingIdToLink.get(docxAbstractNumberingId);
    if (abstractNumberingLink == null) {
      // Not a link
      return docxAbstractNumberingId;
    }
    String targetAbstractNumberingId = mDocxAbstractNumberingLinkToId.get(abstractNumberingLink);
    if (targetAbstractNumberingId == null) {
      // broken link id
      return docxAbstractNumberingId;
    }
    return targetAbstractNumberingId;
  }

  private void convertLevelOverride(Element docxLvlOverride, Element tonicLevels, Map<Integer, LevelAuxProperties> auxNumberingProperties) throws IOException {
    var xPathHelper = new XPathHelper(docxLvlOverride, DocxNamespaceContext.INSTANCE);
    Element docxLevel = xPathHelper.evaluateElement("w:lvl");
    // An override without a w:lvl child writes no level.
    if (docxLevel != null) {
      convertLevel(docxLevel, tonicLevels, auxNumberingProperties);
    }
  }

  private void convertLevel(Element docxLevel, Element tonicLevels, Map<Integer, LevelAuxProperties> auxNumberingProperties) throws IOException {
    LevelAuxProperties auxLevelProperties = new LevelAuxProperties();

    var xPathHelper = new XPathHelper(docxLevel, DocxNamespaceContext.INSTANCE);
    int docxLevelIndex = xPathHelper.evaluateInt("@w:ilvl");
    int tonicLevelIndex = convertLevelIndex(docxLevelIndex);
    // Twentieths of a point: left 720 gives 36pt. firstLine minus hanging with hanging 360 and no
    // firstLine gives -18pt.
    double indentPt = xPathHelper.evaluateInt("w:pPr/w:ind/@w:left") * 0.05;
    double indentFirstLinePt = xPathHelper.evaluateInt("w:pPr/w:ind/@w:firstLine") * 0.05 -
        xPathHelper.evaluateInt("w:pPr/w:ind/@w:hanging") * 0.05;
    auxLevelProperties.mIndentPt = indentPt;
    auxLevelProperties.mIndentFirstLinePt = indentFirstLinePt;

    String docxNumberFormat = xPathHelper.evaluateString("w:numFmt/@w:val");
    boolean isBulletList = Objects.equals(docxNumberFormat, "bullet");
    // Every format except "bullet" and "none" counts as numbered. Unknown formats become arabic
    // numerals.
    boolean isNumberedList = !isBulletList && !Objects.equals(docxNumberFormat, "none");
    String docxLevelText = xPathHelper.evaluateString("w:lvlText/@w:val");
    var xmlManipulator = new XMLManipulator(tonicLevels)
        .addElement("Level").enterIt()
        .setAttribute("number", Integer.toString(tonicLevelIndex))
        .setAttribute("firstLineIndent", String.format(Locale.ROOT, "%.2fpt", indentFirstLinePt))
        .setAttribute("indent", String.format(Locale.ROOT, "%.2fpt", indentPt));
    boolean needsFont = false;
    if (isBulletList) {
      var bulletSymbol = convertBulletSymbol(docxLevelText);
      // Known bullet characters become a named Symbol. Other texts stay a pattern and need the
      // level's font to render.
      if (bulletSymbol != null) {
        xmlManipulator.addElement("Symbol").enterIt().addRawText(bulletSymbol).leave();
      } else {
        needsFont = true;
        xmlManipulator.addElement("Text").enterIt().setAttribute("pattern", docxLevelText).leave();
      }
    } else if (isNumberedList) {
      needsFont = true;
      int startValue = xPathHelper.evaluateInt("w:start/@w:val", 1); // TODO: Use getter methods from XWPFNumbering
      var tonicNumberFormat = convertNumberFormat(docxNumberFormat);
      xmlManipulator
          .addElement("Text").enterIt()
          .setAttribute("startValue", Integer.toString(startValue))
          .setAttribute("restartValue", "-1") // Always restart way when backtracking or jumping. Otherwise numbering becomes erratic (C)
          .setAttribute("format", tonicNumberFormat)
          .setAttribute("pattern", docxLevelText)
          .leave();
    }
    // Made relative to the indent: a tab at 1080 with left 720 gives 54 - 36 = 18pt. A NaN result
    // means no Tab element is written.
    double tabPosPt = xPathHelper.evaluateDouble("w:pPr/w:tabs/w:tab/@w:pos") * 0.05 - indentPt;
    if (!Double.isNaN(tabPosPt)) {
      xmlManipulator.addElement("Tab").enterIt()
          .setAttribute("position", String.format(Locale.ROOT, "%.2fpt", tabPosPt))
          .setAttribute("tabType", "left") // FIXME: Check, if left is valid in docx!
          .setAttribute("underlineStyle", "default")
          .leave();
    }
    // Symbol bullets and "none" levels carry no run font.
    if (needsFont) {
      new PropertiesToStyleConverter.Span(docxLevel, xmlManipulator.getAs(Element.class), mStyleContext).convertNumberingLevelRunProperties();
    }

    // Keyed by the Tonic index. An override for the same index replaces the copied abstract level.
    auxNumberingProperties.put(tonicLevelIndex, auxLevelProperties);
  }

  /**
   * Null means unmapped, and the caller then writes the level text as a pattern.
   */
  private static String convertBulletSymbol(String docxLevelText) {
    switch (docxLevelText) {
      case "\u25e6": /* White Bullet = unicode shit = symbol font Wingdings */

        /* SCENARIO:
        <w:lvlJc w:val="left"/><w:lvlText w:val="o"/>
        <w:lvlJc w:val="left"/><w:lvlText w:val="◦"/>
         */
      case "o":
        return "circle"; // TODO: Find a symbol to draw the white bullet
      case "\u25aa": /** Square bullet in modern font is actually the keycap emoji. Yuk!. */

        /* SCENARIO:
          <w:lvlJc w:val="left"/><w:lvlText w:val="▪"/>
         */
      case "\uf0a7": /* Black Square = unicode shit = symbol font Wingdings */

        /* SCENARIO:
          <w:lvlJc w:val="left"/><w:lvlText w:val=""/>
         */
        return "square"; // TODO: Find a symbol to draw the square bullet
      case "\uf0b7": /* Bullet-Dot = symbol font Wingdings */

        /* SCENARIO:
          <w:lvlJc w:val="left"/><w:lvlText w:val=""/>
         */
        return "bullet";
      default:
        return null;
    }
  }

  /**
   * Both Roman cases map to one format, so upper and lower case is lost. "none" is not reached
   * from convertLevel, which excludes it before calling.
   */
  private static String convertNumberFormat(String docxNumberFormat) {
    switch (docxNumberFormat) {
      case "lowerRoman":
      case "upperRoman": {
        return "roman_numerals";
      }

      case "lowerLetter": {
        return "latin_alphabet_lower";
      }

      case "upperLetter": {
        return "latin_alphabet_upper";
      }

      case "none":
        return null;

      case "decimal":
      default: {
        return "arabic_numerals";
      }
    }
  }

  public static String convertNumberingId(String docxNumberingId) {
    return "Numbering_" + docxNumberingId;
  }

  /**
   * An empty id stays empty so that callers can test for "no abstract numbering".
   */
  public static String convertAbstractNumberingId(String docxAbstractNumberingId) {
    if (docxAbstractNumberingId.isEmpty()) {
      return "";
    }
    return "AbstractNumbering_" + docxAbstractNumberingId;
  }

  /**
   * Example: docx ilvl 0 becomes Tonic level 1.
   */
  public static int convertLevelIndex(int docxLevelIndex) {
    return docxLevelIndex + 1; // TONIC: line 0 defines body text indent. docx: line -1 defines body text indent.
  }

  public static final class LevelAuxProperties {

    /**
     * NaN means the level did not set this value.
     */
    public double mIndentPt = Double.NaN;

    public double mIndentFirstLinePt = Double.NaN;
  }
}
