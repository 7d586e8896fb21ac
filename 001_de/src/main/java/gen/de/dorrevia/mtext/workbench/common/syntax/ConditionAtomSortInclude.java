/*
 * Emits a getSortOrder override that returns an AbstractConditionSyntax constant, chosen from the
 * op code of the AtomSyntaxData passed to generate. The text is split around the constant name:
 * TEXT_1 ends at the dot, and TEXT_2 closes the statement and the method.
 */
package gen.de.dorrevia.mtext.workbench.common.syntax;

public class ConditionAtomSortInclude
{
  protected static String nl;
  public static synchronized ConditionAtomSortInclude create(String lineSeparator)
  {
    nl = lineSeparator;
    ConditionAtomSortInclude result = new ConditionAtomSortInclude();
    nl = null;
    return result;
  }

  public final String NL = nl == null ? (System.getProperties().getProperty("line.separator")) : nl;
  protected final String TEXT_1 = "    /* (non-Javadoc)" + NL + "     * @see de.dorrevia.mtext.util.source.AbstractSyntaxElement#getSortOrder()" + NL + "     */" + NL + "    @Override" + NL + "    public int getSortOrder() {" + NL + "        return AbstractConditionSyntax.";
  protected final String TEXT_2 = ";" + NL + "    }";
  protected final String TEXT_3 = NL;

  public ConditionAtomSortInclude()
  {
  }

  public String generate(Object argument)
  {
    final StringBuffer stringBuffer = new StringBuffer();
    
      // An argument that is not an AtomSyntaxData throws ClassCastException; through
      // executeInclude this happens when an include parameter is set.
      AtomSyntaxData data = (AtomSyntaxData)argument;
      
    stringBuffer.append(TEXT_1);
    
                // Ident 25 appends END_SORT_ORDER and ident 27 appends ELSE_SORT_ORDER; for any
                // other ident nothing is placed after the dot.
                switch(data.getOpCode().getIdent()) {
                case 25: {
                    
    stringBuffer.append("END_SORT_ORDER");
    
                    break;
                }
                case 27: {
                
    stringBuffer.append("ELSE_SORT_ORDER");
    
                    break;
                }
                }
                
    stringBuffer.append(TEXT_2);
    stringBuffer.append(TEXT_3);
    return stringBuffer.toString();
  }
}
