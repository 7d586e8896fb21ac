/*
 * Lets the user edit a list-valued renderer-metadata property in a dialog. Each descriptor's cell
 * editor is bound to the model object it was created for. A single shared label provider renders
 * the value both in the properties table and in the editor cell. A value chosen in the dialog
 * replaces the old one only when the user confirms.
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

public class RendererMetadataKeysDescriptorFactory implements IPropertyDescriptorFactory
{
	/**
	 * The descriptor and the editor share this provider so both show the same text. A non-empty
	 * list, such as two keys, gets the localized summary label; an empty list, null or a non-list
	 * value shows an empty string.
	 */
	public static final LabelProvider LABEL_PROVIDER = new LabelProvider()
	{
		@Override
		public String getText( Object element )
		{
			if ( element instanceof List && ((List) element).size() > 0 )
			{
				return Messages.getString("RendererMetadataKeysDescriptorFactory.PropertyLabel");
			}

			return "";
		}
	};

	public static class ContentDesignerRendererMetadataKeysPropertyEditor extends DialogCellEditor
	{
		private AbstractObject mModel;

		public ContentDesignerRendererMetadataKeysPropertyEditor( Composite parent, AbstractObject parentModel )
		{
			super( parent );
			mModel = parentModel;
		}

		@Override
		protected Object openDialogBox( Control cellEditorWindow )
		{
			// The dialog opens only for list values. Returning null, when the user cancels or the
			// value is not a list, makes DialogCellEditor keep the old value; on OK the dialog
			// result becomes the new value.
			Object value = getValue();
			if ( value instanceof List )
			{
				ContentDesignerRendererMetadataKeysDialog dlg = new ContentDesignerRendererMetadataKeysDialog(
						cellEditorWindow.getShell(), (List) value, mModel );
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
			// The shared label text is used when a default label exists; otherwise the base
			// rendering is used.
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
		// The model must be an AbstractObject, or this cast throws. It is captured, so every
		// editor this descriptor creates opens its dialog for the same object.
		final AbstractObject mModel = (AbstractObject) model;
		return new PropertyDescriptor( id, displayName )
		{
			public CellEditor createPropertyEditor( Composite parent )
			{
				return new ContentDesignerRendererMetadataKeysPropertyEditor( parent, mModel );
			}

			public ILabelProvider getLabelProvider()
			{
				return LABEL_PROVIDER;
			}
		};
	}
}
