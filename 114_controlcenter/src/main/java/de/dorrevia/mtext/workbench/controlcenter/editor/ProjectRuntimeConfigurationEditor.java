/*
 * Reuses the generic multi-page XML editor without adding any behaviour.
 */
package de.dorrevia.mtext.workbench.controlcenter.editor;

import de.dorrevia.tools.xml.config.ui.editors.XMLMultiPageEditor;

public class ProjectRuntimeConfigurationEditor extends XMLMultiPageEditor {
}
