package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors;

import org.eclipse.ui.ISaveablesSource;

/**
 * Saveables source for parts which behave like the {@link ContentDesigner}.
 */
public interface IContentDesignerSaveablesSource extends ISaveablesSource	
{

}
