/*
 * Base for validators that share one reference checker, problem reporter and reference indexer,
 * all set once in the constructor. checkReference passes all three to the checker, and subclasses
 * in this package reach the reporter and indexer through the getters.
 */
package de.dorrevia.mtext.tonic.workbench.common.compiler;

import de.dorrevia.mtext.resource.ResourceType;

abstract class AbstractTonicValidator
{
  private final ReferenceChecker mRefChecker;

  private final ProblemReporter mProblemReporter;

  private final ReferenceIndexer mRefIndexer;

  public AbstractTonicValidator(ReferenceChecker refChecker, ProblemReporter problemReporter, ReferenceIndexer refIndexer)
  {
    mRefChecker = refChecker;
    mProblemReporter = problemReporter;
    mRefIndexer = refIndexer;
  }

  protected boolean checkReference(Object element, String uri, ResourceType resourceType)
  {
    // A null or empty uri returns false without calling the checker, so nothing is passed to the
    // reporter or indexer for it.
    if (uri == null || uri.length() <= 0)
      return false;
    return mRefChecker.checkReference(element, uri, resourceType, mProblemReporter, mRefIndexer);
  }

  ProblemReporter getProblemReporter()
  {
    return mProblemReporter;
  }

  ReferenceIndexer getRefIndexer()
  {
    return mRefIndexer;
  }
}
