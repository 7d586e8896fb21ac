/*
 * Holds the output settings of one named destination: renderer MIME type, fonts, FOP
 * configuration, barcode and PDF options, watermarks and the extension configurations for
 * post-processing, key handling and printer information. An object starts either from defaults,
 * with a FOP configuration built for the intermediate format, or as a copy of another destination
 * that shares most referenced objects. Extensions are not stored as instances; each extension
 * getter creates and configures a new instance from its ExtensionConfiguration. getDestinationType
 * classifies the destination from its name and post-processor class name.
 */
package de.dorrevia.mtext.config;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.DefaultConfiguration;
import de.dorrevia.extension.Extension;
import de.dorrevia.extension.ExtensionConfiguration;
import de.dorrevia.extension.ExtensionException;
import de.dorrevia.mtext.editor.model.WatermarkDefinition;
import de.dorrevia.mtext.ext.PostProcessor;
import de.dorrevia.mtext.format.ext.KeyHandler;
import de.dorrevia.mtext.format.ext.PrinterInfoProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.fop.image.AttachmentFontMapping;
import org.apache.fop.image.PDFReaderEngine;
import org.w3c.dom.Element;

public class Destination
{
    /**
     * The field initializers for mPDFEgine and mAttachmentFontMapping take these values, so both
     * constructors start from them; the copy constructor then overwrites them with the source's
     * values.
     */
    public static final PDFReaderEngine DEFAULT_PDF_ENGINE = PDFReaderEngine.INTERNAL;
    public static final AttachmentFontMapping DEFAULT_ATTACHMENT_FONT_MAPPING = AttachmentFontMapping.getDefault();

    /**
     * Copy constructor. PagePosData goes through its own copy constructor and the watermark list
     * is copied, but its entries and every other object are shared with the source.
     */
    public Destination(Destination aDestination)
    {
        mPagePosData = new PagePosData(aDestination.getPagePosData());
        mRendererMimeType = aDestination.getRendererMimeType();
        mName = aDestination.getName();
        mFontSet = aDestination.getFontSet();
        mFOPConfig = aDestination.getFOPConfig();
        mPostProcessorConfiguration = aDestination.getPostProcessorConfiguration();
        mBase = aDestination.getBase();
        mBarcodeEngine = aDestination.getBarcodeEngine();
        mTargetResoulution = aDestination.getTargetResoulution();
        // A null list stays null, so the copy's getWatermark also returns the empty list.
        if (aDestination.mWatermark != null)
        {
            mWatermark = new ArrayList<WatermarkDefinition>();
            mWatermark.addAll(aDestination.mWatermark); // shallow copy!

        }
        mKeyConfig = aDestination.getKeyConfig();
        mBarcodePreferBitmap = aDestination.isBarcodePreferBitmap();
        mShowHidden = aDestination.isShowHidden();
        mBitmapFontSet = aDestination.getBitmapFontSet();
        mKeyHandlerConfiguration = aDestination.getKeyHandlerConfiguration();
        mPrinterInfoProviderConfiguration = aDestination.getPrinterInfoProviderConfiguration();
        mAccessibility = aDestination.isAccessible();
        mAFPResourcesConfiguration = aDestination.getAFPResourcesConfiguration();
        mPCLResourcesConfiguration = aDestination.getPCLResourcesConfiguration();
        mIncludeTonicDOM = aDestination.isIncludeTonicDOM();
        mUseComboboxDescription = aDestination.mUseComboboxDescription;
        mPostProcessorClassName = aDestination.getPostProcessorClassName();
        mApplyMetricsCorrection = aDestination.isApplyMetricsCorrection();
        mPDFEgine = aDestination.getPDFEgine();
        mAttachmentFontMapping = aDestination.getAttachmentFontMapping();
        mReplacementCharacter = aDestination.getReplacementCharacter();
    }

    /**
     * Leaves the name, post-processor class name and bitmap font set null and uses 72 as target
     * resolution; with neither a name nor a class name, getDestinationType reports EXPORT.
     */
    public Destination()
    {
        mPagePosData = new PagePosData();
        mRendererMimeType = DestinationConfiguration.getDefaultOutputMime();
        mFontSet = new FontSet();
        // The post-processor configuration, base and AFP and PCL resource configurations start
        // null, so getPostProcessor returns null until a configuration is set.
        mPostProcessorConfiguration = null;
        mFOPConfig = createDefaultFOPConfig();
        mBase = null;
        mBarcodeEngine = BarcodeEngine.BARCODE4J;
        mTargetResoulution = 72;
        mAccessibility = false;
        mAFPResourcesConfiguration = null;
        mPCLResourcesConfiguration = null;
    }

