/*
 * Rewrites one expression stored on a Target by removing a given prefix, and wraps the change in a
 * DOM operation. The expression type picks which of four Target expressions is read (visible-if,
 * for-each script, instance id or copies) and which setter builds the operation. The inherited
 * prepareNewExpression produces the rewritten text.
 */
package de.dorrevia.mtext.tonic.expression;

import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.oms.Target;
import de.dorrevia.mtext.tonic.dom.operation.Operation;

public class ExpressionTargetInfo extends ExpressionNonElementInfo<Target, Element> {
  public ExpressionTargetInfo(Target infoObject, ExpressionType type, Element parentElement) {
    super(infoObject, type, parentElement);
  }

  @Override
  public Operation createUpdateExpressionOperation(String prefixToDelete) {
    Target target = this.getInfoObject();
    String expression = "";
    Operation result = null;

    // Each case follows the same steps: read the expression, skip it if the prefix is absent,
    // rewrite it, and create an operation only when the rewritten text differs. Any other
    // expression type yields null.
    switch (this.getExpressionType()) {
      case TARGET_VISIBLE_IF:
        expression = target.getVisibleIf();

        if (expression.contains(prefixToDelete)) {
          String newExpression = this.prepareNewExpression(prefixToDelete, expression);

          if (!expression.equals(newExpression)) {
            // expression changed - create operation
            result = target.setVisibleIf(newExpression);
          }
        }

        break;
      case TARGET_FOR_EACH:
        // For-each keeps its expression inside a script object, so the text comes from getScript
        // rather than a plain getter.
        expression = target.getForEach().getScript();

        if (expression.contains(prefixToDelete)) {
          String newExpression = this.prepareNewExpression(prefixToDelete, expression);

          if (!expression.equals(newExpression)) {
            // expression changed - create operation
            result = target.setForEach(newExpression);
          }
        }

        break;
      case TARGET_INSTANCE_ID_EXPRESSION:
        expression = target.getInstanceIdExpression();

        if (expression.contains(prefixToDelete)) {
          String newExpression = this.prepareNewExpression(prefixToDelete, expression);

          if (!expression.equals(newExpression)) {
            // expression changed - create operation
            result = target.setInstanceIdExpression(newExpression);
          }
        }

        break;
      case TARGET_COPIES:
        expression = target.getCopies();

        if (expression.contains(prefixToDelete)) {
          String newExpression = this.prepareNewExpression(prefixToDelete, expression);

          if (!expression.equals(newExpression)) {
            // expression changed - create operation
            result = target.setCopies(newExpression);
          }
        }

        break;
      default:
        break;
    }

    // Null means no update is needed, and each call yields at most one operation.
    return result;
  }
}
