/*
 * Supplies per-extension display defaults for the stack designer, keyed by the simple class name
 * of a stack extension. Two static tables, background colours and icon resource paths, are filled
 * by static initializers in textual order. The second block then reads the Eclipse extension
 * registry and creates one ExtensionDefaults per configuration element of the first extension
 * labelled "stack" from the expected contributor. Registry icons overwrite the built-in icon
 * paths, and each record takes its background from the colour table, so that table must already be
 * filled when the registry is read. Colour and image lookups are plain map reads, while
 * getExtensionDefaults reads the registry again whenever the initialized flag is false.
 */
package de.dorrevia.mtext.workbench.stackdesigner.views.model;

import de.dorrevia.tools.xml.config.moms.MomsConfigPlugin;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;

/**
 * This class holds default values for stack extension configurations.<br>
 * The default values are obtained partially from a static initializer and partially from the plugin extension
 * registry.
 * 
 *
 */
public class ExtensionDefaults {

    /**
     * Key under which this record is stored in extensionInfos and imageNames; it comes from the
     * element's id via getSimpleClassName.
     */
    private String simpleClassName;

    /**
     * Copied straight from the configuration element's attributes; icon is null when the element
     * has no icon attribute.
     */
    private String displayName;
    private String icon;
    /**
     * False unless the deprecated attribute parses as true, ignoring case; a missing attribute
     * also gives false.
     */
    private boolean deprecated;
    /**
     * Taken from the static colour table while the registry is read; null when the simple class
     * name has no entry there.
     */
    private RGB background;

    /**
     * Registry-derived records by simple class name. It stays null until the extension point is
     * found and is replaced by a new map on every registry pass. Elements with the same simple
     * name keep only the last one read.
     */
    private static Map<String, ExtensionDefaults> extensionInfos;

    /**
     * Private, so instances are created only while the registry is read.
     */
    private ExtensionDefaults() {
    }

    /**
     * Built-in colours by simple class name. This block runs before the imageNames block, so the
     * table is complete when the registry pass calls getBackgroundColorRGB.
     */
    private static Map<String, ColorInfo> backgroundColors;

