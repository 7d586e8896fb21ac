/*
 * Keeps nested override rule sets on a stack created lazily at the first push. Lookups consult
 * only the topmost set, so an inner set hides outer rules entirely rather than merging with them,
 * and every push needs a matching pop.
 */
package de.dorrevia.mtext.tonic.serialize.override;

import java.util.Stack;

/**
 * Holds a stack of override rules; the topmost rules are the active ones.
 */
public class OverrideContext {

  private Stack<OverrideRules> mOverrideRules;

  public void pushOverrideRules(final OverrideRules overrideRules) {
    if (mOverrideRules == null) {
      mOverrideRules = new Stack<>();
    }
    mOverrideRules.push(overrideRules);
  }

  public void popOverrideRules() {
    // Needs a prior matching push; with none, the stack is null or empty and this throws.
    mOverrideRules.pop();
  }

  public OverrideRules getOverrideRules() {
    if ((mOverrideRules == null) || mOverrideRules.isEmpty()) {
      return null;
    }
    return mOverrideRules.peek();
  }

  public OverrideRule getOverrideRule(final Class<?> clazz, final String property) {
    final OverrideRules rules = getOverrideRules();
    if (rules != null) {
      return rules.get(clazz, property);
    }
    return null;
  }

  public boolean isOverriden(final Class<?> clazz, final String property) {
    return getOverrideRule(clazz, property) != null;
  }

}
