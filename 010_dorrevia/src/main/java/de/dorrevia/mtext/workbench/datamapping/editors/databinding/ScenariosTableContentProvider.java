/*
 * Supplies rows, labels, icons and fonts for a JFace table listing the scenarios of an
 * IScenariosModel. The viewer's input is cached as the current model by inputChanged and
 * getElements, and getFont uses that same cached model to show the active scenario in bold. A
 * scenario with an empty name gets its own icon, and scenarios without a label show a localized
 * default label.
 */
package de.dorrevia.mtext.workbench.datamapping.editors.databinding;

import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.property.IScenariosModel;
import de.dorrevia.mtext.workbench.common.property.Scenario;
import de.dorrevia.mtext.workbench.common.swt.SWTUtils;
import de.dorrevia.mtext.workbench.datamapping.DataMappingPlugin;
import de.dorrevia.mtext.workbench.datamapping.Messages;
import de.dorrevia.tools.util.ObjectUtils;

import java.util.List;

import org.eclipse.jface.viewers.IFontProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;

/**
 * Default implementation for table with scenarios list.
 * 
 */
public class ScenariosTableContentProvider
        implements IStructuredContentProvider, ITableLabelProvider, IFontProvider
{

    private IScenariosModel mScenariosModel;

    private String mDefaultScenarioLabel;

    public ScenariosTableContentProvider()
    {
        super();
        mDefaultScenarioLabel = Messages
                .getString( "DocumentDataBindingEditor.TestPage.DEFAULT_SCENARIO_LABEL" );
    }

    /**
     * The input must be an IScenariosModel; the cached model is replaced when the input differs,
     * and the result is the model's available scenarios in list order.
     */
    public Object[] getElements( final Object pInputElement )
    {
        if ( !ObjectUtils.equals( pInputElement, mScenariosModel, true ) )
            mScenariosModel = (IScenariosModel) pInputElement;
        final List<Scenario> scenarios = mScenariosModel.getAvailableScenarios();
        return scenarios.toArray();
    }

    public void inputChanged( final Viewer pViewer, final Object pOldInput,
            final Object pNewInput )
    {
        mScenariosModel = (IScenariosModel) pNewInput;
    }

    /**
     * The column index is ignored; only an empty name selects the protected icon, so a null
     * element or any named scenario gets the public icon.
     */
    public Image getColumnImage( final Object pElement, final int pColumnIndex )
    {
        final Scenario scenario = (Scenario) pElement;
        String imagePath;
        if ( scenario != null && "".equals( scenario.getName() ) )
            imagePath = "icons/protected_co.gif";
        else
            imagePath = "icons/public.gif";
        return DataMappingPlugin.getImage( imagePath );
    }

    /**
     * Same text for every column; a null or empty label falls back to the default label read in
     * the constructor.
     */
    public String getColumnText( final Object pElement, final int pColumnIndex )
    {
        final Scenario scenario = (Scenario) pElement;
        String label = scenario.getLabel();
        if ( StringUtilities.isEmpty( label ) )
            label = mDefaultScenarioLabel;
        return label;
    }

    /**
     * Returning false means no property change of a scenario makes the viewer refresh its label on
     * its own.
     */
    public boolean isLabelProperty( final Object pElement, final String pProperty )
    {
        return false;
    }

    public void removeListener( final ILabelProviderListener pListener )
    {
    }

    public void addListener( final ILabelProviderListener pListener )
    {
    }

    public void dispose()
    {
    }

    /**
     * Returning null keeps the viewer's default font for every row except the one equal to the
     * active scenario.
     */
    public Font getFont( final Object pElement )
    {
        if ( mScenariosModel != null )
        {
            final Scenario activeScenario = mScenariosModel.getActiveScenario();
            if ( activeScenario != null && activeScenario.equals( pElement ) )
                return SWTUtils.getBoldDialogFont();
        }
        return null;
    }
}