    /**
     * Builds the tree fop (version 1.0) containing renderers containing one renderer whose mime
     * attribute is the intermediate-format type from DestinationConfiguration, the same value the
     * default renderer MIME type uses.
     */
    public Configuration createDefaultFOPConfig()
    {
        DefaultConfiguration renderer = new DefaultConfiguration("renderer");
        renderer.setAttribute("mime",DestinationConfiguration.getDefaultOutputMime());

        DefaultConfiguration renderers = new DefaultConfiguration("renderers");
        renderers.addChild(renderer);

        DefaultConfiguration conf = new DefaultConfiguration("fop");
        conf.setAttribute("version","1.0");
        conf.addChild(renderers);

        return conf;
    }

    public String getRendererMimeType()
    {
        return mRendererMimeType;
    }

    public FontSet getFontSet()
    {
        return mFontSet;
    }

    public String getName()
    {
        return mName;
    }

    public void setName(String aName)
    {
        this.mName = aName;
    }

    public void setRendererMimeType(String aRendererMimeType)
    {
        this.mRendererMimeType = aRendererMimeType;
    }

    /**
     * A null argument is ignored, so the font set created by the constructor is kept rather than
     * cleared.
     */
    public void setFontSet(FontSet aFontSet)
    {
        if (aFontSet != null)
            this.mFontSet = aFontSet;
    }

    public Configuration getFOPConfig()
    {
        return mFOPConfig;
    }

    /**
     * Replaces the whole FOP configuration, including the default built by createDefaultFOPConfig.
     */
    public void setFOPConfig(Configuration aFontConfig)
    {
        this.mFOPConfig = aFontConfig;
    }

    public void setPostProcessorConfiguration(ExtensionConfiguration aPostProcessor)
    {
        this.mPostProcessorConfiguration = aPostProcessor;
    }

    public ExtensionConfiguration getPostProcessorConfiguration()
    {
        return mPostProcessorConfiguration;
    }

    /**
     * Creates a new extension on every call and passes the configuration element to configure if
     * one is set. A null configuration or a null extension class gives null. Instantiation, access
     * and configure failures, and a NoClassDefFoundError, are rethrown as ConfigurationException;
     * the method is synchronized on this destination, so concurrent calls on one destination run
     * one at a time.
     */
    protected synchronized Extension getExtensionInstance(ExtensionConfiguration extensionConfiguration) throws ConfigurationException
    {
        if (extensionConfiguration != null)
        {
            Class extensionClass = extensionConfiguration.getExtensionClass();
            if (extensionClass != null)
            {
                try
                {
                    // Class.newInstance needs an accessible no-argument constructor; a missing one
                    // surfaces as InstantiationException and an inaccessible one as
                    // IllegalAccessException.
                    Extension extension = (Extension)extensionClass.newInstance();
                    Element configuration = extensionConfiguration.getConfiguration();
                    // Without a configuration element the extension is returned unconfigured.
                    if (configuration != null)
                        extension.configure(configuration);
                    return extension;
                }
                catch(InstantiationException | NoClassDefFoundError e)
                {
                    throw new ConfigurationException("Error instanciating extension class "+extensionClass.getName()+".",e);
                }
                catch (IllegalAccessException e)
                {
                    throw new ConfigurationException("Error instanciating extension class "+extensionClass.getName()+".",e);
                }
                catch (ExtensionException e)
                {
                    throw new ConfigurationException("Error configuring extension class "+extensionClass.getName()+".",e);
                }
            }
        }
        return null;
    }

    /**
     * The cast fails with ClassCastException if the configured class is not a PostProcessor; the
     * same holds for getKeyHandler and getPrinterInfoProvider below.
     */
    public PostProcessor getPostProcessor() throws ConfigurationException
    {
        return (PostProcessor)getExtensionInstance(mPostProcessorConfiguration);
    }

    public String getBase()
    {
        return mBase;
    }

    public void setBase(String base)
    {
        mBase = base;
    }

    public BarcodeEngine getBarcodeEngine()
    {
        return mBarcodeEngine;
    }

    public void setBarcodeEngine(BarcodeEngine barcodeEngine)
    {
        this.mBarcodeEngine = barcodeEngine;
    }

