/*
 * Emits class-body text for a memo atom: getTargetVariableCount returning mMaxLines, and a
 * constructor taking only the target variable.
 */
package gen.de.dorrevia.mtext.workbench.common.syntax;

public class MemoAtomSyntaxInclude
{
  protected static String nl;
  public static synchronized MemoAtomSyntaxInclude create(String lineSeparator)
  {
    nl = lineSeparator;
    MemoAtomSyntaxInclude result = new MemoAtomSyntaxInclude();
    nl = null;
    return result;
  }

  public final String NL = nl == null ? System.getProperties().getProperty("line.separator") : nl;
  /**
   * The emitted constructor delegates with position zero, a width of 10 columns and one row
   * height, fresh ImgEditFieldAttributes, 1, null, Boolean.FALSE and null.
   */
  protected final String TEXT_1 = "    /* (non-Javadoc)" + NL + "     * @see de.dorrevia.mtext.workbench.common.syntax.IMTextDialogField#getTargetVariableCount()" + NL + "     */" + NL + "    public int getTargetVariableCount() {" + NL + "        return mMaxLines;" + NL + "    }" + NL + "    " + NL + "    public AtomImgMemoSyntax(VariableName targetVariable) {" + NL + "        this(null, null, targetVariable, new DialogUnitPoint(DialogUnitValue.ZERO, DialogUnitValue.ZERO), " + NL + "                new DialogUnitPoint(new DialogUnitValue(10, DialogUnitValue.DialogUnit.ColsWidth), DialogUnitValue.ONE_ROW_WIDTH), " + NL + "                new ImgEditFieldAttributes(), 1, null, Boolean.FALSE, null);" + NL + "    }";
  protected final String TEXT_2 = NL + "    ";

  public String generate(Object argument)
  {
    final StringBuffer stringBuffer = new StringBuffer();
    stringBuffer.append(TEXT_1);
    stringBuffer.append(TEXT_2);
    return stringBuffer.toString();
  }
}
