/*
 * Holds an ordered list of InlineImageParam entries for an inline image and evaluates them into a
 * name-to-text map. getResolvedParams runs each param's expression as a String against a context
 * built from the given part instance and image.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

import de.dorrevia.mtext.tonic.data.ExtensionAware;
import de.dorrevia.mtext.tonic.data.expression.Expression;
import de.dorrevia.mtext.tonic.data.expression.ExpressionUtil;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InlineImageParams {
  private final List<InlineImageParam> mParams = new ArrayList<>();

  public InlineImageParams() {
  }

  /**
   * Copies the entries into this object's own list, so later changes to the passed list do not
   * show here; the param objects themselves are shared. A null list gives an empty set.
   */
  public InlineImageParams(List<InlineImageParam> params) {
    this();
    if (params != null) {
      for (InlineImageParam param : params) {
        mParams.add(param);
      }
    }
  }

  public InlineImageParams(InlineImageParam param) {
    this();
    mParams.add(param);
  }

  /**
   * Returns the live internal list, so edits made through it change this object and its hash.
   */
  public List<InlineImageParam> getParams() {
    return mParams;
  }

  public int getParamsCount() {
    return mParams.size();
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((mParams == null) ? 0 : mParams.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    InlineImageParams other = (InlineImageParams) obj;
    if (mParams == null) {
      if (other.mParams != null)
        return false;
    } else if (!mParams.equals(other.mParams))
      return false;
    return true;
  }

  @Override
  public String toString() {
    StringBuilder result = new StringBuilder();
    result.append("InlineImageParams [mParams=");
    for (InlineImageParam param : mParams) {
      result.append(param.toString() + ", ");
    }
    result.append("]");
    return result.toString();
  }

  public Map<String, String> getResolvedParams(AbstractPartInstance<?> currentInstance, ExtensionAware image) {
    final HashMap<String, String> paramMap = new HashMap<>();
    for (InlineImageParam param : mParams) {
      // A fresh context is built for each param.
      String resolvedValue = ExpressionUtil.execute(new Expression(param.getExpression(), String.class),
              InlineImageParam.getExpressionContext(currentInstance, image), null);
      // Null results are left out of the map. If two params share a name, the later one in the
      // list wins.
      if (resolvedValue != null) {
        paramMap.put(param.getName(), resolvedValue);
      }
    }
    return paramMap;
  }
}
