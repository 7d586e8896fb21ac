/*
 * Main content of the subtypes editor: a list of subtype names on the left and the detail panel of
 * the selected subtype on the right. Selecting a name in the list rebuilds the detail panel,
 * updates the right section's title and rebinds the editor's undo and redo actions in the action
 * bar contributor. A lazily created translation listener watches the subtype labels and marks the
 * editor dirty through changed(). On dispose the detail panel and the list are released before the
 * superclass, and the translation listener is disconnected last.
 */
package de.dorrevia.mtext.workbench.datamapping.editors.subtypes;

import de.dorrevia.mtext.docstore.i18n.InternationalLabel;
import de.dorrevia.mtext.format.datamapping.DataNodeSubtype;
import de.dorrevia.mtext.format.datamapping.DataNodeSubtypes;
import de.dorrevia.mtext.resource.ConfigurationResourceUtils;
import de.dorrevia.mtext.workbench.common.property.TranslationDirtyStateListener;
import de.dorrevia.mtext.workbench.common.swt.SystemColor;
import de.dorrevia.mtext.workbench.datamapping.Messages;
import de.dorrevia.mtext.workbench.datamapping.editors.AbstractEditorComposite;
import de.dorrevia.mtext.workbench.datamapping.refactoring.DataNodeSubtypeTranslationCollector;

import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.part.EditorActionBarContributor;

public class DataNodeSubtypesEditorComposite extends AbstractEditorComposite
{
    private Composite mCurrentDetail;
    private DataNodeSubtypes mSubtypes;
    private DataNodeSubtypesEditor mEditor;
    private DataNodeSubtypesListComposite mListComposite;

    public DataNodeSubtypesEditorComposite(Composite parent, FormToolkit formToolkit, DataNodeSubtypesEditor editor, DataNodeSubtypes subtypes)
    {
        super(parent, formToolkit, false);
        mSubtypes = subtypes;
        mEditor = editor;
        initialize();
        mFormToolkit.adapt(mSashForm);
        mSashForm.setBackground(SystemColor.WIDGET_BACKGROUND);
        createListComposite(editor);
        mLanguageResourceBaseName = ConfigurationResourceUtils.DATANODE_SUBTYPES_CONFIGURATION_DOCUMENT_NAME;
        setupProjectLanguages();

        mFormToolkit.adapt(this);
    }

	@Override
	protected String getStructureSectionTitle() {
		return Messages.getString("DataNodeSubtypesEditorComposite.SectionLabel");
	}

	private void createListComposite(DataNodeSubtypesEditor editor)
    {
        mListComposite = new DataNodeSubtypesListComposite(mSubtypes, mLeftPart, mFormToolkit, editor, new DataNodeSubtypesListComposite.SubtypeChangedListener()
        {
            // Name of the last subtype shown; used to skip rebuilding the detail panel when the
            // same name is reported again.
            private String prevSubtype;

            @Override
            public void selectionChanged(String dataNodeSubtype)
            {
                // The panel is rebuilt only when the name changes, so selecting "A" twice rebuilds
                // once. A null name after "A" also counts as a change, and the title then gets no
                // ": name" suffix; a second null rebuilds again because prevSubtype is then null.
                if (prevSubtype == null || !prevSubtype.equals(dataNodeSubtype))
                {
                    prevSubtype = dataNodeSubtype;
                    createDetailComposite(dataNodeSubtype);
                    setRightPanelText(Messages.getString("DataModelEditorComposite.DetailSection") + (dataNodeSubtype != null ? ": " + dataNodeSubtype : ""));
                }
                // Runs on every selection event, even when the name is unchanged, so the
                // contributor's undo and redo handlers point at this editor again.
                setEditorContribution(true);
            }
        });
    }

    private void createDetailComposite(String dataNodeSubtype)
    {
        // The old panel is disposed before the lookup, so a name with no matching subtype leaves
        // the right part empty.
        if (mCurrentDetail != null)
        {
            mCurrentDetail.dispose();
            mCurrentDetail = null;
        }
        DataNodeSubtype subtype = mSubtypes.findSubtypeByName(dataNodeSubtype);
        if (subtype != null)
        {
            mCurrentDetail = new DataNodeSubtypeDetailComposite(mRightPart, subtype, mFormToolkit, mEditor);
            // Lays out the right part so the new panel is sized and shown.
            mRightPart.layout();
        }
    }

    @Override
    public void dispose()
    {
        if (mCurrentDetail != null)
        {
            mCurrentDetail.dispose();
            mCurrentDetail = null;
        }
        if (mListComposite != null)
        {
            mListComposite.dispose();
            mListComposite = null;
        }
        super.dispose();

        if (mTranslationDirtyStateListener != null)
        {
            mTranslationDirtyStateListener.disconnect(true);
            mTranslationDirtyStateListener = null;
        }
    }

    /**
     * The translation dirty state listener detects changes in the subtype labels.
     */
    protected TranslationDirtyStateListener getTranslationDirtyStateListener()
    {
        // Created on the first call and reused by later calls.
        if (mTranslationDirtyStateListener == null)
        {
            mTranslationDirtyStateListener = new TranslationDirtyStateListener()
            {
                /**
                 * Collects the translated labels of the subtypes.
                 */
                protected Map<String, InternationalLabel> getTranslatedEntries()
                {
                    DataNodeSubtypeTranslationCollector collector = new DataNodeSubtypeTranslationCollector(mSubtypes);
                    return collector.collectTranslations();
                }

                /**
                 * Notify the editor part that the subtypes have changed.
                 */
                protected void dirtyStateChanged(IFile element, boolean isDirty)
                {
                    // Called for every reported change, whatever the value of isDirty; this only
                    // ever sets the editor's flag, never clears it.
                    mEditor.changed();
                }
            };
        }
        return mTranslationDirtyStateListener;
    }

    private void setEditorContribution(boolean setEditor)
    {
        IEditorPart part = mEditor.getEditorPart();
        // The contributor registered for the editor site is cast to EditorActionBarContributor;
        // when none is present, nothing is rebound.
        EditorActionBarContributor editorContributor = (EditorActionBarContributor)part.getEditorSite().getActionBarContributor();
        if (editorContributor != null)
        {
            // With setEditor false the contributor would receive null and clear the handlers; this
            // class only passes true.
            IEditorPart currEditor = (setEditor ? part : null);
            editorContributor.setActiveEditor(currEditor);
        }
    }
}
