/*
 * Extends GEF's request type constants with a request type string for forced direct editing.
 */
package de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.parts;

import org.eclipse.gef.RequestConstants;

/**
 * Additional request constants.
 */
public interface ResponsiveLayoutDesignerRequestConstants extends RequestConstants {
    String REQ_FORCED_DIRECT_EDIT = "forced direct edit";
}
