/*
 * Parameter shapes of condition functions; converters are chosen by source and destination shape.
 */
package de.dorrevia.tools.xml.config.ui.nodeeditor.condition;

public enum ConditionNodeParametersEnum
  {
    unaryCondition,
    binaryCondition,
    Between,
    multiParameterCondition,
    sql,
    Like;
  }
