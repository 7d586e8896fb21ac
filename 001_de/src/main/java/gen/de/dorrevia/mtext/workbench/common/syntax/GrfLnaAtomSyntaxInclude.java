/*
 * Emits line-attribute accessors as class-body text for a class holding mLineWidth, mPenStyle,
 * mLineEnd and mLineJoin. generate ignores its argument and returns the fixed text.
 */
package gen.de.dorrevia.mtext.workbench.common.syntax;

public class GrfLnaAtomSyntaxInclude
{
  protected static String nl;
  public static synchronized GrfLnaAtomSyntaxInclude create(String lineSeparator)
  {
    // Every TEXT field below is built from NL during this constructor call, so the separator
    // passed here ends up in all emitted line breaks.
    nl = lineSeparator;
    GrfLnaAtomSyntaxInclude result = new GrfLnaAtomSyntaxInclude();
    nl = null;
    return result;
  }

  /**
   * Falls back to the system line.separator when the class is instantiated directly rather than
   * through create.
   */
  public final String NL = nl == null ? System.getProperties().getProperty("line.separator") : nl;
  /**
   * The emitted setter copies only the changed attributes. It then calls modified() and
   * updateSnippet(true) once and fires one event per changed property. getLineAttributes passes
   * the caller's visible flag.
   */
  protected final String TEXT_1 = "    LineAttributes getLineAttributes(Color color, boolean visible) {" + NL + "        return new LineAttributes(mLineWidth, mPenStyle, color, visible, mLineEnd, mLineJoin);" + NL + "    }" + NL + "    " + NL + "    void setLineAttributes(LineAttributes attrs) {" + NL + "        PenStyle penStyle = attrs.getLineStyle();" + NL + "        boolean penUpdated = false;" + NL + "        if(isPenStyleChanged(penStyle)) {" + NL + "            mPenStyle = penStyle;" + NL + "            penUpdated = true;" + NL + "        }" + NL + "        LineWidth lineWidth = attrs.getLineWidth();" + NL + "        boolean widthUpdated = false;" + NL + "        if(isLineWidthChanged(lineWidth)) {" + NL + "            mLineWidth = lineWidth;" + NL + "            widthUpdated = true;" + NL + "        }" + NL + "        LineEnd lineEnd = attrs.getLineEnd();" + NL + "        boolean lineEndChanged = false; " + NL + "        if(isLineEndChanged(lineEnd)) {" + NL + "        \tmLineEnd = lineEnd;" + NL + "        \tlineEndChanged = true;" + NL + "       \t}" + NL + "       \tLineJoin lineJoin = attrs.getLineJoin();" + NL + "        boolean lineJoinChanged = false; " + NL + "        if(isLineJoinChanged(lineJoin)) {" + NL + "        \tmLineJoin = lineJoin;" + NL + "        \tlineJoinChanged = true;" + NL + "       \t}" + NL + "        if(penUpdated || widthUpdated || lineEndChanged || lineJoinChanged) {" + NL + "            modified();" + NL + "            updateSnippet(true);" + NL + "            if(penUpdated) {" + NL + "                firePropertyChangeEvent(this, this, \"penStyle\"); //$NON-NLS-1$" + NL + "            }" + NL + "            if(widthUpdated) {" + NL + "                firePropertyChangeEvent(this, this, \"lineWidth\"); //$NON-NLS-1$" + NL + "            }" + NL + "            if(lineEndChanged) {" + NL + "            \tfirePropertyChangeEvent(this, this, \"lineEnd\"); //$NON-NLS-1$" + NL + "            }" + NL + "            if(lineJoinChanged) {" + NL + "            \tfirePropertyChangeEvent(this, this, \"lineJoin\"); //$NON-NLS-1$" + NL + "            }" + NL + "        }" + NL + "    }" + NL;
  /**
   * TEXT_1 already ends in NL, so appending this leaves the emitted text ending in two separators,
   * a blank line after the closing brace. Events in the emitted setter fire in the order penStyle,
   * lineWidth, lineEnd, lineJoin.
   */
  protected final String TEXT_2 = NL;

  public String generate(Object argument)
  {
    final StringBuffer stringBuffer = new StringBuffer();
    stringBuffer.append(TEXT_1);
    stringBuffer.append(TEXT_2);
    return stringBuffer.toString();
  }
}
