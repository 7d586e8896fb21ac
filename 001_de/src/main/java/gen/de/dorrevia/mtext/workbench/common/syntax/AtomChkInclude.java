/*
 * Emits a fixed Java fragment that overrides isEmpty() and adds getCheckTypes(), which merges the
 * mCheckings check types into a caller's list and also collects allowed values when VALUE_ERROR is
 * newly added.
 */
package gen.de.dorrevia.mtext.workbench.common.syntax;

public class AtomChkInclude {
    //this variable is changed by static create method
    protected static String nl;
    /**
     * Same pattern as the other includes: nl holds the caller's separator only during construction
     * and is then reset to null.
     */
    public static synchronized AtomChkInclude create(String lineSeparator)
    {
        nl = lineSeparator;
        AtomChkInclude result = new AtomChkInclude();
        nl = null;
        return result;
    }

    public final String NL = AtomChkInclude.nl == null ? System.getProperties().getProperty("line.separator") : AtomChkInclude.nl;
    /**
     * In the emitted code, a null mVariable or empty mCheckings counts as empty. getCheckTypes
     * skips types already in result, so allowed values are appended at most once per call. It
     * returns mCheckings.getMaxLength() whatever was added.
     */
    protected final String TEXT_1 = NL + "    /* (non-Javadoc)" + NL + "     * @see de.dorrevia.mtext.util.source.AbstractSyntaxElement#getSortOrder()" + NL + "     */" + NL + "    @Override" + NL + "    public boolean isEmpty() {" + NL + "        if((mVariable == null) || mCheckings.isEmpty()) {" + NL + "            return true;" + NL + "        }" + NL + "        return false;" + NL + "    }" + NL + NL + "    public int getCheckTypes(List<ModelErrorType> result, List<String> allowedValues) {" + NL + "        for(ModelErrorType v : mCheckings.getCheckings()) {" + NL + "            if(!result.contains(v)) {" + NL + "                result.add(v);" + NL + "                if(ModelErrorType.VALUE_ERROR.equals(v)) {" + NL + "                    for (String string : mCheckings.getAlowedValues()) {" + NL + "                        allowedValues.add(string);" + NL + "                    }" + NL + "                }" + NL + "            }" + NL + "        }" + NL + "        return mCheckings.getMaxLength();" + NL + "    }";
    /**
     * The trailing separator and indent let the next fragment start on a fresh line.
     */
    protected final String TEXT_2 = NL + "    ";

    /**
     * The argument is never read, so each call on one instance returns identical text.
     */
    public String generate(Object argument)
    {
        final StringBuffer stringBuffer = new StringBuffer();
        
        stringBuffer.append(this.TEXT_1);
        stringBuffer.append(this.TEXT_2);
        return stringBuffer.toString();
    }
}
