/*
 * Builds the cells and column headers of a table that shows an extension stack, as a base for
 * concrete builders. For each pass it merges the extensions attached to every event kind into one
 * list that follows a given global extension order. It turns extensions and persist events into
 * OmsItem cells carrying text, an optional extension-pack hint and overlay icon, a background
 * color and an icon name. The flags set through the setters decide how each new cell is styled, so
 * they must be set before items are created. Header names follow event order, with group starts
 * and group ends nested around the document column.
 */
package de.dorrevia.mtext.workbench.stackdesigner.views.model;

import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.viewmodel.stack.DocumentGroup;
import de.dorrevia.moms.configuration.viewmodel.stack.Extension;
import de.dorrevia.moms.configuration.viewmodel.stack.ExtensionEvent;
import de.dorrevia.moms.configuration.viewmodel.stack.Pass;
import de.dorrevia.moms.configuration.viewmodel.stack.PersistEvent;
import de.dorrevia.moms.configuration.viewmodel.stack.Stack;
import de.dorrevia.mtext.workbench.stackdesigner.Messages;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.RGB;

public abstract class AbstractTableDataBuilder {

    /**
     * Localized event labels, resolved once when the class loads; generateColumnHeaderNames uses
     * them as column header texts.
     */
    public static final String EVENT_BDS = Messages.getString("Event.BEFORE_DOCUMENT_SELECT"); //$NON-NLS-1$
    public static final String EVENT_CAS = Messages.getString("Event.CALCULATE_ADDITIONAL_SHEETS"); //$NON-NLS-1$
    public static final String EVENT_START = Messages.getString("Event.START"); //$NON-NLS-1$
    public static final String EVENT_END = Messages.getString("Event.END"); //$NON-NLS-1$
    public static final String EVENT_DC_START = Messages.getString("Event.DOCUMENT_COLLECTION_START"); //$NON-NLS-1$
    public static final String EVENT_DC_END = Messages.getString("Event.DOCUMENT_COLLECTION_END"); //$NON-NLS-1$
    public static final String EVENT_GRP_START = Messages.getString("Event.GROUP_START"); //$NON-NLS-1$
    public static final String EVENT_GRP_END = Messages.getString("Event.GROUP_END"); //$NON-NLS-1$
    public static final String EVENT_DOCUMENT = Messages.getString("Event.DOCUMENT"); //$NON-NLS-1$
    public static final String EVENT_FE = Messages.getString("Event.FINAL_END"); //$NON-NLS-1$

    public static final String NLS_PASS_NAME = Messages.getString("pass"); //$NON-NLS-1$
    public static final String NLS_RUN_PARALLEL = Messages.getString("runParallel"); //$NON-NLS-1$

    protected boolean removeEmptyColumns;

    /**
     * The background is applied only when useBackgroundColors is also true; calculateColors and
     * useDefindedColors then pick a hashed color or a predefined color, and the setters keep the
     * two mutually exclusive.
     */
    protected boolean calculateColors;
    protected boolean useBackgroundColors;
    protected boolean useDefindedColors;

    protected boolean useExtensionIcons;

    /**
     * Created lazily by chachePackageOverlayIcon and shared by every extension item that comes
     * from an extension pack.
     */
    private ImageDescriptor packageOLIcon;

    /**
     * Joins the localized pass label and the number, e.g. pass 2 running in parallel gives "<pass>
     * 2 (<runParallel>)".
     */
    protected static String generatePassInfo(boolean runsParallel, int passNumber) {

        StringBuilder passInfo = new StringBuilder();
        passInfo.append(NLS_PASS_NAME) //
                .append(" ") //$NON-NLS-1$
                .append(passNumber);
        if (runsParallel) {
            passInfo.append(" (") //$NON-NLS-1$
                    .append(NLS_RUN_PARALLEL) //
                    .append(")"); //$NON-NLS-1$
        }
        return passInfo.toString();
    }

