/*
 * Exposes each field value of an attachment's PDF form-field mapping as its own editable script.
 * The factory creates one contributor per field in the mapping, or none when the attachment has no
 * mapping. Writing rebuilds the field list, swaps in a new field for the matching name, and sets
 * the new mapping through the attachment with the context's user roles. The field name is both the
 * id's sub-path and the description, and the display id is the attachment's URL.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.script;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.data.script.ScriptIdPostfix;
import de.dorrevia.mtext.tonic.dom.AttachmentSection;
import de.dorrevia.mtext.tonic.dom.PDFFormField;
import de.dorrevia.mtext.tonic.dom.PDFFormFieldMapping;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.UserRolesContext;

import java.util.ArrayList;
import java.util.List;

public class AttachmentSectionPdfFieldPropertyScriptContributor extends AttachmentSectionScriptContributor {


    /**
     * The field as it was when the factory ran. Its name locates the field to replace on write,
     * and its value is what reading returns.
     */
    PDFFormField mField;

    public static class Factory extends AttachmentSectionScriptContributor.Factory {

        @Override
        public List<? extends ScriptContributor> createContributor(AttachmentSection element, int index,
                                                                   Element superiorElement) {
            PDFFormFieldMapping mapping = element.getPDFFormFieldMapping();
            List<AttachmentSectionPdfFieldPropertyScriptContributor> result = new ArrayList<AttachmentSectionPdfFieldPropertyScriptContributor>();
            // A null mapping yields an empty list, so the attachment contributes no PDF field
            // entries.
            if (mapping != null) {
                for (PDFFormField field : mapping.getFields()) {
                    result.add(new AttachmentSectionPdfFieldPropertyScriptContributor(element, field));
                }
            }
            return result;
        }
    }

    public AttachmentSectionPdfFieldPropertyScriptContributor(AttachmentSection element, PDFFormField field) {
        super(element);
        mField = field;
    }

    @Override
    protected String getPropertyScript() {
        return mField.getValue();
    }

    @Override
    protected Object setPropertyScript(String script) throws OperationFailedException {
        AttachmentSection attachment = getAttachment();
        String[] userRolesFromContext = UserRolesContext.getUserRolesFromContext();
        // The mapping is read again from the attachment at write time, not reused from the
        // factory, and is expected to be non-null here.
        PDFFormFieldMapping mapping = attachment.getPDFFormFieldMapping();
        List<PDFFormField> fieldList = new ArrayList<PDFFormField>();
        boolean found = false;
        // replace only the first field with this name, keep all others as they are
        for (PDFFormField pdfField : mapping.getFields()) {
            if (!found && pdfField.getName().equals(mField.getName())) {
                // For example, fields A, B, A with mField named A and script s become A(s), B, A;
                // the second A keeps its old value.
                fieldList.add(new PDFFormField(mField.getName(), Script.fromString(script)));
                found = true;
            } else {
                fieldList.add(pdfField);
            }
        }
        // The mapping is replaced as a whole, with every other field kept in its original order.
        Operation modifyPdfFieldsOperation = attachment.setPDFFormFieldMapping(new PDFFormFieldMapping(fieldList),
                userRolesFromContext);
        // As with the data URI, a null operation raises OperationFailedException.
        if (modifyPdfFieldsOperation != null) {
            return modifyPdfFieldsOperation;
        } else {
            throw new OperationFailedException("Operation SetDataUri failed. operation is null");
        }
    }

    @Override
    protected ScriptContribution.IScriptContributionId getPropertyId() {
        // The field name as sub-path keeps the ids of different fields on one attachment apart;
        // fields sharing a name would get the same id.
        return new ScriptContribution.ElementScriptContributionId(mElement, mField.getName(), ScriptIdPostfix.PDF_FIELD);
    }

    @Override
    public String getPropertyDescription() {
        return mField.getName();
    }

    @Override
    public String getContributorDisplayId() {
        // Replaces the parent's element id with the attachment's URL for display.
        return getAttachment().getURL();
    }
}
