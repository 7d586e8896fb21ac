package de.dorrevia.mtext.editor.ui;
import de.dorrevia.mtext.api.editor.EditorContext;
import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.api.editor.attachment.AttachmentContentProvider;
import de.dorrevia.mtext.api.editor.attachment.AttachmentContext;
import de.dorrevia.mtext.api.editor.attachment.AttachmentEditingService;
import de.dorrevia.mtext.api.editor.attachment.AttachmentInsertionService;
import de.dorrevia.mtext.api.editor.attachment.AttachmentProperties;
import de.dorrevia.mtext.api.editor.attachment.AttachmentServiceProvider;
import de.dorrevia.mtext.api.editor.attachment.AttachmentServiceProvider2;
import de.dorrevia.mtext.api.editor.attachment.AttachmentValidationService;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.docstore.resource.ImageResource;
import de.dorrevia.mtext.editor.model.BitmapImageData;
import de.dorrevia.mtext.editor.model.BitmapImageResolver;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.DocumentSection;
import de.dorrevia.mtext.editor.model.DocumentSectionProperty;
import de.dorrevia.mtext.editor.model.Element;
import de.dorrevia.mtext.editor.model.IResourceInfo;
import de.dorrevia.mtext.editor.model.PageFooter;
import de.dorrevia.mtext.editor.model.PageHeader;
import de.dorrevia.mtext.editor.model.SectionLayoutProperty;
import de.dorrevia.mtext.editor.model.prop.PropertyValue;
import de.dorrevia.mtext.editor.model.prop.PropertyValues;
import de.dorrevia.mtext.editor.ui.dialog.AttachmentDialogOptions;
import de.dorrevia.mtext.editor.ui.dialog.DialogFactory;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.resource.ResourceType;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.StringTokenizer;

import javax.xml.transform.stream.StreamSource;

public abstract class Editor extends AbstractWindow implements IEditorWindow, IProgressParent, IFavouritesLoadedListener
{

	private HashMap<String, HashMap<String, Object>> mAttachmentMap;
	
	private enum BlockClose
	{
		PERFORM,
		POSTPONE,
		IGNORE
	}
	
	private enum AttachmentValidationType
	{
		BEFORE_INSERT,
		AFTER_INSERT,
		BEFORE_EDIT,
		AFTER_EDIT
	}
	
	/**
	 * Uses the given service provider to execute an operation for inserting an attachment resource.
	 * If the service provider is null, the old default behaviour (for importing a simple image resource)
	 * is applied.
	 * 
	 * @param serviceProvider The service provider. Can be null.
	 * @throws OperationFailedException In case the operation fails.
	 */
	private void performInsertAttachmentResource(AttachmentServiceProvider serviceProvider) throws OperationFailedException
	{
		AttachmentInsertionService attachmentService = null;
		String serviceProviderId = null;
		EditorContext editorContext = getEditorContext(getDocumentName(), BlockClose.IGNORE);
		if(serviceProvider != null)
		{
			attachmentService = serviceProvider.newAttachmentInsertionService(editorContext);
			serviceProviderId = serviceProvider.getId();
		}
		Document document = getDocument();
		FolderName base = document.getBase();
		BitmapImageResolver resolver = document.getBitmapResolver();
		// The new attachment section goes near the end of the document, so the header and footer
		// are those in effect at the last child.
		AttachmentContext attachmentContext = new AttachmentContextImpl(getHeaderFooter(document, false, getDocument().getChildCount() - 1));
		AttachmentPropertiesImpl attachmentProperties = createDefaultAttachmentProperties(serviceProviderId);
		try
		{
			// A validator may throw here, which aborts the insert before any dialog is shown. The
			// finally block still disposes the properties.
			fireAttachmentValidation(AttachmentValidationType.BEFORE_INSERT, getDialogParent(), editorContext, attachmentContext, attachmentProperties);
			// now call the service to create the attachment property values
			if(attachmentService != null)
			{
				// Nothing is inserted unless the service reports success and also supplies new
				// content.
				if(attachmentService.createAttachment(getDialogParent(), editorContext, attachmentContext, attachmentProperties) && attachmentProperties.getNewContent() != null)
				{
					fireAttachmentValidation(AttachmentValidationType.AFTER_INSERT, getDialogParent(), editorContext, attachmentContext, attachmentProperties);
					PropertyValues selected = getAttachmentPropertyValues(attachmentProperties.getName());
					DocumentSection newSection = createNewSection();
					performInsertAttachment(serviceProviderId, selected, attachmentProperties, newSection);
				}
			}
			else // fall-back to the old behaviour: simple image selection and creation of generic PropertyValues
			{
				try
				{
					final IResourceInfo resource = getDialogFactory().showBrowseImageDialog(getWindow(), base, resolver, getLocalizator().getString(
							"ATTACHMENT_RESOURCE_DIALOG_TITLE"));
					if(resource != null)
					{
						// No URL is passed, so the content is read through the document's own
						// resolver.
						attachmentProperties.setNewContent(this.createAttachmentStreamProvider(document, DocumentName.fromPath(resource.getFullName()), null));
						fireAttachmentValidation(AttachmentValidationType.AFTER_INSERT, getDialogParent(), editorContext, attachmentContext, attachmentProperties);
						PropertyValues selected = getAttachmentPropertyValues(resource.getFullName());
						DocumentSection newSection = createNewSection();
						// Passing null properties sends performInsertAttachment down the plain
						// import path. Dialog options and custom properties are then not stored.
						performInsertAttachment(null, selected, null, newSection);
					}
				}
				catch (ProviderException ex)
				{
					throw new OperationFailedException(ex.getMessage(), ex.getLocalizedMessage(), ex);
				}
			}
		}
		finally
		{
			// Disposed on every path, including validation failures and a cancelled dialog.
			attachmentProperties.dispose();
		}
	}
	