    public int getTargetResoulution()
    {
        return mTargetResoulution;
    }

    public void setTargetResolution(int targetResoulution)
    {
        this.mTargetResoulution = targetResoulution;
    }

    public boolean isApplyMetricsCorrection()
    {
        return mApplyMetricsCorrection;
    }

    public void setApplyMetricsCorrection(boolean applyMetricsCorrection)
    {
        this.mApplyMetricsCorrection = applyMetricsCorrection;
    }

    /**
     * Returns a read-only view of the stored list, or an empty list when none is set; setWatermark
     * replaces the list, so a view taken earlier does not see the new one.
     */
    public List<WatermarkDefinition> getWatermark()
    {
        return mWatermark == null ? Collections.EMPTY_LIST : Collections.unmodifiableList(mWatermark);
    }

    /**
     * Copies the given list so later changes the caller makes to it do not reach this destination;
     * the definitions themselves are shared.
     */
    public void setWatermark(List<WatermarkDefinition> watermark)
    {
        if (watermark == null)
            this.mWatermark = null;
        else
        {
            this.mWatermark = new ArrayList<WatermarkDefinition>();
            mWatermark.addAll(watermark);
        }
    }

    public Element getKeyConfig()
    {
        return mKeyConfig;
    }

    public void setKeyConfig(Element keyConfig)
    {
        this.mKeyConfig = keyConfig;
    }

    /**
     * Returns the held object itself, so changes made through it affect this destination.
     */
    public PagePosData getPagePosData()
    {
        return mPagePosData;
    }

    /**
     * Stores the reference as given, whereas the copy constructor copies PagePosData.
     */
    public void setPagePosData(PagePosData pagePosData)
    {
        mPagePosData = pagePosData;
    }

    public ExtensionConfiguration getKeyHandlerConfiguration()
    {
        return mKeyHandlerConfiguration;
    }

    public void setKeyHandlerConfiguration(ExtensionConfiguration keyHandlerConfiguration)
    {
        mKeyHandlerConfiguration = keyHandlerConfiguration;
    }

    public KeyHandler getKeyHandler() throws ConfigurationException
    {
        return (KeyHandler)getExtensionInstance(mKeyHandlerConfiguration);
    }

    public void setBarcodePreferBitmap(boolean barcodePreferBitmap)
    {
        mBarcodePreferBitmap = barcodePreferBitmap;
    }

    public boolean isBarcodePreferBitmap()
    {
        return mBarcodePreferBitmap;
    }

    public boolean isShowHidden()
    {
        return mShowHidden;
    }

    public void setShowHidden(boolean showHidden)
    {
        mShowHidden = showHidden;
    }

    /**
     * Null unless set or copied; the default constructor creates only the regular font set.
     */
    public FontSet getBitmapFontSet()
    {
        return mBitmapFontSet;
    }

    public void setBitmapFontSet(FontSet fontSet)
    {
        mBitmapFontSet = fontSet;
    }

    public ExtensionConfiguration getPrinterInfoProviderConfiguration()
    {
        return mPrinterInfoProviderConfiguration;
    }

    public void setPrinterInfoProviderConfiguration(ExtensionConfiguration printerInfoProviderConfiguration)
    {
        mPrinterInfoProviderConfiguration = printerInfoProviderConfiguration;
    }

    public PrinterInfoProvider getPrinterInfoProvider() throws ConfigurationException
    {
        return (PrinterInfoProvider)getExtensionInstance(mPrinterInfoProviderConfiguration);
    }

    public boolean isAccessible()
    {
        return mAccessibility;
    }

    public void setAccessibility(boolean accessibility)
    {
        mAccessibility = accessibility;
    }

    public Configuration getAFPResourcesConfiguration()
    {
        return mAFPResourcesConfiguration;
    }

    public void setAFPResourcesConfiguration(Configuration afpResources)
    {
        this.mAFPResourcesConfiguration = afpResources;
    }

    public Configuration getPCLResourcesConfiguration()
    {
        return mPCLResourcesConfiguration;
    }

    public void setPCLResourcesConfiguration(Configuration pclResources)
    {
        this.mPCLResourcesConfiguration = pclResources;
    }

    public String getPostProcessorClassName()
    {
        return mPostProcessorClassName;
    }

    public void setPostProcessorClassName(String postProcessorClass)
    {
        mPostProcessorClassName = postProcessorClass;
    }

