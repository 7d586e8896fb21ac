/*
 * Holds a resolved for-each: a Script reference, an optional alias and an optional index. The
 * private constructor leaves creation to the nested Builder, whose setters write straight into the
 * instance being built and return the builder for chaining.
 */
package de.dorrevia.mtext.tonic.dom.part;

import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

public class ResolvedForEach {

  private Script mRef;
  private String mAlias;
  private Integer mIndex;

  public Script getRef() {
    return mRef;
  }

  public String getAlias() {
    return mAlias;
  }

  public Integer getIndex() {
    return mIndex;
  }

  private ResolvedForEach() {
  }

  public static Builder builder() {
    return new ResolvedForEach.Builder();
  }

  public static class Builder extends de.dorrevia.mtext.tonic.utils.shared.builder.Builder<ResolvedForEach> {

    @Override
    protected ResolvedForEach createInstance() {
      return new ResolvedForEach();
    }

    public Builder setRef(Script ref) {
      getBuiltInstance().mRef = ref;
      return this;
    }

    public Builder setAlias(String alias) {
      // The alias goes through DataNode.normalizeNodeName, and if Utils.isEmpty then reports it
      // empty it is stored as null, so getAlias gives null instead of an empty name.
      alias = DataNode.normalizeNodeName(alias);
      if (Utils.isEmpty(alias)) {
        alias = null;
      }
      getBuiltInstance().mAlias = alias;
      return this;
    }

    public Builder setIndex(Integer index) {
      getBuiltInstance().mIndex = index;
      return this;
    }
  }

}
