/*
 * Lets the user choose how the packages view filters old packages. A single radio group writes one
 * of three string values to one key in the common plugin's store. The page builds an SWT Group
 * inside the field editor parent and places the radio editor in it.
 */
package de.dorrevia.mtext.workbench.common.preferences;

import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.Messages;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Preference page for filtering old packages in the packages view.
 */
public class PackagesViewPreferencePage extends FieldEditorPreferencePage
implements IWorkbenchPreferencePage {
	
	/**
	 * These three strings are the values stored under PACKAGES_VIEW_HIDE_OLD_PACKAGES.
	 * PreferenceInitializer defaults that key to VIEW_ALL_PREFERENCE_NAME.
	 */
	public static final String HIDE_OLDER_PREFERENCE_NAME = "hide_older";
	public static final String SHOW_LAST_PREFERENCE_NAME = "show_last";
	public static final String VIEW_ALL_PREFERENCE_NAME = "view_all";
	/**
	 * Each row pairs a translated label with the value that is stored when that choice is
	 * selected.
	 */
	private final String[][] HIDE_OLD_PACKAGES_NAMES_AND_VALUES = new String[][] {
        { Messages.getString( "PackagesViewPreferencePage.Hide_older_than" ), HIDE_OLDER_PREFERENCE_NAME },
        { Messages.getString( "PackagesViewPreferencePage.Show_last" ), SHOW_LAST_PREFERENCE_NAME },
        { Messages.getString( "PackagesViewPreferencePage.View_all" ), VIEW_ALL_PREFERENCE_NAME },
    };

	public PackagesViewPreferencePage() {
        super(FieldEditorPreferencePage.GRID);
        setPreferenceStore(CommonPlugin.getInstance().getPreferenceStore());
    }

	@Override
    protected void createFieldEditors() {
        Composite parent = getFieldEditorParent();
		Group group = new Group( parent, 4 );
		// The empty label leaves the group's title, set below, as the only caption for the radio
		// buttons.
		final RadioGroupFieldEditorHidePackages re = new RadioGroupFieldEditorHidePackages(
			PreferenceConstants.PACKAGES_VIEW_HIDE_OLD_PACKAGES,
			"",
			2,
			HIDE_OLD_PACKAGES_NAMES_AND_VALUES,
			group );
		addField( re );
		group.setText( Messages.getString( "PackagesViewPreferencePage.Filtering_old_packages" ) );
		
    }

	public void init(IWorkbench workbench) {
	}

}
