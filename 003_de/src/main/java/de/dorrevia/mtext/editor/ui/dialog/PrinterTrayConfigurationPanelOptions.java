package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.editor.ui.AbstractEditorOptions;

/**
 * Properties of the printer tray configuration panel.
 */
public class PrinterTrayConfigurationPanelOptions extends AbstractEditorOptions
{

    // name of this storage sub storage node
    public static final String SUBSTORAGE_NAME = "printerconfigurationpanel";
    
    /** Position of splitter between printer list and paper tray list. */
    public static final String OPTION_SPLITTER_POSITION = "SplitterPosition";

    /** Name of selected printer. */
    public static final String OPTION_SELECTED_PRINTER = "SelectedPrinter";
 
    /**
     * Constructor.
     */
    PrinterTrayConfigurationPanelOptions()
    {
        // The splitter position starts at 120 until another position is stored. Both option
        // descriptions name their value type in parentheses.
        addIntegerOption(OPTION_SPLITTER_POSITION, "(Integer) Position of splitter between printer list and tray list",
                120);

        addStringOption (OPTION_SELECTED_PRINTER, "(String) Printer which should be selected after opening the dialog",
            "");

    }

    /**
     * Copy constructor.
     */
    private PrinterTrayConfigurationPanelOptions(PrinterTrayConfigurationPanelOptions copyFrom)
    {
        // Options are not registered again here; the values come through the base copy
        // constructor.
        super(copyFrom);
    }

    /**
     * Creates a copy of these options.
     */
    public PrinterTrayConfigurationPanelOptions createCopy()
    {
        // Outside code copies through this method, because the copy constructor is private.
        return new PrinterTrayConfigurationPanelOptions(this);
    }

    /**
     * Returns the position of the splitter between printer list and paper trays.
     */
    public int getSplitterPosition()
    {
        return getIntegerOption(OPTION_SPLITTER_POSITION);
    }

    /**
     * Set the position of the splitter between printer list and paper trays.
     */
    public void setSplitterPosition(int value)
    {
        setIntegerOption(OPTION_SPLITTER_POSITION, value);
    }

    /**
     * Returns the name of the selected printer.
     */
    public String getSelectedPrinter()
    {
        return getStringOption(OPTION_SELECTED_PRINTER);
    }

    /**
     * Store the name of the selected printer.
     */
    public void setSelectedPrinter(String value)
    {
        setStringOption(OPTION_SELECTED_PRINTER, value);
    }

}
