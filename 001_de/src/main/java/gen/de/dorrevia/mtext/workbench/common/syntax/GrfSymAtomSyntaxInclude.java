/*
 * Emits cached bounds handling as class-body text. getBounds builds a Rectangle from mCenter and
 * mAxis once, and updateSnippet drops the cache so the next call recomputes it.
 */
package gen.de.dorrevia.mtext.workbench.common.syntax;

public class GrfSymAtomSyntaxInclude
{
  protected static String nl;
  public static synchronized GrfSymAtomSyntaxInclude create(String lineSeparator)
  {
    nl = lineSeparator;
    GrfSymAtomSyntaxInclude result = new GrfSymAtomSyntaxInclude();
    nl = null;
    return result;
  }

  public final String NL = nl == null ? System.getProperties().getProperty("line.separator") : nl;
  /**
   * Example: center (10,10) and axis (3,2) yield Rectangle arguments 7, 8, 6 and 4, since the
   * extents are twice the axis values.
   */
  protected final String TEXT_1 = "\tprivate Rectangle mBounds = null;" + NL + NL + "    boolean updateSnippet(boolean fullUpdateAllowed) {" + NL + "       mBounds = null; // drop cached value" + NL + "       return super.updateSnippet(fullUpdateAllowed);" + NL + "    }" + NL + NL + "    " + NL + "    public Rectangle getBounds() {" + NL + "    \tif (mBounds == null) {" + NL + "    \t\tmBounds = new Rectangle(mCenter.getX() - mAxis.getX(), mCenter.getY() - mAxis.getY(), 2 * mAxis.getX(), 2 * mAxis.getY());" + NL + "    \t}" + NL + "    \treturn mBounds;" + NL + "    }    ";
  protected final String TEXT_2 = NL + "    ";

  public String generate(Object argument)
  {
    final StringBuffer stringBuffer = new StringBuffer();
    stringBuffer.append(TEXT_1);
    stringBuffer.append(TEXT_2);
    return stringBuffer.toString();
  }
}