    /**
     * Merges the extensions of the document events, then the start and end events of each group,
     * then collection start, collection end, start and end into one duplicate-free list. Each
     * merge goes through insertInOrder, so the result is always sorted by absExtensionOrder no
     * matter which event an extension came from.
     */
    protected static List<Extension> calculatePassExtensionSequence(Pass pass, List<Extension> absExtensionOrder) {

        List<Extension> resultList = new ArrayList<>();

        List<Extension> nextExtensions = new ArrayList<>();

        List<ExtensionEvent> nextEventExtensions = null;

        nextEventExtensions = pass.getDocumentExtensionEvents();
        // The scratch list is cleared and refilled for each event kind; insertInOrder copies its
        // elements into resultList, so the reuse does not change earlier results.
        nextExtensions.clear();
        for (ExtensionEvent ee : nextEventExtensions) {
            nextExtensions.add(ee.getExtension());
        }
        resultList = insertInOrder(absExtensionOrder, resultList, nextExtensions);

        for (String groupName : pass.getGroupNames()) {

            nextEventExtensions = pass.getGroupStartExtensionEvents(groupName);
            nextExtensions.clear();
            for (ExtensionEvent ee : nextEventExtensions) {
                nextExtensions.add(ee.getExtension());
            }
            resultList = insertInOrder(absExtensionOrder, resultList, nextExtensions);

            nextEventExtensions = pass.getGroupEndExtensionEvents(groupName);
            nextExtensions.clear();
            for (ExtensionEvent ee : nextEventExtensions) {
                nextExtensions.add(ee.getExtension());
            }
            resultList = insertInOrder(absExtensionOrder, resultList, nextExtensions);
        }

        nextEventExtensions = pass.getDcStartExtensionEvents();
        nextExtensions.clear();
        for (ExtensionEvent ee : nextEventExtensions) {
            nextExtensions.add(ee.getExtension());
        }
        resultList = insertInOrder(absExtensionOrder, resultList, nextExtensions);

        nextEventExtensions = pass.getDcEndExtensionEvents();
        nextExtensions.clear();
        for (ExtensionEvent ee : nextEventExtensions) {
            nextExtensions.add(ee.getExtension());
        }
        resultList = insertInOrder(absExtensionOrder, resultList, nextExtensions);

        nextEventExtensions = pass.getStartExtensionEvents();
        nextExtensions.clear();
        for (ExtensionEvent ee : nextEventExtensions) {
            nextExtensions.add(ee.getExtension());
        }
        resultList = insertInOrder(absExtensionOrder, resultList, nextExtensions);

        nextEventExtensions = pass.getEndExtensionEvents();
        nextExtensions.clear();
        for (ExtensionEvent ee : nextEventExtensions) {
            nextExtensions.add(ee.getExtension());
        }
        resultList = insertInOrder(absExtensionOrder, resultList, nextExtensions);

        return resultList;
    }

    /**
     * Adds each extension not already present at the place its index in absExtensionOrder demands,
     * before the first existing entry with a higher index, or at the end. Example: order [A,B,C],
     * result [A,C], adding B (index 1) passes A (0) and is inserted before C (2), giving [A,B,C].
     */
    private static List<Extension> insertInOrder(List<Extension> absExtensionOrder, List<Extension> resultList, List<Extension> extensions) {
        if (resultList == null) {
            resultList = new ArrayList<>();
        }

        if (extensions != null) {
            for (Extension extension : extensions) {
                // contains and indexOf use equals, so an extension listed under several events
                // appears once.
                if (resultList.contains(extension) == false) {
                    int newIndex = absExtensionOrder.indexOf(extension);
                    // Extensions missing from the global order are left out of the result
                    // entirely.
                    if (newIndex > -1) {

                        boolean isAdded = false;
                        for (int i = 0; i < resultList.size(); i++) {
                            Extension curItem = resultList.get(i);
                            int absIndex = absExtensionOrder.indexOf(curItem);
                            if (newIndex < absIndex) {
                                resultList.add(i, extension);
                                isAdded = true;
                                break;
                            }
                        }
                        if (isAdded == false) {
                            resultList.add(extension);
                        }
                    }
                }

            }
        } else {
            return resultList;
        }
        return resultList;
    }

    protected OmsItem createOmsExtensionItem(ExtensionEvent extensionEvent, Stack stackModel) {
        return createOmsExtensionItem(extensionEvent.getExtension(), stackModel);
    }

    /**
     * The configured class's simple name selects the ExtensionDefaults used for the display name
     * and icon. When the stack reports an extension pack for this extension, the item gets a
     * formatted hint naming the pack and the package overlay icon; otherwise both stay empty.
     */
    protected OmsItem createOmsExtensionItem(Extension extension, Stack stackModel) {
        chachePackageOverlayIcon();
        ExtensionDefaults extensionDefaults = ExtensionDefaults.getExtensionDefaults(extension.getExtensionConfiguration()
                .getSimpleClassName());

        String text = getDisplayName(extensionDefaults, extension.getExtensionConfiguration());

        OmsItem item = new OmsItem(text, ItemType.EXTENSION, //
                stackModel.getExtensionPackNameFor(extension) //
                        .map(epn -> Messages.format("ConfigurationInfo.extensionFromExtensionPack", epn)), //$NON-NLS-1$
                stackModel.getExtensionPackNameFor(extension) //
                        .map(e -> packageOLIcon));
        item.setData(extension);

        if (useBackgroundColors && calculateColors) {
            item.setBackground(calculateColorByString(extension.toString()));
        }

        // Applied after the calculated color, so the predefined color wins if a subclass sets both
        // flags directly on the fields.
        if (useBackgroundColors && useDefindedColors) {
            item.setBackground(ExtensionDefaults.getBackgroundColorRGB(extension.getExtensionConfiguration()
                    .getSimpleClassName()));
        }

        if (useExtensionIcons) {
            if (extensionDefaults != null) {
                item.setImageResourceName(extensionDefaults.getIcon());
            } else {
                item.setImageResourceName(ExtensionDefaults.getImageResourceName(extension.getExtensionConfiguration()
                        .getSimpleClassName()));
            }
        }
        return item;
    }

