package de.dorrevia.mtext.docstore.storage;

/**
 * Strategy to provide additional query operation of retrieving a limited
 * number of results.
 * 
 */
public abstract class LimitAmountStrategy
{

  /**
   * Adds a query statement, that will be inserted as pre-select part of
   * the query. Please note, that this method can only be used at the first
   * level, not within sub-queries.
   * 
   * @param amount
   *          The amount of selected entries.
   */
  protected abstract void addResultLimitPreSelect(
          ExtendedQuery queryPrt, int amount);

  /**
   * Adds a query statement, that will be appended as last part of the query.
   * Please note, that this method can only be used at the first level, not
   * within sub-queries.
   * 
   * @param amount
   *          The amount of selected entries.
   */
  protected abstract void addResultLimitInSelect(
          ExtendedQuery queryPrt, int amount);

  /**
   * Adds a post select part to the query (i.e. the query statement string),
   * that will be executed after the actual query was executed.
   * 
   * @param amount
   *          The amount of selected entries.
   */
  protected abstract void addResultLimitPostSelect(
          ExtendedQuery queryPrt, int amount);

} // LimitAmountStrategy
