/*
 * Shows M/TEXT project options on a project's property page. If the project lacks the M/TEXT
 * nature, it shows a message with a button instead, and that button adds the nature and swaps in
 * the options panel. Option values go from the nature into editor widgets keyed by option name
 * through displayData and setEditorValue, and back from those widgets into the nature through
 * getData and performApply. Each option's property store factory converts between objects and
 * strings. A modified flag, changed only through setModified, decides whether the Apply button is
 * enabled.
 */
package de.dorrevia.mtext.workbench.common.nature;

import de.dorrevia.mtext.util.IPropertyStoreFactory;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.Messages;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IWorkbenchPropertyPage;
import org.eclipse.ui.dialogs.PropertyPage;

/**
 * Property page implementation for M/TEXT specific project options.
 * 
 */
public class MTextProjectPropertyPage extends PropertyPage implements IWorkbenchPropertyPage {
    private IProject mProject;
    /**
     * Editor widgets keyed by option name; a key with no entry yields null, which setEditorValue
     * and getData pass over because they read or write only Combo instances.
     */
    private HashMap<String, Widget> mPropertyEditors = new HashMap<String, Widget>();
    private Composite mPageContents;
    private Composite mAddNaturePanel;
    /**
     * Starts true and is cleared by displayData once the stored values are shown, so a display
     * that throws leaves Apply enabled.
     */
    private boolean mModified = true;
    /**
     * Marks the page modified on SWT selection events, such as a Combo choice, from any widget it
     * is registered on.
     */
    private final Listener mChangeListener = new Listener() {
        public void handleEvent(Event event) {
            switch (event.type) {
            case SWT.Selection:
                setModified(true);
                break;
            }
        }
    };

    @Override
    protected Control createContents(Composite parent) {
        mPageContents = new Composite(parent, SWT.NONE);
        Font font = parent.getFont();

        GridLayout layout = new GridLayout();
        mPageContents.setLayout(layout);
        mPageContents.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        mPageContents.setFont(font);

        // Must run before the description label and the nature check, since it resolves mProject
        // and sets the description text the label shows.
        initialize();

        Label description = createDescriptionLabel(mPageContents);
        description.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

        if (MTextNature.hasMTextNature(mProject)) {
            @SuppressWarnings("unused")
            Composite composite = createOptionsPanel(mPageContents);
            displayData();
        } else {
            mAddNaturePanel = createAddNaturePanel(mPageContents);
        }

        return mPageContents;
    }

    @Override
    public void setSize(Point uiSize) {
        super.setSize(uiSize);
        // Refreshes the Apply button after a resize so that its enabled state matches the modified
        // flag.
        updateApplyButton();
    }

    private Composite createAddNaturePanel(Composite parent) {
        Composite result = new Composite(parent, SWT.NONE);
        GridData data = new GridData(GridData.FILL_BOTH);
        data.grabExcessHorizontalSpace = true;
        result.setLayoutData(data);
        result.setLayout(new GridLayout());
        Label label = new Label(result, SWT.NONE);
        label.setText(Messages.getString("MTextProjectPropertyPage.MESSAGE_NOT_MTEXT_NATURE"));
        label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        ActionContributionItem item = new ActionContributionItem(new AddMTextNatureAction());
        item.fill(result);
        return result;
    }

    private Composite createOptionsPanel(Composite parent) {
        Composite result = new Composite(parent, SWT.NONE);
        GridData data = new GridData(GridData.FILL_BOTH);
        data.grabExcessHorizontalSpace = true;
        result.setLayoutData(data);
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        result.setLayout(layout);

        return result;
    }

    private void displayData() {
        try {
            MTextNature nature = (MTextNature) mProject.getNature("de.dorrevia.mtext.workbench.common.MTextNature");

            Map<String, Object> options = nature.getOptions();
            Iterator<String> it = options.keySet().iterator();
            // Each stored option is turned into a string by its factory and written into the
            // editor registered under the same key.
            while (it.hasNext()) {
                String key = it.next();
                Object value = options.get(key);
                Widget editor = mPropertyEditors.get(key);
                setEditorValue(key, editor, value);
            }
            setModified(false);
        } catch (CoreException ex) {
            CommonPlugin.logError(getClass(), "Error retrieving M/TEXT project settings", ex);
        }
    }

