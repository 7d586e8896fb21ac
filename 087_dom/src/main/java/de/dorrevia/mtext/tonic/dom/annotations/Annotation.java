/*
 * Base of annotations with a string id, each subtype cloning itself through a fluent builder whose
 * setId writes the id directly into the instance being built.
 */
package de.dorrevia.mtext.tonic.dom.annotations;

import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;

public abstract class Annotation {

  protected String mId;

  @Attribute
  public String getId() {
    return mId;
  }

  public abstract Annotation cloneAnnotation();

  public abstract Builder getBuilder();

  public static abstract class Builder<T extends Annotation, B extends Builder> extends de.dorrevia.mtext.tonic.utils.shared.builder.Builder<T> {
    public B setId(String id) {
      getBuiltInstance().mId = id;
      return (B) this;
    }

    public B copyFrom(T instanceToCopy) {
      setId(instanceToCopy.mId);
      return (B) this;
    }
  }
}