	/**
	 * Creates a default instance of the attachment properties implementation.
	 * 
	 * @return The default attachment properties. 
	 */
	private AttachmentPropertiesImpl createDefaultAttachmentProperties(String serviceProviderId)
	{
		AttachmentPropertiesImpl attachmentProperties = new AttachmentPropertiesImpl(serviceProviderId);
		AttachmentDialogOptions options = getAttachmentDialogOptions();
		attachmentProperties.setPrintHeader(options.isKeepPageHeader());
		attachmentProperties.setPrintFooter(options.isKeepPageFooter());
		attachmentProperties.setUseAttachmentPageSize(options.isUseAttachmentPageSizes());
		// The dialog factory is put into the custom properties under its class name so that
		// services receiving these properties can reach it.
		attachmentProperties.setCustomProperty(DialogFactory.class.getName(), getDialogFactory());
		return attachmentProperties;
	}
	
	private void performInsertAttchmentFile() throws OperationFailedException
	{
		Document document = getDocument();
		AttachmentContext attachmentContext = new AttachmentContextImpl(getHeaderFooter(document, false, getDocument().getChildCount() - 1));
		AttachmentPropertiesImpl attachmentProperties = createDefaultAttachmentProperties(null);
		try
		{
			fireAttachmentValidation(AttachmentValidationType.BEFORE_INSERT, getDialogParent(), getEditorContext(getDocumentName(), BlockClose.IGNORE), attachmentContext, attachmentProperties);
			HashSet<ExportFileFormat> formats = new HashSet<ExportFileFormat>();
			EditorOptions options = internalGetOptions();
			String allowedFormats = options.getAttachmentFormats();
			// Tokens are compared case-insensitively but are not trimmed, so " pdf" does not
			// match. Unknown tokens are ignored, which can leave the set empty.
			if(allowedFormats != null && allowedFormats.length() > 0)
			{
				StringTokenizer tok = new StringTokenizer(allowedFormats, ",");
				while(tok.hasMoreElements())
				{
					String fmt = tok.nextToken();
					if(ExportFileFormat.PDF.getName().equalsIgnoreCase(fmt))
					{
						formats.add(ExportFileFormat.PDF);
					}
					else if("image".equalsIgnoreCase(fmt))
					{
						formats.add(ExportFileFormat.EMBEDDED_IMAGE_FILE);
					}
					else if(ExportFileFormat.AFP.getName().equalsIgnoreCase(fmt))
					{
						formats.add(ExportFileFormat.AFP);
					}
				}
			}
			else
			{
				// A missing or empty setting allows all three formats.
				formats.add(ExportFileFormat.AFP);
				formats.add(ExportFileFormat.PDF);
				formats.add(ExportFileFormat.EMBEDDED_IMAGE_FILE);
			}
	
			// Falls back to embedded image unless the stored default names PDF or AFP.
			ExportFileFormat defaultFormat = ExportFileFormat.EMBEDDED_IMAGE_FILE;
			if(ExportFileFormat.PDF.getName().equalsIgnoreCase(options.getDefaultAttachmentFormat()))
			{
				defaultFormat = ExportFileFormat.PDF;
			}
			else if(ExportFileFormat.AFP.getName().equalsIgnoreCase(options.getDefaultAttachmentFormat()))
			{
				defaultFormat = ExportFileFormat.AFP;
			}
			
			File file = selectFile(formats, defaultFormat);
			if(file != null)
			{
				long fileSize = file.length();
				long limitSize = getConfiguration().getAttachmentLimitSize();
				
				// The extension of the chosen file becomes the next default. Any other extension
				// stores "", which falls back to embedded image next time.
				if(file.getName().toLowerCase().endsWith(".pdf"))
				{
					options.setDefaultAttachmentFormat(ExportFileFormat.PDF.getName());
				}
				else if(file.getName().toLowerCase().endsWith(".afp"))
				{
					options.setDefaultAttachmentFormat(ExportFileFormat.AFP.getName());
				}
				else
				{
					options.setDefaultAttachmentFormat("");
				}
				boolean canInsert = true;
				
				// ask for confirmation if the file exceeds the configured size limit
				if(limitSize > 0 && fileSize > limitSize)
				{
					canInsert = yesNoConfirm(formatMessage("CONFIRM_ATTACHMENT_SIZE", new String[] { String.valueOf(formatLimitSize(limitSize)) }), "confirmattachmentsize.htm", 8);
				}
				if(canInsert)
				{
					URI uri = file.toURI();
					try
					{
						URL url = uri.toURL();
						String attachmentUrl = url.toString();
						PropertyValues selected = getAttachmentPropertyValues(attachmentUrl);
						// The content is read from the chosen file's URL, not from the document
						// resolver.
						attachmentProperties.setNewContent(this.createAttachmentStreamProvider(document, DocumentName.fromPath(file.getName()), url));
						fireAttachmentValidation(AttachmentValidationType.AFTER_INSERT, getDialogParent(), getEditorContext(getDocumentName(), BlockClose.IGNORE), attachmentContext, attachmentProperties);
						// Opened before createNewSection runs, so the new section and its property
						// changes sit inside one update bracket.
						document.getUndoManager().beginUpdate();
						try
						{
							performInsertAttachment(null, selected, null, createNewSection());
						}
						finally
						{
							document.getUndoManager().endUpdate();
						}
					}
					catch(MalformedURLException ex)
					{
						throw new OperationFailedException(ex.getMessage(), ex.getLocalizedMessage(), ex);
					}
				}
			}
		}
		finally
		{
			attachmentProperties.dispose();
		}
	}
	
