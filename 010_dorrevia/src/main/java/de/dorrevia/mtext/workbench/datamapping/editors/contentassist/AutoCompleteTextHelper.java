package de.dorrevia.mtext.workbench.datamapping.editors.contentassist;

import de.dorrevia.mtext.format.datamapping.DataMappingModel;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.datamapping.DataMappingPlugin;
import de.dorrevia.mtext.workbench.datamapping.model.SourceModelNode;

import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.bindings.keys.ParseException;
import org.eclipse.jface.fieldassist.ContentProposalAdapter;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.IContentProposalListener2;
import org.eclipse.jface.fieldassist.TextContentAdapter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Content assist (auto complete) helper for data mapping plugin. Use this helper class to add content assist to text widgets.
 */
public class AutoCompleteTextHelper {
    /**
     * Margin in pixels between the content assist icon and the text widget.
     */
    private static final int CONTENT_ASSIST_ICON_BORDER_WIDTH = 2;
    public static final int CONTENT_ASSIST_ICON_WIDTH = 7;

    /**
     * The content assist icon sits at the top left corner of the text field.
     */
    private static final int CONTENT_ASSIST_ICON_POSITION = SWT.TOP | SWT.LEFT;

    /**
     * The text widget
     */
    private Text mTextWidget;

    /**
     * The content proposal
     */
    private ContentProposalProvider mProposalProvider;

    /**
     * The adapter
     */
    private ContentProposalAdapter mAdapter;

    /**
     * The label provide
     */
    private ContentProposalLabelProvider mLabelProvider;

    /**
     * Content assist control decoration
     */
    private ControlDecoration mControlDecoration;

    /**
     * True if the content assist popup is opened, else false
     */
    protected boolean mProposalPopupOpened;

    /**
     * The content control decoration description text
     */
    private String mControlDecorationDescription;

    /**
     * Default flags 1 | 2 | 4 = 7: parameters, attributes and elements. ONLY_NODES_WITH_VALUE and
     * SELF_NODE are not set, so nodes with children are also proposed and the root node itself is
     * not.
     */
    private static final int CONTENT_PROPOSAL_PROVIDER_STYLE = ContentProposalProvider.PARAMTERS
            | ContentProposalProvider.SOURCE_ATTRIBUTES | ContentProposalProvider.SOURCE_ELEMENTS;

    /**
     * Creates its own text widget, uses the default proposal types and always shows the content
     * assist decoration.
     */
    public AutoCompleteTextHelper(Composite parent, FormToolkit formToolkit, String controlDecorationDescription) {
        this(parent, formToolkit, CONTENT_PROPOSAL_PROVIDER_STYLE, true, controlDecorationDescription);
    }

    /**
     * Constructor
     * @param parent The parent composite
     * @param contentProposalTypes The type of model objects to be used by the auto content completion
     * @param showControlDecoration Define wether a 'Content Assist' contol decoration will be shown or not
     * @param controlDecorationDescription The content assist control decoration description
     */
    public AutoCompleteTextHelper(Composite parent, FormToolkit formToolkit, int contentProposalTypes, boolean showControlDecoration,
            String controlDecorationDescription) {

        // The widget is built in a static helper because this(...) must be the first statement,
        // and no instance method may run before it.
        this(createTextWidget(parent, formToolkit), formToolkit, contentProposalTypes, showControlDecoration, controlDecorationDescription);
    }

    /**
     * Always single line. Without a toolkit the field gets a plain border. With a toolkit,
     * orientation and border come from the toolkit so the field matches the form.
     */
    private static Text createTextWidget(Composite parent, FormToolkit formToolkit) {
        int styles = SWT.BORDER | SWT.SINGLE;
        if (formToolkit != null) {
            styles = SWT.SINGLE | formToolkit.getOrientation() | formToolkit.getBorderStyle();
        }
        Text text = new Text(parent, styles);
        return text;
    }

