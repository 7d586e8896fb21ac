/*
 * Holds the settings for one output destination: renderer MIME type, font sets, FOP configuration,
 * barcode engine, watermarks, page position data and the configurations of three pluggable
 * extensions. The post-processor, key handler and printer-info provider are each created on demand
 * by getExtensionInstance, which builds a new configured instance on every call and wraps
 * instantiation or configuration failures in a ConfigurationException. The copy constructor
 * produces an independent Destination whose page position data and watermark list are new objects,
 * while other object-valued settings are shared with the source. getDestinationType classifies a
 * destination from its name and its post-processor class name string, without loading any class.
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

public class Destination {
    /**
     * Values produced by getDestinationType; PREVIEW, OMS, PRINT, FILE_OUTPUT and EXPORT are
     * returned for the cases it checks, UNKNOWN for any other post-processor class name.
     */
    public static enum DestinationType {
        UNKNOWN,
        OMS,
        FILE_OUTPUT,
        PRINT,
        EXPORT,
        PREVIEW;
    }
    /**
     * Both defaults are applied through field initializers, so they hold after the no-argument
     * constructor and are overwritten by the copy constructor.
     */
    public static final PDFReaderEngine DEFAULT_PDF_ENGINE = PDFReaderEngine.INTERNAL;
    public static final AttachmentFontMapping DEFAULT_ATTACHMENT_FONT_MAPPING = AttachmentFontMapping.getDefault();
	private String mName;
	private PagePosData mPagePosData;
	private String mRendererMimeType;
	private FontSet mFontSet;
    private Configuration mFOPConfig;
    private ExtensionConfiguration mPostProcessorConfiguration;
    /**
     * Only getDestinationType reads this string; it is stored separately from
     * mPostProcessorConfiguration, so the class actually instantiated by getPostProcessor is not
     * consulted when classifying.
     */
    private String mPostProcessorClassName;
    private String mBase;
    private BarcodeEngine mBarcodeEngine;
    private int mTargetResoulution;
    /**
     * Defaults to true, and the no-argument constructor leaves it so.
     */
    private boolean mApplyMetricsCorrection = true;
    /**
     * Null means no watermarks; getWatermark turns null into an empty list. The setter and copy
     * constructor always store a list owned by this object.
     */
    private ArrayList<WatermarkDefinition> mWatermark;
    private Element mKeyConfig;
    /**
     * Protected, unlike the other fields, so subclasses can assign it without the setter.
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
    
    /**
     * The PagePosData is rebuilt through its constructor from the source's instance, and the
     * watermark list is copied, so replacing either on one Destination does not affect the other;
     * all other object fields refer to the same instances as the source.
     */
    public Destination(Destination aDestination) {
        mPagePosData = new PagePosData(aDestination.getPagePosData());
        mRendererMimeType = aDestination.getRendererMimeType();
        mName = aDestination.getName();
        mFontSet = aDestination.getFontSet();
        mFOPConfig = aDestination.getFOPConfig();
        mPostProcessorConfiguration = aDestination.getPostProcessorConfiguration();
        mBase = aDestination.getBase();
        mBarcodeEngine = aDestination.getBarcodeEngine();
        mTargetResoulution = aDestination.getTargetResoulution();
        // A null source list stays null instead of becoming an empty list; the watermark elements
        // themselves are shared.
        if(aDestination.mWatermark != null) {
        	mWatermark = new ArrayList<WatermarkDefinition>();
        	mWatermark.addAll(aDestination.mWatermark);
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
        // Read directly from the field, the only setting copied without its getter.
        mUseComboboxDescription = aDestination.mUseComboboxDescription;
        mPostProcessorClassName = aDestination.getPostProcessorClassName();
        mApplyMetricsCorrection = aDestination.isApplyMetricsCorrection();
        mPDFEgine = aDestination.getPDFEgine();
        mAttachmentFontMapping = aDestination.getAttachmentFontMapping();
        mReplacementCharacter = aDestination.getReplacementCharacter();
    }

    /**
     * Name, key config, watermarks and extension configurations stay null, so a fresh destination
     * classifies as EXPORT: its name is not "preview" and it has no post-processor class name.
     */
    public Destination() {
		mPagePosData = new PagePosData();

		mRendererMimeType = DestinationConfiguration.getDefaultOutputMime();
		mFontSet = new FontSet();
        mPostProcessorConfiguration = null;
        mFOPConfig = createDefaultFOPConfig();
        mBase = null;
        mBarcodeEngine = BarcodeEngine.BARCODE4J;
        // Target resolution starts at 72 until setTargetResolution changes it.
        mTargetResoulution = 72;
        mAccessibility = false;
        mAFPResourcesConfiguration = null;
        mPCLResourcesConfiguration = null;
	}
    
    /**
     * Builds a new tree each call, shaped as fop (version "1.0") containing renderers containing
     * one renderer whose mime attribute is the default output MIME type; public and also used by
     * the no-argument constructor.
     */
    public Configuration createDefaultFOPConfig() {
        DefaultConfiguration renderer = new DefaultConfiguration("renderer");
        renderer.setAttribute("mime", DestinationConfiguration.getDefaultOutputMime());
        DefaultConfiguration renderers = new DefaultConfiguration("renderers");
        renderers.addChild(renderer);
        DefaultConfiguration conf = new DefaultConfiguration("fop");
        conf.setAttribute("version", "1.0");
        conf.addChild(renderers);
        
        return conf;
    }

	public String getRendererMimeType() {
		return mRendererMimeType;
	}

	public FontSet getFontSet() {
		return mFontSet;
	}

	public String getName() {
		return mName;
	}

	public void setName(String aName) {
		mName = aName;
	}

	public void setRendererMimeType(String aRendererMimeType) {
		mRendererMimeType = aRendererMimeType;
	}

	/**
	 * A null argument is ignored and the current font set is kept, so the default constructor's
	 * non-null font set stays non-null through this setter.
	 */
	public void setFontSet(FontSet aFontSet) {
		if (aFontSet != null) {
			mFontSet = aFontSet;
		}
	}

    public Configuration getFOPConfig() {
        return mFOPConfig;
    }

    public void setFOPConfig(Configuration aFontConfig) {
        mFOPConfig = aFontConfig;
    }

    public void setPostProcessorConfiguration(ExtensionConfiguration aPostProcessor) {
        mPostProcessorConfiguration = aPostProcessor;
    }

    public ExtensionConfiguration getPostProcessorConfiguration() {
        return mPostProcessorConfiguration;
    }
    
    /**
     * Synchronized on this Destination, so concurrent calls from the three extension getters run
     * one at a time. Returns null when the configuration or its extension class is null; otherwise
     * every call yields a fresh instance.
     */
    protected synchronized Extension getExtensionInstance(ExtensionConfiguration extensionConfiguration) throws ConfigurationException {
        if(extensionConfiguration != null) {
        	Class extensionClass = extensionConfiguration.getExtensionClass();
        	if(extensionClass != null) {
			    try {
			        // Needs an accessible no-argument constructor; otherwise
			        // InstantiationException or IllegalAccessException is raised and rewrapped
			        // below.
			        Extension extension = (Extension) extensionClass.newInstance();
                    
                    Element configuration = extensionConfiguration.getConfiguration();
                    // configure is skipped when no configuration element is present, leaving the
                    // extension in its constructed state.
                    if(configuration != null) {
                        extension.configure(configuration);
                    }
                    
                    return extension;
                } catch (InstantiationException e) {
                    throw new ConfigurationException("Error instanciating extension class " + extensionClass.getName() + ".", e);
                } catch (IllegalAccessException e) {
                    throw new ConfigurationException("Error instanciating extension class " + extensionClass.getName() + ".", e);
                } catch (ExtensionException e) {
                    throw new ConfigurationException("Error configuring extension class " + extensionClass.getName() + ".", e);
                } catch (NoClassDefFoundError e) {
                    throw new ConfigurationException("Error instanciating extension class " + extensionClass.getName() + ".", e);
                }
        	}
        }
        
        return null;
    }

    /**
     * The cast raises ClassCastException if the configured class is not a PostProcessor; a null
     * result passes through as null.
     */
    public PostProcessor getPostProcessor() throws ConfigurationException {
        return (PostProcessor) getExtensionInstance(mPostProcessorConfiguration);
    }

    public String getBase() {
        return mBase;
    }

    public void setBase(String base) {
        mBase = base;
    }

    public BarcodeEngine getBarcodeEngine() {
        return mBarcodeEngine;
    }

    public void setBarcodeEngine(BarcodeEngine barcodeEngine) {
        mBarcodeEngine = barcodeEngine;
    }

    public int getTargetResoulution() {
        return mTargetResoulution;
    }

    /**
     * The setter is spelled setTargetResolution while the getter and field keep the spelling
     * Resoulution.
     */
    public void setTargetResolution(int targetResoulution) {
        mTargetResoulution = targetResoulution;
    }

    public boolean isApplyMetricsCorrection() {
        return mApplyMetricsCorrection;
    }

    public void setApplyMetricsCorrection(boolean applyMetricsCorrection) {
        mApplyMetricsCorrection = applyMetricsCorrection;
    }

	public List<WatermarkDefinition> getWatermark() {
		// The returned list is read-only; a later setWatermark stores a new list, so views handed
		// out earlier keep showing the old entries.
		return mWatermark == null ? Collections.EMPTY_LIST : Collections.unmodifiableList(mWatermark);
	}

	/**
	 * The argument is copied, so later changes to the caller's list do not reach this destination.
	 */
	public void setWatermark(List<WatermarkDefinition> watermark) {
		if(watermark == null) {
			mWatermark = null;
		} else {
			mWatermark = new ArrayList<WatermarkDefinition>();
			mWatermark.addAll(watermark);
		}
	}

	public Element getKeyConfig() {
		return mKeyConfig;
	}

	public void setKeyConfig(Element keyConfig) {
		mKeyConfig = keyConfig;
	}

	public PagePosData getPagePosData() {
		return mPagePosData;
	}

	public void setPagePosData(PagePosData pagePosData) {
		mPagePosData = pagePosData;
	}

    public ExtensionConfiguration getKeyHandlerConfiguration() {
        return mKeyHandlerConfiguration;
    }

    public void setKeyHandlerConfiguration(ExtensionConfiguration keyHandlerConfiguration) {
        mKeyHandlerConfiguration = keyHandlerConfiguration;
    }
    
    public KeyHandler getKeyHandler() throws ConfigurationException {
        return (KeyHandler) getExtensionInstance(mKeyHandlerConfiguration);
    }

	public void setBarcodePreferBitmap(boolean barcodePreferBitmap) {
		mBarcodePreferBitmap = barcodePreferBitmap;
	}

	public boolean isBarcodePreferBitmap() {
		return mBarcodePreferBitmap;
	}

	public boolean isShowHidden() {
		return mShowHidden;
	}

	public void setShowHidden(boolean showHidden) {
		mShowHidden = showHidden;
	}

    public FontSet getBitmapFontSet() {
        return mBitmapFontSet;
    }

    public void setBitmapFontSet(FontSet fontSet) {
        mBitmapFontSet = fontSet;
    }

    public ExtensionConfiguration getPrinterInfoProviderConfiguration() {
        return mPrinterInfoProviderConfiguration;
    }

    public void setPrinterInfoProviderConfiguration(
            ExtensionConfiguration printerInfoProviderConfiguration) {
        mPrinterInfoProviderConfiguration = printerInfoProviderConfiguration;
    }

    public PrinterInfoProvider getPrinterInfoProvider() throws ConfigurationException {
        return (PrinterInfoProvider) getExtensionInstance(mPrinterInfoProviderConfiguration);
    }

    public boolean isAccessible() {
        return mAccessibility;
    }

    public void setAccessibility(boolean accessibility) {
        mAccessibility = accessibility;
    }

	public Configuration getAFPResourcesConfiguration() {
		return mAFPResourcesConfiguration;
	}

	public void setAFPResourcesConfiguration(
			Configuration afpResources) {
		mAFPResourcesConfiguration = afpResources;
	}

	public Configuration getPCLResourcesConfiguration() {
		return mPCLResourcesConfiguration;
	}

	public void setPCLResourcesConfiguration(
			Configuration pclResources) {
		mPCLResourcesConfiguration = pclResources;
	}

	public String getPostProcessorClassName() {
		return mPostProcessorClassName;
	}

	public void setPostProcessorClassName(String postProcessorClass) {
		mPostProcessorClassName = postProcessorClass;
	}

	/**
	 * Checks run in order: a destination named "preview" is PREVIEW even if it also has a
	 * post-processor class, so a name check wins over the class name.
	 */
	public DestinationType getDestinationType() {
        if ("preview".equals(getName())) {
            return DestinationType.PREVIEW;
        }
		String className = getPostProcessorClassName();
		// No post-processor class name means EXPORT; for example, a destination named "pdf" with a
		// null class name returns EXPORT.
		if(className == null) {
			return DestinationType.EXPORT;
		}
		// Matching is exact string equality on fully qualified names, so a subclass of one of
		// these post-processors is classified as UNKNOWN.
		if("de.dorrevia.moms.client.postprocessor.OmsPostProcessor".equals(className)) {
			return DestinationType.OMS;
		}
		if("de.dorrevia.mtext.format.ext.PrintingPostProcessor".equals(className)) {
			return DestinationType.PRINT;
		}
		if("de.dorrevia.mtext.format.ext.FileOutputPostProcessor".equals(className)) {
			return DestinationType.FILE_OUTPUT;
		}
		
		return DestinationType.UNKNOWN;
	}

    /**
     * The setter is spelled Engine while the getter keeps the field's spelling Egine; a null
     * passed here replaces the default engine with null.
     */
    public void setPDFEngine(PDFReaderEngine pdfEngine) {
        mPDFEgine = pdfEngine;
    }

    public PDFReaderEngine getPDFEgine() {
    	return mPDFEgine;
    }

	public void setAttachmentFontMapping(AttachmentFontMapping mappingType) {
		mAttachmentFontMapping = mappingType;
	}

	public AttachmentFontMapping getAttachmentFontMapping() {
		return mAttachmentFontMapping;
	}

	/**
	 * May return null; the copy constructor and no-argument constructor keep whatever is set, null
	 * included.
	 */
	public Character getReplacementCharacter() {
		return mReplacementCharacter;
	}

	public void setReplacementCharacter(Character replacementCharacter) {
		mReplacementCharacter = replacementCharacter;
	}

	public boolean isIncludeTonicDOM() {
		return mIncludeTonicDOM;
	}

	public void setIncludeTonicDOM(boolean includeTonicDOM) {
		mIncludeTonicDOM = includeTonicDOM;
	}

	public void setUseComboboxDescription(boolean useComboboxDescription) {
		mUseComboboxDescription = useComboboxDescription;
	}

	public boolean isUseComboboxDescription() {
		return mUseComboboxDescription;
	}
}
