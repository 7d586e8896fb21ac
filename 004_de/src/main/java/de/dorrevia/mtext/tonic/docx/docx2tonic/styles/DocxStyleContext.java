package de.dorrevia.mtext.tonic.docx.docx2tonic.styles;

import de.dorrevia.mtext.tonic.docx.utils.DocxNamespaceContext;
import de.dorrevia.mtext.tonic.migration.exceptions.TonicMigrationException;
import de.dorrevia.mtext.tonic.migration.utils.XPathHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * Contains all information from the {@code <w:styles>} element and easy style parent lookup by converters.
 */
public final class DocxStyleContext {

  public static final String STYLE_TYPE_PARAGRAPH = "paragraph";

  public static final String STYLE_TYPE_CHARACTER = "character";

  public static final String STYLE_TYPE_TABLE = "table";

  public final int mFlags;

  /**
   * The style invocation listener is called for each style <em>invocation</em>, i.e. each occurence of a style in the document text.
   * The style cascade converters can make use of this information by offering optimized style sets for exactly these invocations
   * and skipping all others.
   */
  public final DocxStyleInvocationListener mInvocationListener;

  /**
   * Map from docx style id to style element.
   */
  public final Map<String, Element> mMapIDToStyle = new LinkedHashMap<>();

  /**
   * Keyed by the STYLE_TYPE_* constants. Holds the document default element, which always closes a
   * parent chain.
   */
  public final Map<String, Element> mMapTypeToDocxDefault = new LinkedHashMap<>();

  /**
   * Keyed by the STYLE_TYPE_* constants. Used when a style id is null or empty.
   */
  public final Map<String, String> mMapTypeToDefaultStyleID = new LinkedHashMap<>();

  public DocxStyleContext(int flags, DocxStyleInvocationListener invocationListener) {
    mFlags = flags;
    mInvocationListener = invocationListener;
  }

  /**
   * Returns a chain of styles in order child to parent. The provided {@code styleID} becomes the first element in
   * the style parents chain. Followed by the styles it is derived from, finally followed by the document defaults.
   *
   * @param type    Type of the style, one of the STYLE_TYPE_* constants; styles of different types must not be mixed.
   * @param styleID Id of the docx style, for which the parent list shall be produced.
   * @return Produced list of elements with the style definitions from {@code <w:styles>} of the document. Never null,
   * may be empty.
   */
  public List<Element> getStyleParentChain(String type, String styleID) throws IOException {
    // A missing id falls back to the type's default style. If the type has no default either, the
    // chain holds only the document defaults.
    if (styleID == null || styleID.isEmpty()) {
      styleID = mMapTypeToDefaultStyleID.get(type);
    }
    Set<String> visitedStyleIDs = new LinkedHashSet<>();
    List<Element> parentChain = new ArrayList<>();
    for (String chainElementID = styleID; chainElementID != null && !chainElementID.isEmpty(); ) {
      // The add fails on a repeated id, so a basedOn loop throws instead of looping forever. The
      // message lists the ids in visiting order.
      if (!visitedStyleIDs.add(chainElementID)) {
        throw new TonicMigrationException(String.format("Found cycle in style parents: %s", visitedStyleIDs));
      }
      var style = mMapIDToStyle.get(chainElementID);
      // An unknown id ends the chain without error. The document defaults are still appended
      // below.
      if (style == null) {
        break;
      }
      parentChain.add(style);
      var xPathHelper = new XPathHelper(style, DocxNamespaceContext.INSTANCE);
      // A null or empty parent id stops the loop through the for condition.
      chainElementID = xPathHelper.evaluateString("w:basedOn/@w:val");
    }

    var defaultStyle = mMapTypeToDocxDefault.get(type);
    if (defaultStyle != null) {
      parentChain.add(defaultStyle);
    }
    return parentChain;
  }

  /**
   * Flags are appended in the set's iteration order, e.g. "Heading1" with {"bold", "x"} gives
   * "Heading1_bold_x". An empty set returns the id unchanged. The same flags in another order give
   * a different name.
   */
  public static String makeTonicStyleName(String docxStyleID, Set<String> invocationFlags) {
    var suffixBuilder = new StringBuilder();
    for (String flag : invocationFlags) {
      suffixBuilder.append('_').append(flag);
    }
    return docxStyleID + suffixBuilder.toString();
  }

  @FunctionalInterface
  public interface DocxStyleInvocationListener {

    void styleInvocationFound(String docxStyleID, Set<String> invocationFlags) throws IOException;

  }

}