    static {
        backgroundColors = new HashMap<String, ColorInfo>();
        backgroundColors.put("D3ArchiveExtension", new ColorInfo(null, new RGB(180, 180, 180)));
        backgroundColors.put("MdmsArchiveExtension", new ColorInfo(null, new RGB(180, 180, 180)));
        backgroundColors.put("SaperionArchiveExtension", new ColorInfo(null, new RGB(180, 180, 180)));
        backgroundColors.put("SerArchiveExtension", new ColorInfo(null, new RGB(180, 180, 180)));
        backgroundColors.put("FileExtension", new ColorInfo(null, new RGB(0, 220, 150)));
        backgroundColors.put("Calculator", new ColorInfo(null, new RGB(231, 133, 233)));
        backgroundColors.put("ChannelSortExtension", new ColorInfo(null, new RGB(231, 133, 233)));
        backgroundColors.put("CollectExtension", new ColorInfo(null, new RGB(10, 172, 250)));
        backgroundColors.put("CollectPRNExtension", new ColorInfo(null, new RGB(10, 172, 250)));
        backgroundColors.put("DocumentGroupCoverpage", new ColorInfo(null, new RGB(214, 232, 176)));
        backgroundColors.put("DocumentModifierExtension", new ColorInfo(null, new RGB(136, 255, 136)));
        backgroundColors.put("EmailExtension", new ColorInfo(null, new RGB(255, 221, 0)));
        backgroundColors.put("EmailExtension2", new ColorInfo(null, new RGB(255, 221, 0)));
        backgroundColors.put("FileResourceProvider", new ColorInfo(null, new RGB(255, 217, 179)));
        backgroundColors.put("GroupValuesSaver", new ColorInfo(null, new RGB(231, 133, 233)));
        backgroundColors.put("ImageExtension", new ColorInfo(null, new RGB(136, 255, 136)));
        backgroundColors.put("JavaScriptStackExtension", new ColorInfo(null, new RGB(255, 128, 0)));
        backgroundColors.put("MarkingExtension", new ColorInfo(null, new RGB(136, 255, 136)));
        backgroundColors.put("MdoCallExtension", new ColorInfo(null, new RGB(255, 255, 0)));
        backgroundColors.put("MTextExtension", new ColorInfo(null, new RGB(255, 128, 0)));
        backgroundColors.put("PaperSourceCounterExtension", new ColorInfo(null, new RGB(207, 234, 234)));
        backgroundColors.put("PaperSourceInfoStackExtension", new ColorInfo(null, new RGB(207, 234, 234)));
        backgroundColors.put("ParameterSetter", new ColorInfo(null, new RGB(231, 133, 233)));
        backgroundColors.put("PersistenterExtension", new ColorInfo(null, new RGB(0, 220, 150)));
        backgroundColors.put("PrintCollectFileExtension", new ColorInfo(null, new RGB(153, 160, 255)));
        backgroundColors.put("PrintfileCoverpage", new ColorInfo(null, new RGB(214, 236, 179)));
        backgroundColors.put("PrintResourceExtension", new ColorInfo(null, new RGB(153, 160, 255)));
        backgroundColors.put("ProcessCallExtension", new ColorInfo(null, new RGB(255, 128, 0)));
        backgroundColors.put("RendererExtension", new ColorInfo(null, new RGB(153, 204, 255)));
        backgroundColors.put("RePrintCollectPrnExtension", new ColorInfo(null, new RGB(10, 172, 250)));
        backgroundColors.put("SqlExtension", new ColorInfo(null, new RGB(255, 128, 0)));
        backgroundColors.put("StackStarterExtension", new ColorInfo(null, new RGB(255, 128, 0)));
        backgroundColors.put("SupplementExtension", new ColorInfo(null, new RGB(136, 255, 136)));
        backgroundColors.put("Two2Onesided", new ColorInfo(null, new RGB(136, 255, 136)));
        backgroundColors.put("UrlResourceProvider", new ColorInfo(null, new RGB(255, 217, 179)));
        backgroundColors.put("UserStackExtension", new ColorInfo(null, new RGB(245, 239, 163)));
        backgroundColors.put("WSMQExtension", new ColorInfo(null, new RGB(254, 197, 230)));
        backgroundColors.put("WsStackExtension", new ColorInfo(null, new RGB(254, 197, 230)));
    }

    /**
     * Returns null when the name has no entry, including a null name.
     */
    public static ColorInfo getBackgroundColorInfo(String extensionSimpleClassName) {
        if (backgroundColors.containsKey(extensionSimpleClassName)) {
            return backgroundColors.get(extensionSimpleClassName);
        }
        return null;
    }

    /**
     * Same lookup, but returns the background RGB of the stored ColorInfo. For example,
     * "FileExtension" yields RGB(0, 220, 150) and an unknown name yields null.
     */
    public static RGB getBackgroundColorRGB(String extensionSimpleClassName) {
        if (backgroundColors.containsKey(extensionSimpleClassName)) {
            return backgroundColors.get(extensionSimpleClassName).getBackground();
        }
        return null;
    }

    /**
     * Icon resource paths by simple class name. The registry pass can overwrite the built-in
     * entries below, even with null.
     */
    private static Map<String, String> imageNames;

    /**
     * Returns null both for unknown keys and for keys the registry mapped to a null icon; the
     * inner check catches the second case before MomsConfigPlugin is called.
     */
    public static Image getImageByClassName(String key) {
        if (imageNames.containsKey(key)) {
            String resource = imageNames.get(key);
            if (resource != null) {
                return MomsConfigPlugin.getImage(resource);
            }
        }
        return null;
    }

    /**
     * Works like getImageByClassName but returns a descriptor, with the same two null cases.
     */
    public static ImageDescriptor getImageDescriptorByClassName(String key) {
        if (imageNames.containsKey(key)) {
            String resource = imageNames.get(key);
            if (resource != null) {
                return MomsConfigPlugin.getImageDescriptor(resource);
            }
        }
        return null;
    }

