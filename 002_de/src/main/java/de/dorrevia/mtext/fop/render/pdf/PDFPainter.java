/*
 * Extends the stock PDF painter so that images and text can carry hyperlinks and named anchors,
 * and adds checks and tagging for form-field images. Hyperlink content is kept on a stack that the
 * start/end hyperlink calls push and pop, and the innermost entry decorates whatever is drawn
 * until it is popped. A named anchor is one-shot state: renderNamedAnchor stores it, and the next
 * drawText or drawImage turns it into a named destination at the drawn position and then clears
 * it. Link and anchor rectangles come from the current graphics transform, and in tagged output
 * they are tied to the marked content being drawn.
 */
package de.dorrevia.mtext.fop.render.pdf;

import de.dorrevia.mtext.editor.model.FormFieldGroup;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Stack;

import org.apache.fop.fonts.Font;
import org.apache.fop.fonts.FontDescriptor;
import org.apache.fop.fonts.FontMetrics;
import org.apache.fop.fonts.FontTriplet;
import org.apache.fop.pdf.PDFConformanceException;
import org.apache.fop.pdf.PDFFormXObject;
import org.apache.fop.pdf.PDFXMode;
import org.apache.fop.pdf.PDFXObject;
import org.apache.fop.render.intermediate.IFException;
import org.apache.fop.render.intermediate.IFHyperlinkPainter;
import org.apache.fop.render.intermediate.extensions.GoToXYAction;
import org.apache.fop.render.intermediate.extensions.Hyperlink;
import org.apache.fop.render.intermediate.extensions.Link;
import org.apache.fop.render.intermediate.extensions.NamedDestination;
import org.apache.fop.render.intermediate.extensions.URIAction;
import org.apache.fop.render.pdf.PDFLogicalStructureHandler;
import org.apache.fop.util.CharUtilities;
import org.apache.fop.util.border.Java2DBorderAccumulator;
import org.apache.xmlgraphics.image.loader.impl.ImageGraphics2D;

public class PDFPainter extends org.apache.fop.render.pdf.PDFPainter implements IFHyperlinkPainter {

  /**
   * Innermost open hyperlink on top, so nested hyperlink content links to the closest enclosing
   * target.
   */
  private final Stack<Hyperlink> mHyperlink = new Stack<>();
  /**
   * Pending anchor name, or null once it has been placed.
   */
  private String mNamedAnchor;

  public PDFPainter(org.apache.fop.render.pdf.PDFDocumentHandler documentHandler,
      PDFLogicalStructureHandler logicalStructureHandler) {
    super(documentHandler, logicalStructureHandler);
  }