    private static final String STACK_PERSIST = "Stack.Persist";
    private static final String STACK_PERSIST_HINT = "Stack.Persist.hint";
    private static final String STACK_PERSIST_ICON = "icons/PersistenceConfig.png";
    /**
     * Fixed background used for persist cells when predefined colors are on.
     */
    private static final RGB STACK_PERSIST_BACKGROUND = new RGB(0xA9, 0xD6, 0xEA);

    /**
     * Header lists kept for subclasses; reset clears and drops all three.
     */
    protected List<String> columnHeaderKeys;
    protected List<String> columnHeaderNamesParallel;
    protected List<String> columnHeaderNamesNonParallel;

    /**
     * Persist cells follow the same styling rules as extension cells, but the hashed color comes
     * from the localized label, so every persist cell gets the same color.
     */
    protected OmsItem createOmsPersistItem(PersistEvent persistEvent) {
        chachePackageOverlayIcon();
        String label = Messages.getString(STACK_PERSIST);
        OmsItem item = new OmsItem(label, ItemType.PERSIST, Optional.of(Messages.getString(STACK_PERSIST_HINT)), Optional.empty());
        item.setData(persistEvent);

        if (useBackgroundColors && calculateColors) {
            item.setBackground(calculateColorByString(label));
        }

        if (useBackgroundColors && useDefindedColors) {
            item.setBackground(STACK_PERSIST_BACKGROUND);
        }

        if (useExtensionIcons) {
            item.setImageResourceName(STACK_PERSIST_ICON);
        }

        return item;
    }

    /**
     * Loads the descriptor only while the field is still null, so a failed attempt is retried on
     * the next call.
     */
    private void chachePackageOverlayIcon() {
        if (packageOLIcon == null) {
            try {
                packageOLIcon = ImageDescriptor.createFromURL(
                        new URL("platform:/plugin/de.dorrevia.mtext.workbench.stackdesigner/icons/package_ol.png")); //$NON-NLS-1$
            } catch (MalformedURLException e1) {
                // let the icon be null in this very improbable case.
                e1.printStackTrace();
            }
        }
    }

    /**
     * Moves a trailing parenthesized part onto its own line, dropping the one character just
     * before the last '('. Example: "Foo (Bar)" has lastIndex 4 and becomes "Foo\n(Bar)".
     */
    String breakIntoLines(String text) {
        if (text != null) {
            int lastIndex = text.lastIndexOf('(');
            // lastIndex > 0 rules out a missing '(' (-1) and a leading one, and keeps lastIndex -
            // 1 from going negative.
            if (text.endsWith(")") && lastIndex > 0) { //$NON-NLS-1$
                return text.substring(0, lastIndex - 1) //
                        + "\n" //$NON-NLS-1$
                        + text.substring(lastIndex);
            }
        }
        return text;
    }

    public void setUseBackgroundColors(boolean useBackgroundColors) {
        this.useBackgroundColors = useBackgroundColors;
    }

    /**
     * Turning predefined colors on turns calculated colors off; turning it off leaves the other
     * flag as it is.
     */
    public void setUseDefindedColors(boolean useDefindedColors) {
        this.useDefindedColors = useDefindedColors;
        if (useDefindedColors && calculateColors) {
            calculateColors = false;
        }

    }

    public void setCalculateColors(boolean calculateColors) {
        this.calculateColors = calculateColors;
        if (calculateColors && useDefindedColors) {
            useDefindedColors = false;
        }
    }

    public void setUseExtensionIcons(boolean useExtensionIcons) {
        this.useExtensionIcons = useExtensionIcons;
    }

