/*
 * Signs a PDF file or a loaded document with a detached PKCS#7 signature and writes the result as
 * an incremental update. For a visible signature an existing AcroForm signature field is located,
 * checked to be unsigned and linked to the new signature, and the appearance and rectangle of its
 * first widget are put back after signing. For an invisible signature no field is looked up, and
 * fieldID is not used.
 */
package de.dorrevia.mtext.fop.render.pdf;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Iterator;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;

public class PDFSigner {

  /**
   * The document is loaded from the file and closed when signing ends, whether or not it fails.
   */
  public void sign(File input, OutputStream output, SignerData sigData, boolean visible, String fieldID) throws IOException {
    try (PDDocument doc = PDDocument.load(input)) {
      sign(doc, output, sigData, visible, fieldID);
    }
  }

  /**
   * sigData provides the signing callback passed to addSignature; output receives the original
   * bytes plus the appended revision.
   */
  public void sign(PDDocument document, OutputStream output, SignerData sigData, boolean visible, String fieldID) throws IOException {

    PDSignatureField signatureField = null;
    PDAppearanceDictionary origSigFieldApDict = null;
    PDRectangle origSigFieldBBox = null;
    PDSignature signature = new PDSignature();

    if (visible) {
      try {
        signatureField = findSignatureField(document, fieldID);
      } catch (IllegalStateException e) {
        throw new IOException(e.getMessage(), e);
      }

      // A field that already holds a signature value is refused, so an existing signature is never
      // replaced.
      if (signatureField.getSignature() != null) {
        throw new IOException("The signature field '" + fieldID + "' is already signed.");
      }

      // Sets the field's value to the new signature dictionary before addSignature is called.
      signatureField.getCOSObject().setItem(COSName.V, signature);

      // Only the first widget is saved and restored; other widgets of the field are left
      // untouched.
      origSigFieldApDict = signatureField.getWidgets().get(0).getAppearance();
      origSigFieldBBox = signatureField.getWidgets().get(0).getRectangle();
    }

    signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
    signature.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
    signature.setSignDate(Calendar.getInstance());

    SignatureOptions signatureOptions = new SignatureOptions();
    // Sets the space reserved for the signature contents; the signature produced by sigData has to
    // fit into it.
    signatureOptions.setPreferredSignatureSize(18944);

    document.addSignature(signature, sigData, signatureOptions);

    // Puts back the saved appearance and rectangle so the field looks and sits as it did before
    // signing.
    if (visible) {
      signatureField.getWidgets().get(0).setAppearance(origSigFieldApDict);
      signatureField.getWidgets().get(0).setRectangle(origSigFieldBBox);
    }

    // Saving incrementally keeps the bytes written before unchanged.
    document.saveIncremental(output);
  }

  /**
   * Field lookup errors are raised as IllegalStateException, and the calling sign method wraps
   * them in IOException.
   */
  private PDSignatureField findSignatureField(PDDocument doc, String sigFieldName) {
    PDAcroForm acroForm = doc.getDocumentCatalog().getAcroForm(null);

    if (acroForm != null) {
      // With no name given, the first signature field in iteration order is used.
      if (sigFieldName == null) {
        //Find first sig field
        Iterator<PDField> fieldIterator = acroForm.getFieldIterator();
        while (fieldIterator.hasNext()) {
          PDField pdField = fieldIterator.next();
          if (pdField instanceof PDSignatureField) {
            return (PDSignatureField) pdField;
          }
        }
        // if reached here, then we weren't able to find a single signature field
        throw new IllegalStateException("No signature fields found.");
      }

      PDField pdField = acroForm.getField(sigFieldName);

      if (pdField == null) {
        throw new IllegalStateException("The signature field '" + sigFieldName + "' not found.");
      }

      if (pdField instanceof PDSignatureField) {
        return (PDSignatureField) pdField;
      }
      throw new IllegalStateException("The field '"+sigFieldName+"' is not a signature field.");
    }

    // Reached when the document has no AcroForm; with no name given the message reads 'null'.
    throw new IllegalStateException("The signature field '" + sigFieldName + "' not found.");
  }

}
