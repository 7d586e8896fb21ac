/*
 * Base annotation that is never persistent and has empty text, typed as documentation unless a
 * subclass passes its own type.
 */
package de.dorrevia.mtext.workbench.common.editor;

import org.eclipse.jface.text.source.Annotation;

public abstract class MTextSourceEditorBaseAnnotation extends Annotation {
    
  public MTextSourceEditorBaseAnnotation() {
    this("de.dorrevia.mtext.workbench.common.documentation");
  }

  protected MTextSourceEditorBaseAnnotation(String type) {
    super(type, false, "");
  }
}
