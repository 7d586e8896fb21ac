package de.dorrevia.mtext.tonic.data.script;

/**
 * The collection of all known id postfixes, i.e. strings which are following in the
 * script id.
 * For example, the script id "Trade_Item_InlineForm.visibleIf" has the postfix ".visibleIf"
 */
public enum ScriptIdPostfix
{
  /**
   * Every postfix starts with a dot, so it can be appended directly to a script id.
   */
  VISIBLE_IF(".visibleIf"),
  VISIBLE_IF_MARKER(".visibleIfMarker"),
  FOR_EACH(".forEach"),
  SCRIPT(".script"),
  VALIDATION(".validation"),
  COPIES(".copies"),
  DATA_URI(".dataUri"),
  LANGUAGE(".language"),
  APPLY_IF(".applyIf"),
  HYPERLINK(".hyperlink"),
  ALT_TEXT(".alternateText"),
  PDF_FIELD(".pdfField"),
  INPUT_FORMAT(".inputFormat"),
  OUTPUT_FORMAT(".outputFormat"),
  RENDERER_METADATA(".rendererMetadata"),
  FROM(".from"),
  SWITCH(".switch"),
  CASE(".case"),
  ROW_SPAN(".rowSpan"),
  COL_SPAN(".colSpan");

  private String mPostfix;

  ScriptIdPostfix(String postfix)
  {
    mPostfix = postfix;
  }

  /**
   * String concatenation yields the postfix, such as ".visibleIf", not the constant name.
   */
  @Override
  public String toString()
  {
    return getPostfix();
  }

  public String getPostfix()
  {
    return mPostfix;
  }
}
