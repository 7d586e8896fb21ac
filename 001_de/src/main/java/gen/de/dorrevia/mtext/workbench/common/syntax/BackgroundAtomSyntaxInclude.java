/*
 * Emits a fixed Java method that overrides getSortOrder to return
 * ModelDialogSyntax.SORT_ORDER_IMG_TOP, followed by a line separator; generate ignores its
 * argument.
 */
package gen.de.dorrevia.mtext.workbench.common.syntax;

public class BackgroundAtomSyntaxInclude
{
  protected static String nl;
  /**
   * Sets the static nl only while the constructor runs, so the new instance's NL picks it up, then
   * clears it; synchronized keeps concurrent calls from mixing separators.
   */
  public static synchronized BackgroundAtomSyntaxInclude create(String lineSeparator)
  {
    nl = lineSeparator;
    BackgroundAtomSyntaxInclude result = new BackgroundAtomSyntaxInclude();
    nl = null;
    return result;
  }

  public final String NL = nl == null ? (System.getProperties().getProperty("line.separator")) : nl;
  protected final String TEXT_1 = NL + "\t/* (non-Javadoc)" + NL + "\t * @see de.dorrevia.mtext.util.source.AbstractSyntaxElement#getSortOrder()" + NL + "\t */" + NL + "\t@Override" + NL + "\tpublic int getSortOrder() {" + NL + "\t    return ModelDialogSyntax.SORT_ORDER_IMG_TOP;" + NL + "\t}" + NL + "\t";
  protected final String TEXT_2 = NL;

  public BackgroundAtomSyntaxInclude()
  {
  }

  public String generate(Object argument)
  {
    final StringBuffer stringBuffer = new StringBuffer();
    stringBuffer.append(TEXT_1);
    stringBuffer.append(TEXT_2);
    return stringBuffer.toString();
  }
}