	/**
	 * Inserts the given attachment (normally generated by an attachment service provider) to the document.
	 * 
	 * @param serviceId Optional attachment service identifier.
	 * @param properties Property values used for the creation of attachment reference section (filled by the attachment services).
	 * @param attm The attachment properties created by the attachment service. May be null.
	 * @param newSection The new section created to hold the attachment reference section.
	 * @throws OperationFailedException In case the operation fails.
	 */
	private void performInsertAttachment(String serviceId, PropertyValues properties, AttachmentPropertiesImpl attm, DocumentSection newSection) throws OperationFailedException
	{
		Document document = getDocument();
		document.getUndoManager().beginUpdate();
		PropertyValues toRemove = new PropertyValues();
		try
		{
			// Without service properties the file is imported directly. Otherwise the content is
			// imported, its custom properties are remembered under the returned image name, and
			// the header, footer and page-size choices are saved as the next defaults.
			if(attm == null)
			{
				importAttachmentFile(properties);
			}
			else
			{
				HeaderFooterContainer cont = getHeaderFooter(document, false, document.getChildCount() - 1);
				String imageName = importAttachment(properties, attm.getNewContent(), serviceId, attm.getName());
				if(imageName != null)
				{
					// Read back in performSetupAttachmentViaService under the section's attachment
					// URL.
					mAttachmentMap.put(imageName, attm.getCustomProperties());
				}
				AttachmentDialogOptions options = getAttachmentDialogOptions();
				options.setKeepPageHeader(attm.isPrintHeader());
				options.setKeepPageFooter(attm.isPrintFooter());
				options.setUseAttachmentPageSizes(attm.isUseAttachmentPageSize());
				options.store(getAttachmentDialogOptionStorage());
				attm.apply(properties, toRemove, null, cont);
			}
			// Start and end are the same offset, so only the new section receives the properties.
			document.setSectionProperties(newSection.getStartOffset(), newSection.getStartOffset(), properties, true);
			if(!toRemove.isEmpty())
			{
				document.removeSectionProperties(newSection.getStartOffset(), newSection.getStartOffset(), toRemove, true);
			}
			performRefresh(false, true, null);
		}
		finally
		{
			document.getUndoManager().endUpdate();
		}
	}
	
