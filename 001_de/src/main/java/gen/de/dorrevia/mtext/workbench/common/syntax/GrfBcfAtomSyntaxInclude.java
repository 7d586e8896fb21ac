/*
 * Emits a getSortOrder override returning -1, framed by line breaks, as class-body text. generate
 * ignores its argument and always returns the same text.
 */
package gen.de.dorrevia.mtext.workbench.common.syntax;

public class GrfBcfAtomSyntaxInclude
{
  protected static String nl;
  /**
   * The separator travels through the static nl, which the field initialisers read during
   * construction. Synchronizing keeps concurrent calls from swapping it in between.
   */
  public static synchronized GrfBcfAtomSyntaxInclude create(String lineSeparator)
  {
    nl = lineSeparator;
    GrfBcfAtomSyntaxInclude result = new GrfBcfAtomSyntaxInclude();
    nl = null;
    return result;
  }

  public final String NL = nl == null ? System.getProperties().getProperty("line.separator") : nl;
  protected final String TEXT_1 = NL + "    @Override" + NL + "    public int getSortOrder() {" + NL + "        return -1;" + NL + "    }";
  protected final String TEXT_2 = NL + "    ";

  public String generate(Object argument)
  {
    final StringBuffer stringBuffer = new StringBuffer();
    stringBuffer.append(TEXT_1);
    stringBuffer.append(TEXT_2);
    return stringBuffer.toString();
  }
}
