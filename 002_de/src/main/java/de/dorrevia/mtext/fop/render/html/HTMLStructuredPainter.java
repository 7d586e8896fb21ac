/*
 * Fills a prebuilt HTML element tree with text, images and watermarks as intermediate-format
 * painting calls arrive, instead of emitting positioned output. Each drawText or drawImage call
 * looks up its target element with a key built from the structure pointer and the structure tree,
 * activates that element and writes content into it. Some state carries from one call to the next:
 * trailing spaces after hyperlinked text, whether the last text held a tab, the last hyphenated
 * element, the pending watermark, and the current image element that the rendering context hands
 * to image handlers. Footnote and endnote labels and references are tracked in two shared maps, so
 * that a duplicate note under the same parent can be removed and its references redirected.
 * Viewports, clipping and filled rectangles are ignored.
 */
package de.dorrevia.mtext.fop.render.html;

import de.dorrevia.mtext.editor.model.VectorImageData;
import de.dorrevia.mtext.format.extensions.graf.MGrafImageObj;
import de.dorrevia.mtext.format.render.IFPainterProtectedBlank;
import de.dorrevia.mtext.format.render.IFPainterProtectedTab;

import java.awt.Dimension;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;

import org.apache.fop.render.intermediate.AbstractIFPainter;
import org.apache.fop.render.intermediate.IFException;
import org.apache.xmlgraphics.image.loader.ImageSessionContext;
import org.apache.xmlgraphics.image.loader.impl.ImageConverterG2D2Bitmap;