    /**
     * A plain map read. Null can mean either no entry or a registry entry without an icon
     * attribute, and the two are not told apart.
     */
    public static String getImageResourceName(String simpleExtensionClassName) {
        return imageNames.get(simpleExtensionClassName);
    }

    /**
     * The null guard lets a result of getImageResourceName be passed in directly.
     */
    public static Image getImageByResourceName(String resourceName) {
        if (resourceName != null) {
            return MomsConfigPlugin.getImage(resourceName);
        }
        return null;
    }

    static {
        // Must be created before the registry pass below, which writes registry icons into this
        // map.
        imageNames = new HashMap<String, String>(64);
        imageNames.put("Calculator", "icons/Calculator.gif");
        imageNames.put("ChannelSortExtension", "icons/ChannelSortExtension.gif");
        imageNames.put("CollectExtension", "icons/collectExtension.gif");
        imageNames.put("CollectPRNExtension", "icons/collectPrnExtension.gif");
        imageNames.put("D3ArchiveExtension", "icons/ArchiveD3.png");
        imageNames.put("DocumentGroupCoverpage", "icons/groupCoverPage.gif");
        imageNames.put("DocumentModifierExtension", "icons/documentModifierExtension.gif");
        imageNames.put("EmailExtension", "icons/EmailExtension.png");
        imageNames.put("EmailExtension2", "icons/EmailExtension.png");
        imageNames.put("FileExtension", "icons/GeneralFileExtension.png");
        imageNames.put("FileResourceProvider", "icons/FileResourceProvider.png");
        imageNames.put("GroupValuesSaver", "icons/groupValuesSaver.gif");
        imageNames.put("ImageExtension", "icons/ImageExtension.png");
        imageNames.put("JavaScriptStackExtension", "icons/JavaScriptExtension.png");
        imageNames.put("MarkingExtension", "icons/barcode.ico");
        imageNames.put("MdmsArchiveExtension", "icons/ArchiveMdms.png");
        imageNames.put("MdoCallExtension", "icons/MdoCallExtension.png");
        imageNames.put("MTextExtension", "icons/mtextDocument.gif");
        imageNames.put("PaperSourceCounterExtension", "icons/paperSourceInfo.gif");
        imageNames.put("PaperSourceInfoStackExtension", "icons/paperSourceInfo.png");
        imageNames.put("ParameterSetter", "icons/ParameterSetter.gif");
        imageNames.put("PersistenterExtension", "icons/PersistenterExtension.png");
        imageNames.put("PrintCollectFileExtension", "icons/PrintCollectfile.gif");
        imageNames.put("PrintfileCoverpage", "icons/stackCoverPage.gif");
        imageNames.put("PrintResourceExtension", "icons/PrintResourceExtension.gif");
        imageNames.put("ProcessCallExtension", "icons/ProcessCallExtension.gif");
        imageNames.put("RendererExtension", "icons/renderer.gif");
        imageNames.put("RePrintCollectPrnExtension", "icons/ReprintCollectfile.gif");
        imageNames.put("SaperionArchiveExtension", "icons/ArchiveSaperion.png");
        imageNames.put("SerArchiveExtension", "icons/ArchiveSER.png");
        imageNames.put("SqlExtension", "icons/SqlExtension.png");
        imageNames.put("StackStarterExtension", "icons/StackStarterExtension.gif");
        imageNames.put("SupplementExtension", "icons/groupCoverPage.gif");
        imageNames.put("Two2Onesided", "icons/Two2Onesided.gif");
        imageNames.put("UrlResourceProvider", "icons/UrlResourceProvider.png");
        imageNames.put("UserStackExtension", "icons/userExtension.gif");
        imageNames.put("WSMQExtension", "icons/queueExtension.gif");
        imageNames.put("WsStackExtension", "icons/WebServiceExtension.png");
        // These six names have no entry in backgroundColors, so their background lookups give
        // null.
        imageNames.put("AttributeFileExtension", "icons/AttributeFileExtension.png");
        imageNames.put("CsvFileExtension", "icons/CSVFileExtension.png");
        imageNames.put("XMLFileExtension", "icons/XMLFileExtension.png");
        imageNames.put("DbInsertExtension", "icons/DbInsertExtension.png");
        imageNames.put("InterpreterExtension", "icons/InterpreterExtension.gif");
        imageNames.put("PrintDocumentExtension", "icons/PrintResourceExtension.gif");

        // Runs after the built-in paths are in place, so registry icons replace them.
        initializeExtensionSettingsFromPlugin();
        // Clearing the flag here means the first getExtensionDefaults call reads the registry
        // again and replaces extensionInfos. The field initialized is declared below without an
        // initializer, so that declaration leaves this value untouched.
        initialized = false;
    }

