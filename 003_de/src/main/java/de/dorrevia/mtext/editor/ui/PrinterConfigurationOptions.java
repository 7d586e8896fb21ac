/*
 * Stores per-printer settings: a printer name plus string options named "Tray" followed by a
 * suffix. There is one such option for each numbered tray and each symbolic paper source, and its
 * value is a tray name of the printer. assign binds a PrintService and fills the tray options in
 * sorted order. A tray takes the server-side mapping when one exists; otherwise, when empty or
 * forced, it takes a tray reported by the printer. load registers any tray keys found in storage
 * before the superclass reads the values.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.util.options.ConfigurationOption;
import de.dorrevia.mtext.util.options.OptionStorage;
import de.dorrevia.mtext.util.options.StringOption;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.print.PrintService;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaTray;

public class PrinterConfigurationOptions extends AbstractEditorOptions
{
    /**
     * The prefix for tray option names.
     */
    private static final String TRAY_OPTION_PREFIX = "Tray";

    static final int FIRST_TRAY = 1;

    static final int LAST_TRAY = 10;

    private static final String PRINTER_NAME_OPTION = "PrinterName";

    private PrintService mService;

    public PrinterConfigurationOptions()
    {
        // Creates Tray1 through Tray9, because LAST_TRAY is excluded by the < test.
        for (int i = FIRST_TRAY; i < LAST_TRAY; i++)
        {
            addStringOption(getTrayOptionName(i), "Input tray for .OCL ((" + i + "))", "", true);
        }

        List<String> symbolicPaperSourceNames = UI.getInstance().getSymbolicPaperSourceNames();
        for (String paperSource : symbolicPaperSourceNames)
        {
            addStringOption(TRAY_OPTION_PREFIX + paperSource, "Input tray for .SECTION paperSource='" + paperSource
                    + "'", "", true);
        }

        addStringOption(PRINTER_NAME_OPTION, "Unique printer name.", "", true);
    }

    public PrinterConfigurationOptions(AbstractEditorOptions copyFrom)
    {
        super(copyFrom);
    }

    public void assign(PrintService service, boolean force)
    {
        // A null service leaves every option and the stored service unchanged.
        if (service == null)
        {
            return;
        }
        mService = service;

        final String printerName = service.getName();
        setStringOption(PRINTER_NAME_OPTION, printerName);

        // The printer's tray list is queried lazily, at most once per call, and only when some
        // tray actually needs a default.
        String[] trayNames = null;

        int i = 0;

        final UI ui = UI.getInstance();
        final LocalPrinterInfo information =
            ui.getCentralLocalPrinterInfo(ui.getServerSideProvider(null), printerName);
        // Sorted order puts named trays first and Tray1 to Tray9 after them. The counter i
        // therefore tracks the position within that order.
        for (String tray : getSortedTrayOptionNames())
        {
            final String value = getStringOption(tray);

            // The counter is reset here so numbered trays map by index, whatever named trays came
            // first. With named trays A and B, these get i = 0 and 1, then Tray1 gets trayNames[0]
            // and Tray2 gets trayNames[1].
            if ("Tray1".equals(tray))
            {
                i = 0;
            }

            // The server mapping is keyed by the suffix after the prefix, so "Tray3" is looked up
            // as "3".
            final String trayFromServer = 
                information.getPaperSourceMapping().get(
                    tray.substring(TRAY_OPTION_PREFIX.length()));
            
            if (trayFromServer != null) 
            {
                StringOption option = (StringOption) getOption(tray);
                // A value taken from the server is marked non-persistent, unlike the user-set
                // trays.
                option.setPersistent(false);
                option.setValue(trayFromServer);
            }
            else if (force || value == null || value.length() == 0)
            {
                if (trayNames == null)
                {
                    trayNames = listTrayNames(service);
                }

                String defaultTray = "";
                // If the printer reports 3 trays, Tray5 (i = 4) falls back to trayNames[0]. If it
                // reports none, the tray is set to "".
                if (i < trayNames.length)
                {
                    defaultTray = trayNames[i];
                }
                else if (trayNames.length > 0)
                {
                    defaultTray = trayNames[0];
                }

                setStringOption(tray, defaultTray);
            }

            // i advances for every tray, including server-filled and skipped ones, so indexes stay
            // aligned with positions.
            i++;
        }
    }

    private String getTrayOptionName(int i)
    {
        return TRAY_OPTION_PREFIX + i;
    }

    /**
     * Returns the text of each MediaTray among the printer's supported Media values, in the order
     * the service gives them. A null service or no supported values yields an empty array.
     */
    public static String[] listTrayNames(PrintService service)
    {
        ArrayList result = new ArrayList();
        if (service != null)
        {
            Media[] attr =
                (Media[]) service.getSupportedAttributeValues(Media.class, null, null);
            if (attr != null)
            {
                for (int i = 0; i < attr.length; i++)
                {
                    if (attr[i] instanceof MediaTray)
                    {
                        result.add(attr[i].toString());
                    }
                }
            }
        }
        return (String[]) result.toArray(new String[result.size()]);
    }

    public String getPrinterName()
    {
        return getStringOption(PRINTER_NAME_OPTION);
    }

    public void setPrinterName(String value)
    {
        setStringOption(PRINTER_NAME_OPTION, value);
    }

    public String[] getTrayOptionNames()
    {
        // Unsorted and in key order. PRINTER_NAME_OPTION does not start with the prefix, so it is
        // excluded.
        String[] keys = getKeyNames();
        ArrayList result = new ArrayList();
        for (String key : keys)
        {
            if (key.startsWith(TRAY_OPTION_PREFIX))
            {
                result.add(key);
            }
        }
        return (String[]) result.toArray(new String[result.size()]);
    }

    public Iterator<ConfigurationOption> getTrayOptions()
    {
        String[] keys = getSortedTrayOptionNames();
        ArrayList<ConfigurationOption> result = new ArrayList<ConfigurationOption>();
        for (String key : keys)
        {
            result.add(getOption(key));
        }
        return result.iterator();
    }

    private String[] getSortedTrayOptionNames()
    {
        String[] keys = getTrayOptionNames();
        final Comparator lexicalComparator = UI.getInstance().getLexicalComparator();
        // numbered trays sort by number, named trays first and lexically among themselves
        Arrays.sort(keys, new Comparator()
        {
            public int compare(Object o1, Object o2)
            {
                String s1 = (String) o1;
                String s2 = (String) o2;
                int idx1;
                try
                {
                    // A non-numeric suffix makes parseInt throw, and -1 then ranks that named tray
                    // before every numbered one.
                    idx1 = Integer.parseInt(s1.substring(TRAY_OPTION_PREFIX.length()));
                }
                catch (NumberFormatException e)
                {
                    idx1 = -1;
                }

                int idx2;
                try
                {
                    idx2 = Integer.parseInt(s2.substring(TRAY_OPTION_PREFIX.length()));
                }
                catch (NumberFormatException e)
                {
                    idx2 = -1;
                }

                // "TrayA" against "Tray2" gives -1 - 2 = -3, so TrayA sorts first. "Tray2" against
                // "Tray10" gives 2 - 10 = -8, which is numeric order rather than plain string
                // order.
                return (idx1 == idx2 ? lexicalComparator.compare(s1, s2) : idx1 - idx2);
            }
        });
        return keys;
    }

    public PrinterConfigurationOptions createCopy()
    {
        return new PrinterConfigurationOptions(this);
    }

    PrintService getService()
    {
        // Null until assign receives a non-null service. Copies made through createCopy start with
        // null here, since the copy constructor does not set this field.
        return this.mService;
    }

    public void load(OptionStorage storage)
    {
        String[] keys = storage.getOptionNames();
        for (String key : keys)
        {
            // A tray key from storage that matches no registered option gets a new string option
            // here. Without it, super.load would have no option for that key to load into.
            if (key.startsWith(TRAY_OPTION_PREFIX))
            {
                final ConfigurationOption option = getOption(key);
                if (option == null)
                {
                    addStringOption(key, "Input tray for .SECTION paperSource='"
                            + key.substring(TRAY_OPTION_PREFIX.length()) + "'", "", true);
                }
            }
        }
        super.load(storage);
    }

    public static String getTrayName(ConfigurationOption trayOption)
    {
        // For example, an option named "TrayManual" gives "Manual".
        return trayOption.getName().substring(TRAY_OPTION_PREFIX.length());
    }


}