    /**
     * Constructor
     * @param text The text widget
     * @param formToolkit The form toolkit
     * @param contentProposalTypes The type of model objects to be used by the auto content completion
     * @param showControlDecoration Define wether a 'Content Assist' contol decoration will be shown or not
     * @param controlDecorationDescription The content assist control decoration description
     */
    public AutoCompleteTextHelper(Text text, FormToolkit formToolkit, int contentProposalTypes, boolean showControlDecoration,
            String controlDecorationDescription) {

        //set the content assist control decoration description
        mControlDecorationDescription = controlDecorationDescription;

        //create the text assist widget
        mTextWidget = text;

        //add listener to dispose of the helper if the text widget is disposed
        mTextWidget.addDisposeListener(new DisposeListener() {
            // Ties the helper's lifetime to the widget, so the label provider and decoration are
            // released when the widget goes away, even if the owner never calls dispose().
            public void widgetDisposed(DisposeEvent e) {
                AutoCompleteTextHelper.this.dispose();
            }
        });

        //create content assitant control decoration
        if (showControlDecoration) {
            // Must run after mControlDecorationDescription is assigned, because the decoration
            // reads it.
            createContentAssistControlDecoration();
        }

        //create the key stroke for the content assist
        KeyStroke keyStroke;
        try {
            // If this fails the key stroke stays null and the popup opens only through the auto
            // activation characters.
            keyStroke = KeyStroke.getInstance("Ctrl+Space");
        } catch (ParseException exception) {
            //dont't activate key stroke!
            keyStroke = null;
        }

        //define the text content adapter
        TextContentAdapter textContentAdapter = new TextContentAdapter();

        //define the content proposal provider
        char[] autoActivationCharacters = new char[] { '$', '@', '/' };
        // Filtering is on, so only proposals starting with the field text are shown. '$' matches
        // the prefix that parameter proposals carry.
        mProposalProvider = new ContentProposalProvider(true, contentProposalTypes);

        //create the content adapter
        mAdapter = new ContentProposalAdapter(mTextWidget, textContentAdapter, mProposalProvider, keyStroke, autoActivationCharacters);
        // An accepted proposal replaces the whole field content, which fits the filter comparing
        // each proposal against the whole text.
        mAdapter.setProposalAcceptanceStyle(ContentProposalAdapter.PROPOSAL_REPLACE);
        // Keys typed while the popup is open still reach the text widget, so the list keeps
        // narrowing as the user types.
        mAdapter.setPropagateKeys(true);

        //define the label provider
        mLabelProvider = new ContentProposalLabelProvider();
        // Supplies the per type icons. Released in dispose().
        mAdapter.setLabelProvider(mLabelProvider);

        //add listener for handling proposal popup opened/closed
        mAdapter.addContentProposalListener(new IContentProposalListener2() {
            // Keeps mProposalPopupOpened in step with the popup so that isProposalPopupOpened()
            // reports the current state.
            public void proposalPopupOpened(ContentProposalAdapter adapter) {
                AutoCompleteTextHelper.this.mProposalPopupOpened = true;
            }

            public void proposalPopupClosed(ContentProposalAdapter adapter) {
                AutoCompleteTextHelper.this.mProposalPopupOpened = false;
            }
        });
    }

    /**
     * Connect helper to model. Call this method to add content assist to text fields. Before content assistent can be provided the
     * helper needs to get connected to the model. Call this method before auto content assist can be used.
     * <br>
     * Use this method to connect the helper with a data mapping model. The root model may be used later be the helper if the
     * users uses content assist within source attribute or element existence query text fields.
     * @param node The root source model
     * @param dataMappingModel The mtext message format model or null if none
     */
    public void connect(SourceModelNode node, DataMappingModel dataMappingModel) {
        //connect proposal provider
        mProposalProvider.connect(node, dataMappingModel);
    }

    /**
     * Get the text widget
     * @return The text widget
     */
    public Text getTextWidget() {
        return mTextWidget;
    }

    /**
     * Get the adapter
     * @return The content assist adapter
     */
    public ContentProposalAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * Get the content proposal provider
     * @return The content proposal provider
     */
    public ContentProposalProvider getProposalProvider() {
        return mProposalProvider;
    }

    /**
     * Dispose of the auto content complete helper
     */
    public void dispose() {
        // The label provider always exists. The decoration exists only if showControlDecoration
        // was true.
        mLabelProvider.dispose();
        if (mControlDecoration != null) {
            mControlDecoration.dispose();
        }
    }

    /**
     * Create the content assist control decoration.
     * @return The created control decoration
     */
    private ControlDecoration createContentAssistControlDecoration() {
        mControlDecoration = new ControlDecoration(mTextWidget, CONTENT_ASSIST_ICON_POSITION);
        mControlDecoration.setImage(DataMappingPlugin.getImage("icons/content_assist.gif"));
        // The icon is visible only while the text field has focus.
        mControlDecoration.setShowOnlyOnFocus(true);
        mControlDecoration.setMarginWidth(CONTENT_ASSIST_ICON_BORDER_WIDTH);
        // An empty description sets no hover text on the decoration.
        if (!StringUtilities.isEmpty(mControlDecorationDescription)) {
            mControlDecoration.setDescriptionText(mControlDecorationDescription);
        }
        mControlDecoration.show();

        return mControlDecoration;
    }

    /**
     * Check if the proposal popup is opened
     * @return true if opened, else false
     */
    public boolean isProposalPopupOpened() {
        return mProposalPopupOpened;
    }

}
