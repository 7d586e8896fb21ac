package de.dorrevia.tools.xml.config.ui.wizards;

import de.dorrevia.mtext.util.dom.DOMUtils;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.namespace.QName;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Class providing several methods to analyze, modify or create a DOM structure representing
 * <code>afpfonts.xml</code> configuration file of Apache FOP. <br>
 * Has also constants for specific values used in XML files.
 *
 */
public class AFPFontsConfigHelper {

  // Element Names
  /** font-set element name.*/
  protected static final String FONT_SET_ELEMENT = "font-set";
  /** font element name.*/
  protected static final String FONT_ELEMENT = "font";
  /** font-base element name.*/
  protected static final String FONT_BASE_ELEMENT = "font-base";
  /** afp-font element name.*/
  protected static final String AFP_FONT_ELEMENT = "afp-font";
  /** font-triplet element name.*/
  protected static final String FONT_TRIPLET_ELEMENT = "font-triplet";
  /** afp-raster-font element name.*/
  protected static final String AFP_RASTER_FONT_ELEMENT = "afp-raster-font";
  /** afp-outline-font element name.*/
  protected static final String AFP_OUTLINE_FONT_ELEMENT = "afp-outline-font";
  /** font-name-alias element name.*/
  protected static final String FONT_NAME_ALIAS_ELEMENT = "font-name-alias";
  // Attribute Names
  /** name attribute name.*/
  protected static final String NAME_ATTRIBUTE = "name";
  /** codepage attribute name.*/
  protected static final String CODEPAGE_ATTRIBUTE = "codepage";
  /** encoding attribute name.*/
  protected static final String ENCODING_ATTRIBUTE = "encoding";
  /** size attribute name.*/
  protected static final String SIZE_ATTRIBUTE = "size";
  /** characterset attribute name.*/
  protected static final String CHARACTER_SET_ATTRIBUTE = "characterset";
  /** weight attribute name.*/
  protected static final String WEIGHT_ATTRIBUTE = "weight";
  /** style attribute name.*/
  protected static final String STYLE_ATTRIBUTE = "style";
  /** xmlns attribute name.*/
  protected static final String XMLNS_ATTRIBUTE = "xmlns";
  /** type attribute name.*/
  protected static final String TYPE_ATTRIBUTE = "type";

  // Namespaces
  /** Content of the <code>xmlns</code> attribute in <code>font</code> elements for raster fonts. */
  protected static final String XML_AFP_RASTER_NAMESPACE =
      "http://www.dorrevia.de/mtext/ext/renderer/font/afp-raster";
  /** Content of the <code>xmlns</code> attribute in <code>font</code> elements for outline fonts. */
  protected static final String XML_AFP_OUTLINE_NAMESPACE =
      "http://www.dorrevia.de/mtext/ext/renderer/font/afp-outline";
  // XPath Expressions
  /** Root element.*/
  protected static final String XPATH_FONTS = "/configuration/fonts";
  /** All font-set elements. */
  protected static final String XPATH_FONTSET = XPATH_FONTS + "/" + FONT_SET_ELEMENT;
  /** All font elements. */
  protected static final String XPATH_FONTSET_FONT = XPATH_FONTSET + "/" + FONT_ELEMENT;
  /** All afp-font elements. */
  protected static final String XPATH_FONTSET_FONT_AFPFONT = XPATH_FONTSET_FONT + "/" + AFP_FONT_ELEMENT;
  /** All name attributes of font-set opening tags. */
  protected static final String XPATH_FONTSET_NAME = XPATH_FONTS + "/" + FONT_SET_ELEMENT + "/" + "@" + NAME_ATTRIBUTE;
  /** codepage attribute of afp-font opening tag. */
  protected static final String XPATH_AFPFONT_CODEPAGE =
      FONT_ELEMENT + "/" + AFP_FONT_ELEMENT + "/" + "@" + CODEPAGE_ATTRIBUTE;

