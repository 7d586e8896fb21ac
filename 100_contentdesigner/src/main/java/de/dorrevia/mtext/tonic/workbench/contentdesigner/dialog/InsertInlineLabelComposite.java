/*
 * Reusable panel of three optional label texts for an inserted field: text before the field, a
 * label above it and a label under it. Each row pairs a checkbox with a text field that can be
 * edited only while the box is checked. As a selection listener, it fills all three texts from a
 * data node's validation label in the dialog language, or from the node's name. computeResult
 * snapshots the texts of checked rows into fields. appendResult turns the above and under
 * snapshots into label containers on a field, while the text-before snapshot is only returned to
 * the caller.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.dialog;

import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.validation.DataNodeValidation;
import de.dorrevia.mtext.tonic.dom.AbstractInlineField;
import de.dorrevia.mtext.tonic.dom.InlineLabelContainer;
import de.dorrevia.mtext.tonic.dom.InlineLabelPosition;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.style.InlineLabelContainerStyle;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.workbench.common.swt.SWTUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class InsertInlineLabelComposite extends Composite implements
        DataNodeSelectionChangedListener
{

    private Button mTextBeforeCheckox;

    private Text mTextBeforeText;

    /**
     * Snapshot taken by computeResult; null until then, and not updated while its box is
     * unchecked.
     */
    private String mTextBeforeString;

    private Button mLabelAboveCheckox;

    private Text mLabelAboveText;

    /**
     * Snapshot of the label-above text, set only when its box is checked at computeResult time.
     */
    private String mLabelAboveString;

    private Button mLabelUnderCheckox;

    private Text mLabelUnderText;

    /**
     * Snapshot of the label-under text, set only when its box is checked at computeResult time.
     */
    private String mLabelUnderString;

    private Language mLanguage;

    public InsertInlineLabelComposite(Composite parent, Language language)
    {
        super(parent, SWT.NONE);
        mLanguage = language;
        initialize();
    }

    protected void initialize()
    {
        GridLayout gridLayout = new GridLayout(1, false);
        SWTUtils.resetMarginsGridLayout(gridLayout);
        this.setLayout(gridLayout);

        // Spans three columns so the panel fills a full row of a three-column parent grid, such as
        // the comb field dialog's.
        GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
        layoutData.horizontalSpan = 3;
        this.setLayoutData(layoutData);

        // An inner two-column grid puts each checkbox beside its text; this.getStyle() is the
        // SWT.NONE passed to super.
        Composite panel = new Composite(this, this.getStyle());
        panel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        gridLayout = new GridLayout(2, false);
        SWTUtils.resetMarginsGridLayout(gridLayout);
        panel.setLayout(gridLayout);

        createContent(panel);
    }

    private void createContent(Composite parent)
    {

        mTextBeforeCheckox = new Button(parent, SWT.CHECK);
        mTextBeforeCheckox.setText(Messages
                .getString("InsertFieldLabelComposite.DescAsTextBefore"));
        mTextBeforeCheckox.addSelectionListener(new SelectionListener()
        {
            public void widgetSelected(SelectionEvent e)
            {
                // Enabling follows the checkbox state; a disabled text keeps its content, and
                // computeResult ignores it while the box is unchecked.
                mTextBeforeText.setEnabled(mTextBeforeCheckox.getSelection());

            }

            public void widgetDefaultSelected(SelectionEvent e)
            {
                // Default selection is handled the same way as a normal toggle.
                widgetSelected(e);
            }
        });
        mTextBeforeText = new Text(parent, SWT.BORDER);
        mTextBeforeText.setEnabled(false);
        mTextBeforeText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        mLabelAboveCheckox = new Button(parent, SWT.CHECK);
        mLabelAboveCheckox.setText(Messages
                .getString("InsertFieldLabelComposite.DescAsLabelAbove"));
        mLabelAboveCheckox.addSelectionListener(new SelectionListener()
        {
            public void widgetSelected(SelectionEvent e)
            {
                mLabelAboveText.setEnabled(mLabelAboveCheckox.getSelection());

            }

            public void widgetDefaultSelected(SelectionEvent e)
            {
                widgetSelected(e);
            }
        });
        mLabelAboveText = new Text(parent, SWT.BORDER);
        mLabelAboveText.setEnabled(false);
        mLabelAboveText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        mLabelUnderCheckox = new Button(parent, SWT.CHECK);
        mLabelUnderCheckox.setText(Messages
                .getString("InsertFieldLabelComposite.DscAsLabelUnder"));
        mLabelUnderCheckox.addSelectionListener(new SelectionListener()
        {
            public void widgetSelected(SelectionEvent e)
            {
                mLabelUnderText.setEnabled(mLabelUnderCheckox.getSelection());

            }

            public void widgetDefaultSelected(SelectionEvent e)
            {
                widgetSelected(e);
            }
        });
        mLabelUnderText = new Text(parent, SWT.BORDER);
        mLabelUnderText.setEnabled(false);
        mLabelUnderText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

    }

    @Override
    public void dataNodeChanged(DataNode node)
    {
        // A node named amount with a non-empty validation label yields that label's value for
        // mLanguage; without a usable label the name amount is used, and a null node gives an
        // empty string.
        String textString = node == null ? "" : node.getName();
        if (node != null)
        {
            DataNodeValidation validation = node.getDefinition()
                    .getValidation();
            if (validation != null && validation.getLabel() != null
                    && !validation.getLabel().isEmpty())
            {
                textString = validation.getLabel().getValue(mLanguage);
            }
        }

        // All three texts are overwritten, replacing anything typed, whether or not their boxes
        // are checked.
        this.mTextBeforeText.setText(textString);
        this.mLabelAboveText.setText(textString);
        this.mLabelUnderText.setText(textString);

    }

    /**
     * Each label container is built with the given field as parent and holds one Par, Span and
     * Text chain carrying its snapshot. Null or empty snapshots add nothing, and the text-before
     * value is never added here.
     */
    public void appendResult(AbstractInlineField inlineFiedl)
    {
        if (mLabelAboveString != null && !mLabelAboveString.isEmpty())
        {
            InlineLabelContainer label = (InlineLabelContainer) InlineLabelContainer
                    .builder(inlineFiedl)
                    .setStyle(
                            InlineLabelContainerStyle.builder()
                                    .setPosition(InlineLabelPosition.ABOVE)
                                    .build()).build();

            Par parInLabel = (Par) Par.builder(label).build();
            Span spanInLabel = (Span) Span.builder(parInLabel).build();
            de.dorrevia.mtext.tonic.dom.Text.builder(spanInLabel).setText(this.mLabelAboveString).build();

        }
        if (mLabelUnderString != null && !mLabelUnderString.isEmpty())
        {

            InlineLabelContainer label = (InlineLabelContainer) InlineLabelContainer
                    .builder(inlineFiedl)
                    .setStyle(
                            InlineLabelContainerStyle.builder()
                                    .setPosition(InlineLabelPosition.UNDER)
                                    .build()).build();

            Par parInLabel = (Par) Par.builder(label).build();
            Span spanInLabel = (Span) Span.builder(parInLabel).build();
            de.dorrevia.mtext.tonic.dom.Text.builder(spanInLabel).setText(this.mLabelUnderString).build();

        }

    }

    public String getInsertDescTextBeforeField()
    {
        return mTextBeforeString;
    }

    /**
     * Must run before appendResult or getInsertDescTextBeforeField; an unchecked row leaves its
     * earlier snapshot untouched, which is null for a new composite.
     */
    public void computeResult()
    {
        if (this.mLabelAboveCheckox.getSelection())
        {
            mLabelAboveString = mLabelAboveText.getText();

        }
        if (this.mLabelUnderCheckox.getSelection())
        {
            mLabelUnderString = mLabelUnderText.getText();

        }
        if (this.mTextBeforeCheckox.getSelection())
        {
            mTextBeforeString = mTextBeforeText.getText();
        }

    }

}
