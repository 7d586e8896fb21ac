/*
 * Annotation subtype with no state beyond the inherited id; cloning builds a new instance through
 * its builder, copying that id.
 */
package de.dorrevia.mtext.tonic.dom.annotations;

public class AnnotationEnd extends Annotation {

  protected AnnotationEnd() {
  }

  @Override
  public AnnotationEnd cloneAnnotation() {
    return getBuilder().copyFrom(this).build();
  }

  @Override
  public Builder getBuilder() {
    return new Builder();
  }

  public static class Builder extends Annotation.Builder<AnnotationEnd, Builder> {
    @Override
    protected AnnotationEnd createInstance() {
      return new AnnotationEnd();
    }
  }
}
