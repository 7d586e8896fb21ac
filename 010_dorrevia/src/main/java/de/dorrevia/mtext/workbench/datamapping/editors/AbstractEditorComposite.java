package de.dorrevia.mtext.workbench.datamapping.editors;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.property.TranslationDirtyStateListener;
import de.dorrevia.mtext.workbench.common.swt.SWTUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.events.ExpansionAdapter;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.events.IExpansionListener;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

/**
 * Two-pane body of the data model, metadata and subtypes editors: a structure section on the left
 * and, on the right, an optional info part above the details section. With a vertical split the
 * details section shares the right side with further sections that subclasses add to
 * {@link #mVerticalSplit}. It also keeps the translation files of the edited resource connected.
 * <p>
 * The constructor only stores its arguments; subclasses call {@link #initialize()} once their own
 * fields are set.
 */
public abstract class AbstractEditorComposite extends Composite
{
    private static final int SECTION_STYLE = ExpandableComposite.TITLE_BAR | ExpandableComposite.EXPANDED
        | ExpandableComposite.NO_TITLE_FOCUS_BOX;

    protected FormToolkit mFormToolkit;

    /** Splits the structure section (left) from the details side (right). */
    protected SashForm mSashForm;

    /** Client of the structure section. */
    protected Composite mLeftPart;

    /** The right side of {@link #mSashForm}: the optional info part and the details. */
    protected Composite mMainDetailsComposite;

    /** Splits the details section from the sections below it; null without a vertical split. */
    protected SashForm mVerticalSplit;

    /** Client of the details section. */
    protected Composite mRightPart;

    /** Gives the expanded sections of the vertical split its room when a section is (un)folded. */
    protected IExpansionListener mExpansionListener = new ExpansionAdapter()
    {
        @Override
        public void expansionStateChanged(ExpansionEvent e)
        {
            updateVerticalSplitWeights();
        }
    };

    /** Base name of the translation files of the edited resource. */
    protected DocumentName mLanguageResourceBaseName;

    protected TranslationDirtyStateListener mTranslationDirtyStateListener;

    private final boolean mUseVerticalSplit;

    private List<Locale> mAvailableTranslations = new ArrayList<Locale>();

    public AbstractEditorComposite(Composite parent, FormToolkit formToolkit)
    {
        this(parent, formToolkit, true);
    }

    public AbstractEditorComposite(Composite parent, FormToolkit formToolkit, boolean useVerticalSplit)
    {
        super(parent, SWT.NONE);
        mFormToolkit = formToolkit;
        mUseVerticalSplit = useVerticalSplit;
    }

    /**
     * Creates the sash form with the structure section and the details side.
     */
    protected void initialize()
    {
        GridLayout layout = new GridLayout();
        SWTUtils.resetMarginsGridLayout(layout);
        setLayout(layout);

        mSashForm = new SashForm(this, SWT.HORIZONTAL);
        mSashForm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        mLeftPart = SWTUtils.createSection(mSashForm, mFormToolkit, getStructureSectionTitle(), SECTION_STYLE,
            new GridData(SWT.FILL, SWT.FILL, true, true));
        mLeftPart.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        // The structure's one composite fills the section, with the margins of a grid layout.
        FillLayout leftLayout = new FillLayout();
        leftLayout.marginWidth = leftLayout.marginHeight = 5;
        mLeftPart.setLayout(leftLayout);

        mMainDetailsComposite = mFormToolkit.createComposite(mSashForm);
        GridLayout detailsLayout = new GridLayout();
        SWTUtils.resetMarginsGridLayout(detailsLayout);
        mMainDetailsComposite.setLayout(detailsLayout);

        if (hasOtherInfo())
        {
            createOtherInfo(mMainDetailsComposite);
        }

        Composite detailsParent = mMainDetailsComposite;
        if (mUseVerticalSplit)
        {
            mVerticalSplit = new SashForm(mMainDetailsComposite, SWT.VERTICAL);
            mVerticalSplit.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
            mFormToolkit.adapt(mVerticalSplit);
            detailsParent = mVerticalSplit;
        }
        mRightPart = SWTUtils.createSection(detailsParent, mFormToolkit, "", SECTION_STYLE,
            new GridData(SWT.FILL, SWT.FILL, true, true));
        mRightPart.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        ((Section) mRightPart.getParent()).addExpansionListener(mExpansionListener);
    }

