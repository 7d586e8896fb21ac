package de.dorrevia.mtext.tonic.swt;

import java.util.EnumSet;
import java.util.Set;

/**
 * Auxiliary widgets of the document editor such as the toolbar, property area, guide area, and input area.
 */
public enum DocumentEditorComponent
{
   /**
    * Declaration order sets the ordinals and the iteration order of ALL.
    */
   TOOLBAR,
   PROPERTY_AREA,
   GUIDE_AREA,
   INPUT_AREA;

   /**
    * The set containing all auxiliary widgets.
    */
   public static final Set<DocumentEditorComponent> ALL = EnumSet.allOf(DocumentEditorComponent.class);
}
