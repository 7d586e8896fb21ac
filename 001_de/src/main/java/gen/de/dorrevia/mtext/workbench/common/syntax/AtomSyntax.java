/*
 * Builds the Java source text of one syntax element class from an AtomSyntaxData description by
 * appending fixed text fragments and data values to a single buffer, in the order they must appear
 * in the emitted file. The emitted class gets a header and imports, then fields and a constructor
 * passing the opcode and tag to the superclass. It also gets a generateLine body, an optional
 * isValid, a getter, change test and setter for each parameter, property lookup and update
 * methods, and three parallel property arrays. The TEXT_ constants hold the static fragments, and
 * each one carries the line separator chosen when the instance was built.
 */
package gen.de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import gen.de.dorrevia.mtext.workbench.common.syntax.AtomSyntaxData.Parameter;

public class AtomSyntax
{
  protected static String nl;
  /**
   * Hands the separator to the NL field initializer through the static nl field and then resets it
   * to null; synchronized keeps a concurrent call from swapping in its own separator between the
   * assignment and the construction.
   */
  public static synchronized AtomSyntax create(String lineSeparator)
  {
    nl = lineSeparator;
    AtomSyntax result = new AtomSyntax();
    // Reset so that a later plain new AtomSyntax() falls back to the system line separator instead
    // of reusing this one.
    nl = null;
    return result;
  }

