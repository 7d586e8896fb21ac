/*
 * Emits a getSortOrder override returning Integer.MAX_VALUE as class-body text. generate ignores
 * its argument.
 */
package gen.de.dorrevia.mtext.workbench.common.syntax;

public class GrfEcfAtomSyntaxInclude
{
  protected static String nl;
  public static synchronized GrfEcfAtomSyntaxInclude create(String lineSeparator)
  {
    // nl is set only for the constructor call and cleared right after, so later direct
    // constructions fall back to the system separator.
    nl = lineSeparator;
    GrfEcfAtomSyntaxInclude result = new GrfEcfAtomSyntaxInclude();
    nl = null;
    return result;
  }

  public final String NL = nl == null ? System.getProperties().getProperty("line.separator") : nl;
  protected final String TEXT_1 = NL + "    @Override" + NL + "    public int getSortOrder() {" + NL + "        return Integer.MAX_VALUE;" + NL + "    }";
  protected final String TEXT_2 = NL + "    ";

  public String generate(Object argument)
  {
    final StringBuffer stringBuffer = new StringBuffer();
    stringBuffer.append(TEXT_1);
    stringBuffer.append(TEXT_2);
    return stringBuffer.toString();
  }
}