	/**
	 * Creates a new section that can be used for inserting a new attachment.
	 * 
	 * @return The new section.
	 */
	private DocumentSection createNewSection()
	{
		Document doc = getDocument();
		
		// The new section is inserted one before the document length, ahead of the final character
		// position.
		int insertOffset = doc.getLength() - 1;

		DocumentSection newSection = doc.insertDocumentSection(insertOffset, true);		
		return newSection;
	}
	
	/**
	 * Performs the setup of attachment properties by displaying a dialog.
	 * @param image The image identifying the attachment section with the properties.
	 */
	private void performSetupAttachmentDialog(de.dorrevia.mtext.editor.model.Image image) throws OperationFailedException
	{
		image = checkImage(image);
		
		Document document = getDocument();
		FolderName base = document.getBase();
		BitmapImageResolver resolver = document.getBitmapResolver();
		DocumentSection section = (DocumentSection)image.getParent();
		int startOffset = section.getStartOffset();
		String attachmentUrl = section.getAttachmentURL();
		PropertyValue<String> attachmentProp = section.getProperties().get(DocumentSectionProperty.ATTACHMENT_URL);
		// Read-only if the document is protected, the URL comes from the model, or the section
		// lies inside a protected area for attachments.
		boolean readOnly = (document.isProtected() || attachmentProp.isFromModel() || document.isInsideProtectedSection(startOffset, Document.ProtectionCheckType.attachments));
		PropertyValues toRemove = new PropertyValues();
		// The dialog fills toRemove with the properties to clear. A null result means it was
		// cancelled and nothing changes.
		PropertyValues selected = getDialogFactory().showAttachmentConfigurationDialog(getWindow(), getUI().getOptionStorage(), getImportFileDialogCallback(), base, resolver, section.getProperties(), image.getAttachmentPage(), readOnly, toRemove, getHeaderFooter(document, true, document.indexOf(section)));
		if(selected != null)
		{
			document.getUndoManager().beginUpdate();
			try
			{
				importAttachmentFile(selected);
				document.setSectionProperties(startOffset, startOffset, selected, true);
				document.removeSectionProperties(startOffset, startOffset, toRemove, true);
				// Only URLs with the "~\" prefix are passed to the embedded-attachment cleanup,
				// using the URL as it was before the dialog.
				if(attachmentUrl != null && attachmentUrl.startsWith("~\\"))
				{
					document.checkRemoveEmbeddedAttachment(true, attachmentUrl, section);
				}
				
				performRefresh(false, true, null);
			}
			finally
			{
				document.getUndoManager().endUpdate();
			}
		}
	}
	
	private String extractAttachmentServiceId(String attachmentUrl)
	{
		final DocumentName docName = DocumentName.fromPath(attachmentUrl);
		FolderName folder = docName.getFolderName();
		if(!folder.isEmbeddedFolder())
		{
			return "";
		}
		
		String[] pathElements = folder.getPathElements();
		if(pathElements.length < 3)
		{
			return "";
		}
		// Returns the last path element of an embedded folder with at least three elements; any
		// other URL gives an empty id.
		return pathElements[pathElements.length - 1];
	}
	