    private Map<String, Object> getData() {
        Map<String, Object> result = new HashMap<String, Object>();
        Iterator<String> it = MTextNature.getOptionNames();
        while (it.hasNext()) {
            String key = it.next();
            Widget editor = mPropertyEditors.get(key);
            // Stays null unless the editor is a Combo, and then the option is left out of the
            // result map.
            String stringValue = null;
            IPropertyStoreFactory factory = MTextNature.getPropertyStoreFactory(key);

            if (editor instanceof Combo) {
                stringValue = ((Combo) editor).getText();
            }
            if (stringValue != null) {
                Object value;
                // With a factory the text is decoded into the option's object form; without one
                // the raw text is stored, so a Combo showing "abc" for a key with no factory
                // yields the String "abc".
                if (factory != null) {
                    value = factory.decode(stringValue);
                } else {
                    value = stringValue;
                }
                result.put(key, value);
            }
        }

        return result;
    }

    @Override
    protected void performApply() {
        if (MTextNature.hasMTextNature(mProject)) {
            // Nothing is written when the flag is clear. The flag is cleared only after setOptions
            // succeeds, so a failed write keeps Apply enabled.
            if (isModified()) {
                Map<String, Object> data = getData();
                try {
                    MTextNature nature = (MTextNature) mProject
                            .getNature("de.dorrevia.mtext.workbench.common.MTextNature");
                    nature.setOptions(data);
                    setModified(false);
                } catch (CoreException ex) {
                    CommonPlugin.logError(getClass(), "Apply values failed", ex);
                }
            }
        }
    }

    @Override
    protected void performDefaults() {
        if (MTextNature.hasMTextNature(mProject)) {
            Iterator<String> it = MTextNature.getOptionNames();
            while (it.hasNext()) {
                String key = it.next();
                IPropertyStoreFactory f = MTextNature.getPropertyStoreFactory(key);
                if (f != null) {
                    // The value decoded from null is what is shown as the default; keys without a
                    // factory keep their current editor value.
                    Object value = f.decode(null);
                    Widget editor = mPropertyEditors.get(key);
                    setEditorValue(key, editor, value);
                }
            }
            // Marked modified so that Apply stays enabled until the defaults are saved.
            setModified(true);
        }
    }

    @Override
    public boolean performOk() {
        // Returns true even when the apply failed and was only logged, so the dialog closes either
        // way.
        performApply();
        return true;
    }

    private void setEditorValue(String key, Widget editor, Object value) {
        IPropertyStoreFactory factory = MTextNature.getPropertyStoreFactory(key);
        String stringValue = factory.encode(value);

        if (editor instanceof Combo) {
            ((Combo) editor).setText(stringValue);
        }
    }

    private class AddMTextNatureAction extends Action {
        public AddMTextNatureAction() {
            super(Messages.getString("MTextProjectPropertyPage.ADD_MTEXT_NATURE_CAPTION"));
        }

        @Override
        public void run() {
            try {
                // The nature is added first so that displayData can fetch it. The prompt panel is
                // then disposed, the options panel is created in its place, and the page is
                // repacked to fit the new layout.
                MTextNature.addToProject(mProject);
                mAddNaturePanel.setVisible(false);
                mAddNaturePanel.dispose();
                @SuppressWarnings("unused")
                Composite optionsPanel = createOptionsPanel(mPageContents);
                displayData();
                mPageContents.pack();
            } catch (CoreException ex) {
                CommonPlugin.logError(getClass(), "Failed to add M/TEXT nature to project.", ex);
            }
        }
    }

    private void initialize() {
        // The page's element is adapted to IResource and cast to IProject, so the page expects to
        // be opened on a project.
        mProject = (IProject) getElement().getAdapter(IResource.class);
        setDescription(Messages.format("MTextProjectPropertyPage.DESCRIPTION_CAPTION", mProject.getName()));
    }

    private boolean isModified() {
        return mModified;
    }

    private void setModified(boolean modified) {
        // Only an actual change of the flag touches the Apply button.
        if (mModified != modified) {
            mModified = modified;
            updateApplyButton();
        }
    }

    protected void updateApplyButton() {
        Button applyButton = getApplyButton();
        if (applyButton != null) {
            // Apply is enabled only when the page is valid and has unsaved changes.
            applyButton.setEnabled(isValid() && isModified());
        }
    }
}
