/*
 * Lets the user edit a list-valued target-parameters property in a TargetParamsDialog. The
 * descriptor returned here creates a DialogCellEditor tied to the model object the descriptor was
 * made for. One static label provider formats the value for both the properties table and the
 * editor cell. The edited list is stored only when the dialog is confirmed.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractObject;
import de.dorrevia.mtext.tonic.workbench.core.property.IPropertyDescriptorFactory;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;

import java.util.List;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.PropertyDescriptor;

public class TargetParamsDescriptorFactory implements IPropertyDescriptorFactory
{
	/**
	 * The same text appears in the table and in the editor because both use this instance. Any
	 * non-empty list, even one with a single parameter, shows the localized label; an empty list,
	 * null or a non-list value shows "".
	 */
	public static final LabelProvider LABEL_PROVIDER = new LabelProvider()
	{
		@Override
		public String getText( Object element )
		{
			if ( element instanceof List && ((List) element).size() > 0 )
			{
				return Messages.getString("TargetParamsDescriptorFactory.PropertyLabel");
			}

			return "";
		}
	};

	public static class TargetParamsPropertyEditor extends DialogCellEditor
	{
		private AbstractObject mModel;

		public TargetParamsPropertyEditor( Composite parent, AbstractObject parentModel )
		{
			super( parent );
			mModel = parentModel;
		}

		@Override
		protected Object openDialogBox( Control cellEditorWindow )
		{
			// Only a list value opens the dialog, which gets the current list and the model.
			// Returning null, after a cancel or for a non-list value, leaves the cell unchanged;
			// on OK, DialogCellEditor applies the returned result.
			Object value = getValue();
			if ( value instanceof List )
			{
				TargetParamsDialog dlg = new TargetParamsDialog( cellEditorWindow.getShell(), (List) value, mModel );
				if ( dlg.open() == Window.OK )
				{
					return dlg.getDialogResult();
				}
			}

			return null;
		}

		@Override
		protected void updateContents( Object value )
		{
			// When the editor has its default label, that label shows the shared provider's text;
			// without one, the base class renders the value.
			Label defaultLabel = getDefaultLabel();
			if ( defaultLabel != null )
			{
				defaultLabel.setText( LABEL_PROVIDER.getText( value ) );
			}
			else
			{
				super.updateContents( value );
			}
		}
	}

	public IPropertyDescriptor createPropertyDescriptor( Object model, Property id, String displayName )
	{
		// A model that is not an AbstractObject fails here with a ClassCastException. The captured
		// reference gives each editor this descriptor creates the same model for its dialog.
		final AbstractObject mModel = (AbstractObject) model;
		return new PropertyDescriptor( id, displayName )
		{
			public CellEditor createPropertyEditor( Composite parent )
			{
				return new TargetParamsPropertyEditor( parent, mModel );
			}

			public ILabelProvider getLabelProvider()
			{
				return LABEL_PROVIDER;
			}
		};
	}
}
