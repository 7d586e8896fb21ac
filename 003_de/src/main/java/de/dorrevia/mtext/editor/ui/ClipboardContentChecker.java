package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.docstore.model.KernelConstants;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.ImageData;
import de.dorrevia.mtext.editor.model.ClipboardObject;
import de.dorrevia.mtext.editor.model.DefaultClipboardObjectHandler;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.ImagePropertyMap;
import de.dorrevia.mtext.editor.model.InlineImageProperties;
import de.dorrevia.mtext.editor.model.MGrafDocumentReader;
import de.dorrevia.mtext.editor.model.ParagraphAlign;
import de.dorrevia.mtext.editor.model.ParagraphIndents;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.ResourceType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * ClipboardObjectHandler used to check the content of a clipboard object
 * without inserting the object to a document.
 *
 * <p>Right now only the information whether a document contains text or models
 * or only models is taken.
 *
 *
 */
class ClipboardContentChecker extends DefaultClipboardObjectHandler {

  private Document mDocument;
  private IResourceProvider mResourceProvider;
  private final ClipboardContentCheck mResult = new ClipboardContentCheck();

  public ClipboardContentChecker(Document document,
    IResourceProvider resourceProvider) {
    mDocument = document;
    mResourceProvider = resourceProvider;
  }

  public ClipboardContentCheck getResult() {
    return mResult;
  }

  protected MGrafDocumentReader getMGrafDocumentReader() {
    return null;
  }

  protected boolean processModel(ClipboardObject object, String modelLine,
    boolean emptyParagraph, boolean modelAligned) {
    // With a resource provider the name is resolved as a MODEL resource relative to the document
    // base; without one, the raw path is recorded.
    String reference = KernelConstants.getModelName(modelLine);
    try {
      if (mResourceProvider != null) {
        DocumentName modelName =
          mResourceProvider.resolveResourceName(mDocument.getBase(),
              DocumentName.fromPath(reference), ResourceType.MODEL);
        mResult.addModel(modelName);
      } else {
        mResult.addModel(DocumentName.fromPath(reference));
      }
    } catch (ProviderException ex) {
      // A name that cannot be resolved is not recorded, and false is returned to the base handler.
      return false;
    }
    return true;
  }

  protected boolean processTableStart(ClipboardObject object, int cols,
    int[] columnWidths, Color[] columnColors, String[] columnStyleNames) {

    // Tables, letter sequences, images and paragraph ends all count as text. Only model references
    // are collected separately.
    mResult.setContainsText();
    return true;
  }

  protected void processLetterSequence(ClipboardObject object, int fontIdx,
      String text) {
    mResult.setContainsText();
  }

  protected void processBitmapImage(ClipboardObject object,
      ImagePropertyMap properties, ImageData imageData) {
    mResult.setContainsText();
  }

  protected void processInlineImage(InlineImageProperties properties) {
    mResult.setContainsText();
  }

  protected void processParagraphEnd(ClipboardObject object, String styleName,
      ParagraphAlign align, int bulletFontIdx, int parFontIdx,
      HashMap<String, Object> props, ParagraphIndents tabs) {
    mResult.setContainsText();
  }

  /**
   * Describes the content of a mtext clipboard object.
   */
  static class ClipboardContentCheck {

    /**
     * Names in reference order. Duplicates are kept, one entry per reference.
     */
    private List<DocumentName> mModelNameList = new ArrayList<DocumentName>();
    private boolean mContainsText;

    /**
     * Returns the model names referenced in the clipboard object.
     *
     * @return the list of model names. If no model is referenced the list is
     *  empty.
     */
    public List<DocumentName> getModelNameList() {
      // The live list is returned, so changes by the caller alter this result.
      return mModelNameList;
    }

    /**
     * Returns true if the clipboard object contains text e.g. a letter sequence,
     * a table, an image or a paragraph end.
     *
     * @return true if the clipboard object contains text
     */
    public boolean isContainsText() {
      return mContainsText;
    }

    /**
     * Checks if the clipboard content contains model references.
     *
     * @return true if the clipboard contains model references.
     */
    public boolean isContainsModels() {
      // True once any model was added, including one recorded unresolved.
      if (mModelNameList.size() > 0) {
        return true;
      }
      return false;
    }

    void setContainsText() {
      mContainsText = true;
    }

    void addModel(DocumentName name) {
      mModelNameList.add(name);
    }
  }
}
