package de.dorrevia.mtext.editor.device;

public interface IControl extends IWidget
{
    /**
     * getEnabled and isEnabled are documented as returning the same state.
     */
    Rectangle getBounds();
    
    /**
     * Returns the enabled state.
     * 
     * @return enabled state
     */
    boolean getEnabled();
    
    /**
     * Returns the enabled state.
     * 
     * @return enabled state
     */
    boolean isEnabled();
    
    /**
     * Sets the enabled state of the control.
     */
    void setEnabled(boolean value);
    
    void setWidth(int width);
    
    void setHeight(int height);
    
    int getWidth();
    
    int getHeight();
    
    Point getLocation();
    
    void setLocation(Point value);
    
    /**
     * Sets both dimensions at once, while setWidth and setHeight change one each.
     */
    void setSize(int width, int height);
    
    void setBackgroundColor(Color value);
    
    Color getBackgroundColor();
    
    void setTextColor(Color value);
    
    Color getTextColor();
    
    void setFont(DialogFont font);
    
    DialogFont getFont();
    
    /**
     * A flag separate from setFont, controlling whether the parent font is used.
     */
    boolean getUseParentFont();
    
    void setUseParentFont(boolean value);
    
    /**
     * Font listeners receive the control plus the old and new font, so they can compare them.
     */
    void addFontChangeListener(IFontChangeListener fontChangeListener);
    
    void removeFontChangeListener(IFontChangeListener fontChangeListener);
    
    void requestFocus();
    
    /**
     * Attaches an edge of this control within a parent form layout.
     * 
     * @param srcAnchor The edge of this control (one of
     * <code>IFormLayout.TOP</code>, <code>LEFT</code>, <code>BOTTOM</code>,
     * <code>RIGHT</code>).
     * @param dstAnchor The kind of attachment (one of
     * <code>IFormLayout.ATTACH_*</code>).
     * @param otherControl The sibling to which the edge is attached.
     * @param otherAnchor The edge of the otherControl to which the srcAnchor
     * edge is attached.
     */
    void layout(int srcAnchor, int dstAnchor, IControl otherControl, int otherAnchor);
    
    /**
     * Returns the native control of the underlying GUI implementation.
     * 
     * @return The native control
     */
    Object getNativeControl();
    
    boolean isVisible();

    void setVisible(boolean value);
    
    void setTransparent(boolean flag);

    boolean isTransparent();

    Color getFocusColor();
    
    void setFocusColor(Color color);

    void addFocusListener(IFocusListener focusListener);
    
    void removeFocusListener(IFocusListener focusListener);
}
