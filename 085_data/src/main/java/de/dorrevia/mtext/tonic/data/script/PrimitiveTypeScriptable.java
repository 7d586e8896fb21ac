package de.dorrevia.mtext.tonic.data.script;

/**
 * Interface which primitive data types which are exposed to script have to implement.
 */
public interface PrimitiveTypeScriptable
{
  /**
   * Return the current typed value. Return {@code null} when these scriptables should be ignored in a calculation.
   */
  Object valueOf();

  /**
   * Return {@code true} when these scriptables are instances of Java primitive types (Long, Double, Date, ...).
   * Otherwise, return {@code false}, when these classes are user defined classes.
   */
  boolean isPrimitive();
}
