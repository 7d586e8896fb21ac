package de.dorrevia.moms.configuration.extension.stack.supplement;

/**
 * Placement modes for supplement sheets, as described on each constant; the enum holds no further
 * state.
 */
public enum InsertMode
{
  /** Insert all two-sided printed supplement sheets before */
  PREPEND_SHEETS,
  /** Insert all two-sided printed supplement sheets after */
  APPEND_SHEETS,
  /** Use all supplements for insert a given backpage using the supplement pages of the sides */
  INSERT_USING_EMPTY_BACKPAGES,
  /** Use all supplements for insert a given backpage only. The supplements are have be two-sided printed */
  INSERT_USING_EMPTY_BACKPAGES_ONLY
}
