/*
 * Emits a getTextLine override as class-body text. It returns a one-character string built from
 * mCharNumber, so 65 gives "A".
 */
package gen.de.dorrevia.mtext.workbench.common.syntax;

public class GrfTrtAtomSyntaxInclude
{
  protected static String nl;
  public static synchronized GrfTrtAtomSyntaxInclude create(String lineSeparator)
  {
    nl = lineSeparator;
    GrfTrtAtomSyntaxInclude result = new GrfTrtAtomSyntaxInclude();
    nl = null;
    return result;
  }

  public final String NL = nl == null ? System.getProperties().getProperty("line.separator") : nl;
  /**
   * The cast to char keeps only the low 16 bits of mCharNumber.
   */
  protected final String TEXT_1 = "\t/* (non-Javadoc)" + NL + "\t * @see de.dorrevia.mtext.workbench.common.syntax.AtomGrfTextElementSyntax#getTextLine()" + NL + "\t */" + NL + "\t@Override" + NL + "\tpublic String getTextLine() {" + NL + "\t\treturn new String(new char[]{(char) mCharNumber});" + NL + "\t}";
  protected final String TEXT_2 = NL;

  public String generate(Object argument)
  {
    final StringBuffer stringBuffer = new StringBuffer();
    stringBuffer.append(TEXT_1);
    stringBuffer.append(TEXT_2);
    return stringBuffer.toString();
  }
}