	private void fireAttachmentValidation(AttachmentValidationType type, Window parent, EditorContext editorContext, AttachmentContext attachmentContext, AttachmentProperties attachment) throws OperationFailedException
	{
		for(AttachmentServiceProvider p : getUI().getAttachmentServices())
		{
			// A provider takes part only if it supports validation in general and, for
			// AttachmentServiceProvider2, also for this context. All such providers are called in
			// order, and an exception from one stops the ones after it.
			if(p.isAttachmentValidationSupported() && (!(p instanceof AttachmentServiceProvider2) || ((AttachmentServiceProvider2)p).isAttachmentValidationSupported(editorContext)))
			{
				AttachmentValidationService validation = p.newAttachmentValidationService(editorContext);
				if(validation != null)
				{
					switch(type)
					{
						case BEFORE_INSERT:
							validation.beforeInsertAttachment(parent, editorContext, attachmentContext, attachment);
							break;
						case AFTER_INSERT:
							validation.afterInsertAttachment(parent, editorContext, attachmentContext, attachment);
							break;
						case BEFORE_EDIT:
							validation.beforeEditAttachment(parent, editorContext, attachmentContext, attachment);
							break;
						case AFTER_EDIT:
							validation.afterEditAttachment(parent, editorContext, attachmentContext, attachment);
							break;
					}
				}
			}
		}
	}
	
	private void performSetupAttachmentViaService(de.dorrevia.mtext.editor.model.Image image) throws OperationFailedException
	{
		image = checkImage(image);
		if(image == null)
		{
			return;
		}
		
		Document document = getDocument();
		BitmapImageData imageData = (BitmapImageData)image.getImageData();
		DocumentSection section = (DocumentSection)image.getParent();
		String imgName = section.getProperties().getValue(DocumentSectionProperty.ATTACHMENT_URL);
		String serviceId = extractAttachmentServiceId(imgName);
		String name = getClearAttachmentName(imageData);
		EditorContext editorContext = getEditorContext(getDocumentName(), BlockClose.IGNORE);
		
		// Throws when no provider can handle the attachment. This happens before the try, so there
		// are no properties to dispose yet.
		AttachmentEditingService service = findAttachmentEditingService(editorContext, imgName, serviceId, name);
		int startOffset = section.getStartOffset();
		PropertyValue<String> attachmentProp = section.getProperties().get(DocumentSectionProperty.ATTACHMENT_URL);
		try
		{
			// Null when nothing has been stored under this name.
			HashMap<String, Object> attachmentInfo = mAttachmentMap.get(imgName);
			AttachmentContentProvider originalContentProvider = this.createAttachmentStreamProvider(document, DocumentName.fromPath(imageData.getResolvedName()), null);
			boolean readOnly = (document.isProtected() || attachmentProp.isFromModel() || document.isInsideProtectedSection(startOffset, Document.ProtectionCheckType.attachments));
			HeaderFooterContainer cont = getHeaderFooter(document, true, document.indexOf(section));
			AttachmentContextImpl attachmentContext = new AttachmentContextImpl(cont);
			PropertyValues values = section.getProperties();
			AttachmentPropertiesImpl attachmentProperties = new AttachmentPropertiesImpl(name, serviceId, originalContentProvider, values, attachmentInfo);
			attachmentProperties.setCustomProperty(DialogFactory.class.getName(), getDialogFactory());
			Window dialogParent = getDialogParent();
			try
			{
				// Read-only attachments are only shown: no validation runs and the section is not
				// changed.
				if(readOnly)
				{
					service.showAttachment(dialogParent, editorContext, attachmentContext, attachmentProperties);
				}
				else
				{
					fireAttachmentValidation(AttachmentValidationType.BEFORE_EDIT, dialogParent, editorContext, attachmentContext, attachmentProperties);
					// Section changes are applied only when the service reports that the edit
					// succeeded.
					if(service.editAttachment(dialogParent, editorContext, attachmentContext, attachmentProperties))
					{
						fireAttachmentValidation(AttachmentValidationType.AFTER_EDIT, dialogParent, editorContext, attachmentContext, attachmentProperties);
						try
						{
							mAttachmentMap.put(imgName, attachmentProperties.getCustomProperties());
							PropertyValues toSet = new PropertyValues();
							PropertyValues toRemove = new PropertyValues();
							if(attachmentProperties.getNewContent() != null)
							{
								// New content replaces the embedded image, and the section URL is
								// set to the name the document returns.
								String resourceName = document.setEmbeddedImage(imageData.getResolvedName(), attachmentProperties.getNewContent());
								toSet.setValue(DocumentSectionProperty.ATTACHMENT_URL, resourceName);
							}

							// The current section values are passed so that apply can decide what
							// to set and what to remove.
							attachmentProperties.apply(toSet, toRemove, values, cont);
							document.setSectionProperties(startOffset, startOffset, toSet, true);
							if(!toRemove.isEmpty())
							{
								document.removeSectionProperties(startOffset, startOffset, toRemove, true);
							}
						}
						catch(IOException e)
						{
							throw new OperationFailedException(e.getMessage(), e);
						}
						performRefresh(false, true, null);
					}
				}
			}
			finally
			{
				attachmentProperties.dispose();
			}
		}
		catch(InvalidFolderNameException e)
		{
			throw new OperationFailedException(e.getMessage(), e);
		}
	}

