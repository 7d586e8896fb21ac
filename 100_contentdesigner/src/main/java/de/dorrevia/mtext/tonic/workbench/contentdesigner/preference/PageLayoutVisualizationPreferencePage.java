/*
 * Edits how page layouts are visualized, in the content designer store. It offers two show/hide
 * switches, four colors, a unit combo and a font combo. The combo choices are built while the
 * editors are created. Units come from a fixed list of four Unit enum names. Fonts are the alias
 * names from the font set of a destination chosen from the formatter configuration. The matching
 * defaults come from PreferenceInitializer, which takes them from
 * PageLayoutImageConfiguration.createDefault.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.preference;

import de.dorrevia.mtext.config.Destination;
import de.dorrevia.mtext.config.FontSet;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.format.config.FormatterConfiguration;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue.Unit;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ContentDesignerPlugin;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.ColorFieldEditor;
import org.eclipse.jface.preference.ComboFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Preference page for visualization of page layout
 *
 */
public class PageLayoutVisualizationPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage
{

    /**
     * Constructs a page layout preference page
     */
    public PageLayoutVisualizationPreferencePage()
    {
        super(FieldEditorPreferencePage.GRID);
        // The store is set before the editors are created so they load from and save to the
        // content designer store.
        setPreferenceStore(ContentDesignerPlugin.getDefault().getPreferenceStore());
        // The description is shown as text above the editors.
        setDescription(Messages.getString("PageLayoutVisualizationPreferencePage.Heading"));
    }

    /* (non-Javadoc)
     * @see org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
     */
    public void init(IWorkbench workbench)
    {
        // nothing to do
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.preference.FieldEditorPreferencePage#createFieldEditors()
     */
    @Override
    protected void createFieldEditors()
    {
        // In GRID style getFieldEditorParent returns the same composite on every call, so fetching
        // it once and reusing it is equivalent.
        Composite parent = getFieldEditorParent();
        addField(new BooleanFieldEditor(
                PreferenceConstants.PLI_PRINT_REGIONS, 
                Messages.getString("PageLayoutVisualizationPreferencePage.ShowRegions"), 
                parent));

        addField(new BooleanFieldEditor(
            PreferenceConstants.PLI_PRINT_GUIDELINES, 
            Messages.getString("PageLayoutVisualizationPreferencePage.ShowGuidelines"), 
            parent));
        
        // ColorFieldEditor stores colors as RGB through PreferenceConverter, the same form
        // PreferenceInitializer uses for the defaults.
        addField(new ColorFieldEditor(
            PreferenceConstants.PLI_REGION_LINE_COLOR, 
            Messages.getString("PageLayoutVisualizationPreferencePage.RegionLineColor"), 
            parent));

        addField(new ColorFieldEditor(
            PreferenceConstants.PLI_REGION_LABEL_COLOR, 
            Messages.getString("PageLayoutVisualizationPreferencePage.RegionLabelTextColor"), 
            parent));

        addField(new ColorFieldEditor(
            PreferenceConstants.PLI_REGION_LABEL_BACKGROUND, 
            Messages.getString("PageLayoutVisualizationPreferencePage.RegionLabelBackground"), 
            parent));

        addField(new ColorFieldEditor(
            PreferenceConstants.PLI_GUIDELINE_COLOR, 
            Messages.getString("PageLayoutVisualizationPreferencePage.GuidelineColor"), 
            parent));

        // The stored value is a Unit constant name such as "MM", the same form as the default
        // written from getLabelUnit().name().
        addField(new ComboFieldEditor(
            PreferenceConstants.PLI_UNITS, 
            Messages.getString("PageLayoutVisualizationPreferencePage.Units"), 
            createUnitList(),
            parent));

        // When no destination or font set is found, this combo gets an empty choice list.
        addField(new ComboFieldEditor(
            PreferenceConstants.PLI_FONT_NAME, 
            Messages.getString("PageLayoutVisualizationPreferencePage.FontName"), 
            createFontList(),
            parent));
    }

    /**
     * Collect a list of font names to show its aliases.
     * @return array of options (can be empty but not null)
     */
    private String[][] createFontList()
    {
        // createFontList reads the formatter configuration each time the page builds its editors.
        FormatterConfiguration formatterConfiguration = UI.getInstance().getFormatterConfiguration(null);
        // A destination named "preview" is preferred.
        Destination destination = formatterConfiguration.tryGetDestination("preview");
        // Fallback: scan all destination names for one containing "pdf".
        if(destination == null)
        {
            List<String> destinations = formatterConfiguration.getDestinationNames();
            for(String dst: destinations)
            {
                // The loop does not stop at the first match, so the last matching name wins; for
                // names ["pdf-a", "print", "pdf-b"], "pdf-b" is used.
                if(dst.contains("pdf"))
                {
                    destination = formatterConfiguration.tryGetDestination(dst);
                }
            }
        }
        // No preview destination and no "pdf" match leaves no fonts to offer.
        if(destination == null)
        {
            return new String[0][];
        }
        FontSet fonts = destination.getFontSet();
        // A destination without a font set also yields an empty list.
        if(fonts == null)
        {
            return new String[0][];
        }
        
        ArrayList<String[]> pairs = new ArrayList<String[]>();
        // Each alias name serves as both label and stored value, in the key order of the alias
        // map.
        for(String fnt: fonts.getFontNameAliases().keySet())
        {
            pairs.add(new String[] { fnt, fnt });
        }
        
        return pairs.toArray(new String[pairs.size()][]);
    }

    /**
     * Creates a list with UNIT combo entries
     * @return array of [LABEL, VALUE] pairs
     */
    private String[][] createUnitList()
    {
        ArrayList<String[]> pairs = new ArrayList<String[]>();
        // Labels are short lowercase unit names, while stored values are the enum constant names.
        pairs.add(new String[] { "mm", Unit.MM.name() });
        pairs.add(new String[] { "cm", Unit.CM.name() });
        pairs.add(new String[] { "pt", Unit.PT.name() });
        pairs.add(new String[] { "inch", Unit.INCH.name() });
        return pairs.toArray(new String[pairs.size()][]);
    }


}
