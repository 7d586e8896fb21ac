/*
 * Builds an operation that rewrites one expression stored on a Target after a prefix is removed
 * from it. The expression type given at construction selects which of four target fields is read
 * and written: copies, instance id, for-each script or visible-if. Each branch reads the current
 * text and skips it when the prefix does not occur. Otherwise it asks the inherited
 * prepareNewExpression for the rewritten text and calls the matching setter only when the text
 * actually changed. A null result tells the caller there is nothing to update.
 */
package de.dorrevia.mtext.tonic.expression;

import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.oms.Target;
import de.dorrevia.mtext.tonic.dom.operation.Operation;

public class ExpressionTargetInfo extends ExpressionNonElementInfo<Target, Element>
{
  public ExpressionTargetInfo(Target infoObject, ExpressionType type, Element parentElement)
  {
    super(infoObject, type, parentElement);
  }

  @Override
  public Operation createUpdateExpressionOperation(String prefixToDelete)
  {
    Target target = getInfoObject();
    String expression = "";
    // Stays null when the field lacks the prefix, when rewriting leaves it unchanged, or when the
    // type is not one of the four target kinds.
    Operation result = null;
    switch (getExpressionType())
    {
      case TARGET_COPIES:
        expression = target.getCopies();
        if (expression.contains(prefixToDelete))
        {
          String newExpression = prepareNewExpression(prefixToDelete, expression);
          if (!expression.equals(newExpression))
          {
            result = target.setCopies(newExpression);
          }
        }
        break;
      case TARGET_INSTANCE_ID_EXPRESSION:
        expression = target.getInstanceIdExpression();
        if (expression.contains(prefixToDelete))
        {
          String newExpression = prepareNewExpression(prefixToDelete, expression);
          if (!expression.equals(newExpression))
          {
            result = target.setInstanceIdExpression(newExpression);
          }
        }
        break;
      case TARGET_FOR_EACH:
        // The for-each value is held as an object and read through its script, but the setter
        // takes the plain rewritten string.
        expression = target.getForEach().getScript();
        if (expression.contains(prefixToDelete))
        {
          String newExpression = prepareNewExpression(prefixToDelete, expression);
          if (!expression.equals(newExpression))
          {
            result = target.setForEach(newExpression);
          }
        }
        break;
      case TARGET_VISIBLE_IF:
        expression = target.getVisibleIf();
        if (expression.contains(prefixToDelete))
        {
          String newExpression = prepareNewExpression(prefixToDelete, expression);
          if (!expression.equals(newExpression))
          {
            result = target.setVisibleIf(newExpression);
          }
        }
        break;
      // Any other expression type is not a target field, so no operation is produced.
      default:
        break;
    }
    return result;
  }
}