public class HTMLStructuredPainter 
	extends HTMLPainter 
	implements IFPainterProtectedBlank, IFPainterProtectedTab
{
    /**
     * Root of the HTML tree from the document handler; every element lookup goes through its
     * findNodeByPointer.
     */
    private HTMLElement mStructure;
    /**
     * Image element the current drawImage writes into, or null. doInvokeImageHandler only
     * delegates while it is set, and the rendering context returns it from
     * getCorrespondingHtmlElement.
     */
    private HTMLElement mLastImgElem;
    /**
     * Watermark div waiting to be inserted as the first child of an outermost div; applyWatermark
     * clears it once it has been handled.
     */
    private HTMLElement mWatermark;
    
    /**
     * Scaled size of the last MGraf image; createDefaultImageProcessingHints uses it once as the
     * preferred bitmap size and then clears it.
     */
    private Rectangle mLastMGrafImageRectagle;
    
    /** 
     * Trailing spaces of the previous hyperlinked text, prepended to the next
     * text of the same paragraph; null if there are none.
     */
    private String mLeadingSpaces; 
    
    /**
     * Paragraph of the link whose trailing spaces are saved; the spaces are prepended only when
     * the next text falls in this same p.
     */
    private HTMLElement mLeadingSpacesPar;
    
    
    /**
     * Parent of the previously drawn text element; a change resets the tab state.
     */
    private HTMLElement mPreviousElemParent = null;
    
    /**
     * Maps a note ID to the label parent of the first note seen with that ID. The caller owns the
     * map, so entries persist across painters.
     */
    private HashMap<String, HTMLElement> mNoteLabelMap;
    
    /**
     * Note reference elements grouped by href, used to redirect links when a duplicate note is
     * removed.
     */
    private NoteReferenceMap mNoteReferenceMap;
    
    /**
     * Throws IFException if either map is null; both maps are kept by reference, not copied.
     */
    public HTMLStructuredPainter(HTMLStructuredDocumentHandler docHandler, HashMap<String, HTMLElement> noteLabelMap, NoteReferenceMap noteReferenceMap) throws IFException {
        super(docHandler);
        mStructure = docHandler.getStructure();
        
        mPreviousWasTab = false;  
        
        if ((noteLabelMap == null) || (noteReferenceMap == null)) {
            throw new org.apache.fop.render.intermediate.IFException("noteLabelMap and noteReferenceMap cannot be null", null);
        }
        mNoteLabelMap = noteLabelMap;
        mNoteReferenceMap = noteReferenceMap;
    }

    /**
     * True after text containing a tab, so the next text in the same parent is also wrapped in a
     * span.
     */
    private boolean mPreviousWasTab;
    /**
     * ID of the watermark being painted, null outside one; while set, findImageElement targets a
     * watermark image instead of the structure tree.
     */
    private String mInsideWatermark;

    /** {@inheritDoc} */
    @Override
    public void drawText(int x, int y, int letterSpacing, int wordSpacing, int[] dx, String text) throws IFException {
        // If no element matches the current structure pointer, the call writes nothing.
        HTMLElement elem = mStructure.findNodeByPointer(getStructurePtr());

	    // Empty text only activates a hard line break element so that it is output, and then
	    // returns.
	    if (text.length() == 0) {

		    if (elem != null) {
			    if (elem.isHardLineBreak()) {
				    elem.activate();
			    }
		    }
		    return;		
	    }
	    
        HTMLStructuredDocumentHandler handler = (HTMLStructuredDocumentHandler) getDocumentHandler();
        
        if (elem != null) {
            // When the previous text ended with a hyphen, has the same parent and has matching
            // bold and italic, this text continues in that element so the two halves of the word
            // join. It is cleared on every call, so the merge covers only the immediately
            // following text.
            HTMLElement previousHyphenated = handler.getPreviousHyphenated();
            if ((previousHyphenated != null) && (previousHyphenated.getParent() == elem.getParent())) {
                if (compareTextAttributes(previousHyphenated))
                    elem = previousHyphenated;
            }
            handler.setPreviousHyphenated(null);

            if (mWatermark != null) {
                applyWatermark(elem);
            }
            
            // For a target that is not a text-line, a new text-line child is inserted before the
            // first inactive child, after content already filled, or appended when no child is
            // inactive.
            if (!elem.getTag().equals("text-line")) {
                HTMLElement textElement = new HTMLElement("text-line");
                List<HTMLElement> childern = elem.getChildern();
                boolean isTextLineInserted = false;
                if (childern != null && !childern.isEmpty()) {
                    Iterator iterator = childern.iterator();
                    while (iterator.hasNext()) {
                        HTMLElement child = (HTMLElement) iterator.next();
                        if (child.isActive()) {
                            continue;
                        }
                        elem.insertBefore(child, textElement);
                        isTextLineInserted = true;
                        break;
                    }
                }
                if (!isTextLineInserted) {
                    elem.appendChild(textElement);
                }
                elem = textElement;
            }
            
        	// Tab state is reset whenever the text's parent differs from the previous text's
        	// parent.
        	HTMLElement parent = elem.getParent();
        	if (mPreviousElemParent == null) {
        		mPreviousWasTab = false;
        		mPreviousElemParent = parent;
        	} else if (!parent.equals(mPreviousElemParent) ) {
        		mPreviousWasTab = false;
        		mPreviousElemParent = parent;
        	}

        	String actualText = text;
        	
        	HTMLElement par = null;
        	// Saved spaces are used up here whatever the paragraph; they are prepended only in the
        	// same p, so a saved " " and the text "more" give " more".
        	if (mLeadingSpaces != null) {
        		par = this.findParentTag(parent, "p");
        		// only prepend the spaces within the same paragraph
        		if (par == mLeadingSpacesPar) {
        			actualText = mLeadingSpaces + actualText;
        		}
        		mLeadingSpacesPar = null;
        		mLeadingSpaces = null;
        	}
            // The check uses the raw text, but the last character is cut from actualText;
            // prepended spaces do not change the ending. For example, "exam-" becomes "exam" and
            // the element is remembered for the next call.
            boolean hyphenated = getContext().isHyphenated();
        	if (hyphenated && (text.endsWith("-") || text.endsWith("\u00ad"))) {
        		actualText = actualText.substring(0, actualText.length() - 1);
                handler.setPreviousHyphenated(elem);
        	}
        	String trailingSpaces = elem.getTrailingSpaces();

        	// Escaping happens before any span tags are added, so the tags stay markup; trailing
        	// spaces are escaped separately below.
        	actualText = HTMLGenerator.escapeHTML(actualText);

        	// Check to see if the hypertext also has a named anchor
        	String namedAnchor = getNamedAnchor();
        	// The anchor id goes on the enclosing a when there is a hyperlink, or on a new a
        	// appended to the element, unless the nearest span already has that id. In every case
        	// the anchor is reset afterwards.
        	if (namedAnchor != null) {
        		HTMLElement span = findParentTag(parent, "span");
        		if (!namedAnchor.equals(span != null ? span.getAttribute("id") : null)) {
            		HTMLElement link = null;
            		if (getHyperlink() != null) {
                		link = findParentTag(parent, "a");
            		}
            		if (link == null) {
            			link = new HTMLElement("a");
                		elem.appendChild(link);
            		}
                    link.addAttribute("id", namedAnchor);
        		}
        		this.resetNamedAnchor();
        	}

        	// Hyperlinked text needs an enclosing a and throws without one. Its trailing spaces
        	// are not appended; they are saved with the link's paragraph for the next text.
        	if (getHyperlink() != null) {
        		HTMLElement linkParent = findParentTag(parent, "a");
                if (linkParent == null)
                    throw new org.apache.fop.render.intermediate.IFException("The appropriate hyperlink element not found!", null);
        		linkParent.addAttribute("href", getHyperlink().getLink());
                elem.setTextContent(actualText, true);
                // keep the trailing spaces for the next text in the paragraph
                mLeadingSpaces = trailingSpaces;
                mLeadingSpacesPar = findParentTag(linkParent, "p");
        	} else {
	        	if (trailingSpaces != null) {
	        		actualText = actualText + HTMLGenerator.escapeHTML(trailingSpaces);
	        	}
	            
	            // Text containing a tab, and the one text after it, is wrapped in a span with the
	            // tabs removed: "A\tB" becomes "<span>AB</span>" and sets the flag, and the next
	            // "C" becomes "<span>C</span>" and clears it.
	            boolean containsTab = actualText.indexOf('\t') > -1;
	            if (containsTab) {
	                mPreviousWasTab = true;
                    actualText = "<span>" + actualText.replace(String.valueOf('\t'), "") + "</span>";
	            } else if (mPreviousWasTab) {
                    mPreviousWasTab = false;
                    actualText = "<span>" + actualText.replace(String.valueOf('\t'), "") + "</span>";
                } else {
                    mPreviousWasTab = false;
                }
                
                // Bold and italic tags are added only when the state reports a font change.
                if (state.isFontChanged()) {
                    addSemanticTagsToText(elem);
                }
                
                // append to the text already present in the element
                String textContent = elem.getTextContent();
                if (textContent != null) {
                    actualText = textContent + actualText;
                }
	        	elem.setTextContent(actualText);
        	}

        	// Marks the element as filled; active children are skipped when a new text-line
        	// insertion point is chosen.
        	elem.activate();
        	
        	// Texts under note references are collected by href. For a label, if its note ID is
        	// already mapped and the stored note root has the same parent, the current note is a
        	// duplicate: references to its id are pointed at the stored note and the current root
        	// is removed. If the parents differ, both maps are cleared and start again from this
        	// label.
        	String nodeName = parent.getProperty("nodeName");
        	if (nodeName != null) {
        		if (nodeName.equals("note-reference")) {
        			String href = parent.getAttributes().get("href");
        			if (href != null) {
        				mNoteReferenceMap.addNoteReference(href, parent);
        			}
        		}
        		if (nodeName.equals("note-label")) {
        			HTMLElement currentLabelNoteRoot = findNoteRoot(parent);
        			String noteID = currentLabelNoteRoot.getProperty("noteID");
        			if (noteID != null) {
        				if (mNoteLabelMap.containsKey(noteID)) {
        					HTMLElement label = mNoteLabelMap.get(noteID);
        					HTMLElement storedLabelNoteRoot = findNoteRoot(label);
        					if (storedLabelNoteRoot.getParent() == currentLabelNoteRoot.getParent()) {
        						fixInvalidNoteReferences(currentLabelNoteRoot, storedLabelNoteRoot);
        						currentLabelNoteRoot.getParent().removeChild(currentLabelNoteRoot);
        					} else {
                                mNoteReferenceMap.clear();
        						mNoteLabelMap.clear();
        						mNoteLabelMap.put(noteID, parent);
        					}
        				} else {
        					mNoteLabelMap.put(noteID, parent);
        				}
        			}
        		}
        	}
        }
    }

    /**
     * Returns the nearest element, starting with the given one, that has the given tag.
     */
    public HTMLElement findParentTag(HTMLElement parent, String name) {
		// Includes the starting element itself; returns null when no element up the chain has the
		// tag, or when the start is null.
		while (parent != null) {
			String tag = parent.getTag();
			if (name.equals(tag)) {
				return parent;
			}
			parent = parent.getParent();
		}
		return null;
	}

    /**
     * Walks up to the root while remembering the last div seen, so the outermost div receives the
     * watermark at index 0, unless its first child already has id "watermark". mWatermark is
     * cleared either way.
     */
    private void applyWatermark(HTMLElement foundElem) {
        HTMLElement section = null;
        while (foundElem != null) {
            if ("div".equals(foundElem.getTag())) {
                section = foundElem;
            }
            foundElem = foundElem.getParent();
        }
        if (section != null) {
            HTMLElement first = section.getChildern().getFirst();
            if (!"watermark".equals(first.getAttribute("id"))) {
                section.insertToIndex(mWatermark, 0);
            }
        }
        mWatermark = null;
    }

    /**
     * References stored under "#" plus the removed note's id get href "#" plus the kept note's id.
     * Nothing changes when the removed root has no id or has no references.
     */
    private void fixInvalidNoteReferences(HTMLElement deletedNoteRoot, HTMLElement storedNoteRoot) {
        String deletedNoteRootID = deletedNoteRoot.getAttributes().get("id");
        if (deletedNoteRootID != null) {
            Iterator<HTMLElement> noteReferencesIter = mNoteReferenceMap.getNoteReferences("#" + deletedNoteRootID);
            if (noteReferencesIter != null) {
                String storedNoteRootID = storedNoteRoot.getAttributes().get("id");
                while (noteReferencesIter.hasNext()) {
                    HTMLElement element = noteReferencesIter.next();
                    element.addAttribute("href", "#" + storedNoteRootID);
                }
            }
        }
    }
    
    /**
     * Returns the nearest element, itself included, whose nodeName property is footnote or
     * endnote; returns null if there is none.
     */
    private HTMLElement findNoteRoot(HTMLElement element) {
    	while (element != null) {
    		String nodeName = element.getProperty("nodeName");
    		if (nodeName != null && 
    				(nodeName.equals("footnote") || nodeName.equals("endnote"))) {
    			return element;
    		} 
    		element = element.getParent();
    	}
    	return null;
    }

    /**
     * Without a target element, the image is reported as handled and the handler is skipped.
     */
    @Override
    protected boolean doInvokeImageHandler(AbstractIFPainter.DrawImageRequest request) throws IOException {
        if (mLastImgElem != null) {
            return super.doInvokeImageHandler(request);
        } else {
            return true;
        }
    }

    /**
     * A weight above 400 adds strong (700 does, 400 does not); the italic style, in any letter
     * case, adds i.
     */
    private void addSemanticTagsToText (HTMLElement elem) {
	    String fontStyle = state.getFontStyle();
	    int fontWeight = state.getFontWeight();

	    if (fontWeight > 400) {
		    elem.addTextAttribute("strong");
	    }
	    if ("italic".equalsIgnoreCase(fontStyle)) {
	    	elem.addTextAttribute("i");
	    }
    }

    /**
     * True when the element's strong and i flags match the current font state, using the same
     * thresholds as addSemanticTagsToText.
     */
    private boolean compareTextAttributes(HTMLElement elem) {
        boolean prevBold = elem.hasTextAttribute("strong");
        boolean prevItalics = elem.hasTextAttribute("i");
        boolean currentItalic = "italic".equalsIgnoreCase(state.getFontStyle());
        boolean currentBold = (state.getFontWeight() > 400); 
	
        return (currentItalic == prevItalics) && (currentBold == prevBold);
    }
    
    /** {@inheritDoc} */
    @Override
    public void startViewport(AffineTransform transform, Dimension size, Rectangle clipRect) throws IFException {
        // viewports are ignored
    }

    /** {@inheritDoc} */
    @Override
    public void endViewport() throws IFException {
        // viewports are ignored
    }

    /** {@inheritDoc} */
    @Override
    public void endGroup() throws IFException {
        super.endGroup();
    }

    /**
     * Fetches any watermark div the document handler already holds for this ID; when one exists,
     * findImageElement creates none, and the next text or image inserts it.
     */
    @Override
    public void startWatermark(String watermarkID) {
        super.startWatermark(watermarkID);
        mInsideWatermark = watermarkID;
        mWatermark = ((HTMLStructuredDocumentHandler) getDocumentHandler()).getWatermark(watermarkID);
    }

    @Override
    public void endWatermark() {
        mInsideWatermark = null;

        // A watermark still pending at the end is attached to the outermost div around the
        // previous text's parent.
        if ((mPreviousElemParent != null) && (mWatermark != null)) {
            applyWatermark(mPreviousElemParent);
        }
        super.endWatermark();
    }

    @Override
    public void clipRect(Rectangle rect) throws IFException {
        // clipping is ignored
    }

    @Override
    public void fillRect(Rectangle rect, Paint fill) throws IFException {
        // filled rectangles are ignored
    }

    @Override
    public void drawImage(String uri, Rectangle rect) throws IFException {
        if (findImageElement()) {
            mLastImgElem.activate();
            // The image name is group 1 of IMAGE_NAME_PATTERN, or empty without a match. The first
            // referenced image matching the name supplies the base URI, which is used for both src
            // and alt, and the method returns without drawing. Otherwise src is the raw URI and
            // the image is drawn from it. With a hyperlink, href goes on the image's parent.
            Matcher matcher = IMAGE_NAME_PATTERN.matcher(uri);
            String name;
            if (!matcher.find()) {
                name = "";
            } else {
                MatchResult result = matcher.toMatchResult();
                name = result.group(1);
            }
            for (HTMLDocumentHandler.ReferencedImage refImg : referencedImages) {
                if (refImg.matches(name)) {
                    String baseUri = refImg.getBaseUri();
                    baseUri = createFullUri(name, baseUri);
                    mLastImgElem.addAttribute("src", baseUri);
                    mLastImgElem.addAttribute("alt", baseUri);
                    if (getHyperlink() != null) {
                        HTMLElement parent = mLastImgElem.getParent();
                        parent.addAttribute("href", getHyperlink().getLink());
                    }
                    return;
                }
            }

            mLastImgElem.addAttribute("src", uri);
            if (getHyperlink() != null) {
                HTMLElement parent = mLastImgElem.getParent();
                parent.addAttribute("href", getHyperlink().getLink());
            }
            
            drawImageUsingURI(uri, rect);
        }
    }

    /**
     * Inside a watermark, returns false when its div already exists; otherwise it creates the div
     * and image. Outside, it looks the element up and applies any pending watermark. The result
     * says whether a target exists.
     */
    private boolean findImageElement() {
        if (mInsideWatermark != null) {
            if (mWatermark != null) {
                return false;
            }
            mLastImgElem = createWatermark(mInsideWatermark);
        } else {
            mLastImgElem = mStructure.findNodeByPointer(getStructurePtr());
            if ((mWatermark != null) && (mLastImgElem != null)) {
                applyWatermark(mLastImgElem);
            }
        }
        return mLastImgElem != null;
    }
    
    @Override
    protected Map createDefaultImageProcessingHints(ImageSessionContext sessionContext) {
        Map result = super.createDefaultImageProcessingHints(sessionContext);
        // The MGraf size is rounded to whole pixels and used once.
        if (mLastMGrafImageRectagle != null) {
            Dimension dim = new Dimension((int) Math.round(mLastMGrafImageRectagle.getWidth()), (int) Math.round(mLastMGrafImageRectagle.getHeight()));
            result.put(ImageConverterG2D2Bitmap.PREFERRED_SIZE_HINT, dim);
            mLastMGrafImageRectagle = null;
        }
        return result;
    }

    @Override
    public void drawImage(Object obj, Rectangle rect) throws org.apache.fop.render.intermediate.IFException {
        if (findImageElement()) {
            mLastImgElem.activate();
            
            if (obj instanceof MGrafImageObj) {
                MGrafImageObj lastMGrafImage = (MGrafImageObj)obj;
                VectorImageData imageData = lastMGrafImage.getImageData();
                // An MGraf image with zero width or height is skipped and the target is cleared.
                if ((imageData.getWidth() == 0) || (imageData.getHeight() == 0)) {
                    mLastImgElem = null;
                    return;
                }
                if ((rect.width > 0) && (rect.height > 0)) {
                    // Rect size is divided by the image size and multiplied by the bounding box: a
                    // width of 200, an image width of 100 and a box width of 50 give 100,
                    // truncated to an int.
                    double lastMGrafRectangleWidth = ((double)rect.width / imageData.getWidth()) * imageData.getBoundingBox().getWidth();
                    double lastMGrafRectangleHeight = ((double)rect.height / imageData.getHeight()) *  imageData.getBoundingBox().getHeight();
                    mLastMGrafImageRectagle = new Rectangle((int) lastMGrafRectangleWidth, (int) lastMGrafRectangleHeight);
                    rect = mLastMGrafImageRectagle;
                }
            }
            
            super.drawImage(obj, rect);
            // Cleared after drawing, so a later doInvokeImageHandler call without a new target
            // skips its handler.
            mLastImgElem = null;
        }
    }

    private HTMLElement createWatermark(String watermarkId) {
        // Builds a div with id "watermark" holding an img, registers it under the ID so a later
        // startWatermark finds it, and returns the img as the image target.
        mWatermark = new HTMLElement("div", true);
        HTMLElement result = new HTMLElement("img", true);
        mWatermark.appendChild(result);
        mWatermark.addAttribute("id", "watermark");
        ((HTMLStructuredDocumentHandler) getDocumentHandler()).setWatermark(watermarkId, mWatermark);
        return result;
    }

    @Override
    public void flush() throws IFException {
        // Nothing to do
    }

    private String getStructurePtr() {
        // Combines the structure pointer with the structure tree's hash code, so the same pointer
        // in different trees gives different keys.
        return getContext().getStructurePointer() + "@" + getContext().getStructureTree().hashCode();
    }
    
    @Override
    protected HTMLRenderingContext createRenderingContext() {
        final HTMLRenderingContext superRenderingContext = super.createRenderingContext();
        // Point mapping and the transform come from the superclass context. The custom MIME type,
        // page size and image element come from this painter; mLastImgElem is read on each call,
        // not captured.
        return new HTMLRenderingContext(getUserAgent(), this.gen) {
            @Override
            public Point2D transformedPoint(int x, int y) {
                return superRenderingContext.transformedPoint(x, y);
            }

            @Override
            public java.lang.String getMimeType() {
                return "application/X-kw-html-structured";
            }

            @Override
            public HTMLElement getCorrespondingHtmlElement() {
                return HTMLStructuredPainter.this.mLastImgElem;
            }

            @Override
            public Dimension getPageSize() {
                return HTMLStructuredPainter.this.documentHandler.getPageSize();
            }

            @Override
            public AffineTransform getTransform() {
                return superRenderingContext.getTransform();
            }
        };
    }
}
