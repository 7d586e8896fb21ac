/*
 * Emits Java source for a date edit field: a getTargetVariableCount method returning 1 and a
 * one-argument AtomImgDateSyntax constructor. That constructor supplies a zero origin, a
 * ten-column by one-row size, default ImgEditFieldAttributes and an empty string. The argument to
 * generate is ignored.
 */
package gen.de.dorrevia.mtext.workbench.common.syntax;

public class DateEditAtomSyntaxInclude
{
  protected static String nl;
  /**
   * Calling create with a null separator gives the same result as the plain constructor, because
   * NL falls back to the system line separator.
   */
  public static synchronized DateEditAtomSyntaxInclude create(String lineSeparator)
  {
    nl = lineSeparator;
    DateEditAtomSyntaxInclude result = new DateEditAtomSyntaxInclude();
    nl = null;
    return result;
  }

  public final String NL = nl == null ? (System.getProperties().getProperty("line.separator")) : nl;
  protected final String TEXT_1 = "    /* (non-Javadoc)" + NL + "     * @see de.dorrevia.mtext.workbench.common.syntax.IMTextDialogField#getTargetVariableCount()" + NL + "     */" + NL + "    public int getTargetVariableCount() {" + NL + "        return 1;" + NL + "    }" + NL + "    " + NL + "    public AtomImgDateSyntax(VariableName targetVariable) {" + NL + "        this(null, null, targetVariable, new DialogUnitPoint(DialogUnitValue.ZERO, DialogUnitValue.ZERO), " + NL + "        new DialogUnitPoint(new DialogUnitValue(10, DialogUnitValue.DialogUnit.ColsWidth), DialogUnitValue.ONE_ROW_WIDTH), new ImgEditFieldAttributes(), \"\", null, null); //$NON-NLS-1$" + NL + "    }" + NL + "    ";
  protected final String TEXT_2 = NL + "    ";

  public DateEditAtomSyntaxInclude()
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
