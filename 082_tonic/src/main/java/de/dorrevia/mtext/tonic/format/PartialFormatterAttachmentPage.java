/*
 * Formats an attachment section as a page: each attachment item becomes an image, and that image
 * is visited inside a generated container carrying the section's region settings. The image URI
 * comes either from the item's dimensions or from a page URL that the section resolves. The
 * generated container is tagged with a shared marker map as user data. This lets
 * visitContainerStart tell it apart from containers found in the section's own content, which are
 * reported through the global element error handler but are still formatted.
 */
package de.dorrevia.mtext.tonic.format;

import de.dorrevia.mtext.tonic.dom.AbstractContainer;
import de.dorrevia.mtext.tonic.dom.AttachmentSection;
import de.dorrevia.mtext.tonic.dom.Container;
import de.dorrevia.mtext.tonic.dom.Image;
import de.dorrevia.mtext.tonic.dom.additional.ImageDetails;
import de.dorrevia.mtext.tonic.dom.element.ElementException;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.style.AttachmentSectionStyle;
import de.dorrevia.mtext.tonic.dom.style.ContainerStyle;
import de.dorrevia.mtext.tonic.dom.style.ImageStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageLayouts;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.format.helper.PageLayoutProvider;
import de.dorrevia.mtext.tonic.i18n.FormatterMessagesService;
import de.dorrevia.mtext.tonic.view.PageView;

import java.util.HashMap;
import java.util.Map;

public class PartialFormatterAttachmentPage  extends PartialFormatterPage<AttachmentSection> {

    private boolean mPageReformat;

    public PartialFormatterAttachmentPage(TonicFormatter formatter,
            PartialFormatterRoot parent, AttachmentSection section, PageView pageView,
            Map userData, PageLayoutProvider layoutProvider) {
        super(formatter, parent, section, pageView, userData, layoutProvider);
    }

    @Override
    protected PageLayouts getElementPageLayouts() {
        AttachmentSectionStyle style = getElement().getStyle();
        return style.getPageLayouts();
    }

    /**
     * Compared by identity, not by content. Only the container built in addAttachmentItem is
     * visited with this exact instance, so visitContainerStart lets it pass without an error
     * report.
     */
    private static final Map INTERNAL_IMAGE_CONTAINER = new HashMap(); // just an identifiable user data object

    /**
     * Builds the image, then opens the wrapping container through this formatter's own
     * visitContainerStart so the marker check applies. It lets the formatter's DOM visitor visit
     * the image and then closes the container through that visitor. Start and end must stay paired
     * around the image.
     */
    void addAttachmentItem(ImageDetails imageInfo) throws DOMVisitorException {
        Image image = PartialFormatterAttachmentPage.provideAttachmentImage(getElement(), getCurrentInstance(), imageInfo);
        Container container = provideImageContainer();
        visitContainerStart(container,INTERNAL_IMAGE_CONTAINER);
        image.accept(getFormatter().getDomVisitor(),null);
        getFormatter().getDomVisitor().visitContainerEnd(container,null);
    }

    private Container provideImageContainer() {
        AttachmentSectionStyle sectionStyle = getElement().getStyle();
        ContainerStyle containerStyle = ContainerStyle.builder()
                .setRegionRef(sectionStyle.getRegionRef())
                .setRegion(sectionStyle.getRegion())
                .build();
        // The container carries only the region reference and region copied from the section
        // style; no other container style property is set.
        Container container = Container.builder(null).setStyle(containerStyle).build();
        return container;
    }

    /**
     * Picks the URI in order: an absolute URI from the item's dimensions wins; otherwise the
     * section resolves a page URL for the given data instance. Page 1 is used when the item has no
     * page number. For example, null dimensions and page number 3 give the resolved URL of page 3.
     */
    static Image provideAttachmentImage(AttachmentSection element, AbstractPartInstance dataInstance,
            ImageDetails details) {
        String pageURL = null;
        if (details.getDimensions() != null) {
            pageURL = details.getDimensions().getAbsoluteURI();
        }
        if (pageURL == null) {
            Integer pageNumber = details.getPageNumber();
            pageURL = element.getResovedPageURL(dataInstance, pageNumber == null ? 1 : pageNumber.intValue());
        }
        ImageStyle imageStyle = ImageStyle.builder().build();
        AttachmentSectionStyle attachmentStyle = element.getStyle();
        // The image style starts out empty and takes over the attachment section style's
        // properties, so the image follows the section's settings.
        imageStyle.copyProperties(attachmentStyle);
        final Image image = AttachmentImage.builder(null)
                .setAttachmentSectionStyle(attachmentStyle)
                .setUri(pageURL)
                .setStyle(imageStyle)
                .build();
        return image;
    }

    public boolean isPageReformat() {
        return mPageReformat;
    }

    public void setPageReformat(boolean pageReformat) {
        mPageReformat = pageReformat;
    }

    @Override
    public DOMVisitorResult visitContainerStart(AbstractContainer element, Map userData) throws DOMVisitorException {
        // Elements that are not a Container, and the internal image wrapper, pass straight
        // through. A plain Container placed in the section is reported as an error and then
        // formatted the same way.
        if (!(element instanceof Container) || INTERNAL_IMAGE_CONTAINER == userData) {
            // images can be in a container to use the specific attachment image style
            return super.visitContainerStart(element, userData);
        }
        ElementException.globalHandler(new ElementException(element,
                FormatterMessagesService.Instance.get().containerInAttachmentSection()));
        return super.visitContainerStart(element, userData);
    }
}
