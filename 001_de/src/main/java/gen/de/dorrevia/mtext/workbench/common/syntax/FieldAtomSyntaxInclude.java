/*
 * Emits only a getTargetVariableCount method returning 1, followed by a line separator and
 * indentation; the argument to generate is ignored.
 */
package gen.de.dorrevia.mtext.workbench.common.syntax;

public class FieldAtomSyntaxInclude
{
  /**
   * Holds the separator only for the span of a create call; because it is static, create is
   * synchronized so one call's value cannot reach another call's instance.
   */
  protected static String nl;
  public static synchronized FieldAtomSyntaxInclude create(String lineSeparator)
  {
    nl = lineSeparator;
    FieldAtomSyntaxInclude result = new FieldAtomSyntaxInclude();
    nl = null;
    return result;
  }

  public final String NL = nl == null ? (System.getProperties().getProperty("line.separator")) : nl;
  protected final String TEXT_1 = "    /* (non-Javadoc)" + NL + "     * @see de.dorrevia.mtext.workbench.common.syntax.IMTextDialogField#getTargetVariableCount()" + NL + "     */" + NL + "    public int getTargetVariableCount() {" + NL + "        return 1;" + NL + "    }" + NL + "        ";
  protected final String TEXT_2 = NL + "    ";

  public FieldAtomSyntaxInclude()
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