  // Attribute Values
  /** Content of font-triplet <code>weight</code> and <code>style</code> attributes
   * for Normal (Regular) / Italic fonts. */
  protected static final String NORMAL_VALUE = "normal";
  /** Content of font-triplet <code>weight</code> attributes
   * for Bold / Bold Italic fonts. */
  protected static final String BOLD_VALUE = "bold";
  /** Content of font-triplet <code>style</code> attributes
   * for Italic / Bold Italic fonts. */
  protected static final String ITALIC_VALUE = "italic";
  /** Content of afp-font <code>type</code> attribute for Raster fonts. */
  protected static final String RASTER_VALUE = "raster";
  /** Content of afp-font <code>type</code> attribute for Outline fonts. */
  protected static final String OUTLINE_VALUE = "outline";

  // Unicode Characters
  /** Unicode character usually printed when a glyph is not available. */
  public static final char WHITE_SQUARE_CHAR = '\u2751';
  /** Unicode character usually printed when a character is not available. */
  public static final char REPLACEMENT_CHAR = '\uFFFD';

  /**
   * Normalize font size, dropping the fraction if the size is an integer number.
   * @param size font size
   * @return normalized size string
   */
  public static String getNormalizedSize(double size) {
    String s;
    // Whole sizes drop the fraction so the string matches the size attribute exactly: 12.0 gives
    // "12", 10.5 gives "10.5". getAFPRasterNode compares sizes as strings, so "12" and "12.0"
    // would not match.
    if (size == Math.ceil(size))
      s = String.valueOf((int) size);
    else
      s = String.valueOf(size);

    return s;
  }

  /**
   * Get a CSS/XML font style for a given font combined style.
   *
   * @param fontStyle font combined style constant
   * @return CSS/XML font style
   */
  public static String getFontStyle(int fontStyle) {
    String style;
    // Only the slant is derived here: 0 and 1 give "normal", 2 and 3 give "italic". Unknown values
    // give "normal". The cases must match FontStyle.value().
    switch (fontStyle) {
      case 1: // bold
        style = NORMAL_VALUE;
        break;
      case 3: // bold italic
        style = ITALIC_VALUE;
        break;
      case 2: // italic
        style = ITALIC_VALUE;
        break;
      case 0: // regular
      default:
        style = NORMAL_VALUE;
    }

    return style;
  }

  /**
   * Get a CSS/XML font weight for a given font combined style.
   *
   * @param fontStyle font combined style constant
   * @return CSS/XML font weight
   */
  public static String getFontWeight(int fontStyle) {
    String weight;
    // Only the weight is derived here: 1 and 3 give "bold", everything else gives "normal".
    // Together with getFontStyle, 3 becomes weight "bold" with style "italic".
    switch (fontStyle) {
      case 1: // bold
      case 3: // bold italic
        weight = BOLD_VALUE;
        break;
      case 2: // italic
      case 0: // regular
      default:
        weight = NORMAL_VALUE;
        break;
    }

    return weight;
  }

  /**
   * Get all font-set names from a given DOM document representing a parsed <code>afpfonts.xml</code> file.
   * @param doc the DOM document
   * @return font-set names
   */
  public static String[] getFontSetNames(Document doc) {
    String newXPath = DOMUtils.convertXPathElementNames(XPATH_FONTSET_NAME);
    String[] values = DOMUtils.evaluateXPathAsStringsNodesValues(newXPath, doc);
    return values;
  }

  /**
   * Get all used codepage names for a given font-set name in a given DOM document representing a parsed
   * <code>afpfonts.xml</code> file.
   * @param doc the DOM document
   * @param fontSetName the font-set name
   * @return codepage names
   */
  public static String[] getCodePageNames(Document doc, String fontSetName) {
    return getCodePageNames(getFontSetNode(doc, fontSetName), fontSetName);
  }