	/**
	 * Creates a stream provider that supports supplying a new input stream for a document resource.
	 * 
	 * @param document The document which contains the resource.
	 * @param docName The name of the resource in the document.
	 * @param url If not null then the stream will originate from this URL instead of using the document resolver.
	 * @return A stream provider for accessing a document resource.
	 */
	private AttachmentContentProvider createAttachmentStreamProvider(final Document document, final DocumentName docName, final URL url)
	{
		return new AttachmentContentProvider()
		{
			@Override
			@SuppressFBWarnings({"SECSSSRFUC"})
			public InputStream createInputStream() throws OperationFailedException
			{
				// A URL, when given, takes precedence over the document resolver. Each call opens
				// a new stream.
				if(url != null)
				{
					try
					{
						return url.openStream();
					}
					catch (IOException e)
					{
						throw new OperationFailedException(e.getMessage(), e.getLocalizedMessage(), e);
					}
				}
				FolderName base = document.getBase();
				BitmapImageResolver resolver = document.getBitmapResolver();
				ImageResource resource;
				try
				{
					// Loaded as an IMAGE resource relative to the document base. Provider errors
					// are rethrown as OperationFailedException.
					resource = (ImageResource) resolver.getResourceProvider().loadResource(base, docName, ResourceType.IMAGE);
				}
				catch(ProviderException e)
				{
					throw new OperationFailedException(e.getMessage(), e.getLocalizedMessage(), e);
				}
				StreamSource source = (StreamSource) resource.getSource();
				return source.getInputStream();
			}
			
			// Nothing to release, because streams are opened per call.
			@Override
			public void dispose()
			{
			}
		};
	}
	
	
	/**
	 * Tries to find an attachment editing service for a given attachment.
	 * 
	 * @param editorContext The editor context.
	 * @param imgName The attachment image name
	 * @param serviceId Optional service identifier of the attachment.
	 * @param name The original attachment name.
	 * @return The editing service that overtook ownership of this attachment.
	 * @throws OperationFailedException In case no appropriate editing service could be found.
	 */
	private AttachmentEditingService findAttachmentEditingService(EditorContext editorContext, String imgName, String serviceId, String name) throws OperationFailedException
	{
		AttachmentEditingService service = null;
		AttachmentEditingService defaultService = null;
		for(AttachmentServiceProvider provider : getUI().getAttachmentServices())
		{
			// AttachmentServiceProvider2 instances decide per editor context; other providers use
			// their general flag.
			boolean supported = provider instanceof AttachmentServiceProvider2 ? ((AttachmentServiceProvider2)provider).isAttachmentEditingSupported(editorContext) : provider.isAttachmentEditingSupported();
			if(supported)
			{
				AttachmentEditingService svc = provider.newAttachmentEditingService(editorContext);
				if(svc != null)
				{
					// The first provider that answers SERVICE wins over any DEFAULT answer. A
					// DEFAULT provider is used only when no provider answers SERVICE, and then the
					// first one in provider order.
					switch(svc.canHandleAttachment(serviceId, name))
					{
						case DEFAULT:
							if(defaultService == null)
							{
								defaultService = svc;
							}
							break;
						case SERVICE:
							if(service == null)
							{
								service = svc;
							}
							break;
					}
				}
			}
		}
		// check if only default service can handle this attachment.
		if(service == null)
		{
			service = defaultService;
			// none of the service providers have reported to be able to handle this attachment
			if(service == null)
			{
				throw new OperationFailedException(MessageFormat.format("Did not find any attachment service implementation that can handle the attachment \"{0}\"", imgName), getLocalizator().formatString("NO_SERVICE_FOUND", imgName));
			}
		}
		return service;
	}