  /**
   * Checks the object against the PDF/X settings, emits the link, tags the image, places any
   * pending anchor, then draws the image or reuses a cached form XObject for it.
   */
  public void drawImage(Object accessor, Rectangle rect) throws IFException {

    verifyObjectAgainstConfiguration(accessor);

    // The link rectangle is computed from the transform in effect before the image is placed.
    drawHyperlink(rect);

    if (accessEnabled) {
      String ptr = getContext().getStructurePointer();
      if (!(accessor instanceof FormFieldGroup)) {
        // Form field groups get no image marked content or layout attribute here.
        prepareImageMCID(ptr);
        // Layout attributes are divided by 1000, so a translation of 72000 becomes 72.0.
        AffineTransform trans = generator.getState().getTransformRelativeToBase();
        logicalStructureHandler.addLayoutAttribute(ptr, trans.getTranslateX() / 1000.0,
            trans.getTranslateY() / 1000.0, rect.width / 1000.0, rect.height / 1000.0);
      }
      // Table borders drawn through Java2D are recognised by their painter type.
      boolean isImageTableBorder = accessor instanceof ImageGraphics2D
          && ((ImageGraphics2D) accessor)
          .getGraphics2DImagePainter() instanceof Java2DBorderAccumulator.Painter;

      // Images without a prepared marked content and table border images are tagged as artifacts.
      if (imageMCI == null || isImageTableBorder) {
        imageMCI = PDFLogicalStructureHandler.MCI_ARTIFACT;
      }
    }

    // Runs after tagging so that, in PDF 2.0 output, the anchor can point at the parent of the
    // image's marked content.
    drawAnchor(rect);
    String xobjectKey = ((org.apache.fop.render.pdf.PDFDocumentHandler) getDocumentHandler())
        .makeFormXObjectKey(accessor);
    // A non-null result means an XObject with the same key was already written and can be placed
    // again without drawing the image anew.
    PDFXObject xobject = getPDFDoc().reuseXObject(xobjectKey);

    if (xobject == null) {
      drawImageUsingObject(accessor, rect);
    } else {
      // place the resource and reuse it
      float width;
      float height;
      // Both dimensions set to -1 mean the size is unspecified, so the stored form's own bounding
      // box is used instead.
      if (rect.width == -1 && rect.height == -1) {
        Rectangle2D bbox = ((PDFFormXObject) xobject).getBBox();
        width = (float) bbox.getWidth();
        height = (float) bbox.getHeight();
      } else {
        // For example a width of 20000 gives 20.0.
        width = rect.width / 1000f;
        height = rect.height / 1000f;
      }
      generator.getResources().addXObject(xobject);
      // position the image (the coordinates indicate the bottom-left corner)
      generator.placeForm(rect.x / 1000f, rect.y / 1000f, width, height, xobject, imageMCI);
    }
  }

  /**
   * Turns a pending named anchor into a destination at the image's top-left corner on the current
   * page; with no pending anchor it does nothing.
   */
  private void drawAnchor(Rectangle rect) throws IFException {
    String anchor = getNamedAnchor();
    if (anchor != null) {
      GoToXYAction action = new GoToXYAction(anchor);
      action.setPageIndex(documentHandler.getCurrentPage()
          .getPageIndex());
      action.setTargetLocation(rect.getLocation());
      if (accessEnabled && getPDFDoc().isPdf2()) {
        if (imageMCI != null) {
          // The structure pointer is only resolved when marked content exists for the image.
          action.setResolvedStructurePointer(imageMCI.getParent());
        }
      }

      NamedDestination destination = new NamedDestination(anchor, action);
      documentHandler.getDocumentNavigationHandler()
          .addResolvedAction(action);
      documentHandler.getDocumentNavigationHandler()
          .renderNamedDestination(destination);

      // Clearing it keeps the same anchor from being placed again by the next drawing call.
      resetNamedAnchor();
    }
  }

  // Interactive form fields are rejected in PDF/X modes other than PDF/X-6,
  // unless they are rendered as plain graphics.
  private void verifyObjectAgainstConfiguration(Object object) {
    if (object instanceof FormFieldGroup) {
      PDFXMode pdfXMode = getPDFUtil().getPdfXMode();
      if (pdfXMode.isPDFXEnabled() && !pdfXMode.isPDFX6() && !getPDFUtil().isFormFieldsAsPlainGraphics()) {
        String message = "Rendered document contains interactive form fields. Such content is not allowed in PDF/X mode. Please, do not use interactive forms or enable 'Form fields as a non-interactive graphics' option in the configuration.";
        log.error(message);
        // Thrown before anything is drawn, so no part of the rejected image reaches the page.
        throw new PDFConformanceException(message);
      }
    }
  }

  /**
   * Only stores the name; it becomes a destination at the next text or image drawn.
   */
  public void renderNamedAnchor(String anchor) throws IFException {
    mNamedAnchor = anchor;
  }

  /**
   * Each call must be matched by endHyperlinkContent to leave the enclosing link active again.
   */
  public void startHyperlinkContent(Hyperlink hyperlink) throws IFException {
    this.mHyperlink.push(hyperlink);
  }

