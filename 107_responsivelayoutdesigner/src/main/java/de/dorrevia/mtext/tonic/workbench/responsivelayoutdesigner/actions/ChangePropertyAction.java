/*
 * Generic action that sets one Property to a value fixed at construction. It asks the editor's
 * ResponsiveLayoutModelCommandProvider adapter for a change-property command and executes it. The
 * type parameter ties the value to the property's type, so a Property<T> can only be paired with a
 * T.
 */
package de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.actions;

import de.dorrevia.mtext.tonic.workbench.core.property.Property;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.editors.ResponsiveLayoutDesignerGraphicalEditor;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.editors.ResponsiveLayoutModelCommandProvider;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.ui.actions.WorkbenchPartAction;

/**
 * Triggers a command for a property change
 * 
 * @param <T>
 *            property type
 */
public class ChangePropertyAction<T> extends WorkbenchPartAction {

    public static String ID = "ResponsiveLayoutDesigner.ChangePropertyAction";

    private Property<T> mProperty;

    /**
     * Forwarded to the provider unchanged together with mProperty.
     */
    private T mValue;

    public ChangePropertyAction(ResponsiveLayoutDesignerGraphicalEditor part, Property<T> property, T value) {
        super(part);
        setId(ID);
        mProperty = property;
        mValue = value;
    }

	/**
	 * Always enabled. Whether the change is valid is decided only by the command the provider
	 * returns.
	 */
	@Override
	// Todo text + description

	protected boolean calculateEnabled() {
		return true;
	}

	@Override
	public void run() {
		ResponsiveLayoutModelCommandProvider provider = (ResponsiveLayoutModelCommandProvider) ((ResponsiveLayoutDesignerGraphicalEditor) (super.getWorkbenchPart()))
				.getAdapter(ResponsiveLayoutModelCommandProvider.class);
		// If the editor has no provider adapter, run does nothing.
		if (provider != null) {
			Command addColumnCommand = provider.getChangePropertyCommand(mProperty, mValue);
			execute(addColumnCommand);
		}
	}
}
