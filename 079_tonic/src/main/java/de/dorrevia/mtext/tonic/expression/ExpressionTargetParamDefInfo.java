/*
 * Produces an operation that rewrites a target parameter definition's expression once a prefix is
 * removed from it. It returns null when the prefix is absent or the rewrite changes nothing.
 */
package de.dorrevia.mtext.tonic.expression;

import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.oms.TargetParamDef;
import de.dorrevia.mtext.tonic.dom.operation.Operation;

public class ExpressionTargetParamDefInfo extends ExpressionNonElementInfo<TargetParamDef, Element>
{
  public ExpressionTargetParamDefInfo(TargetParamDef infoObject, ExpressionType type, Element parentElement)
  {
    super(infoObject, type, parentElement);
  }

  @Override
  public Operation createUpdateExpressionOperation(String prefixToDelete)
  {
    TargetParamDef targetParamDef = getInfoObject();
    String expression = targetParamDef.getExpression();
    if (expression.contains(prefixToDelete))
    {
      String newExpression = prepareNewExpression(prefixToDelete, expression);
      if (!expression.equals(newExpression))
      {
        // The change is anchored at a tree position built from the owning element, which the
        // definition's own change method requires.
        return targetParamDef.changeExpression(new TreePosition(getElement()), newExpression);
      }
    }
    return null;
  }
}