    /**
     * Result of getDestinationType; PREVIEW and EXPORT come from the name or a missing class name,
     * the others from a matching post-processor class name.
     */
    public static enum DestinationType { UNKNOWN, OMS, FILE_OUTPUT, PRINT, EXPORT, PREVIEW };

    /**
     * The checks are ordered: the name "preview" wins over any class name, a null post-processor
     * class name means EXPORT, and otherwise the stored class name must equal one of three fully
     * qualified names exactly, else UNKNOWN. Only mPostProcessorClassName is read, not the class
     * in the post-processor configuration. Example: a destination named "print" with class name
     * de.dorrevia.mtext.format.ext.PrintingPostProcessor gives PRINT.
     */
    public DestinationType getDestinationType()
    {
        if ("preview".equals(getName()))
            return DestinationType.PREVIEW;
        String className = getPostProcessorClassName();
        if (className == null)
            return DestinationType.EXPORT;
        if ("de.dorrevia.moms.client.postprocessor.OmsPostProcessor".equals(className))
            return DestinationType.OMS;
        if ("de.dorrevia.mtext.format.ext.PrintingPostProcessor".equals(className))
            return DestinationType.PRINT;
        if ("de.dorrevia.mtext.format.ext.FileOutputPostProcessor".equals(className))
            return DestinationType.FILE_OUTPUT;
        return DestinationType.UNKNOWN;
    }

    public void setPDFEngine(PDFReaderEngine pdfEngine)
    {
        mPDFEgine = pdfEngine;
    }

    public PDFReaderEngine getPDFEgine()
    {
        return mPDFEgine;
    }

    public void setAttachmentFontMapping(AttachmentFontMapping mappingType)
    {
        mAttachmentFontMapping = mappingType;
    }

    public AttachmentFontMapping getAttachmentFontMapping()
    {
        return mAttachmentFontMapping;
    }

    /**
     * Has no default, so null unless set or copied.
     */
    public Character getReplacementCharacter()
    {
        return mReplacementCharacter;
    }

    public void setReplacementCharacter(Character replacementCharacter)
    {
        this.mReplacementCharacter = replacementCharacter;
    }

    public boolean isIncludeTonicDOM()
    {
        return mIncludeTonicDOM;
    }

    public void setIncludeTonicDOM(boolean includeTonicDOM)
    {
        this.mIncludeTonicDOM = includeTonicDOM;
    }

    /**
     * Sets value to UseComboboxDescription
     *
     * @param useComboboxDescription true if description of comboboxes should be used when no content present
     */
    public void setUseComboboxDescription(boolean useComboboxDescription)
    {
        mUseComboboxDescription = useComboboxDescription;
    }

    /**
     * Returns whether the description of comboboxes should be used when no content present
     */
    public boolean isUseComboboxDescription()
    {
        return mUseComboboxDescription;
    }

    private String mName;
    private PagePosData mPagePosData;
    private String mRendererMimeType;
    private FontSet mFontSet;
    private Configuration mFOPConfig;
    private ExtensionConfiguration mPostProcessorConfiguration;
    private String mPostProcessorClassName;
    private String mBase;
    private BarcodeEngine mBarcodeEngine;
    /**
     * Set to 72 by the default constructor; setTargetResolution accepts any int.
     */
    private int mTargetResoulution;
    /**
     * Defaults to true, unlike the other boolean fields, which start false.
     */
    private boolean mApplyMetricsCorrection = true;
    private ArrayList<WatermarkDefinition> mWatermark;
    private Element mKeyConfig;
    /**
     * Protected, unlike the other fields, so subclasses can assign it directly.
     */
    protected ExtensionConfiguration mKeyHandlerConfiguration;
    private boolean mBarcodePreferBitmap;
    private boolean mShowHidden;
    private FontSet mBitmapFontSet;
    private ExtensionConfiguration mPrinterInfoProviderConfiguration;
    private boolean mAccessibility;
    private Configuration mAFPResourcesConfiguration;
    private Configuration mPCLResourcesConfiguration;
    private PDFReaderEngine mPDFEgine = DEFAULT_PDF_ENGINE;
    private AttachmentFontMapping mAttachmentFontMapping = DEFAULT_ATTACHMENT_FONT_MAPPING;
    private Character mReplacementCharacter;
    private boolean mIncludeTonicDOM;
    private boolean mUseComboboxDescription = false;
}
