/*
 * Kinds of condition function, one ConditionNodeFunction constant registered per value name.
 */
package de.dorrevia.tools.xml.config.ui.nodeeditor.condition;

public enum ConditionNodeFunctionEnum
  {
    Equal,
    NotEqual,
    Less,
    LessEqual,
    Greater,
    GreaterEqual,
    Like,
    NotLike,
    IsNull,
    IsNotNull,
    Between,
    In,
    NotBetween,
    NotIn,
    SQL;
  }