  /**
   * Read once per instance while fields initialize, before any TEXT_ constant below, which is why
   * every fragment can concatenate NL.
   */
  public final String NL = nl == null ? (System.getProperties().getProperty("line.separator")): nl;
  protected final String TEXT_1 = "/*" + NL + " * Class: ";
  protected final String TEXT_2 = NL + " *" + NL + " * File: ";
  protected final String TEXT_3 = ".java" + NL + " *" + NL + " * Copyright (c) 2008 Acme Corp" + NL + " * Sampletown, Exampleland" + NL + " * All rights reserved." + NL + " *" + NL + " * This software is the confidential and proprietary information" + NL + " * of Acme Corp (\"Confidential Information\").  You" + NL + " * shall not disclose such Confidential Information and shall use" + NL + " * it only in accordance with the terms of the license agreement" + NL + " * you entered into with Acme Corp." + NL + " *" + NL + " *" + NL + " * Initial version: 24.11.2008" + NL + " */" + NL + "" + NL + "package de.dorrevia.mtext.workbench.common.syntax;" + NL;
  protected final String TEXT_4 = NL + "import de.dorrevia.mtext.editor.model.MGrafCommand;";
  protected final String TEXT_5 = NL + "import de.dorrevia.mtext.editor.model.MTextCommand;";
  protected final String TEXT_6 = NL + "import de.dorrevia.mtext.util.source.ISourceSnippet;" + NL + "import de.dorrevia.mtext.util.source.ISyntaxElement;";
  protected final String TEXT_7 = NL + "import de.dorrevia.mtext.util.source.InsertionPoint;";
  protected final String TEXT_8 = NL;
  protected final String TEXT_9 = NL + "import ";
  protected final String TEXT_10 = ";";
  protected final String TEXT_11 = NL + "" + NL + "// This class has been generated, please do not modify" + NL + "/**" + NL + " * ";
  protected final String TEXT_12 = NL + " *" + NL + " * @author Jane Doe" + NL + " **/" + NL + "public final class ";
  protected final String TEXT_13 = " extends ";
  protected final String TEXT_14 = " {" + NL + "";
  protected final String TEXT_15 = NL + "    private ";
  protected final String TEXT_16 = " m";
  protected final String TEXT_17 = ";" + NL + "    ";
  protected final String TEXT_18 = "    " + NL + "    public ";
  protected final String TEXT_19 = "(ISyntaxElement parent, ISourceSnippet snippet";
  protected final String TEXT_20 = ", ";
  protected final String TEXT_21 = " ";
  protected final String TEXT_22 = ") {" + NL + "        super(parent, snippet, ";
  protected final String TEXT_23 = ", \"";
  protected final String TEXT_24 = "\"";
  protected final String TEXT_25 = " + uniqueTagIdent()";
  protected final String TEXT_26 = "); //$NON-NLS-1$";
  protected final String TEXT_27 = NL + "       m";
  protected final String TEXT_28 = " = ";
  protected final String TEXT_29 = NL + "       setInsertAt(InsertionPoint.";
  protected final String TEXT_30 = ");     ";
  protected final String TEXT_31 = NL + "       setInsertionTag(";
  protected final String TEXT_32 = NL + "       setSortOrder(";
  protected final String TEXT_33 = ");";
  protected final String TEXT_34 = NL + "  }" + NL + "" + NL + "    /* (non-Javadoc)" + NL + "     * @see de.dorrevia.mtext.workbench.common.syntax.AtomMTextSyntax#generateLine()" + NL + "     */" + NL + "    @Override" + NL + "    String generateLine() {" + NL + "        if(isEmpty()) {" + NL + "          return null;" + NL + "        }" + NL + "        StringBuffer result = new StringBuffer();";
  protected final String TEXT_35 = "        ";
  protected final String TEXT_36 = NL + "        ";
  protected final String TEXT_37 = " " + NL + "        result.append(";
  protected final String TEXT_38 = " //$NON-NLS-";
  protected final String TEXT_39 = "$ ";
  protected final String TEXT_40 = "         ";
  protected final String TEXT_41 = "        " + NL + "        return result.toString();" + NL + "    }";
  protected final String TEXT_42 = NL + "    boolean isValid() {";
  protected final String TEXT_43 = NL + "   ";
  protected final String TEXT_44 = "  ";
  protected final String TEXT_45 = "       " + NL + "        return true; " + NL + "    }";
  protected final String TEXT_46 = NL + "  " + NL + "    public ";
  protected final String TEXT_47 = "() {" + NL + "        return m";
  protected final String TEXT_48 = ";" + NL + "    }" + NL + "" + NL + "\tpublic boolean is";
  protected final String TEXT_49 = "Changed(";
  protected final String TEXT_50 = ") {";
  protected final String TEXT_51 = NL + "        return m";
  protected final String TEXT_52 = " != ";
  protected final String TEXT_53 = NL + "        return ((m";
  protected final String TEXT_54 = " == null) && (";
  protected final String TEXT_55 = " != null)) " + NL + "            || ((m";
  protected final String TEXT_56 = " != null) && !m";
  protected final String TEXT_57 = ".equals(";
  protected final String TEXT_58 = "));";
  protected final String TEXT_59 = NL + "\t}" + NL + "" + NL + "    public void set";
  protected final String TEXT_60 = "(";
  protected final String TEXT_61 = ") {" + NL + "        if(is";
  protected final String TEXT_62 = ")) {" + NL + "            m";
  protected final String TEXT_63 = ";" + NL + "            modified();" + NL + "            updateSnippet(true);" + NL + "            firePropertyChangeEvent(this, this, \"";
  protected final String TEXT_64 = "\");  //$NON-NLS-1$" + NL + "        }" + NL + "    }";
  protected final String TEXT_65 = NL + "" + NL + "    boolean isGlobalValue() {" + NL + "       return ";
  protected final String TEXT_66 = "true";
  protected final String TEXT_67 = "false";
  protected final String TEXT_68 = ";" + NL + "    }" + NL + "" + NL + "    public Object getPropertyValue(String propertyName) {    ";
  protected final String TEXT_69 = NL + "       if(\"";
  protected final String TEXT_70 = "\".equals(propertyName)) { //$NON-NLS-1$" + NL + "       \t  return toObject(";
  protected final String TEXT_71 = "()); " + NL + "       }";
  protected final String TEXT_72 = NL + "       return null;" + NL + "  }" + NL + "    " + NL + "        " + NL + "    public void setPropertyValue(String propertyName, Object value) {";
  protected final String TEXT_73 = NL + "        // This syntax element has no properties";
  protected final String TEXT_74 = "\".equals(propertyName)) { //$NON-NLS-1$";
  protected final String TEXT_75 = NL + "       \t  set";
  protected final String TEXT_76 = "Value(value));";
  protected final String TEXT_77 = "((";
  protected final String TEXT_78 = ") value);";
  protected final String TEXT_79 = NL + "       }";
  protected final String TEXT_80 = NL + "    }" + NL + "    " + NL + "    private final static String[] PROPERTY_NAMES = new String[] {";
  protected final String TEXT_81 = ", //$NON-NLS-1$";
  protected final String TEXT_82 = NL + "          \"";
  protected final String TEXT_83 = "\" ";
  protected final String TEXT_84 = " //$NON-NLS-1$    " + NL + "    };" + NL + "    " + NL + "    private final static String[] PROPERTY_CATEGORIES = new String[] {";
  protected final String TEXT_85 = NL + "          ";
  protected final String TEXT_86 = " //$NON-NLS-1$    " + NL + "    };" + NL + "" + NL + "    private final static Class[] PROPERTY_CLASSES = new Class[] {";
  protected final String TEXT_87 = ".class";
  protected final String TEXT_88 = "    " + NL + "    };" + NL + "" + NL + "    public String[] getPropertyNames() {" + NL + "       return PROPERTY_NAMES; " + NL + "    }" + NL + "" + NL + "    public Class[] getPropertyClasses() {" + NL + "       return PROPERTY_CLASSES; " + NL + "    }" + NL + "    " + NL + "    public String[] getPropertyCategories() {" + NL + "       return PROPERTY_CATEGORIES;" + NL + "    }" + NL + "";
  protected final String TEXT_89 = NL + "}";

