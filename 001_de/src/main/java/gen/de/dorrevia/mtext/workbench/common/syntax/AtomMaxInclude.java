/*
 * Emits a fixed Java fragment overriding update(HashMap) that calls super.update, looks up the
 * snippet line for getTag(), and stores it in the context under MTextCommand.MAX.
 */
package gen.de.dorrevia.mtext.workbench.common.syntax;

public class AtomMaxInclude {
    //this variable is changed by static create method
    protected static String nl;
    /**
     * The separator passed in reaches NL only through this call; a directly constructed instance
     * uses line.separator.
     */
    public static synchronized AtomMaxInclude create(String lineSeparator)
    {
        nl = lineSeparator;
        AtomMaxInclude result = new AtomMaxInclude();
        nl = null;
        return result;
    }

    public final String NL = AtomMaxInclude.nl == null ? System.getProperties().getProperty("line.separator") : AtomMaxInclude.nl;
    /**
     * super.update runs first in the emitted method, so the MAX entry put afterwards replaces any
     * MAX value the parent stored.
     */
    protected final String TEXT_1 = "    /* (non-Javadoc)" + NL + "     * @see de.dorrevia.mtext.workbench.common.syntax.AtomMTextSyntax#update(java.util.HashMap)" + NL + "     */" + NL + "    @Override" + NL + "    public void update(HashMap context) {" + NL + "        super.update(context);" + NL + "        final ISourceSnippet snippet = getSnippet();" + NL + "        ISourceCodeLine line = snippet.find(getTag());" + NL + "        context.put(MTextCommand.MAX, line);" + NL + "    }";
    protected final String TEXT_2 = NL + "    ";

    /**
     * The argument is ignored, so every call returns the same fragment.
     */
    public String generate(Object argument)
    {
        final StringBuffer stringBuffer = new StringBuffer();
        
        stringBuffer.append(this.TEXT_1);
        stringBuffer.append(this.TEXT_2);
        return stringBuffer.toString();
    }
}
