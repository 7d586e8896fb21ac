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

/**
 * A partial formatter for an {@link AttachmentSection}
 */
public class PartialFormatterAttachmentPage extends PartialFormatterPage<AttachmentSection>
{
	/**
	 * Reformat flag; this class only stores it and returns it through its accessors.
	 */
	private boolean mPageReformat;

	/**
	 * Creates an instance of this type.
	 * 
	 * @param formatter The formatter using this partial formatter
	 * @param parent The parent partial formatter
	 * @param element The element that is formatted with this partial formatter.
	 * @param view The view that is used for page content.
	 * @param userData UserData that is associated with the element
	 * @param layoutProvider The element that provides the page layout to apply.
	 *        Usually the section or the document.
	 */
	public PartialFormatterAttachmentPage(TonicFormatter formatter, PartialFormatterRoot parent, AttachmentSection element, PageView view,
			Map userData, PageLayoutProvider layoutProvider)
	{
		super(formatter, parent, element, view, userData, layoutProvider);
	}

	@Override
	protected PageLayouts getElementPageLayouts()
	{
		// Page layouts come from the attachment section's own style.
		return getElement().getStyle().getPageLayouts();
	}

	/* marks the container created internally for an attachment image */
	private static final Map INTERNAL_IMAGE_CONTAINER = new HashMap<>();

	/**
	 * Adds a attachment item in this section.
	 * 
	 * @param imageDetails the image details.
	 * @throws DOMVisitorException whenever the formatter instance throws
	 *         an {@link DOMVisitorException}.
	 */
	void addAttachmentItem(ImageDetails imageDetails) throws DOMVisitorException
	{

		// create the image
		Image image = provideAttachmentImage(getElement(), getCurrentInstance(), imageDetails);

		// create the container
		Container container = provideImageContainer();

		// visit the container
		visitContainerStart(container, INTERNAL_IMAGE_CONTAINER);
		// The image is visited after the container start, so it is laid out inside the internal
		// container. It gets no user data.
		image.accept(getFormatter().getDomVisitor(), null);
		// The end is dispatched through the DOM visitor, as the image was. The start above is
		// called on this formatter, so the marker check applies to it.
		getFormatter().getDomVisitor().visitContainerEnd(container, null);
	}

	private Container provideImageContainer()
	{
		AttachmentSectionStyle sectionStyle = getElement().getStyle();
		// The wrapper container takes only the region and region reference of the section style,
		// so the image is placed in the section's region.
		final ContainerStyle containerStyle = ContainerStyle.builder().setRegionRef(sectionStyle.getRegionRef())
				.setRegion(sectionStyle.getRegion()).build();
		Container container = Container.builder(null).setStyle(containerStyle).build();
		return container;
	}

	/**
	 * Creates an AttachmentImage according to the data specified in the passed ImageDetails container.
	 * 
	 * @param element The AttachmentSection for which the image is created.
	 * @param currentInstance The currently used AbstractPartInstance.
	 *        This provides the path to values that override config values.
	 * @param details The ImageDetails with details of the image.
	 * @return A fully initialized AttachmentImage.
	 */
	static Image provideAttachmentImage(AttachmentSection element, AbstractPartInstance currentInstance,
			ImageDetails details)
	{
		String pageURL = null;

		// 1. determine the image url: an explicit ImagePageDimensions  
		//	  or the page from the associated ImagePageResource
		if (details.getDimensions() != null)
		{
			// An explicit dimensions URI takes precedence over the page number.
			pageURL = details.getDimensions().getAbsoluteURI();
		}
		if (pageURL == null)
		{
			Integer pageNumber = details.getPageNumber();
			// This fallback applies when there are no dimensions or they carry no absolute URI.
			// The page URL is then resolved through the current part instance, and a missing page
			// number means page 1.
			pageURL = element.getResovedPageURL(currentInstance, pageNumber == null ? 1 : pageNumber);
		}

		// 2. set all properties from AttachmentSection to image
		ImageStyle imageStyle = ImageStyle.builder().build();
		AttachmentSectionStyle attachmentStyle = element.getStyle();
		// The image style inherits every property of the section style. The section style is also
		// handed to the AttachmentImage builder.
		imageStyle.copyProperties(attachmentStyle);

		// 3. use this url as image url and create the image 
		Image image = AttachmentImage.builder(null).setAttachmentSectionStyle(attachmentStyle).setUri(pageURL).setStyle(imageStyle).build();
		return image;

	}

	/**
	 * Checks whether this page was reformatted.
	 * 
	 * @return <code>true</code> if this section was reformatted.
	 */
	public boolean isPageReformat()
	{
		return mPageReformat;
	}

	/**
	 * Sets whether the page was reformatted.
	 * 
	 * @param pageReformat A new value for the reformat status.
	 */
	public void setPageReformat(boolean pageReformat)
	{
		this.mPageReformat = pageReformat;
	}
	
	@Override
	public DOMVisitorResult visitContainerStart(AbstractContainer element, Map userData) throws DOMVisitorException {
		// Only the container built by addAttachmentItem arrives with the INTERNAL_IMAGE_CONTAINER
		// marker as user data. Any other Container is reported through the global element handler.
		// Reporting does not end this method: the visit still goes on to the super implementation.
		if (element instanceof Container && userData != INTERNAL_IMAGE_CONTAINER)
		{
			// a plain Container is not allowed here, except the internal image container
			ElementException.globalHandler(new ElementException(element, FormatterMessagesService.Instance.get().containerInAttachmentSection()));
		}
		
		return super.visitContainerStart(element, userData);
	}
}
