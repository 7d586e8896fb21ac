/*
 * Emits Java source for a combobox dialog field: a getTargetVariableCount method returning 1 and a
 * one-argument AtomImgComboboxSyntax constructor that passes a default position, size and options
 * to a longer constructor. The argument to generate is ignored.
 */
package gen.de.dorrevia.mtext.workbench.common.syntax;

public class ComboboxAtomSyntaxInclude
{
  protected static String nl;
  public static synchronized ComboboxAtomSyntaxInclude create(String lineSeparator)
  {
    nl = lineSeparator;
    ComboboxAtomSyntaxInclude result = new ComboboxAtomSyntaxInclude();
    nl = null;
    return result;
  }

  /**
   * Must stay above the TEXT_ fields: instance initializers run in declaration order, so otherwise
   * NL would still be null for them and the text would contain "null".
   */
  public final String NL = nl == null ? (System.getProperties().getProperty("line.separator")) : nl;
  /**
   * The emitted constructor is named AtomImgComboboxSyntax, so the text compiles only inside a
   * class of that name.
   */
  protected final String TEXT_1 = "    /* (non-Javadoc)" + NL + "     * @see de.dorrevia.mtext.workbench.common.syntax.IMTextDialogField#getTargetVariableCount()" + NL + "     */" + NL + "    public int getTargetVariableCount() {" + NL + "        return 1;" + NL + "    }" + NL + "    " + NL + "    public AtomImgComboboxSyntax(VariableName targetVariable) {" + NL + "        this(null, null, targetVariable, new DialogUnitPoint(DialogUnitValue.ZERO, DialogUnitValue.ZERO), " + NL + "                 new DialogUnitPoint(new DialogUnitValue(10, DialogUnitValue.DialogUnit.ColsWidth), " + NL + "                 new DialogUnitValue(4, DialogUnitValue.DialogUnit.RowsWidth)), 4, false, false, \"\", 0, null, null, null, null); //$NON-NLS-1$" + NL + "    }";
  protected final String TEXT_2 = NL + "    ";

  public ComboboxAtomSyntaxInclude()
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
