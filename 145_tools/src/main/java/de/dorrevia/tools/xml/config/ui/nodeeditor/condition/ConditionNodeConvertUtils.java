/*
 * Converts a condition element in a DOM tree from one parameter shape to another by building a new
 * element beside the old one. The static convert names the new element after the target function,
 * keeping the source prefix, and inserts it before the source node. It then asks the shared
 * instance for the first converter whose isAccept matches the source and destination shapes. That
 * converter copies or moves attributes and children from the old element into the new one.
 * Removing the old element is left to the caller.
 */
package de.dorrevia.tools.xml.config.ui.nodeeditor.condition;

import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.dom.DOMUtils;
import de.dorrevia.tools.xml.model.INodeGuiInfo;
import de.dorrevia.tools.xml.model.modelquery.XMLSchemaQueryUtil;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ConditionNodeConvertUtils
  {
    /**
     * Attribute names used by the converters; logicalOperator and parameterName are the names
     * passed to the DOMUtils move call by the default converter.
     */
    public static final String ATTR_NAME_LOGICAL_OPERATOR = "logicalOperator";

    public static final String ATTR_NAME_PARAMETER_NAME = "parameterName";

    public static final String ATTR_NAME_VALUE = "value";

    public static final String ATTR_NAME_LOWVALUE = "lowValue";

    public static final String ATTR_NAME_HIGHVALUE = "highValue";

    public static final String ELEMENT_NAME_LOGICAL_OPERATOR = "Value";

    /**
     * Returns the new element, already inserted in the tree; aSourceNode stays in place and must
     * be removed by the caller.
     */
    public static Element convert(ConditionNodeParametersEnum aSourceConditionParameterEnumType, Node aSourceNode, ConditionNodeParametersEnum aDestinationConditionParameterEnumType,
        String aDestinationNodeName)
      {
        String sourceNodePrefix = DOMUtils.getNodePrefix(aSourceNode);
        // A source named "cfg:Equal" with destination "Between" gives "cfg:Between"; a source with
        // no prefix gives plain "Between".
        String newNodeName = !StringUtilities.isEmpty(sourceNodePrefix) ? sourceNodePrefix + ":" + aDestinationNodeName : aDestinationNodeName;
        Element newElement = DOMUtils.createElementWithoutAppend(aSourceNode.getParentNode(), newNodeName);
        // The element is created unattached and then placed directly before the source, so it
        // takes the source's position among its siblings.
        DOMUtils.insertBefore(newElement, aSourceNode);

        IConditionNodeConverter conditionNodeConverter =
                        instance.getConditionNodeConverter(aSourceConditionParameterEnumType, aDestinationConditionParameterEnumType);
        // The cast requires aSourceNode to be an Element.
        conditionNodeConverter.convert(newElement, (Element) aSourceNode);
        return newElement;
      }

    /**
     * Scans mConverters in array order and returns the first that accepts the pair; the default
     * converter accepts every pair, so a converter is always returned.
     */
    private IConditionNodeConverter getConditionNodeConverter(ConditionNodeParametersEnum aSourceConditionParameterEnumType,
        ConditionNodeParametersEnum aDestinationConditionParameterEnumType)
      {
        for (int i = 0; i < mConverters.length; i++)
          {
            IConditionNodeConverter conditionNodeConverter = mConverters[i];
            if (conditionNodeConverter.isAccept(aSourceConditionParameterEnumType, aDestinationConditionParameterEnumType))
              {
                return conditionNodeConverter;
              }
          }
        return mDefaultConditionNodeConverter;
      }

    public ConditionNodeConvertUtils()
      {
        mDefaultConditionNodeConverter = new DefaultParameterConditionNodeConverter();
        // Order decides which converter wins: the equal-shape converter comes first, so for
        // example sql to sql only moves child nodes and never reaches the sql converter.
        mConverters = new IConditionNodeConverter[] { new ConditionNodeConverterForEqualConditionParameterType(), new BinaryToBetweenConditionNodeConverter(),
            new ConditionToOtherConditionNodeConverter(), new LikeToBinaryConditionNodeConverter(), new BinaryToLikeConditionNodeConverter() };
      }

    public static interface IConditionNodeConverter
      {
        public boolean isAccept(ConditionNodeParametersEnum sourceParameterEnumType, ConditionNodeParametersEnum destinationParameterEnumType);

        public void convert(Element newNode, Element refNode);
      }

    /**
     * Fallback for any shape pair no listed converter accepts; the logicalOperator and
     * parameterName names are passed as the first name list and an empty array as the second.
     */
    public static class DefaultParameterConditionNodeConverter implements IConditionNodeConverter
      {

        public boolean isAccept(ConditionNodeParametersEnum sourceParameterEnumType, ConditionNodeParametersEnum destinationParameterEnumType)
          {
            return true;
          }

        public void convert(Element newNode, Element refNode)
          {
            DOMUtils.moveAttributesAndChildNodesOfElement(newNode, refNode,
                new String[] { ATTR_NAME_LOGICAL_OPERATOR, ConditionNodeConvertUtils.ATTR_NAME_PARAMETER_NAME }, new String[] {});
          }

      }

    /**
     * converter fuer die Umwandlung in Sql Condition
     */
    public static class ConditionToOtherConditionNodeConverter implements IConditionNodeConverter
      {

        /**
         * Accepts any source shape when the destination is sql, unless the same-shape or
         * binary-to-between converter matched earlier in the array.
         */
        public boolean isAccept(ConditionNodeParametersEnum sourceParameterEnumType, ConditionNodeParametersEnum destinationParameterEnumType)
          {
            return ConditionNodeParametersEnum.sql.equals(destinationParameterEnumType);
          }

        public void convert(Element newNode, Element refNode)
          {
            // Label aus node auslesen
            INodeGuiInfo guiInfo = XMLSchemaQueryUtil.getGUIInfo(refNode);
            // The label is read from refNode before its attributes and children are moved.
            String label = guiInfo.getLabel(refNode);
            DOMUtils.moveAttributesAndChildNodesOfElement(newNode, refNode, new String[] { ATTR_NAME_LOGICAL_OPERATOR }, new String[] {});

            // eventuellen logischen Operator entfernen
            String attribute = newNode.getAttribute(ATTR_NAME_LOGICAL_OPERATOR);
            // Drops the label text up to and including the first occurrence of the operator; with
            // label "AND a = 1" and operator "AND" the result is "a = 1". If the operator text is
            // not found, the label is kept unchanged.
            int indexOf = label.indexOf(attribute);
            if (indexOf >= 0)
              {
                label = label.substring(indexOf + attribute.length()).trim();
              }
            // The label is stored under an attribute named after the enum constant, i.e. "sql".
            newNode.setAttribute(ConditionNodeParametersEnum.sql.name(), label);
          }

      }

    /**
     * Used when source and destination shapes are the same; only child nodes are moved, not
     * attributes.
     */
    public static class ConditionNodeConverterForEqualConditionParameterType implements IConditionNodeConverter
      {
        public boolean isAccept(ConditionNodeParametersEnum sourceParameterEnumType, ConditionNodeParametersEnum destinationParameterEnumType)
          {
            return sourceParameterEnumType.equals(destinationParameterEnumType);
          }

        public void convert(Element newNode, Element refNode)
          {
            DOMUtils.moveChildNodes(newNode, refNode);
          }

      }

    /**
     * Non-static inner class so it can reach the enclosing instance's default converter.
     */
    public class BinaryToBetweenConditionNodeConverter implements IConditionNodeConverter
      {
        public boolean isAccept(ConditionNodeParametersEnum sourceParameterEnumType, ConditionNodeParametersEnum destinationParameterEnumType)
          {
            // von Binary nach Between
            if (ConditionNodeParametersEnum.binaryCondition.equals(sourceParameterEnumType)
                && ConditionNodeParametersEnum.Between.equals(destinationParameterEnumType))
              {
                return true;
              }
            return false;
          }

        public void convert(Element newNode, Element refNode)
          {
            // A single value becomes a range on that one point: value="5" yields lowValue="5" and
            // highValue="5".
            DOMUtils.copyAttribute(refNode, ATTR_NAME_VALUE, newNode, ATTR_NAME_LOWVALUE);
            DOMUtils.copyAttribute(refNode, ATTR_NAME_VALUE, newNode, ATTR_NAME_HIGHVALUE);

            mDefaultConditionNodeConverter.convert(newNode, refNode);
          }

      }

    /**
     * Keeps the value attribute under the same name, then applies the default move.
     */
    public class LikeToBinaryConditionNodeConverter implements IConditionNodeConverter
      {

        public boolean isAccept(ConditionNodeParametersEnum sourceParameterEnumType, ConditionNodeParametersEnum destinationParameterEnumType)
          {
            // von Like nach Binary
            if (ConditionNodeParametersEnum.Like.equals(sourceParameterEnumType)
                && ConditionNodeParametersEnum.binaryCondition.equals(destinationParameterEnumType))
              {
                return true;
              }
            return false;
          }

        public void convert(Element newNode, Element refNode)
          {
            DOMUtils.copyAttribute(refNode, ATTR_NAME_VALUE, newNode, ATTR_NAME_VALUE);

            mDefaultConditionNodeConverter.convert(newNode, refNode);
          }

      }

    /**
     * Binary zu Like
     */

    public class BinaryToLikeConditionNodeConverter implements IConditionNodeConverter
      {

        /**
         * Mirror of the Like-to-binary converter: copies value unchanged, then applies the default
         * move.
         */
        public boolean isAccept(ConditionNodeParametersEnum sourceParameterEnumType, ConditionNodeParametersEnum destinationParameterEnumType)
          {
            // von Binary nach like
            if (ConditionNodeParametersEnum.binaryCondition.equals(sourceParameterEnumType)
                && ConditionNodeParametersEnum.Like.equals(destinationParameterEnumType))
              {
                return true;
              }
            return false;
          }

        public void convert(Element newNode, Element refNode)
          {
            DOMUtils.copyAttribute(refNode, ATTR_NAME_VALUE, newNode, ATTR_NAME_VALUE);

            mDefaultConditionNodeConverter.convert(newNode, refNode);
          }

      }

    /**
     * The shared instance whose converter list the static convert method queries.
     */
    private static ConditionNodeConvertUtils instance = new ConditionNodeConvertUtils();

    private IConditionNodeConverter mDefaultConditionNodeConverter;

    private IConditionNodeConverter[] mConverters;

  }