  /**
   * Get all used codepage names for a font-set node representing a parsed <code>font-set</code> element.
   * @param fontSet font-set node
   * @param fontSetName font-set name
   * @return sorted, unique codepage names array, or null if none could be evaluated
   */
  public static String[] getCodePageNames(Node fontSet, String fontSetName) {
    // fontSetName is not used for the lookup; only the fontSet node and the expression decide the
    // result.
    String[] names = XpathEvaluator.evaluateXPathAsStringsNodesValues(XPATH_AFPFONT_CODEPAGE, fontSet);
    if (names != null) {
      // TreeSet removes duplicates and sorts by string order, so "500", "1200", "500" become
      // {"1200", "500"}.
      Set<String> namesSet = new TreeSet<String>(Arrays.asList(names));
      return namesSet.toArray(new String[]{});

    }

    return null;
  }

  /**
   * Get a font-set DOM element from a given <code>afpfonts.xml</code> document.
   * @param doc the config DOM document
   * @param fontSetName the font-set name
   * @return font-set DOM element or null if not found
   */
  public static Node getFontSetNode(Document doc, String fontSetName) {
    // fontSetName is placed unescaped inside a single-quoted XPath literal, so it must not contain
    // a single quote; otherwise compiling the expression throws RuntimeException. If no font-set
    // matches, the result is null.
    String xpath = XPATH_FONTSET + String.format("[@%s='%s']", NAME_ATTRIBUTE, fontSetName);
    Node fontSetNode = XpathEvaluator.evaluateXPathAsNode(xpath, doc);
    return fontSetNode;
  }

  /**
   * Get a font DOM element from a named font-set of a given <code>afpfonts.xml</code> document,
   * matching a given font name and a given font style.
   * @param doc the config DOM document
   * @param fontSetName the font-set name
   * @param fontName font name
   * @param fontStyle font combined style constant
   * @return associated font DOM element, or null if not found
   */
  public static Node getFontNode(Document doc, String fontSetName, String fontName, int fontStyle) {
    Node fontSetNode = getFontSetNode(doc, fontSetName);
    String style = getFontStyle(fontStyle);
    String weight = getFontWeight(fontStyle);
    // If the font-set is not found, fontSetNode is null and is passed on unchanged.
    return getFontNode(fontSetNode, fontName, style, weight);
  }

  /**
   * Similar to getFontNode( Node, String, String, String), but taking a <code>FontStyle</code> as last parameter
   * instead of Strings for <code>style</code> and <code>weight</code> attributes.
   * @param fontSet font-set node representing a parsed <code>font-set</code> element
   * @param fontName font name
   * @param fontStyle font style
   * @return associated font DOM element, or null if not found
   */
  public static Node getFontNode(Node fontSet, String fontName, AFPFontsConfigData.FontStyle fontStyle) {
    String style = getFontStyle(fontStyle.value());
    String weight = getFontWeight(fontStyle.value());
    return getFontNode(fontSet, fontName, style, weight);
  }

  /**
   * Get a font DOM element from a font-set node representing a parsed <code>font-set</code> element,
   * matching a given font name, a given font style and font weight.
   * @param fontSet node representing a parsed <code>font-set</code> element
   * @param fontName font name
   * @param style font style
   * @param weight font weight
   * @return associated font DOM element, or null if not found
   */
  public static Node getFontNode(Node fontSet, String fontName, String style, String weight) {
    // selects e.g. <font>
    String xpathFontWithFontTriplet = FONT_ELEMENT
      + String.format("[*[local-name()='%s']/@%s='%s' and *[local-name()='%1$s']/@%s='%s' and "
        + "*[local-name()='%1$s']/@%s='%s']", FONT_TRIPLET_ELEMENT, NAME_ATTRIBUTE, fontName, STYLE_ATTRIBUTE,
        style, WEIGHT_ATTRIBUTE, weight);

    // With the arguments numbered by the formatter, "Arial" as bold italic gives
    // font[*[local-name()='font-triplet']/@name='Arial' and
    // *[local-name()='font-triplet']/@style='italic' and
    // *[local-name()='font-triplet']/@weight='bold']. Each condition is tested on its own over all
    // font-triplet children, and local-name() matches them in any namespace. The path is relative,
    // so only font children of fontSet are searched, and the first match in document order is
    // returned.
    Node font = XpathEvaluator.evaluateXPathAsNode(xpathFontWithFontTriplet, fontSet);
    return font;
  }

