/*
 * Builds the PDF field dictionary shared by a set of radio buttons and adds it to the AcroForm.
 * The constructor gives it field type Btn, the name id, an empty Kids array and, when
 * accessibility is on, a TU text. Each addRadioButton call links a button widget as a kid, sets
 * the group value from the first checked button found, and fixes the field flags from the first
 * button added. The dictionary and its Kids stay unflushable until flush is called, so buttons
 * must be added before that.
 */
package de.dorrevia.mtext.fop.render.pdf.iforms;

import de.dorrevia.mtext.format.FormFieldProperty;
import de.dorrevia.mtext.format.extensions.iforms.components.RadioButton;
import de.dorrevia.mtext.format.extensions.iforms.components.RadioGroup;

import java.util.ArrayList;

import org.apache.fop.pdf.PDFArray;
import org.apache.fop.pdf.PDFConformanceException;
import org.apache.fop.pdf.PDFDictionary;
import org.apache.fop.pdf.PDFName;
import org.apache.fop.pdf.PDFReference;
import org.apache.fop.render.pdf.PDFRenderingContext;

public class PDFRadioButtonGroup extends PDFInteractiveComponent
{

    /**
     * Bits 1<<15 (Radio) and 1<<14 (NoToggleToOff) of the field flags, 49152 in total; readonly
     * adds 1 and required adds 2 in addRadioButton.
     */
    static final int RADIOBUTTON_GROUP_FLAGS = (1 << 15) | (1 << 14);
    private final RadioGroup mGroupDefinition;

    private PDFDictionary mGroup;
    private String mId;
    private ArrayList<PDFRadioButton> mButtons;
    private PDFRadioButton mFirstRadioButton = null;

    public PDFRadioButtonGroup(final PDFRenderingContext pdfContext, final RadioGroup groupDefinition,
                               final String id)
    {
        // The group has no form component of its own, so null is passed to the parent.
        super(pdfContext, null);
        mId = id;
        mButtons = new ArrayList<PDFRadioButton>();
        mGroupDefinition = groupDefinition;

        initGroup();
    }

    private void initGroup() {
        mGroup = new PDFDictionary();
        // Kept in memory instead of being written early, since later addRadioButton calls still
        // change V, Ff and Kids.
        mGroup.setCanBeFlushed(false);
        mGroup.put("FT", new PDFName("Btn"));
        mGroup.put("T", mId);

        // Tagging
        if (mPdfContext.getUserAgent().isAccessibilityEnabled())
        {
            String altText = null;
            if (mGroupDefinition != null)
            {
                altText = mGroupDefinition.getAlternateName();
            }
            // Falls back to the field name when there is no definition or it has no alternate
            // name.
            if (altText == null)
            {
                altText = mId;
            }
            mGroup.put("TU", altText);
        }

        PDFArray kids = new PDFArray(null, new Object[]{});
        kids.setCanBeFlushed(false);
        mGroup.put("Kids", kids);

        registerComponent(mGroup);
        // Only the group becomes a top-level field; the widgets reach the form through Kids.
        mGenerator.getDocument().getRoot().getAcroForm(true).addField(mGroup);
    }

    public void flush() {
        mGroup.setCanBeFlushed(true);
    }

    FormFieldProperty.PrintRepresentation getButtonShape() {
        // Defaults to CIRCLE when there is no definition or it gives no representation.
        if (mGroupDefinition != null && mGroupDefinition.getInteractiveRepresentation() != null) {
            return mGroupDefinition.getInteractiveRepresentation();
        } else {
            return FormFieldProperty.PrintRepresentation.CIRCLE;
        }
    }

    /**
     * Scans in order of addition and stops at the first checked button, so with several checked
     * the earliest added wins; with none checked V stays absent.
     */
    private void setCheckedButton() {
        for (int i = 0; i < mButtons.size(); i++) {
            RadioButton current = mButtons.get(i).getRadioButton();

            if (current.isChecked()) {
                mGroup.put("V", new PDFName(current.getId()));
                break;
            }
        }
    }

    public void addRadioButton(PDFRadioButton radioButton) {
        radioButton.setParent(mGroup);
        mButtons.add(radioButton);

        PDFArray kids = (PDFArray) mGroup.get("Kids");
        kids.add(new PDFReference(radioButton.getPDFRadioButton()));

        // Once V is set the scan is skipped, so a button checked later cannot replace it.
        if (mGroup.get("V") == null) {
            setCheckedButton();
        }

        // The first button fixes Ff, e.g. readonly but not required gives 49152 + 1 = 49153. The
        // group carries one Ff for all kids, so a later button that differs in readonly or
        // required throws a PDFConformanceException.
        if (mFirstRadioButton == null) {
            int propertyFf = RADIOBUTTON_GROUP_FLAGS;
            propertyFf += radioButton.getRadioButton().isReadOnly() ? 1 : 0;
            propertyFf += radioButton.getRadioButton().isRequired() ? 2 : 0;
            mGroup.put("Ff", propertyFf);
            mFirstRadioButton = radioButton;
        } else {
            if (mFirstRadioButton.getRadioButton().isReadOnly() != radioButton.getRadioButton().isReadOnly()) {
                throw new PDFConformanceException("Found different flags of '" + mFirstRadioButton.getRadioButton().getId()
                        + "'(readonly=" + mFirstRadioButton.getRadioButton().isReadOnly() + ") and '" + radioButton.getRadioButton().getId()
                        + "'(readonly=" + radioButton.getRadioButton().isReadOnly() + ") in the group '" + mId + "'.");
            }
            if (mFirstRadioButton.getRadioButton().isRequired() != radioButton.getRadioButton().isRequired()) {
                throw new PDFConformanceException("Found different flags of '" + mFirstRadioButton.getRadioButton().getId()
                        + "'(required=" + mFirstRadioButton.getRadioButton().isRequired() + ") and '" + radioButton.getRadioButton().getId()
                        + "'(required=" + radioButton.getRadioButton().isRequired() + ") in the group '" + mId + "'.");
            }
        }
    }
}
