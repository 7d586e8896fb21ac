/*
 * Adds no members to IPropertySheetPage; it only names a distinct type.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import org.eclipse.ui.views.properties.IPropertySheetPage;

public interface ITonicPropertySheetPage extends IPropertySheetPage {

}
