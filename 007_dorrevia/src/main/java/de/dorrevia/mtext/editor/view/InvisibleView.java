/*
 * Serves as the base for views whose elements show at most an information text. Each metric and
 * each render call is forwarded to a delegate InfoTextView only while the view is visible;
 * otherwise metrics are zero and nothing is drawn. A view is visible only when its element is
 * visible and a delegate exists. A delegate can be supplied to the constructor or built on first
 * need through createViewDelegate, which returns null in this base class, so a view built with a
 * null delegate stays invisible unless a subclass overrides it.
 */
package de.dorrevia.mtext.editor.view;

import de.dorrevia.mtext.editor.device.Device;
import de.dorrevia.mtext.editor.device.Layer;
import de.dorrevia.mtext.editor.device.Rectangle;
import de.dorrevia.mtext.editor.device.Renderable;
import de.dorrevia.mtext.editor.model.Element;
import de.dorrevia.mtext.editor.model.ElementPosition;
import de.dorrevia.mtext.editor.model.ElementType;
import de.dorrevia.mtext.editor.model.FontData;
import de.dorrevia.mtext.editor.model.UndoRedoOperation;

import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;

/**
 * This kind of views can be replaced by an instance of the {@link InvisibleView#INVISIBLE_COMMAND_INSTANCE} class
 * during layout time, thus saving the creation of a new instance.
 */
abstract class InvisibleView extends View implements Renderable {
    final static InvisibleView INVISIBLE_COMMAND_INSTANCE = new InvisibleView(new Element() {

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
            return ElementType.COMMAND;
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

        @Override
        public int getWidth() {
        	return 0;
        }
    };
    
    /**
     * Not final, because getViewDelegate may fill it in later.
     */
    private InfoTextView mViewDelegate;
    final private Element mElement;
    
    InvisibleView(Element element, InfoTextView viewDelegate) {
        mElement = element;
        mViewDelegate = viewDelegate;
    }

    @Override
    public Element getElement() {
        return mElement;
    }

    /**
     * Subclasses override this to build a delegate lazily; returning null keeps the view invisible
     * and causes a retry on each later check.
     */
    InfoTextView createViewDelegate() {
        return null;
    }
    
    private InfoTextView getViewDelegate() {
        // The lock on this view keeps two threads from each creating a delegate for the same view.
        synchronized (this) {
            if (mViewDelegate == null) {
                mViewDelegate = createViewDelegate();
            }
        }
        return mViewDelegate;
    }
    
    public boolean isVisible() {
        // The delegate is looked up, and possibly created, only when the element is visible,
        // because && skips the second check otherwise.
        return mElement.isVisible() && getViewDelegate() != null;
    }
    
    @Override
    public boolean isPhantom() {
        return !isVisible();
    }

    @Override
    public View getChild(int index) {
        return null;
    }

    @Override
    public int getChildCount() {
        return 0;
    }

    @Override
    public int getHeight() {
        if (isVisible()) {
            // The field is read directly because isVisible has just ensured the delegate exists;
            // any subclass that overrides isVisible to return true must keep the delegate
            // non-null.
            return mViewDelegate.getHeight();
        }
        return 0;
    }

    @Override
    public int getWidth() {
        if (isVisible()) {
            return mViewDelegate.getWidth();
        }
        return 0;
    }

    @Override
    public int getDescent() {
        if (isVisible()) {
            return mViewDelegate.getDescent();
        }
        return 0;
    }

    @Override
    public int getLeading() {
        if (isVisible()) {
            return mViewDelegate.getLeading();
        }
        return 0;
    }

    @Override
    public void render(Device device, Rectangle clipRect, int x, int y,
                       boolean selected) {
        if (isVisible()) {
            mViewDelegate.render(device, clipRect, x, y, selected);
        }
    }
    
    @Override
    public void renderBackground(Device device, Rectangle clipRect, int x, int y,
                       boolean selected, boolean selectable) {
        // no background
    }

    @Override
    public Layer getLayer() {
        // The layer is UNKNOWN here; subclasses such as InlineStartView replace it.
        return Layer.UNKNOWN;
    }

    @Override
    public String toString() {
        return "<iv>";
    }
}
