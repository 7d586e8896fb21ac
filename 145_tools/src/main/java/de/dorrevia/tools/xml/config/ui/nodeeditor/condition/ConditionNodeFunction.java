/*
 * Holds a fixed set of condition functions, each pairing a ConditionNodeFunctionEnum constant with
 * the parameter shape it needs. Each constant registers itself while it is being constructed, both
 * in a map keyed by its enum name and in a list kept in declaration order. valueOf and values read
 * those two collections, and the element local names handled by ConditionNodeValueProvider are
 * these ids.
 */
package de.dorrevia.tools.xml.config.ui.nodeeditor.condition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ConditionNodeFunction
  {
    /**
     * Both collections must be declared above the constants: static initializers run in text
     * order, and each constructor writes to them.
     */
    private static final Map<String, ConditionNodeFunction> mItemMap = new HashMap<String, ConditionNodeFunction>();

    private static final List<ConditionNodeFunction> mItemList = new ArrayList<ConditionNodeFunction>();

    /**
     * The six comparison functions share binaryCondition, so switching between them goes through
     * the same-shape converter.
     */
    public static ConditionNodeFunction EQUAL =
                    new ConditionNodeFunction(ConditionNodeFunctionEnum.Equal, ConditionNodeParametersEnum.binaryCondition);

    public static ConditionNodeFunction NOT_EQUAL =
                    new ConditionNodeFunction(ConditionNodeFunctionEnum.NotEqual, ConditionNodeParametersEnum.binaryCondition);

    public static ConditionNodeFunction LESS = new ConditionNodeFunction(ConditionNodeFunctionEnum.Less, ConditionNodeParametersEnum.binaryCondition);

    public static ConditionNodeFunction LESS_EQUAL =
                    new ConditionNodeFunction(ConditionNodeFunctionEnum.LessEqual, ConditionNodeParametersEnum.binaryCondition);

    public static ConditionNodeFunction GREATER =
                    new ConditionNodeFunction(ConditionNodeFunctionEnum.Greater, ConditionNodeParametersEnum.binaryCondition);

    public static ConditionNodeFunction GREATER_EQUAL =
                    new ConditionNodeFunction(ConditionNodeFunctionEnum.GreaterEqual, ConditionNodeParametersEnum.binaryCondition);

    public static ConditionNodeFunction LIKE = new ConditionNodeFunction(ConditionNodeFunctionEnum.Like, ConditionNodeParametersEnum.Like);

    public static ConditionNodeFunction NOT_LIKE = new ConditionNodeFunction(ConditionNodeFunctionEnum.NotLike, ConditionNodeParametersEnum.Like);

    public static ConditionNodeFunction IS_NULL = new ConditionNodeFunction(ConditionNodeFunctionEnum.IsNull, ConditionNodeParametersEnum.unaryCondition);

    public static ConditionNodeFunction IS_NOT_NULL =
                    new ConditionNodeFunction(ConditionNodeFunctionEnum.IsNotNull, ConditionNodeParametersEnum.unaryCondition);

    public static ConditionNodeFunction BETWEEN = new ConditionNodeFunction(ConditionNodeFunctionEnum.Between, ConditionNodeParametersEnum.Between);

    public static ConditionNodeFunction NOT_BETWEEN = new ConditionNodeFunction(ConditionNodeFunctionEnum.NotBetween, ConditionNodeParametersEnum.Between);

    public static ConditionNodeFunction IN =
                    new ConditionNodeFunction(ConditionNodeFunctionEnum.In, ConditionNodeParametersEnum.multiParameterCondition);

    public static ConditionNodeFunction NOT_IN =
                    new ConditionNodeFunction(ConditionNodeFunctionEnum.NotIn, ConditionNodeParametersEnum.multiParameterCondition);

    public static ConditionNodeFunction SQL = new ConditionNodeFunction(ConditionNodeFunctionEnum.SQL, ConditionNodeParametersEnum.sql);

    private final String mId;

    private final ConditionNodeFunctionEnum mConditionNodeFuctionType;

    private final ConditionNodeParametersEnum mConditionNodeParametersType;

    /**
     * The id is the enum constant's name, e.g. "NotLike", and the constructor adds the new object
     * to the map and the list.
     */
    private ConditionNodeFunction(ConditionNodeFunctionEnum aConditionNodeFuctionType, ConditionNodeParametersEnum aConditionNodeParametersType)
      {
        mId = aConditionNodeFuctionType.name();
        mConditionNodeFuctionType = aConditionNodeFuctionType;
        mConditionNodeParametersType = aConditionNodeParametersType;

        mItemMap.put(mId, this);
        mItemList.add(this);
      }

    public String getId()
      {
        return mId;
      }

    public ConditionNodeParametersEnum getConditionNodeParametersType()
      {
        return mConditionNodeParametersType;
      }

    public ConditionNodeFunctionEnum getConditionNodeFuctionType()
      {
        return mConditionNodeFuctionType;
      }

    /**
     * Returns null for an id with no registered function.
     */
    public static ConditionNodeFunction valueOf(String id)
      {
        ConditionNodeFunction conditionFunction = mItemMap.get(id);
        return conditionFunction;
      }

    /**
     * Values come back in declaration order here, which differs from the enum: BETWEEN and
     * NOT_BETWEEN come before IN and NOT_IN.
     */
    public static ConditionNodeFunction[] values()
      {
        ConditionNodeFunction[] retVal = mItemList.toArray(new ConditionNodeFunction[mItemList.size()]);
        return retVal;
      }

    @Override
    public String toString()
      {
        // For example "Between (Between)" or "Equal (binaryCondition)".
        return getId() + " (" + getConditionNodeParametersType() + ")";
      }

  }
