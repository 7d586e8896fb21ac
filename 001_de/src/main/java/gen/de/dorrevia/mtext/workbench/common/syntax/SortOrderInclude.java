/*
 * Emits a getSortOrder override whose return expression is the text passed to generate, so "5"
 * yields "return 5;".
 */
package gen.de.dorrevia.mtext.workbench.common.syntax;

public class SortOrderInclude
{
  protected static String nl;
  public static synchronized SortOrderInclude create(String lineSeparator)
  {
    nl = lineSeparator;
    SortOrderInclude result = new SortOrderInclude();
    nl = null;
    return result;
  }

  public final String NL = nl == null ? System.getProperties().getProperty("line.separator") : nl;
  protected final String TEXT_1 = NL + "\t/**" + NL + "\t * @see de.dorrevia.mtext.util.source.AbstractSyntaxElement#getSortOrder()" + NL + "\t */" + NL + "\t@Override" + NL + "\tpublic int getSortOrder() {" + NL + "\t    return ";
  protected final String TEXT_2 = ";" + NL + "\t}";
  protected final String TEXT_3 = NL;

  public String generate(Object argument)
  {
    final StringBuffer stringBuffer = new StringBuffer();
    stringBuffer.append(TEXT_1);
    // The argument must be a String or the cast throws ClassCastException; a null one appends the
    // text "null".
    stringBuffer.append((String)argument);
    stringBuffer.append(TEXT_2);
    stringBuffer.append(TEXT_3);
    return stringBuffer.toString();
  }
}
