/*
 * Emits class-body text for a list box atom: getTargetVariableCount returning 1, and a constructor
 * taking only the target variable.
 */
package gen.de.dorrevia.mtext.workbench.common.syntax;

public class ListboxAtomSyntaxInclude
{
  protected static String nl;
  public static synchronized ListboxAtomSyntaxInclude create(String lineSeparator)
  {
    nl = lineSeparator;
    ListboxAtomSyntaxInclude result = new ListboxAtomSyntaxInclude();
    nl = null;
    return result;
  }

  public final String NL = nl == null ? System.getProperties().getProperty("line.separator") : nl;
  /**
   * The emitted constructor delegates with position zero, a size of 10 columns by 4 rows, an empty
   * string, false and null for the remaining arguments. TEXT_1 ends in a separator and indent, and
   * TEXT_2 adds another.
   */
  protected final String TEXT_1 = "    /* (non-Javadoc)" + NL + "     * @see de.dorrevia.mtext.workbench.common.syntax.IMTextDialogField#getTargetVariableCount()" + NL + "     */" + NL + "    public int getTargetVariableCount() {" + NL + "        return 1;" + NL + "    }" + NL + "    " + NL + "    public AtomImgListboxSyntax(VariableName targetVariable) {" + NL + "        this(null, null, targetVariable, new DialogUnitPoint(DialogUnitValue.ZERO, DialogUnitValue.ZERO), " + NL + "                 new DialogUnitPoint(new DialogUnitValue(10, DialogUnitValue.DialogUnit.ColsWidth), " + NL + "                      new DialogUnitValue(4, DialogUnitValue.DialogUnit.RowsWidth)), \"\", false, null, null, null, null); //$NON-NLS-1$" + NL + "    }" + NL + "    ";
  protected final String TEXT_2 = NL + "    ";

  public String generate(Object argument)
  {
    final StringBuffer stringBuffer = new StringBuffer();
    stringBuffer.append(TEXT_1);
    stringBuffer.append(TEXT_2);
    return stringBuffer.toString();
  }
}