  /**
   * An unmatched end on an empty stack is ignored instead of failing.
   */
  public void endHyperlinkContent() throws IFException {
    if (!this.mHyperlink.isEmpty()) {
      this.mHyperlink.pop();
    }
  }

  /**
   * Returns null when no hyperlink content is open.
   */
  public Hyperlink getHyperlink() {
    return this.mHyperlink.isEmpty() ? null : this.mHyperlink.peek();
  }

  public String getNamedAnchor() {
    return mNamedAnchor;
  }

  private void resetNamedAnchor() {
    this.mNamedAnchor = null;
  }

  /**
   * Adds up each character's width and adds wordSpacing for each adjustable space; for "a b" with
   * widths 500, 250 and 500 and wordSpacing 100, if the space counts as adjustable, the result is
   * 1350.
   */
  private int getTextWidth(Font font, String s, int wordSpacing) {
    int w = 0;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      int cw = font.getCharWidth(c);
      if (CharUtilities.isAdjustableSpace(c)) {
        cw += wordSpacing;
      }
      w += cw;
    }
    return w;
  }

  /**
   * Draws text inside a marked content sequence, first placing any pending anchor and any active
   * hyperlink over the text.
   */
  public void drawText(int x, int y, int letterSpacing, int wordSpacing, int[] dx, String text)
      throws IFException {

    // The matching end call is in the finally block, so the sequence is closed even when link or
    // anchor handling throws.
    PDFLogicalStructureHandler.MarkedContentInfo mci = beginMarkedContentSequence();
    try {
      String anchor = getNamedAnchor();
      if (anchor != null) {
        GoToXYAction action = new GoToXYAction(anchor);
        action.setPageIndex(documentHandler.getCurrentPage()
            .getPageIndex());
        action.setStructurePointer(getContext().getStructurePointer());
        if (mci != null && getPDFDoc().isPdf2()) {
          action.setResolvedStructurePointer(mci.getParent());
        }
        // The anchor target uses the box of a single space at the text start, so only its top-left
        // corner matters.
        Rectangle targetRect = getCurrentTransformedRectangle(x, y, wordSpacing, " ");
        action.setTargetLocation(targetRect.getLocation());

        NamedDestination destination = new NamedDestination(anchor, action);
        documentHandler.getDocumentNavigationHandler()
            .addResolvedAction(action);
        documentHandler.getDocumentNavigationHandler()
            .renderNamedDestination(destination);

        resetNamedAnchor();
      }
      // The link rectangle covers the whole text run being drawn.
      if (getHyperlink() != null && !isIgnoreHyperlinks()) {
        Rectangle targetRect = getCurrentTransformedRectangle(x, y, wordSpacing, text);
        String formattedHyperlink = getHyperlink().getLink();
        Link link = null;

        // A leading '#' marks an internal target, and every '#' is removed to get the anchor name,
        // so "#sec1" becomes "sec1"; any other value is used as a URI.
        if (formattedHyperlink.startsWith("#")) {
          String anchorName = formattedHyperlink.replaceAll("#", "");
          GoToXYAction action = new GoToXYAction(anchorName);
          action.setStructurePointer(getHyperlink().getPtr());
          link = new Link(action, targetRect, text);
        } else {
          URIAction action = new URIAction(formattedHyperlink, true);
          action.setID(formattedHyperlink);
          action.setStructurePointer(getHyperlink().getPtr());
          link = new Link(action, targetRect, formattedHyperlink);
        }

        link.setHyperlink(getHyperlink());
        documentHandler.getDocumentNavigationHandler().renderLink(link);
      }
      // Trailing spaces recorded on the marked content are drawn as one extra space after the
      // text.
      if (mci != null && mci.getTrailingSpaces() != null) {
        text += " ";
      }
      doDrawText(x, y, letterSpacing, wordSpacing, dx, text);
    } finally {
      endMarkedContentSequence();
    }
  }

  /**
   * Builds the text box from the current font: the width comes from getTextWidth, and height is
   * ascent plus descent, with the box raised by the ascent so that y is the baseline.
   */
  private Rectangle getCurrentTransformedRectangle(int x, int y, int wordSpacing, String text) {
    FontTriplet triplet =
        new FontTriplet(this.state.getFontFamily(), this.state.getFontStyle(),
            this.state.getFontWeight());
    Font font =
        documentHandler.getFontInfo().getFontInstance(triplet,
            this.state.getFontSize());
    int textWidth = getTextWidth(font, text, wordSpacing);
    int ascent = 0;
    int descent = 0;
    FontMetrics metric = font.getFontMetrics();

    if (metric instanceof FontDescriptor) {
      int[] bbox = ((FontDescriptor) metric).getFontBBox();
      // Font bounding box values are scaled by the font size over 1000; a top of 900 at font size
      // 12000 gives an ascent of 10800.
      ascent = bbox[3] * font.getFontSize() / 1000;
      descent = Math.abs(bbox[1]) * font.getFontSize() / 1000;
    }

    // If the font has no bounding box, or its edges are zero, the ascent and descent come from the
    // other font metrics.
    if (ascent == 0) {
      ascent = font.getMaxAscent();
    }
    if (descent == 0) {
      // The larger of descender depth and underline offset is used so the underline stays inside
      // the box.
      descent = Math.max(Math.abs(font.getDescender()), Math.abs(font.getUnderlinePosition()));
    }
    AffineTransform at = this.generator.getState().getTransformRelativeToBase();
    Rectangle targetRect =
        new Rectangle((int) at.getTranslateX() + x, (int) at.getTranslateY() + y - ascent,
            textWidth, ascent + descent);
    return targetRect;
  }

  /**
   * Places the link before the image and the anchor after it, both on the same rectangle.
   */
  @Override
  public void drawImage(String uri, Rectangle rect) throws IFException {
    drawHyperlink(rect);
    super.drawImage(uri, rect);
    drawAnchor(rect);
  }

  /**
   * Maps both corners through the full current transform, then flips y against the page height;
   * with a largest y of 100000 on an 842000 high page the link's y becomes 742000.
   */
  private void drawHyperlink(Rectangle rect) throws IFException {
    if (getHyperlink() != null && !isIgnoreHyperlinks()) {
      Link link = null;
      String formattedHyperlink = getHyperlink().getLink();
      AffineTransform at = this.generator.getState().getTransform();
      Point2D startPoint = new Point(rect.x, rect.y);
      Point2D endPoint = new Point(rect.x + rect.width, rect.y + rect.height);
      Point2D transformedStartPoint = at.transform(startPoint, null);
      Point2D transformedEndPoint = at.transform(endPoint, null);
      double minX = Math.min(transformedStartPoint.getX(), transformedEndPoint.getX());
      double maxY = Math.max(transformedStartPoint.getY(), transformedEndPoint.getY());
      int pageHeight = documentHandler.getCurrentPageRef().getPageDimension().height;
      Rectangle targetRect =
          new Rectangle((int) minX, pageHeight - (int) maxY, (int) Math.abs(transformedStartPoint.getX()
              - transformedEndPoint.getX()),
              (int) Math.abs(transformedStartPoint.getY() - transformedEndPoint.getY()));

      if (formattedHyperlink.startsWith("#")) {
        String anchorName = formattedHyperlink.replaceAll("#", "");
        GoToXYAction action = new GoToXYAction(anchorName);
        action.setStructurePointer(getHyperlink().getPtr());
        link = new Link(action, targetRect);
      } else {
        URIAction action = new URIAction(formattedHyperlink, true);
        action.setID(formattedHyperlink);
        action.setStructurePointer(getHyperlink().getPtr());
        link = new Link(action, targetRect);
      }

      link.setHyperlink(getHyperlink());
      documentHandler.getDocumentNavigationHandler().renderLink(link);
    }
  }


}