  /**
   * Get the parent font DOM element from a font-set node representing a parsed <code>font-set</code> element,
   * matching a given font name (and ignoring the font style).
   * @param fontSet font-set node representing a parsed <code>font-set</code> element
   * @param fontName font name
   * @return font DOM element or null if not found
   */
  public static Node getFontNode(Node fontSet, String fontName) {
    // selects e.g. <font>
    String xpathFontWithFontTripletName = FONT_ELEMENT + String.format("[*[local-name()='%s']/@%s='%s']",
        FONT_TRIPLET_ELEMENT, NAME_ATTRIBUTE, fontName);

    // Style and weight are ignored, so the first font in document order with a triplet of that
    // name is returned, whichever style it has.
    Node font = XpathEvaluator.evaluateXPathAsNode(xpathFontWithFontTripletName, fontSet);
    return font;
  }

  /**
   * Get all afp-font DOM elements from a given DOM document representing a parsed <code>afpfonts.xml</code> file.
   * @param doc the config DOM document
   * @return all nodes representing a parsed afp-font element
   */
  public static Node[] getAFPFontsNodes(Document doc) {
    String xpathAfpRasterFontWithType = XPATH_FONTSET_FONT_AFPFONT;
    // Covers afp-font elements from every font-set, with no filter on their type attribute.
    Node[] fonts = XpathEvaluator.evaluateXPathAsNodes(xpathAfpRasterFontWithType, doc);

    return fonts;
  }

  /**
   * Get an <code>afp-raster-font</code> element being a child node of a given <code>afp-font</code> element,
   * where the <code>size</code> attribute is greater than a given size value.
   * @param elementAfpFont root element (<code>afp-font</code>)
   * @param size font size
   * @return a parsed <code>afp-raster-font</code> DOM element if existing, null otherwise
   */
  public static Node getAFPRasterNodeWithBiggerSize(Element elementAfpFont, String size) {
    // In XPath 1.0, ">" converts both sides to numbers, so the test is numeric: for size "12", an
    // element with size="14" or size="12.5" qualifies. The first qualifying element in document
    // order is returned, which need not be the smallest larger one.
    String xpathAfpRasterFontWithBiggerSize = AFP_RASTER_FONT_ELEMENT
        + String.format("[@%s>'%s']", SIZE_ATTRIBUTE, size);
    Node biggerSize = XpathEvaluator.evaluateXPathAsNode(xpathAfpRasterFontWithBiggerSize, elementAfpFont);
    return biggerSize;
  }

  /**
   * Get an <code>afp-raster-font</code> element being a child node of a given <code>afp-font</code> element,
   * where the <code>size</code> attribute is equal to a given size value.
   * @param elementAfpFont root element (<code>afp-font</code>)
   * @param size font size
   * @return a parsed <code>afp-raster-font</code> DOM element if existing, null otherwise
   */
  public static Node getAFPRasterNode(Element elementAfpFont, String size) {
    // "=" compares strings here, so the caller must pass a size in the same form as the attribute,
    // as produced by getNormalizedSize.
    String xpathAfpRasterFontWithSize = AFP_RASTER_FONT_ELEMENT + String.format("[@%s='%s']", SIZE_ATTRIBUTE, size);
    Node afpRasterNode = XpathEvaluator.evaluateXPathAsNode(xpathAfpRasterFontWithSize, elementAfpFont);
    return afpRasterNode;
  }