    /**
     * Calculates a color from the bytes of the given string, with each channel at least 80.
     * 
     * @param str a string
     * @return the calculated color, or null if the string is null
     */
    public static RGB calculateColorByString(String str) {
        if (str == null) {
            return null;
        }
        // Uses the platform default charset, so the same string can hash to different colors on
        // different systems.
        byte[] bytes = str.getBytes();
        for (int i = 0; i < bytes.length; i++) {
            // Negated bytes turn most non-ASCII bytes positive; -128 stays -128 after the compound
            // assignment's narrowing cast.
            if (bytes[i] < 0) {
                bytes[i] *= -1;
            }
        }

        int[] rgb = new int[3];
        // Each byte is added three times per pass over two passes, so every byte counts six times
        // into the channel chosen by its position modulo 3.
        for (int j = 0; j < 2; j++) {
            for (int i = 0; i < bytes.length; i++) {
                rgb[i % 3] += bytes[i] + bytes[i] + bytes[i];
            }
        }

        int minValue = 80;
        int restToMaxValue = 255 - minValue;
        // For a non-negative sum the channel lands in 80..254. Example: "A" (byte 65) gives rgb[0]
        // = 390, 390 % 175 = 40, r = 120, while g and b stay 80, so the color is (120,80,80).
        int r = rgb[0] % restToMaxValue + minValue;
        if (r < 0) {
            r = minValue;
        }

        int g = rgb[1] % restToMaxValue + minValue;
        if (g < 0) {
            g = minValue;
        }

        int b = rgb[2] % restToMaxValue + minValue;
        if (b < 0) {
            b = minValue;
        }
        try {
            return new RGB(r, g, b);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    protected void reset() {
        if (columnHeaderKeys != null) {
            columnHeaderKeys.clear();
            columnHeaderKeys = null;
        }

        if (columnHeaderNamesParallel != null) {
            columnHeaderNamesParallel.clear();
            columnHeaderNamesParallel = null;
        }

        if (columnHeaderNamesNonParallel != null) {
            columnHeaderNamesNonParallel.clear();
            columnHeaderNamesNonParallel = null;
        }
    }

    /**
     * Order: optional before-select and additional-sheets columns, start, collection start, one
     * start column per group in list order, document, one end column per group in reverse order,
     * collection end, end. With groups [G1, G2] and G2 parallel, the middle reads start G1, start
     * G2 (p), document, end G2 (p), end G1. That gives 5 + 2n headers, plus 2 when
     * includeNonPassEvents is set.
     */
    protected List<String> generateColumnHeaderNames( //
            List<DocumentGroup> documentGroups, //
            boolean includeNonPassEvents, //
            boolean showGroupIsParallel) {
        List<String> headerNames = new ArrayList<>();

        if (includeNonPassEvents) {
            headerNames.add(EVENT_BDS);
            headerNames.add(EVENT_CAS);
        }

        headerNames.add(EVENT_START);
        headerNames.add(EVENT_DC_START);

        // A null group list is treated like an empty one, leaving only the fixed columns.
        int groupsCount = documentGroups == null ? 0 : documentGroups.size();

        if (groupsCount > 0) {
            String eventName = EVENT_GRP_START;
            for (int i = 0; i < groupsCount; i++) {
                DocumentGroup dg = documentGroups.get(i);
                String groupName = dg.getName();
                if (showGroupIsParallel && dg.isRunParallel()) {
                    groupName += " (p)"; //$NON-NLS-1$
                }
                headerNames.add(eventName + " " + groupName); //$NON-NLS-1$
            }
        }

        headerNames.add(EVENT_DOCUMENT);

        if (groupsCount > 0) {
            String eventName = EVENT_GRP_END;
            for (int i = 1; i <= groupsCount; i++) {
                DocumentGroup dg = documentGroups.get(groupsCount - i);
                String groupName = dg.getName();
                if (showGroupIsParallel && dg.isRunParallel()) {
                    groupName += " (p)"; //$NON-NLS-1$
                }
                headerNames.add(eventName + " " + groupName); //$NON-NLS-1$
            }
        }

        headerNames.add(EVENT_DC_END);
        headerNames.add(EVENT_END);
        return headerNames;
    }

    /**
     * Falls back to the class's simple name when no defaults exist. A configured name becomes the
     * main line and the default name goes below it in parentheses, e.g. "Mailer \n (SendMail)".
     */
    private String getDisplayName(ExtensionDefaults extensionDefaults, ExtensionConfiguration extensionConfiguration) {
        String displayName = null;
        if (extensionDefaults != null) {
            displayName = extensionDefaults.getDisplayName();
        } else {
            displayName = extensionConfiguration.getSimpleClassName();
        }
        String name = extensionConfiguration._getName();
        if (name != null) {
            displayName = name + " \n (" + displayName + ")"; //$NON-NLS-1$ //$NON-NLS-2$
        }
        return displayName;
    }
}
