/*
 * Emits a pair of fill accessors as class-body text. The getter builds FillAttributes from mBrush
 * plus the caller's color and flag, and the setter copies the fill style back with setBrush.
 */
package gen.de.dorrevia.mtext.workbench.common.syntax;

public class GrfCaaAtomSyntaxInclude
{
  protected static String nl;
  public static synchronized GrfCaaAtomSyntaxInclude create(String lineSeparator)
  {
    nl = lineSeparator;
    GrfCaaAtomSyntaxInclude result = new GrfCaaAtomSyntaxInclude();
    nl = null;
    return result;
  }

  /**
   * Read once per instance: create supplies the separator, while a plain new finds nl null and
   * uses the system line.separator.
   */
  public final String NL = nl == null ? System.getProperties().getProperty("line.separator") : nl;
  protected final String TEXT_1 = "        " + NL + "    public FillAttributes getFillAttributes(Color color, boolean apv) {" + NL + "        return new FillAttributes(mBrush, color, apv);" + NL + "    }" + NL + "    " + NL + "    public void setFillAttributes(FillAttributes value) {" + NL + "        setBrush(value.getFillStyle());" + NL + "    }" + NL;
  protected final String TEXT_2 = NL;

  public String generate(Object argument)
  {
    final StringBuffer stringBuffer = new StringBuffer();
    stringBuffer.append(TEXT_1);
    stringBuffer.append(TEXT_2);
    return stringBuffer.toString();
  }
}
