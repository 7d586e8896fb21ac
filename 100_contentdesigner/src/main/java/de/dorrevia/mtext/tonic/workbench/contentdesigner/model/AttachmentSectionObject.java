/*
 * Exposes an attachment section's URL, page range, data URI and PDF form field mapping as editable
 * properties, and turns each edit into a DOM operation passed to changePropertyValue. Empty
 * strings are stored as null, and null values read back as empty strings. For the field mapping,
 * the referenced PDF is loaded with PDFBox and its form field tree is paired with the stored
 * mapping in a PdfFieldsTreeModel. Problems met while reading are kept in a status string that
 * getPdfFieldsReadResult returns.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.model;

import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.tonic.dom.AttachmentSection;
import de.dorrevia.mtext.tonic.dom.AttachmentSectionChild;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.UserRolesContext;
import de.dorrevia.mtext.tonic.dom.part.ref.DataUri;
import de.dorrevia.mtext.tonic.dom.style.AttachmentSectionStyle;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.DataUriPropertySource;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptorInfo;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptors;
import de.dorrevia.mtext.workbench.common.CommonPlugin;

import java.io.IOException;
import java.io.InputStream;

import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDFieldTree;
import org.eclipse.core.resources.IProject;

public class AttachmentSectionObject extends NonLeafContentElementObject<AttachmentSection> {

    /**
     * Holds the status text of the last readPDFFields call: empty when no problem was recorded,
     * otherwise a localized error message. It stays null until the field property is first read.
     */
    private String mPdfFieldsReadResult;

    public AttachmentSectionObject(AttachmentSection element, AbstractObject parent, ContentDesigner editor) {
	super(element, parent, editor);
    }

    @Override
    protected PropertyDescriptorInfo[] getPropertyDescriptorInfos() {
	return PropertyDescriptors.AttachmentSectionPropertyDescriptors.INSTANCE.getPropertyDescriptors();
    }

    @Override
    public Object getPropertyValue(Object propertyId) {
	if (PropertyDescriptors.URL_PROPERTY.equals(propertyId)) {
	    String stringValue = getURL();
	    return stringValue != null ? stringValue : "";
	} else if (PropertyDescriptors.PAGE_RANGE_PROPERTY.equals(propertyId)) {
	    String stringValue = getPageRange();
	    return stringValue != null ? stringValue : "";
	} else if (PropertyDescriptors.DATA_URI_PROPERTY.equals(propertyId)) {
	    DataUri of = mElement.getDataUri();
	    // A DataUriPropertySource wraps the data URI so that its parts appear as nested
	    // properties; when there is no data URI the property value is null.
	    return of != null ? new DataUriPropertySource(of,
		    PropertyDescriptors.AttachmentDataUriPropertySourcePropertyDescriptors.INSTANCE
			    .getPropertyDescriptors()) : null;
	} else if (PropertyDescriptors.PDF_FIELDS_PROPERTY.equals(propertyId)) {
	    return readPDFFields();
	}
	return super.getPropertyValue(propertyId);
    }

    private String getPageRange() {
	return mElement.getPageRange();
    }

    private String getURL() {
	return mElement.getURL();
    }

    @Override
    public void applyPropertyValue(Object id, Object value) {
	if (PropertyDescriptors.URL_PROPERTY.equals(id)) {
	    String stringValue = (String) value;
	    if (Utils.isEmpty(stringValue)) {
		stringValue = null;
	    }
	    changePropertyValue(modifyURL(stringValue));
	} else if (PropertyDescriptors.PAGE_RANGE_PROPERTY.equals(id)) {
	    String stringValue = (String) value;
	    if (Utils.isEmpty(stringValue)) {
		stringValue = null;
	    }
	    changePropertyValue(modifyPageRange(stringValue));
	} else if (PropertyDescriptors.DATA_URI_PROPERTY.equals(id)) {
	    changePropertyValue(modifyDataUri((DataUri) value));
	} else if (PropertyDescriptors.PDF_FIELDS_PROPERTY.equals(id)) {
	    // modifyPDFFieldMapping reduces the tree model to its result mapping; a null model clears
	    // the mapping.
	    changePropertyValue(modifyPDFFieldMapping((PdfFieldsTreeModel) value));
	} else {
	    super.applyPropertyValue(id, value);
	}
    }

    private Operation modifyPageRange(String value) {
	// Each modify helper follows the same pattern: the element builds the operation under the
	// current user roles, and on failure the error is logged and null is returned to
	// changePropertyValue.
	try {
	    return mElement.setPageRange(value, UserRolesContext.getUserRolesFromContext());
	} catch (OperationFailedException e) {
	    CommonPlugin.logError(getClass(), "Error modifying attachment page range: " + value, e);
	}
	return null;
    }

    private Operation modifyURL(String value) {
	try {
	    return mElement.setURL(value, UserRolesContext.getUserRolesFromContext());
	} catch (OperationFailedException e) {
	    CommonPlugin.logError(getClass(), "Error modifying attachment URL: " + value, e);
	}
	return null;
    }

    private Operation modifyDataUri(DataUri value) {
	try {
	    return mElement.setDataUri(value, UserRolesContext.getUserRolesFromContext());
	} catch (OperationFailedException e) {
	    CommonPlugin.logError(getClass(), "Error modifying attachment dataUri: " + value, e);
	}
	return null;
    }

    private Operation modifyPDFFieldMapping(PdfFieldsTreeModel value) {
	try {
	    return mElement.setPDFFormFieldMapping(value == null ? null : value.getResult(),
		    UserRolesContext.getUserRolesFromContext());
	} catch (OperationFailedException e) {
	    CommonPlugin.logError(getClass(), "Error modifying PDF form field mapping: " + value, e);
	}
	return null;
    }

    @Override
    public Class<? extends Style> getStyleClass() {
	return AttachmentSectionStyle.class;
    }

    @Override
    public boolean canAcceptChild(AbstractObject child) {
	if (child.getElement() instanceof AttachmentSectionChild) {
	    return true;
	}
	return super.canAcceptChild(child);
    }

    private PdfFieldsTreeModel readPDFFields() {
	final String url = getURL();
	mPdfFieldsReadResult = "";
	PDFieldTree pdfTree = null;
	if (url != null) {
	    // Only URLs ending in ".pdf" are loaded; any other URL records the invalid-file message
	    // and leaves the field tree null.
	    if (!url.endsWith(".pdf")) {
		mPdfFieldsReadResult = Messages.getString("AttachmentSectionObject.ERROR_INVALID_PDF_ATTACHMENT_FILE");
	    } else {
		// A leading "mtx:" scheme is removed so the rest can be parsed as a document path, e.g.
		// "mtx:forms/order.pdf" becomes "forms/order.pdf".
		String documentPath = url.startsWith("mtx:") ? url.substring(4) : url;
		pdfTree = readPDFieldTree(DocumentName.fromPath(documentPath));
	    }
	}
	// The stored mapping is passed together with the tree, which is null when the URL is missing,
	// is not a PDF, failed to load, or has no form.
	return new PdfFieldsTreeModel(pdfTree, getElement().getPDFFormFieldMapping());
    }

    /**
     * Loads the given PDF document and returns its form field tree.
     *
     * @param pdfDocumentName
     * @return the field tree, or null if the document has no form or could not be loaded
     */
    private PDFieldTree readPDFieldTree(DocumentName pdfDocumentName) {
	PDDocument pddoc = null;
	InputStream in = null;
	try {
	    IProject project = getProject();
	    in = CommonPlugin.getWorkbenchResourceProvider()
		    .loadResource(project == null ? null : FolderName.fromProjectName(project.getName()),
			    pdfDocumentName, ResourceType.GENERIC).getStream();
	    // The mixed setting lets PDFBox buffer up to 16 MiB (16 * 1024 * 1024 = 16777216 bytes) in
	    // memory and spill the rest to temporary files.
	    pddoc = PDDocument.load(in, MemoryUsageSetting.setupMixed(16 * 1024 * 1024));
	    PDAcroForm acroForm = pddoc.getDocumentCatalog().getAcroForm();
	    // A PDF without an AcroForm returns null here without recording an error, so the status
	    // string stays empty.
	    return acroForm == null ? null : acroForm.getFieldTree();
	} catch (IOException e) {
	    // IO failures and provider failures record the same load-error message and log the
	    // exception; execution then reaches the null return below.
	    mPdfFieldsReadResult = Messages.getString("AttachmentSectionObject.ERROR_LOADING_PDF_ATTACHMENT");
	    CommonPlugin.logError(getClass(), mPdfFieldsReadResult, e);
	} catch (ProviderException e) {
	    mPdfFieldsReadResult = Messages.getString("AttachmentSectionObject.ERROR_LOADING_PDF_ATTACHMENT");
	    CommonPlugin.logError(getClass(), mPdfFieldsReadResult, e);
	} finally {
	    // The document and the stream are closed in separate try blocks, so a failure while
	    // closing one still lets the other close; close errors are only logged.
	    try {
		if (pddoc != null) {
		    pddoc.close();
		}
	    } catch (IOException e) {
		CommonPlugin.logError(getClass(), e.getLocalizedMessage(), e);
	    }
	    try {
		if (in != null) {
		    in.close();
		}
	    } catch (IOException e) {
		CommonPlugin.logError(getClass(), e.getLocalizedMessage(), e);
	    }
	}
	return null;
    }

    public String getPdfFieldsReadResult() {
	return mPdfFieldsReadResult;
    }

    @Override
    public void resetPropertyValue(Object id) {
	if (PropertyDescriptors.PDF_FIELDS_PROPERTY.equals(id)) {
	    // Resetting the field mapping sets the property value to null instead of using the
	    // superclass reset; a null model in modifyPDFFieldMapping clears the mapping.
	    setPropertyValue(id, null);
	} else {
	    super.resetPropertyValue(id);
	}
    }

    @Override
    public boolean isPropertySet(Object id) {
	if (PropertyDescriptors.PDF_FIELDS_PROPERTY.equals(id)) {
	    if (mElement.getPDFFormFieldMapping() != null) {
		return true;
	    }
	    return false;
	}
	return super.isPropertySet(id);
    }

}
