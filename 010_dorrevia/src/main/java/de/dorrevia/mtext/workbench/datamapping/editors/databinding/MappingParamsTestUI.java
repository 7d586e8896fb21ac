/*
 * Builds one labeled text field per mapping parameter inside a caller-supplied composite and keeps
 * a ParameterValues store in step with what the user types. fillParametersComposite stores the
 * ParameterValues in the outer instance, sorts the names and creates a ParameterComposite for each
 * name. Each composite reads its initial value from that store and writes every edit back through
 * put. All rows read the store from the shared outer field, so a later fillParametersComposite
 * call redirects reads and writes of earlier rows too. With a FormToolkit the widgets are created
 * and styled by it; otherwise plain SWT widgets are used.
 */
package de.dorrevia.mtext.workbench.datamapping.editors.databinding;

import de.dorrevia.mtext.workbench.common.swt.SWTUtils;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Creates the GUI for mapping parameters test UI.
 * 
 */

public class MappingParamsTestUI
{
    private final FormToolkit mFormToolkit;
    private ParameterValues mParameterValues;

    public MappingParamsTestUI( final FormToolkit pFormToolkit )
    {
        mFormToolkit = pFormToolkit;
    }

    public void fillParametersComposite( final Composite pResult,
            final List<String> pParamNames, final ParameterValues pMappingParamsTestUI )
    {
        // Must be set before the loop, because each ParameterComposite reads its initial value
        // from this field while it is being constructed.
        mParameterValues = pMappingParamsTestUI;
        // Sorts the caller's list in place, so rows appear alphabetically, e.g. names "b", "a" put
        // the "a" row above the "b" row.
        Collections.sort( pParamNames );
        for ( final Iterator it = pParamNames.iterator(); it.hasNext(); )
        {
            final String paramName = (String) it.next();
            new ParameterComposite( pResult, paramName );
        }
    }

    /**
     * Two-column row: the parameter name as a label on the left and an editable value field that
     * fills the remaining width.
     */
    class ParameterComposite extends Composite
    {
        private String mParameterName;
        private Label mParameterLabel;
        private Text mParameterText;

        public ParameterComposite( final Composite pParent, final String pParameterName )
        {
            super( pParent, SWT.NONE );

            final GridLayout layout = new GridLayout( 2, false );
            SWTUtils.setHorizontalMarginsGridLayout( layout, 0 );
            setLayout( layout );

            setLayoutData( new GridData( SWT.FILL, SWT.BEGINNING, true, false ) );
            mParameterName = pParameterName;
            initialize();
            // Adapting after initialize lets the toolkit style the composite itself once its
            // children exist.
            if ( mFormToolkit != null )
                mFormToolkit.adapt( this );
        }

        private void initialize()
        {
            if ( mFormToolkit != null )
                mParameterLabel = mFormToolkit.createLabel( this, mParameterName );
            else
            {
                mParameterLabel = new Label( this, SWT.NONE );
                if ( mParameterName != null )
                    mParameterLabel.setText( mParameterName );
            }

            final String parameterValue = mParameterValues.get( mParameterName );
            if ( mFormToolkit != null )
                mParameterText = mFormToolkit.createText( this, parameterValue );
            else
            {
                mParameterText = new Text( this, SWT.SINGLE | SWT.BORDER );
                if ( parameterValue != null )
                    mParameterText.setText( parameterValue );
            }

            // Every modification, including each keystroke, goes straight into the ParameterValues
            // store under this row's name; there is no separate commit step.
            mParameterText.addModifyListener( new ModifyListener()
            {
                public void modifyText( final ModifyEvent pE )
                {
                    final String text = mParameterText.getText();
                    setParameterValue( text );
                }
            } );
            final GridData layoutData = new GridData( SWT.FILL, SWT.BEGINNING, true, false );
            mParameterText.setLayoutData( layoutData );
        }

        private void setParameterValue( final String pText )
        {
            mParameterValues.put( mParameterName, pText );
        }

        public void dispose()
        {
            super.dispose();
            mParameterLabel.dispose();
            mParameterText.dispose();
        }

    }

    /**
     * Interface required to allow value changes.
     * 
     */
    public static interface ParameterValues
    {
        String get( final String pParamName );

        void put( final String pParamName, final String pParamValue );
    }
}