	/**
	 * Tries to determine a clear attachment name that does not contain other parts such as part numbers, attrs.
	 * This is only a helper implementation and not guaranteed to be generally valid for all attachments.
	 * 
	 * @param imageData The image data of the attachment instance in the document.
	 * @return A clear name of the attachment in the document.
	 */
	private String getClearAttachmentName(BitmapImageData imageData)
	{
		String name = imageData.getName();
		// Start of the bare name, one past the last slash; 0 when there is no slash. For
		// "img/foo.pdf#2" the slash is at 3, so the name starts at 4.
		int lastIndexOfSlash = name.lastIndexOf("/") + 1;
		if(lastIndexOfSlash < 0)
		{
			lastIndexOfSlash = 0;
		}
		// A '#' marks the end of the bare name; a '?' is used only when there is no '#', and the
		// full length when there is neither. In "img/foo.pdf#2" the '#' at 11 gives "foo.pdf".
		int lastIndexOfHashmark = name.lastIndexOf("#");
		if(lastIndexOfHashmark < 0)
		{
			lastIndexOfHashmark = name.lastIndexOf("?");
		}
		if(lastIndexOfHashmark < 0)
		{
			lastIndexOfHashmark = name.length();
		}
		// The name is cut only when the marker lies after the last slash. For "a#b/c" the marker
		// (1) is before the start (4), so the name is returned whole.
		if(lastIndexOfHashmark > lastIndexOfSlash && lastIndexOfSlash >= 0)
		{
			name = name.substring(lastIndexOfSlash, lastIndexOfHashmark);
		}
		return name;
	}

	
	/**
	 * Returns the page header/footer for a section at a given point.
	 * 
	 * @param document The document.
	 * @param edit If the header/footer info is for editing. This might influence the result, especially if header/footer is changed in the current section.
	 * @param currentSection The currently selected section index.
	 * @return The header footer container.
	 */
	private HeaderFooterContainer getHeaderFooter(Document document, boolean edit, int currentSection)
	{
		PageHeader header = null;
		PageFooter footer = null;
		SectionLayoutProperty layout = null;
		// Walks back from the given section to the first child, so the nearest section that sets a
		// header, footer or layout wins for each of them. Children that are not sections are
		// skipped. With an index of -1 the loop never runs and all three stay null.
		for(int i = currentSection; i >= 0; i--)
		{
			final Element child = document.getChild(i);
			if(child instanceof DocumentSection)
			{
				DocumentSection previousSection = (DocumentSection)child;
				PropertyValues properties = previousSection.getProperties();
				if(header == null)
				{
					header = properties.getValue(DocumentSectionProperty.HEADER);
					// When editing, a "none" header on the current section itself is ignored, so
					// the search goes on to earlier sections.
					if(edit && i == currentSection && header != null && header.isNone())
					{
						header = null;
					}
				}
				if(footer == null)
				{
					footer = properties.getValue(DocumentSectionProperty.FOOTER);
					if(edit && i == currentSection && footer != null && footer.isNone())
					{
						// Same rule as for the header: a "none" footer on the current section is
						// ignored when editing.
						footer = null;
					}
				}
				if(layout == null)
				{
					layout = properties.getValue(DocumentSectionProperty.LAYOUT);
				}
			}
		}
		return new HeaderFooterContainer(header, footer, layout);
	}
	
}