    /**
     * @return the title of the structure section on the left
     */
    protected abstract String getStructureSectionTitle();

    /**
     * @return true when {@link #createOtherInfo(Composite)} adds a part above the details
     */
    protected boolean hasOtherInfo()
    {
        return false;
    }

    /**
     * Creates the part above the details section; called only when {@link #hasOtherInfo()} holds.
     *
     * @param parent the details side
     */
    protected void createOtherInfo(Composite parent)
    {
    }

    /**
     * Sets the title of the details section.
     */
    protected void setRightPanelText(String text)
    {
        Section section = (Section) mRightPart.getParent();
        section.setText(text);
        section.layout();
    }

    /**
     * Collapsed sections of the vertical split keep only their title's height; the expanded ones
     * share the rest.
     */
    protected void updateVerticalSplitWeights()
    {
        if (mVerticalSplit == null || mVerticalSplit.isDisposed())
        {
            return;
        }
        List<Control> controls = new ArrayList<Control>();
        for (Control child : mVerticalSplit.getChildren())
        {
            if (!(child instanceof org.eclipse.swt.widgets.Sash))
            {
                controls.add(child);
            }
        }
        int[] weights = mVerticalSplit.getWeights();
        if (weights.length != controls.size())
        {
            return;
        }
        int height = Math.max(mVerticalSplit.getClientArea().height, 1);
        int collapsedHeight = 0;
        int expandedCount = 0;
        for (Control control : controls)
        {
            if (isCollapsed(control))
            {
                collapsedHeight += control.computeSize(SWT.DEFAULT, SWT.DEFAULT).y;
            }
            else if (control.getVisible())
            {
                expandedCount++;
            }
        }
        int expandedHeight = expandedCount == 0 ? 0 : Math.max(height - collapsedHeight, expandedCount) / expandedCount;
        for (int i = 0; i < weights.length; i++)
        {
            Control control = controls.get(i);
            weights[i] = Math.max(1, isCollapsed(control) ? control.computeSize(SWT.DEFAULT, SWT.DEFAULT).y : expandedHeight);
        }
        mVerticalSplit.setWeights(weights);
        mVerticalSplit.layout(true, true);
    }

    private boolean isCollapsed(Control control)
    {
        return control instanceof ExpandableComposite && !((ExpandableComposite) control).isExpanded();
    }

    /**
     * The listener that tracks the translation files of {@link #mLanguageResourceBaseName}.
     */
    protected abstract TranslationDirtyStateListener getTranslationDirtyStateListener();

    /**
     * Connects the translation files of the resource and of the project's languages to the
     * translation listener; they are the translations offered by {@link #getAvailableTranslations()}.
     */
    protected void setupProjectLanguages()
    {
        List<Locale> translations = new ArrayList<Locale>();
        if (mLanguageResourceBaseName != null)
        {
            try
            {
                translations = CommonPlugin.getInstance().getAllTranslations(mLanguageResourceBaseName);
            }
            catch (CoreException e)
            {
                CommonPlugin.logError(getClass(), "Error reading the translations.", e);
            }
            TranslationDirtyStateListener listener = getTranslationDirtyStateListener();
            for (Locale locale : translations)
            {
                listener.connect(CommonPlugin.getInstance().getTranslationPropertyFile(mLanguageResourceBaseName, locale));
            }
        }
        mAvailableTranslations = translations;
    }

    /**
     * @return the languages the edited resource is translated into
     */
    public List<Locale> getAvailableTranslations()
    {
        return mAvailableTranslations;
    }

    /**
     * Saves the translation files after the editor has saved the resource.
     */
    public void notifySaved(IProgressMonitor monitor)
    {
        if (mLanguageResourceBaseName != null)
        {
            getTranslationDirtyStateListener().save(monitor, getAvailableTranslations(), mLanguageResourceBaseName);
        }
    }
}