  /**
   * Given a parsed <code>afpfonts.xml</code> DOM document, get all configured raster fonts, mapped to the
   * font acronym taken from their character set names.
   * @param doc the config DOM document
   * @return fontName / fontAcronym pairs, or an empty HashMap if no font configured
   */
  public static HashMap<String, String> getConfiguredFonts(Document doc) {
    HashMap<String, String> configFonts = new HashMap<String, String>();

    Node[] fonts = getAFPFontsNodes(doc);
    // Only the first font-triplet of the parent font and the first afp-raster-font of each
    // afp-font are read. afp-font elements without a raster child, such as outline fonts, are
    // skipped. A font name that appears again overwrites the earlier acronym.
    for (Node afpFont : fonts) {
      Node font = afpFont.getParentNode();
      Element fontTriplet = DOMUtils.getChildElement(font, FONT_TRIPLET_ELEMENT);
      Element afpRasterFont = DOMUtils.getChildElement(afpFont, AFP_RASTER_FONT_ELEMENT);
      if (fontTriplet != null) {
        String fontName = fontTriplet.getAttribute(NAME_ATTRIBUTE);
        if (afpRasterFont != null) {
          String characterSet = afpRasterFont.getAttribute(CHARACTER_SET_ATTRIBUTE);
          // Takes characters 2 and 3: "ABCDEFGH" gives "CD". A characterset shorter than 4
          // characters, including a missing attribute, throws StringIndexOutOfBoundsException.
          String fontAcronym = characterSet.substring(2, 4);
          configFonts.put(fontName, fontAcronym);
        }
      }
    }

    return configFonts;
  }

  /**
   * Get all unique codepages being configured in a given parsed <code>afpfonts.xml</code> DOM document.
   * @param doc the config DOM document
   * @return unique codepage names
   */
  public static Set<String> getConfiguredCodePages(Document doc) {
    Set<String> configuredCodePages = new HashSet<String>();
    Node[] fonts = getAFPFontsNodes(doc);
    for (Node afpFont : fonts) {
      // The cast holds because the XPath selects only afp-font elements.
      final String codepage = ((Element) afpFont).getAttribute(CODEPAGE_ATTRIBUTE);
      configuredCodePages.add(codepage);
    }

    return configuredCodePages;
  }

  /**
   * Create a new font-triplet element with a given name and combined style.
   * @param doc DOM document of the whole config file
   * @param fontName name of the font
   * @param fontStyle combined style of the font
   * @return new element
   */
  public static Element createFontTripletElement(Document doc, String fontName,
      AFPFontsConfigData.FontStyle fontStyle) {
    // The mapping follows getFontWeight and getFontStyle: BOLD_ITALIC gives weight "bold" and
    // style "italic".
    Element elementTriplet = doc.createElement(FONT_TRIPLET_ELEMENT);
    elementTriplet.setAttribute(NAME_ATTRIBUTE, fontName);
    String weight = AFPFontsConfigHelper.getFontWeight(fontStyle.value());
    String style = AFPFontsConfigHelper.getFontStyle(fontStyle.value());
    elementTriplet.setAttribute(WEIGHT_ATTRIBUTE, weight);
    elementTriplet.setAttribute(STYLE_ATTRIBUTE, style);
    return elementTriplet;
  }

  /**
   * Create a new font element with the <code>xmlns</code> attribute matching the given font type.
   * @param doc DOM document of the whole config file
   * @param fontType font type
   * @return new element
   */
  public static Element createFontElement(Document doc, AFPFontsConfigData.FontType fontType) {
    Element elementFont = doc.createElement(FONT_ELEMENT);
    // A null fontType throws NullPointerException at the switch. The namespace is set as a plain
    // attribute, so the element itself has no namespace in this DOM. Once the output is parsed
    // again, its children fall into that default namespace, which the local-name() tests in the
    // lookups allow for.
    switch (fontType) {
    case RASTER:
      elementFont.setAttribute(XMLNS_ATTRIBUTE, XML_AFP_RASTER_NAMESPACE);
      break;
    case OUTLINE:
      elementFont.setAttribute(XMLNS_ATTRIBUTE, XML_AFP_OUTLINE_NAMESPACE);
      break;
    }

    return elementFont;
  }