  /**
   * Expects an AtomSyntaxData, and the cast throws ClassCastException otherwise; the additional
   * imports, parameters and generate lines arrays are all iterated, so none of them may be null.
   */
  public String generate(Object argument)
  {
    StringBuffer stringBuffer = new StringBuffer();
    AtomSyntaxData data = (AtomSyntaxData) argument;
    stringBuffer.append(TEXT_1);
    // The class name is written twice in the header comment, once as the class and once as the
    // file name before the .java suffix.
    stringBuffer.append(data.getClassName());
    stringBuffer.append(TEXT_2);
    stringBuffer.append(data.getClassName());
    stringBuffer.append(TEXT_3);
    // Imports MGrafCommand or MTextCommand, the same choice opCodeName makes below, so the emitted
    // constructor references a type that is imported.
    if (data.getGrafOpCode() != null) {
      stringBuffer.append(TEXT_4);
    } else {
      stringBuffer.append(TEXT_5);
    }
    stringBuffer.append(TEXT_6);
    if (data.getInsertionPoint() != null) {
      stringBuffer.append(TEXT_7);
    }
    stringBuffer.append(TEXT_8);

  String[] imports = data.getAdditionalImports();
  MTextCommand opCode = data.getOpCode();
  final String opCodeName;
  // A graf opcode takes precedence over the text opcode; otherwise UNKNOWN maps to the constant
  // MTextCommand.UNKNOWN and any other command is written as MTextCommand followed by its value.
  if(data.getGrafOpCode()!=null) {
   opCodeName = "MGrafCommand"+data.getGrafOpCode().getName();
  } else {
   opCodeName = MTextCommand.UNKNOWN.equals(opCode)?
       "MTextCommand.UNKNOWN" : "MTextCommand"+opCode.getValue();
  }
  // The tag passed to the superclass is the class name itself, in quotes in the emitted code.
  String tag = data.getClassName();
  Parameter[] parameters = data.getParameters();  

    // Each extra import is written verbatim between "import " and ";", so entries must be bare
    // qualified names.
    for (int i = 0; i < imports.length; i++) {
    stringBuffer.append(TEXT_9);
    stringBuffer.append(imports[i]);
    stringBuffer.append(TEXT_10);
    }
    stringBuffer.append(TEXT_11);
    stringBuffer.append(data.getMainDescription());
    stringBuffer.append(TEXT_12);
    stringBuffer.append(data.getClassName());
    stringBuffer.append(TEXT_13);
    stringBuffer.append(data.getExtends());
    stringBuffer.append(TEXT_14);
    // One private field per parameter, named m plus the capitalized parameter name: a parameter
    // width of type int yields "private int mWidth;".
    for (int i = 0; i < parameters.length; i++) {
  Parameter p = parameters[i];
  String typeName = p.getParameterClass();
  String paramName = p.getParameterName();
  // Capitalizes only the first character; an empty parameter name makes substring(0,1) throw
  // StringIndexOutOfBoundsException.
  String upParamName = paramName.substring(0,1).toUpperCase()+
                  paramName.substring(1);
    stringBuffer.append(TEXT_15);
    stringBuffer.append(typeName);
    stringBuffer.append(" m");
    stringBuffer.append(upParamName);
    stringBuffer.append(TEXT_17);
    }
    stringBuffer.append(TEXT_18);
    stringBuffer.append(data.getClassName());
    // Every constructor starts with the parent and snippet arguments, followed by the parameters
    // in array order.
    stringBuffer.append("(ISyntaxElement parent, ISourceSnippet snippet");
    for (int i = 0; i < parameters.length; i++) {
  Parameter p = parameters[i];
  String typeName = p.getParameterClass();
  String paramName = p.getParameterName();
    stringBuffer.append(", ");
    stringBuffer.append(typeName);
    stringBuffer.append(" ");
    stringBuffer.append(paramName);
    }
    stringBuffer.append(TEXT_22);
    stringBuffer.append(opCodeName);
    stringBuffer.append(", \"");
    stringBuffer.append(tag);
    stringBuffer.append("\"");
    // With a unique tag, the emitted code appends uniqueTagIdent() to the quoted tag at run time,
    // so the tag string is no longer a constant.
    if(data.isUniqueTag()) {
    stringBuffer.append(" + uniqueTagIdent()");
    }
    stringBuffer.append("); //$NON-NLS-1$");
    // The constructor stores each argument in its m field after the super call.
    for (int i = 0; i < parameters.length; i++) {
  Parameter p = parameters[i];
  String paramName = p.getParameterName();
  String upParamName = paramName.substring(0,1).toUpperCase()+
                  paramName.substring(1);
    stringBuffer.append(TEXT_27);
    stringBuffer.append(upParamName);
    stringBuffer.append(" = ");
    stringBuffer.append(paramName);
    stringBuffer.append(";");
    }
    // The insertion point is written through its toString as an InsertionPoint constant name, so
    // it must match one of that enum's names.
    if (data.getInsertionPoint() != null) {
    stringBuffer.append(TEXT_29);
    stringBuffer.append(data.getInsertionPoint().toString());
    stringBuffer.append(TEXT_30);
    }
    // The insertion tag is inserted as raw source, so it must already be a valid expression, such
    // as a quoted string.
    if (data.getInsertionTag() != null) {
    stringBuffer.append(TEXT_31);
    stringBuffer.append(data.getInsertionTag());
    stringBuffer.append(TEXT_30);
    }
    if (data.getSortOrder() != null) {
    stringBuffer.append(TEXT_32);
    stringBuffer.append(data.getSortOrder());
    stringBuffer.append(");");
    }
    stringBuffer.append(TEXT_34);
      // Each generate line becomes one statement in the emitted generateLine method: lines that
      // begin with "append" or "if(" are written as they are with a trailing semicolon, and any
      // other line is wrapped in result.append(...).
      String[] lines = data.getGenerateLines();
      for(int i=0; i<lines.length; i++ ) {
        // For example, "\"x=\" + getX()" becomes result.append("x=" + getX());, while "if(a)
        // result.append(b)" is kept as a statement.
        if(lines[i].startsWith("append") || lines[i].startsWith("if(")) {
    stringBuffer.append(TEXT_35);
    stringBuffer.append(TEXT_36);
    stringBuffer.append(lines[i]);
    stringBuffer.append(";");
        } else {
    stringBuffer.append(TEXT_37);
    stringBuffer.append(lines[i]);
    stringBuffer.append(");");
        }
    stringBuffer.append(TEXT_35);
        // Counts double quotes so that each complete quote pair, one string literal, gets its own
        // NON-NLS marker: a line with four quotes gets //$NON-NLS-1$ and //$NON-NLS-2$, and an
        // unmatched final quote gets none.
        int quotes=0;       
          for(int k=0; k<lines[i].length(); k++) {
            if(lines[i].charAt(k) == '"') {
              quotes++;
              if(quotes%2 == 0) { 
                String val = String.valueOf(quotes/2);
    stringBuffer.append(TEXT_38);
    stringBuffer.append(val);
    stringBuffer.append(TEXT_39);
              }
            }            
          }          
     stringBuffer.append(TEXT_40);
      }
    stringBuffer.append(TEXT_41);
  // Stops scanning at the first parameter with a validation, because one is enough to decide that
  // isValid is emitted at all.
  boolean validation = false;
  for(int i=0; !validation && i<parameters.length; i++ ) {
  Parameter p = parameters[i];
  validation = p.getParameterValidation() != null;
  }
  if(validation) {
    stringBuffer.append(TEXT_42);
  for(int i=0; i<parameters.length; i++ ) {
  Parameter p = parameters[i];
  // Only parameters with a validation contribute their validation string, which is inserted as raw
  // source before the final return true.
  if(p.getParameterValidation() != null) {
    stringBuffer.append(TEXT_43);
    stringBuffer.append(p.getValidationString());
    stringBuffer.append(TEXT_44);
  }  
  }
    stringBuffer.append(TEXT_45);
  }
  // Each parameter gets a getter, an isXChanged test and a setter; the setter assigns, marks the
  // element modified, refreshes the snippet and fires a property change named after the parameter,
  // but only when the change test is true.
  for(int i=0; i<parameters.length; i++ ) {
  Parameter p = parameters[i];
  String typeName = p.getParameterClass();
  String paramName = p.getParameterName();
  String upParamName = paramName.substring(0,1).toUpperCase()+
                  paramName.substring(1);
  // Only the primitive "boolean" gets an is prefix; a Boolean wrapper still gets get, and
  // getPropertyValue below uses the same rule so it calls the matching getter.
  String isOrGet = "boolean".equals(typeName) ? "is" : "get";
    stringBuffer.append(TEXT_46);
    stringBuffer.append(typeName);
    stringBuffer.append(" ");
    stringBuffer.append(isOrGet);
    stringBuffer.append(upParamName);
    stringBuffer.append(TEXT_47);
    stringBuffer.append(upParamName);
    stringBuffer.append(TEXT_48);
    stringBuffer.append(upParamName);
    stringBuffer.append("Changed(");
    stringBuffer.append(typeName);
    stringBuffer.append(" ");
    stringBuffer.append(paramName);
    stringBuffer.append(") {");
    // Primitives are compared with !=. Objects use a null-safe test: they count as changed when
    // exactly one side is null or equals() (Arrays.equals for arrays) is false. Both null counts as
    // unchanged.
    if(p.isPrimitiveType()) {
    stringBuffer.append(TEXT_51);
    stringBuffer.append(upParamName);
    stringBuffer.append(" != ");
    stringBuffer.append(paramName);
    stringBuffer.append(";");
    } else {
    stringBuffer.append(TEXT_53);
    stringBuffer.append(upParamName);
    stringBuffer.append(" == null) && (");
    stringBuffer.append(paramName);
    stringBuffer.append(TEXT_55);
    stringBuffer.append(upParamName);
    // Array types such as byte[] are compared with java.util.Arrays.equals, which compares
    // contents instead of references.
    stringBuffer.append(typeName.endsWith("[]") ? " != null) && !java.util.Arrays.equals(m" + upParamName + ", "
        : " != null) && !m" + upParamName + ".equals(");
    stringBuffer.append(paramName);
    stringBuffer.append("));");
    }
    stringBuffer.append(TEXT_59);
    stringBuffer.append(upParamName);
    stringBuffer.append("(");
    stringBuffer.append(typeName);
    stringBuffer.append(" ");
    stringBuffer.append(paramName);
    stringBuffer.append(TEXT_61);
    stringBuffer.append(upParamName);
    stringBuffer.append("Changed(");
    stringBuffer.append(paramName);
    stringBuffer.append(TEXT_62);
    stringBuffer.append(upParamName);
    stringBuffer.append(" = ");
    stringBuffer.append(paramName);
    stringBuffer.append(TEXT_63);
    stringBuffer.append(paramName);
    stringBuffer.append(TEXT_64);
  }
    stringBuffer.append(TEXT_65);
    // The emitted isGlobalValue returns a constant true or false taken from the data.
    if(data.isGlobal()) {
    stringBuffer.append(TEXT_66);
    } else {
    stringBuffer.append(TEXT_67);
    }
    stringBuffer.append(TEXT_68);
  // getPropertyValue gets one branch for every parameter, not only those in the property source,
  // and wraps each getter result with toObject.
  for(int i=0; i<parameters.length; i++ ) {
    Parameter p = parameters[i];
    String paramName = p.getParameterName();
    String upParamName = paramName.substring(0,1).toUpperCase()+
                    paramName.substring(1);
    String typeName = p.getParameterClass();
    String isOrGet = "boolean".equals(typeName) ? "is" : "get";
    stringBuffer.append(TEXT_69);
    stringBuffer.append(paramName);
    stringBuffer.append(TEXT_70);
    stringBuffer.append(isOrGet);
    stringBuffer.append(upParamName);
    stringBuffer.append(TEXT_71);
  } 
    stringBuffer.append(TEXT_72);
   // With no parameters, the setPropertyValue body holds only a comment line.
   if(parameters.length==0) {
       // No parameters to set
    stringBuffer.append(TEXT_73);
   } 
  for(int i=0; i<parameters.length; i++ ) {
  Parameter p = parameters[i];
  String paramName = p.getParameterName();
  String upParamName = paramName.substring(0,1).toUpperCase()+
                  paramName.substring(1);
  String typeName = p.getParameterClass();
    stringBuffer.append(TEXT_69);
    stringBuffer.append(paramName);
    stringBuffer.append(TEXT_74);
    // Primitives are unwrapped by a call built from the type name: int yields
    // setWidth(intValue(value)), while object types are cast, for example setName((String) value).
    if(p.isPrimitiveType()) {
    stringBuffer.append(TEXT_75);
    stringBuffer.append(upParamName);
    stringBuffer.append("(");
    stringBuffer.append(typeName);
    stringBuffer.append("Value(value));");
    } else {
    stringBuffer.append(TEXT_75);
    stringBuffer.append(upParamName);
    stringBuffer.append("((");
    stringBuffer.append(typeName);
    stringBuffer.append(TEXT_78);
    }
    stringBuffer.append(TEXT_79);
  }         
    stringBuffer.append(TEXT_80);
  // The three array loops share this counter idea: the first selected entry gets no leading
  // separator and every later one is preceded by a comma, so two property parameters a and b
  // produce "a" , //$NON-NLS-1$ then "b".
  int written = 0;
  for(int i=0; i<parameters.length; i++ ) {
  Parameter p = parameters[i];
  // Only parameters flagged for the property source appear in PROPERTY_NAMES, PROPERTY_CATEGORIES
  // and PROPERTY_CLASSES, and they appear in the same order in all three, so index i describes the
  // same property in each array.
  if(p.isUseInPropertySource()) {
  String paramName = p.getParameterName();
  if(written++>0) { 
    stringBuffer.append(", //$NON-NLS-1$");}
     stringBuffer.append(TEXT_82);
    stringBuffer.append(paramName);
    stringBuffer.append(TEXT_83);
    }        
  }
    stringBuffer.append(TEXT_84);
  written = 0;
  for(int i=0; i<parameters.length; i++ ) {
  Parameter p = parameters[i];
  if(p.isUseInPropertySource()) {
    // A category is quoted as a string literal; a null category stays null and StringBuffer.append
    // writes the word null, which becomes a null array element in the emitted code.
    String paramName = p.getCategory();
    if(paramName!=null) {
      paramName = "\""+paramName+"\"";
    }
    if(written++>0) { 
    stringBuffer.append(", //$NON-NLS-1$");}
    stringBuffer.append(TEXT_85);
    stringBuffer.append(paramName);
    stringBuffer.append(" ");
    }        
  }
    stringBuffer.append(TEXT_86);
  written = 0;
  for(int i=0; i<parameters.length; i++ ) {
  Parameter p = parameters[i];
  if(p.isUseInPropertySource()) {
  String paramClass = p.getParameterClass();
  // Type arguments are cut off because a class literal cannot be generic: List<String> becomes
  // List.class.
  int parametrized=paramClass.indexOf('<');
  if(parametrized>-1) {
   paramClass = paramClass.substring(0,parametrized);
  }
  if(written++>0) {stringBuffer.append(", ");}
    stringBuffer.append(TEXT_85);
    stringBuffer.append(paramClass);
    stringBuffer.append(TEXT_87);
    }        
  }
    stringBuffer.append(TEXT_88);
      // The included text is written verbatim just before the closing brace of the emitted class.
      stringBuffer.append(data.executeInclude());
      stringBuffer.append(TEXT_89);
    // Ends the emitted file with one more line separator after the closing brace.
    stringBuffer.append(TEXT_8);
    return stringBuffer.toString();
  }
}
