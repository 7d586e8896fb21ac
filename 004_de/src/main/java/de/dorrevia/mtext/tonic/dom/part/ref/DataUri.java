/*
 * Holds a URI script, an IfNotExist policy and an alternative URI string. Instances can only be
 * made through the nested Builder, because the constructor is private. The static helpers test a
 * possibly null DataUri for a non-empty URI text, and needThrowError combines that test with the
 * policy.
 */
package de.dorrevia.mtext.tonic.dom.part.ref;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

public class DataUri {
  private Script mUri;
  private IfNotExist mIfNotExist;
  private String mAlternativeUri;

  public static class Builder extends de.dorrevia.mtext.tonic.utils.shared.builder.Builder<DataUri> {
    @Override
    protected DataUri createInstance() {
      return new DataUri();
    }

    /**
     * Converts the text with Script.fromString; setUriScript stores a ready Script instead.
     */
    public Builder setUri(String uri) {
      getBuiltInstance().mUri = Script.fromString(uri);

      return this;
    }

    public Builder setUriScript(Script uri) {
      getBuiltInstance().mUri = uri;

      return this;
    }

    public Builder setIfNotExist(IfNotExist ifNotExist) {
      getBuiltInstance().mIfNotExist = ifNotExist;

      return this;
    }

    public Builder setAlternativeUri(String alternativeUri) {
      getBuiltInstance().mAlternativeUri = alternativeUri;

      return this;
    }
  }

  public String getUri() {
    // Returns null when no URI script was set, so callers must handle a missing URI.
    return mUri == null ? null : mUri.getScript();
  }

  public Script getUriScript() {
    return mUri;
  }

  public IfNotExist getIfNotExist() {
    return mIfNotExist;
  }

  public String getAlternativeUri() {
    return mAlternativeUri;
  }

  public static boolean hasUriSet(DataUri dataUri) {
    // A null DataUri and an empty URI text both count as unset; hasUriNotSet is the exact negation
    // of this check.
    if (dataUri == null || Utils.isEmpty(dataUri.getUri())) {
      return false;
    }

    return true;
  }

  public static boolean hasUriNotSet(DataUri dataUri) {
    if (dataUri == null || Utils.isEmpty(dataUri.getUri())) {
      return true;
    }

    return false;
  }

  public static boolean needThrowError(DataUri dataUri) {
    if (hasUriSet(dataUri)) {
      if (IfNotExist.USE_ALTERNATIVE.equals(dataUri.getIfNotExist())
        || IfNotExist.OMIT.equals(dataUri.getIfNotExist())) {
        return true;
      }
    }

    return false;
  }

  private DataUri() {
  }

  public static Builder builder() {
    return new Builder();
  }
}