  /**
   * Create a new afp-raster-font element with a characterset and a size.
   * @param doc DOM document of the whole config file
   * @param charsetFileName
   * @param size
   * @return new element
   */
  public static Element createAFPRasterFontElement(Document doc, String charsetFileName, double size) {
    // Normalized so the written attribute is found again by getAFPRasterNode's string equality.
    String s = AFPFontsConfigHelper.getNormalizedSize(size);
    Element elementAfpRasterFont = doc.createElement(AFP_RASTER_FONT_ELEMENT);
    elementAfpRasterFont.setAttribute(CHARACTER_SET_ATTRIBUTE, charsetFileName);

    elementAfpRasterFont.setAttribute(SIZE_ATTRIBUTE, s);
    return elementAfpRasterFont;
  }

  /**
   * Create a new afp-outline-font element with a characterset only.
   * @param doc DOM document of the whole config file
   * @param charsetFileName
   * @return new element
   */
  public static Element createAFPOutlineFontElement(Document doc, String charsetFileName) {
    Element elementAfpOutlineFont = doc.createElement(AFP_OUTLINE_FONT_ELEMENT);
    elementAfpOutlineFont.setAttribute(CHARACTER_SET_ATTRIBUTE, charsetFileName);

    return elementAfpOutlineFont;
  }

  /**
   * Create a new afp-font element with a given codepage name and font type.
   * When the font type is <code>FontType.OUTLINE</code>, the <code>charsetFileName</code> parameter is added
   * to the element as characterset attribute.
   * @param doc DOM document of the whole config file
   * @param codePage codepage name
   * @param type font type
   * @param charsetFileName character set name
   * @return new element
   */
  public static Element createAFPFontElement(Document doc, String codePage, AFPFontsConfigData.FontType type,
      String charsetFileName) {
    Element elementAfpFont = doc.createElement(AFP_FONT_ELEMENT);
    elementAfpFont.setAttribute(CODEPAGE_ATTRIBUTE, codePage);
    // For raster fonts charsetFileName is ignored here; the characterset goes on each
    // afp-raster-font child instead. Only outline fonts carry it on afp-font itself. A null type
    // throws NullPointerException.
    switch (type) {
      case RASTER:
        elementAfpFont.setAttribute(TYPE_ATTRIBUTE, RASTER_VALUE);
        break;
      case OUTLINE:
        elementAfpFont.setAttribute(TYPE_ATTRIBUTE, OUTLINE_VALUE);
        elementAfpFont.setAttribute(CHARACTER_SET_ATTRIBUTE, charsetFileName);
        break;
    }

    return elementAfpFont;
  }

  /**
   * Create a new font-base element with a given text content.
   * @param doc DOM document of the whole config file
   * @param fontBase font-base text content, e.g. a path starting with "/"
   * @return new element
   */
  public static Element createFontBaseElement(Document doc, String fontBase) {
    Element elementFontBase = doc.createElement(FONT_BASE_ELEMENT);
    elementFontBase.setTextContent(fontBase);
    return elementFontBase;
  }

  /**
   * Create a new font-set element with a given name.
   * @param doc DOM document of the whole config file
   * @param fontSetName font-set name
   * @return new element
   */
  public static Element createFontSetElement(Document doc, String fontSetName) {
    Element elementFontSet = doc.createElement(FONT_SET_ELEMENT);
    elementFontSet.setAttribute(NAME_ATTRIBUTE, fontSetName);
    return elementFontSet;
  }

  /**
   * Write the contents of a given DOM node to an given output stream.
   * @param node DOM node
   * @param outputStream output stream
   * @throws TransformerConfigurationException
   * @throws TransformerException
   */
  public static void writeDOM(Node node, OutputStream outputStream) throws TransformerConfigurationException, TransformerException {
    Result result = new StreamResult(outputStream);
    writeDOM(node, result);
  }

  /**
   * Write the contents of a given DOM node to a <code>Result</code>.
   * @param node DOM node
   * @param result
   * @throws TransformerConfigurationException
   * @throws TransformerException
   */
  public static void writeDOM(Node node, Result result) throws TransformerConfigurationException, TransformerException {
    Source source = new DOMSource(node);

    Transformer transformer = DOMUtils.newSAXTransformer();
    transformer.setOutputProperty(OutputKeys.INDENT, "yes");
    transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
    // The XML declaration is left out, but the bytes are still written as UTF-8.
    transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
    transformer.setOutputProperty(OutputKeys.METHOD, "xml");
    // The indent width is set under both property names so that a transformer recognizing either
    // one indents by 4.
    transformer.setOutputProperty("{http://xml.apache.org/xalan}indent-amount", "4");
    transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");

    transformer.transform(source, result);
  }

