/*
 * Emits a getPosition method as class-body text. A relative POLY_NEXT point is offset by the
 * previous position, so mPosition (2,3) with prevPosition (10,20) gives (12,23).
 */
package gen.de.dorrevia.mtext.workbench.common.syntax;

public class GrfPolyPointAtomSyntaxInclude
{
  protected static String nl;
  public static synchronized GrfPolyPointAtomSyntaxInclude create(String lineSeparator)
  {
    nl = lineSeparator;
    GrfPolyPointAtomSyntaxInclude result = new GrfPolyPointAtomSyntaxInclude();
    nl = null;
    return result;
  }

  public final String NL = nl == null ? System.getProperties().getProperty("line.separator") : nl;
  /**
   * Absolute points, other types or a null prevPosition get mPosition itself back rather than a
   * new Point.
   */
  protected final String TEXT_1 = "    public Point getPosition(Point prevPosition) {" + NL + "        if((mType == PolyPointType.POLY_NEXT) && mRelative && (prevPosition != null)) {" + NL + "            return new Point(mPosition.getX() + prevPosition.getX(), mPosition.getY() + prevPosition.getY());" + NL + "        }" + NL + "        return mPosition;" + NL + "    }";
  protected final String TEXT_2 = NL;

  public String generate(Object argument)
  {
    final StringBuffer stringBuffer = new StringBuffer();
    stringBuffer.append(TEXT_1);
    stringBuffer.append(TEXT_2);
    return stringBuffer.toString();
  }
}
