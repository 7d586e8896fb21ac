/*
 * Emits tag maintenance code as class-body text. updateTag sets the tag to the AtomGrfRgbSyntax
 * class name, a colon and mColorIndex, e.g. index 5 ends in ":5".
 */
package gen.de.dorrevia.mtext.workbench.common.syntax;

public class GrfRgbAtomSyntaxInclude
{
  protected static String nl;
  public static synchronized GrfRgbAtomSyntaxInclude create(String lineSeparator)
  {
    nl = lineSeparator;
    GrfRgbAtomSyntaxInclude result = new GrfRgbAtomSyntaxInclude();
    nl = null;
    return result;
  }

  public final String NL = nl == null ? System.getProperties().getProperty("line.separator") : nl;
  /**
   * Both emitted overrides call updateTag before delegating to super, so the tag reflects the
   * current color index before the snippet is rebuilt or inserted.
   */
  protected final String TEXT_1 = "    private void updateTag() {" + NL + "        setTag(AtomGrfRgbSyntax.class.getName() + \":\" + mColorIndex); //$NON-NLS-1$ " + NL + "    }" + NL + NL + "    boolean updateSnippet(boolean fullUpdateAllowed) {" + NL + "       updateTag();" + NL + "       return super.updateSnippet(fullUpdateAllowed);" + NL + "    }" + NL + NL + "    public void setInsertAt(InsertionPoint insertAt) {" + NL + "        updateTag();        " + NL + "        super.setInsertAt(insertAt);" + NL + "    }";
  protected final String TEXT_2 = NL;

  public String generate(Object argument)
  {
    final StringBuffer stringBuffer = new StringBuffer();
    stringBuffer.append(TEXT_1);
    stringBuffer.append(TEXT_2);
    return stringBuffer.toString();
  }
}
