/*
 * Localized UI strings, held in public static fields that NLS fills from a properties bundle the
 * first time the class is touched. Each field name is the key looked up in that bundle. The fields
 * cover property-sheet labels, categories and suffixes, toolbar tooltips, editor sync and delete
 * messages, image-page menu texts and a channel label.
 */
package de.dorrevia.mtext.workbench.imageinspector;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
    /**
     * Base name of the bundle: NLS loads messages.properties from this package, plus locale
     * variants such as messages_de.properties.
     */
    private static final String BUNDLE_NAME = "de.dorrevia.mtext.workbench.imageinspector.messages"; //$NON-NLS-1$

    /**
     * Field names must match the keys exactly; renaming a field without renaming its key leaves
     * NLS to fill it with a missing-message placeholder rather than null. The fields must stay
     * public, static and non-final, because NLS assigns them by reflection.
     */
    public static String ImageInspectorPropertySource_FileName;
    public static String ImageInspectorPropertySource_FileInfo;
    public static String ImageInspectorPropertySource_FileSize;
    public static String ImageInspectorPropertySource_Path;
    public static String ImageInspectorPropertySource_LastModification;
    public static String ImageInspectorPropertySource_FileLocation;
    public static String ImageInspectorPropertySource_FileLinked;
    public static String ImageInspectorPropertySource_FileDerived;
    public static String ImageInspectorPropertySource_FileEditable;
    /**
     * The ActionBarContributor keys hold the tooltip texts for the five zoom buttons and the two
     * page buttons.
     */
    public static String ImageInspectorActionBarContributor_FitWidthToolTip;
    public static String ImageInspectorActionBarContributor_ViewAllToolTip;
    public static String ImageInspectorActionBarContributor_Zoom100ToolTip;
    public static String ImageInspectorActionBarContributor_ZoomInToolTip;
    public static String ImageInspectorActionBarContributor_ZoomOutToolTip;
    public static String ImageInspectorActionBarContributor_PrevPageToolTip;
    public static String ImageInspectorActionBarContributor_NextPageToolTip;
    /**
     * Texts for when the edited file is deleted, falls out of sync, or cannot be synchronized.
     */
    public static String ImageInspectorEditor_DeletedMessage;
    public static String ImageInspectorEditor_OutOfSyncMessage;
    public static String ImageInspectorEditor_SynchronizationFailed;
    /**
     * The PropertySource keys from here on name property-sheet labels, categories, prefixes and
     * suffixes, and the text for unavailable values.
     */
    public static String ImageInspectorPropertySource_Aspect;
    public static String ImageInspectorPropertySource_BytesSuffix;
    public static String ImageInspectorPropertySource_ColorCategory;
    public static String ImageInspectorPropertySource_ColorInfoPrefix;
    public static String ImageInspectorPropertySource_ColorModelClass;
    public static String ImageInspectorPropertySource_ColorSpaceClass;
    public static String ImageInspectorPropertySource_ColorSpaceType;
    public static String ImageInspectorPropertySource_ComponentPrefix;
    public static String ImageInspectorPropertySource_DPISuffix;
    public static String ImageInspectorPropertySource_HasAlpha;
    public static String ImageInspectorPropertySource_HeightPt;
    public static String ImageInspectorPropertySource_HeightPx;
    public static String ImageInspectorPropertySource_HorizontalDPI;
    public static String ImageInspectorPropertySource_ICCProfileCategory;
    public static String ImageInspectorPropertySource_ICCProfileClass;
    public static String ImageInspectorPropertySource_ImageCategory;
    public static String ImageInspectorPropertySource_ImageType;
    public static String ImageInspectorPropertySource_NotAvailable;
    public static String ImageInspectorPropertySource_NumColorComponents;
    public static String ImageInspectorPropertySource_PixelsSuffix;
    public static String ImageInspectorPropertySource_PointSuffix;
    public static String ImageInspectorPropertySource_RawSize;
    public static String ImageInspectorPropertySource_TransferType;
    public static String ImageInspectorPropertySource_Transparency;
    public static String ImageInspectorPropertySource_TransparentColor;
    public static String ImageInspectorPropertySource_VerticalDPI;
    public static String ImageInspectorPropertySource_WidthPt;
    public static String ImageInspectorPropertySource_WidthPx;
    /**
     * ImagePage keys hold menu entries, job names and error texts.
     */
    public static String ImagePage_Alpha;
    public static String ImagePage_CannotWriteFile;
    public static String ImagePage_Channel;
    public static String ImagePage_ClearInspectedColors;
    public static String ImagePage_ConvertJob;
    public static String ImagePage_ConvertToCMYK;
    public static String ImagePage_ConvertToSRGB;
    public static String ImagePage_Error;
    public static String ImagePage_ErrorRefresh;
    public static String ImagePage_ExtractCurrentChannel;
    public static String ImagePage_FitWidth;
    public static String ImagePage_InspectColor;
    public static String ImagePage_MetadataTitle;
    public static String ImagePage_ShowImageMetadata;
    public static String ImagePage_ViewAll;
    public static String ImagePage_Zoom;
    /**
     * Label for showing all channels together.
     */
    public static String SWTImageUtil_AllChannels;

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    /**
     * Private, so the class is never instantiated; the strings are read only through the static
     * fields.
     */
    private Messages() {
    }
}
