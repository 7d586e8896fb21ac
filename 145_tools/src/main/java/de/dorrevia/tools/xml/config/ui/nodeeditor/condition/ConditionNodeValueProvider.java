/*
 * Lets the node editor show and change the condition function of a condition element. The shown
 * value is the element's local name. Changing it looks up the parameter shapes of the old and new
 * functions and lets ConditionNodeConvertUtils build a replacement element. The old element is
 * then removed and the provider is pointed at the new one.
 */
package de.dorrevia.tools.xml.config.ui.nodeeditor.condition;

import de.dorrevia.mtext.util.dom.DOMUtils;
import de.dorrevia.tools.xml.config.ui.nodeeditor.impl.NodeValueProvider;
import de.dorrevia.tools.xml.model.ITreeNodeDeclaration;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ConditionNodeValueProvider extends NodeValueProvider
  {

    public ConditionNodeValueProvider(Node node, NodeValueProvider parentValueProvider, ITreeNodeDeclaration treeNodeDeclaration)
      {
        super(node, parentValueProvider, treeNodeDeclaration);
      }

    /**
     * Returns null when no node is bound; the local name omits any prefix, so "cfg:Equal" gives
     * "Equal".
     */
    @Override
    public String getValue()
      {
        Node node = getNode();
        if (node == null)
          {
            return null;
          }
        String localName = node.getLocalName();
        return localName;
      }

    /**
     * Equal to Between maps binaryCondition to Between, so the binary-to-between converter builds
     * the new element. The old node is removed only after convert has inserted its replacement,
     * and setNode rebinds this provider.
     */
    @Override
    protected boolean doChangeValue(String oldValue, String newValue)
      {
        ConditionNodeFunction valueOfOld = ConditionNodeFunction.valueOf(oldValue);
        ConditionNodeFunction valueOfNew = ConditionNodeFunction.valueOf(newValue);
        ConditionNodeParametersEnum conditionParameterTypeOld = valueOfOld.getConditionNodeParametersType();
        ConditionNodeParametersEnum conditionParameterTypeNew = valueOfNew.getConditionNodeParametersType();

        Element node = (Element) getNode();
        Element newElement = ConditionNodeConvertUtils.convert(conditionParameterTypeOld, node, conditionParameterTypeNew, newValue);
        DOMUtils.removeNodeAndAllChildren(node);
        setNode(newElement);
        return true;
      }

  }