  /**
   * Helper XPath evaluation class.
   *
   */
  static class XpathEvaluator {

    /**
     * One factory for the whole class; every evaluation gets a new XPath object from it through
     * getXPath.
     */
    private static XPathFactory mXPathFactory = XPathFactory.newInstance();

    /**
     * Evaluate a given XPath expression relative to a given base node,
     * returning the values of the nodes in an array.
     *
     * @param xpathExpression xpath expression
     * @param baseNode base node
     * @return array of node values
     */
    static String[] evaluateXPathAsStringsNodesValues(String xpathExpression, Node baseNode) {
      Node[] nodes = evaluateXPathAsNodes(xpathExpression, baseNode);
      String[] result = DOMUtils.getNodeValues(nodes);

      return result;
    }

    /**
     * Evaluate an Xpath expression relative to a node returning a single node matching
     * the expression.
     *
     * @param xpathExpression expression to be evaluated
     * @param baseNode base node
     * @return evaluated node.
     */
    static Node evaluateXPathAsNode(String xpathExpression, Node baseNode) {
      Node retVal = (Node) evaluateXPath(xpathExpression, baseNode, XPathConstants.NODE);
      return retVal;
    }

    /**
     * Evaluate an Xpath expression relative to a node returning an array of nodes matching
     * the expression.
     *
     * @param xpathExpression expression to be evaluated
     * @param baseNode base node
     * @return nodes matching Xpath expression
     */
    static Node[] evaluateXPathAsNodes(String xpathExpression, Node baseNode) {
      NodeList nodeList = (NodeList) evaluateXPath(xpathExpression, baseNode, XPathConstants.NODESET);
      Node[] retVal = DOMUtils.toNodes(nodeList);
      nodeList = null;
      return retVal;
    }

    /**
     * Evaluate an xpath expression within a node and return result with requested data type.
     *
     * @param expression xpath expression
     * @param baseNode base node
     * @param returnType valid xpath data type
     * @return result of type <code>returnType</code>
     */
    static Object evaluateXPath(String expression, Node baseNode, QName returnType) {
      // Compile and evaluation errors are both rethrown as unchecked RuntimeException carrying the
      // expression text, so callers do not handle checked XPath exceptions.
      XPathExpression xpathExpression = getXpathExpression(expression);
      try {
        Object result = xpathExpression.evaluate(baseNode, returnType);
        return result;
      } catch (XPathExpressionException e) {
        throw new RuntimeException("bad XPath expression (" + expression + ").", e);
      }
    }

    /**
     * Compile an xpath expression to an XPathExpression.
     *
     * @param xpathExpression expression to be compiled
     * @return compiled expression.
     */
    static XPathExpression getXpathExpression(String xpathExpression) {
      XPathExpression result = null;
      // the element name conversion needs a leading "/", which is stripped again afterwards
      final String prefix = (xpathExpression.startsWith("/") ? "" : "/");
      // Example: "font[...]" becomes "/font[...]" for the conversion and loses the first character
      // again, so it stays relative to the base node. Absolute expressions get no prefix and stay
      // absolute. This assumes the converted string still starts with the added "/".
      String newXPathExpression = DOMUtils.convertXPathElementNames(prefix + xpathExpression).substring(prefix.length());
      XPath xpath = getXPath();
      try {
        result = xpath.compile(newXPathExpression);
      } catch (XPathExpressionException e) {
        throw new RuntimeException("bad XPath expression (" + xpathExpression + ").", e);
      }

      return result;
    }

    /**
     * Returns an XPath object to be used for xpath expressions.
     * @return XPath object
     */
    static XPath getXPath() {
      return mXPathFactory.newXPath();
    }

  } // XpathEvaluator

}
