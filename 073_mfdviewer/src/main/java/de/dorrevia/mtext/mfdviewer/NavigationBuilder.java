/*
 * Wraps each page's painter in a NavigationPainter, which records where text and images land in
 * one shared NavigationIndex. Attachment extension objects met during rendering are copied into an
 * AttachmentsIndex before normal handling goes on. The painters read the current source line and
 * column from the SAX locator that the delegating content handler captures. That locator must
 * therefore be set through the handler before any text or image is painted.
 */
package de.dorrevia.mtext.mfdviewer;

import org.apache.avalon.framework.configuration.Configuration;
import de.dorrevia.mtext.editor.device.java2d.TextAntialiasingMethod;
import de.dorrevia.mtext.editor.model.FontManager;
import de.dorrevia.mtext.format.extensions.attachments.AttachmentsExtension;
import de.dorrevia.mtext.render.PreviewDocumentHandler;

import java.util.Map;

import org.apache.fop.render.intermediate.IFException;
import org.apache.fop.render.intermediate.IFPainter;
import org.apache.fop.util.DelegatingContentHandler;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class NavigationBuilder extends PreviewDocumentHandler {
  private NavigationIndex mNavigationIndex;
  private NavigationPainter mNavigationPainter;
  private AttachmentsIndex mAttachmentIndex;
  /**
   * Zero-based number of the next page. getPainter hands the current value to the new painter and
   * then increments it.
   */
  private int mPage = 0;
  private Locator mLocator;
  /**
   * Passes every SAX event through unchanged and only keeps the locator, which tracks the parser's
   * position as parsing advances.
   */
  private final DelegatingContentHandler mDelegatingContentHandler = new DelegatingContentHandler() {
    @Override
    public void setDocumentLocator(Locator locator) {
      super.setDocumentLocator(locator);
      NavigationBuilder.this.mLocator = locator;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
        throws SAXException {
      super.startElement(uri, localName, qName, attributes);
    }
  };

  public NavigationBuilder(FontManager fontManager, Configuration configuration,
                           TextAntialiasingMethod antiAliasing) {
    super(fontManager, configuration, antiAliasing);
    mNavigationIndex = new NavigationIndex();
    mAttachmentIndex = new AttachmentsIndex();
  }

  @Override
  public void handleExtensionObject(Object extension) throws IFException {
    if (extension instanceof AttachmentsExtension) {
      Map<String, AttachmentsExtension.AttachmentData> attachments =
          ((AttachmentsExtension) extension).getAttachments();
      mAttachmentIndex.addAttachmentsToList(attachments);
    }
    // Every extension, attachments included, still reaches the base handler.
    super.handleExtensionObject(extension);
  }

  private IFPainter getPainter(IFPainter painter) {
    mNavigationPainter = new NavigationPainter(this, painter, mNavigationIndex, mPage++);
    return mNavigationPainter;
  }

  @Override
  public IFPainter startPageContent() throws IFException {
    return getPainter(super.startPageContent());
  }

  /**
   * Returns the painter of the page started most recently, or null before the first page.
   */
  public NavigationPainter getNavigationPainter() {
    return mNavigationPainter;
  }

  public DelegatingContentHandler getDelegatingContentHandler() {
    return mDelegatingContentHandler;
  }

  public Locator getLocator() {
    return mLocator;
  }

  public AttachmentsIndex getAttachmentIndex() {
    return mAttachmentIndex;
  }

}
