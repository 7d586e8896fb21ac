package de.dorrevia.mtext.tonic.format;

import de.dorrevia.mtext.tonic.format.configuration.FormatterConfiguration;
import de.dorrevia.mtext.tonic.format.configuration.FormattingDefaults;
import de.dorrevia.mtext.tonic.format.helper.ResponsiveContentSizeProvider;
import de.dorrevia.mtext.tonic.resource.AttachmentManager;
import de.dorrevia.mtext.tonic.resource.ImageManager;
import de.dorrevia.mtext.tonic.resource.ResourceLoadingService;
import de.dorrevia.mtext.tonic.resource.font.FontMetricsManager;
import de.dorrevia.mtext.tonic.resource.hyphenation.HyphenationManager;
import de.dorrevia.mtext.tonic.utils.shared.logger.EventLogger;

/**
 * The formatter factory is responsible for creating the actual formatter instances for a given
 * formatting session.
 * A formatter factory holds references to stateless components that are required for formatting a
 * DOM tree. It also contains global state information for a given formatting session, such as
 * the resource managers for fonts, images and attachment and the formatting defaults.
 *
 */
public class FormatterFactory {
    /** the font metrics manager */
    private final FontMetricsManager mFontMetricsManager;
    /** the hyphenation manager */
    private final HyphenationManager mHyphenationManager;
    /** the attachment service */
    private final ResourceLoadingService.AttachmentService mAttachmentService;
    /** the attachment manager */
    private final AttachmentManager mAttachmentManager;
    /** the image service */
    private final ResourceLoadingService.ImageService mImageService;
    /** the image manager */
    private final ImageManager mImageManager;
    /** The event logger.*/
    private final EventLogger mEventLogger;
    /** the formatting defaults */
    private FormattingDefaults mDefaults;
    /** the size provider for responsive content widths */
    private ResponsiveContentSizeProvider mContentSizeProvider;

    /**
     * Creates a new formatter factory instance without attachment service, image service and
     * event logger.
     * @param fontMetricsManager the font metrics manager
     * @param hyphenationManager the hyphenation manager
     */
    public FormatterFactory(FontMetricsManager fontMetricsManager,
                            HyphenationManager hyphenationManager) {
        // Delegates with null attachment service, image service and event logger; the attachment
        // and image managers are still created, just around null services.
        this(fontMetricsManager, hyphenationManager, null, null, null);
    }

    /**
     * Create a new formatter factory instance.
     * @param fontMetricsManager the font metrics manager
     * @param hyphenationManager the hyphenation manager
     * @param attachmentService the attachment service
     * @param imageService the image service
     * @param eventLogger The event logger or <code>null</code>.
     */
    public FormatterFactory(FontMetricsManager fontMetricsManager,
                            HyphenationManager hyphenationManager,
                            ResourceLoadingService.AttachmentService attachmentService,
                            ResourceLoadingService.ImageService imageService, EventLogger eventLogger) {
        mFontMetricsManager = fontMetricsManager;
        mHyphenationManager = hyphenationManager;
        mAttachmentService = attachmentService;
        mImageService = imageService;
        mEventLogger = eventLogger;

        // Both managers are built once per factory and handed to every formatter it creates, so
        // their state lasts for the whole formatting session.
        mAttachmentManager = new AttachmentManager(mAttachmentService);
        // The image manager also gets the attachment service, so images can come from either
        // source.
        mImageManager = new ImageManager(mImageService, mAttachmentService);
        // A fresh default set is used until setDefaults replaces it.
        mDefaults = new FormattingDefaults();
    }

    /**
     * Creates a new formatter.
     * @param configuration the configuration of the formatter
     * @return the created formatter
     */
    public Formatter createFormatter(FormatterConfiguration configuration) {
        // Every formatter shares this factory's font, hyphenation, attachment and image managers.
        TonicFormatter formatter = new TonicFormatter(mFontMetricsManager,
                mHyphenationManager, mAttachmentManager, mImageManager, configuration);
        // Defaults, logger and size provider are handed over at creation time. Calling setDefaults
        // or setContentSizeProvider afterwards only affects formatters created later.
        formatter.setDefaults(mDefaults);
        formatter.setEventLogger(mEventLogger);
        // Stays null unless setContentSizeProvider was called before this formatter was created.
        formatter.setResponsiveContentSizeProvider(mContentSizeProvider);
        return formatter;
    }

    /**
     * Get the font metrics manager.
     */
    public FontMetricsManager getFontMetricsManager() {
        return mFontMetricsManager;
    }

    /**
     * Get the hyphenation manager.
     */
    public HyphenationManager getHyphenationManager() {
        return mHyphenationManager;
    }

    /**
     * Get the attachment manager.
     * @return the attachment manager
     */
    public AttachmentManager getAttachmentManager() {
        return mAttachmentManager;
    }

    /**
     * Get the attachment service.
     * @return the attachment service
     */
    public ResourceLoadingService.AttachmentService getAttachmentService() {
        return mAttachmentService;
    }

    /**
     * Get the image service.
     * @return the image service
     */
    public ResourceLoadingService.ImageService getImageService() {
        return mImageService;
    }

    /**
     * Get the image manager.
     * @return the image manager
     */
    public ImageManager getImageManager() {
        return mImageManager;
    }

    /**
     * Get the formatting defaults.
     * @return the formatting defaults
     */
    public FormattingDefaults getDefaults() {
        return mDefaults;
    }

    /**
     * Set the formatting defaults.
     * @param defaults the formatting defaults
     */
    public void setDefaults(FormattingDefaults defaults) {
        mDefaults = defaults;
    }

    /**
     * Perform a cleanup of all session data, e.g. when the formatting of a document has finished.
     */
    public void sessionCleanup() {
        // Clears data in the managers shared by all formatters of this factory, so call this only
        // after every formatter of the session is done.
        mImageManager.cleanup();
        mAttachmentManager.cleanup();
    }

    /**
     * Set the content size provider for responsive content sizes.
     * @param contentSizeProvider the content size provider
     */
    public void setContentSizeProvider(ResponsiveContentSizeProvider contentSizeProvider) {
        mContentSizeProvider = contentSizeProvider;
    }

    /**
     * Removes any listeners installed on the resource managers.
     */
    public void removeListeners() {
        // Applies to the shared managers, so it affects every formatter this factory created.
        mImageManager.removeListeners();
        mAttachmentManager.removeListeners();
    }
}
