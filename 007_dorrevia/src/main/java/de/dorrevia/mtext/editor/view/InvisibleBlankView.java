/*
 * Gives the blank its identity: a phantom, blank line-break point that draws nothing, with one
 * shared invisible instance that stands in for any such blank.
 */
package de.dorrevia.mtext.editor.view;

import de.dorrevia.mtext.editor.model.Element;
import de.dorrevia.mtext.editor.model.ElementPosition;
import de.dorrevia.mtext.editor.model.ElementType;
import de.dorrevia.mtext.editor.model.FontData;
import de.dorrevia.mtext.editor.model.UndoRedoOperation;

import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;

/**
 * Blank that is not visible, but can still be used as an end marker of a view.
 */
public class InvisibleBlankView extends InvisibleView {
    /**
     * A shared instance built on an anonymous letter element that has zero length, no children, no
     * font and no visibility. Its delegate is null, and isVisible is also forced to false, so all
     * its metrics are zero.
     */
    final static InvisibleBlankView INVISIBLE_BLANK_INSTANCE = new InvisibleBlankView(new Element() {

        @Override
        public Element getChild(int index) throws IndexOutOfBoundsException {
            throw new IndexOutOfBoundsException(String.valueOf(index));
        }

        @Override
        public int getChildCount() {
            return 0;
        }

        @Override
        public int getLength() {
            return 0;
        }

        @Override
        public ElementType getType() {
            return ElementType.LETTER;
        }

        @Override
        public boolean isLeaf() {
            return true;
        }

        @Override
        public boolean isProtected() {
            return false;
        }

        @Override
        public boolean isProtectionEnd() {
            return false;
        }

        @Override
        public boolean isProtectionStart() {
            return false;
        }

        @Override
        public boolean isVisible() {
            return false;
        }

        @Override
        public UndoRedoOperation newUndoDeleteOperation(int position) {
            return null;
        }

        @Override
        public char getCharacter() {
            return 0;
        }

        @Override
        public FontData getFont() {
            return null;
        }

        @Override
        public ElementPosition requiredPosition() {
            return ElementPosition.ANY;
        }

        @Override
        public AttributeSet           getAttributes()
        {
            return (new SimpleAttributeSet());
        }
    }, null) {
        @Override
        public boolean isVisible() {
        	return false;
        }
    };
    
    /**
     * Package-private, so only code in this package can create blanks; a null delegate is allowed.
     */
    InvisibleBlankView(Element element, InfoTextView viewDelegate) {
        super(element, viewDelegate);
    }
    
    @Override
    public boolean isBlank() {
        return true;
    }
    
    @Override
    public boolean isPhantom() {
        // Reports phantom whatever its visibility, unlike InvisibleView, where phantom means not
        // visible.
        return true;
    }
    
    @Override
    public int breakCandidate() {
        // This value is lower than the 320 used by inline images and MLE marks.
        return 300;
    }
}