    private static boolean initialized;

    private static void initializeExtensionSettingsFromPlugin() {

        // Skips the pass once a read has completed. The flag is only set at the end, so an early
        // return leaves it false and later calls try again.
        if (initialized) {
            return;
        }

        IExtensionRegistry registry = Platform.getExtensionRegistry();

        final String pointId = "de.dorrevia.tools.xml.config.ui.extensionConfigurators";
        IExtensionPoint point = registry.getExtensionPoint(pointId);
        // Without the extension point, extensionInfos stays null and initialized stays false, so
        // getExtensionDefaults returns null and retries on each call.
        if (point == null) {
            return;
        }
        extensionInfos = new HashMap<String, ExtensionDefaults>();

        IExtension[] extensions = point.getExtensions();
        IExtension extensionForStack = null;
        for (int i = 0; i < extensions.length; i++) {

            // Only the first extension labelled "stack" from this contributor is used, and any
            // later match is ignored. If none matches, extensionInfos ends as an empty map and the
            // flag is still set.
            if ("stack".equals(extensions[i].getLabel())
                    && "de.dorrevia.tools.xml.config.moms".equals(extensions[i].getContributor().getName())) {
                extensionForStack = extensions[i];
                break;
            }
        }

        if (extensionForStack != null) {
            IConfigurationElement[] configElements = extensionForStack.getConfigurationElements();
            final int max = configElements.length;
            for (int i = 0; i < max; i++) {

                ExtensionDefaults extension = new ExtensionDefaults();
                IConfigurationElement ce = configElements[i];

                extension.displayName = ce.getAttribute("displayName");
                extension.icon = ce.getAttribute("icon");
                extension.deprecated = Boolean.parseBoolean(ce.getAttribute("deprecated"));

                // The colour lookup needs the simple name, so that name is set first. An id of
                // "a.b.FileExtension" gives "FileExtension" and a background of RGB(0, 220, 150).
                extension.simpleClassName = getSimpleClassName(ce.getAttribute("id"));
                extension.background = getBackgroundColorRGB(extension.simpleClassName);

                extensionInfos.put(extension.simpleClassName, extension);
                // Overwrites the built-in path, or sets it to null when the element has no icon
                // attribute.
                imageNames.put(extension.simpleClassName, extension.icon);
            }
        }

        initialized = true;
    }

    /**
     * Returns the text after the last dot, so "x.y.Calculator" gives "Calculator". A name with no
     * dot or one ending in a dot, such as "x.y.", is returned whole. Null becomes a placeholder,
     * so several elements without an id share one key and the last one read wins.
     */
    private static String getSimpleClassName(String className) {

        if (className == null) {
            return "(name not available)";
        }

        int i = className.lastIndexOf('.');
        if (i == -1 || i == className.length() - 1) {
            return className;
        }

        return className.substring(i + 1);
    }

    /**
     * Runs the registry pass while the flag is false, then reads the map. Returns null when the
     * extension point was never found or the name has no record.
     */
    public static ExtensionDefaults getExtensionDefaults(String simpleClassName) {

        if (!initialized) {
            initializeExtensionSettingsFromPlugin();
        }

        if (extensionInfos == null) {
            return null;
        }

        return extensionInfos.get(simpleClassName);
    }

    public String getSimpleClassName() {
        return simpleClassName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getIcon() {
        return icon;
    }

    public boolean isDeprecated() {
        return deprecated;
    }

    public RGB getBackground() {
        return background;
    }
}
