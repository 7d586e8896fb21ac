/*
 * Builds Java source text that overrides getAlign() so that it returns the expression
 * AtomSyntaxGenerator.alignFromCommand produces for the atom's op code.
 */
package gen.de.dorrevia.mtext.workbench.common.syntax;

public class AlignAtomSyntaxInclude {
    //this variable is changed by static create method
    protected static String nl;
    /**
     * Sets the static separator only while the constructor runs, so the NL initializer picks it
     * up, then clears it; synchronized stops concurrent calls from mixing separators.
     */
    public static synchronized AlignAtomSyntaxInclude create(String lineSeparator)
    {
        nl = lineSeparator;
        AlignAtomSyntaxInclude result = new AlignAtomSyntaxInclude();
        nl = null;
        return result;
    }

    /**
     * A null nl, for example after a plain constructor call, falls back to the platform
     * line.separator property.
     */
    public final String NL = AlignAtomSyntaxInclude.nl == null ? System.getProperties().getProperty("line.separator") : AlignAtomSyntaxInclude.nl;
    protected final String TEXT_1 = "    @Override" + NL + "    public ParagraphAlign getAlign() {" + NL + "         return ";
    protected final String TEXT_2 = ";    " + NL + "    }";

    public String generate(Object argument)
    {
    final StringBuffer stringBuffer = new StringBuffer();

    
		// A non-AtomSyntaxData argument fails here with ClassCastException.
		AtomSyntaxData data = (AtomSyntaxData)argument;

    stringBuffer.append(this.TEXT_1);
    stringBuffer.append( AtomSyntaxGenerator.alignFromCommand(data.getOpCode()) );
    stringBuffer.append(this.TEXT_2);
   return stringBuffer.toString();
  }
}
