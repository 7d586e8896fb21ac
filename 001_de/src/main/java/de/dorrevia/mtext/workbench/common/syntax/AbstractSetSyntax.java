package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * Base class for command names ADD or SET.
 * <p>
 *
 */
public abstract class AbstractSetSyntax extends AbstractArithmeticSyntax
{
   /**
    * Property key shared by getPropertyValue and setPropertyValue.
    */
   private static final String EXPRESSION_PROPERTY = "expression";

   /**
    * Arithmetic expression.
    */
   private String mExpression;

   /**
    * Constructor.
    * <p>
    * Sets the operation code to the specified value.
    * <p>
    * @param parent parent node
    * @param snippet MText snippet
    * @param operationCode operation code of the command
    * @param variableName target variable name
    * @param expression arithmetic expression 
    */
   public AbstractSetSyntax(ISyntaxElement parent, ISourceSnippet snippet, 
         MTextCommand operationCode, VariableName variableName, String expression)
   {
      super(parent, snippet, operationCode, variableName);
      mExpression = expression;
   }   

   @Override
   String generateLine()
   {
      // Builds "<operation code> <variable>,<expression>" with no space after the comma. A null
      // expression is appended as the text "null".
      StringBuffer line = new StringBuffer(getOperationCode().toString());
      line.append(" ");
      line.append(getVariableName().toOriginalMTextString());
      line.append(",");
      line.append(mExpression);

      return line.toString();
   }
   
   public String getExpression()
   {
      return mExpression;
   }
   
   /**
    * Stores new arithmetic expression.
    * <p>
    * If the expression is modified, updates the snippet.
    * <p>
    * @param expression value to be set
    */
   public void setExpression(String expression)
   {
      // A null current expression always counts as a change, even when null is passed again.
      if (mExpression == null || !mExpression.equals(expression))
      {
         mExpression = expression;
         // The element is marked modified before the snippet text is regenerated from the new
         // expression.
         modified();
         updateSnippet(true);
      }
   }
   
   @Override
   public Object getPropertyValue(String propertyName)
   {
      if (EXPRESSION_PROPERTY.equals(propertyName))
      {
         return getExpression();
      }
      else
      {
         return super.getPropertyValue(propertyName);
      }
   }

   @Override
   public void setPropertyValue(String propertyName, Object value)
   {
      if (EXPRESSION_PROPERTY.equals(propertyName))
      {
         setExpression((String)value);
      }
      else
      {
         super.setPropertyValue(propertyName, value);
      }
   }

   /**
    * Names and classes are parallel by index. "targetVariable" is served by the superclass.
    */
   private final static String[] PROPERTY_NAMES = {"targetVariable", 
         EXPRESSION_PROPERTY};
   private final static Class[] PROPERTY_CLASSES = {VariableName.class, 
         String.class};
   
   @Override
   public String[] getPropertyNames()
   {
      return PROPERTY_NAMES;
   }

   @Override
   public Class[] getPropertyClasses()
   {
      return PROPERTY_CLASSES;
   }
   
   /**
    * All categories are null. The array length matches the property names.
    */
   private static final String[] PROPERTY_CATEGORIES = new String[2];

   @Override
   public String[] getPropertyCategories()
   {
      return PROPERTY_CATEGORIES;
   }   
}
