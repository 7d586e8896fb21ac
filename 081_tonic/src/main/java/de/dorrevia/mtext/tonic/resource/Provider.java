package de.dorrevia.mtext.tonic.resource;

/**
 * A data provider used by an insertion point: the provider's expression and the value it was
 * given in the request.
 */
public class Provider {

  private final String mExpression;
  private final String mValue;

  public Provider(String expression, String value) {
    mExpression = expression;
    mValue = value;
  }

  public String getExpression() {
    return mExpression;
  }

  public String getValue() {
    return mValue;
  }

  @Override
  public int hashCode() {
    int result = 31 + ((mExpression == null) ? 0 : mExpression.hashCode());
    return 31 * result + ((mValue == null) ? 0 : mValue.hashCode());
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof Provider)) {
      return false;
    }
    Provider other = (Provider) obj;
    return (mExpression == null ? other.mExpression == null : mExpression.equals(other.mExpression))
        && (mValue == null ? other.mValue == null : mValue.equals(other.mValue));
  }
}
