package de.dorrevia.mtext.editor.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Renderer for rendering a style list a little bit more intelligent
 * Used from within the combo box
 * 
 *
 */
class StyleSelectionRenderer extends DefaultListCellRenderer {
    // Font style for rendering
    private int mFontStyle;
    // The combobox this renderer belongs to
    final SwingEditor.StyleSelectionCombobox combobox;

    /**
     * CTOR
     * @param combobox the combobox this renderer belongs to
     */
    StyleSelectionRenderer(
            SwingEditor.StyleSelectionCombobox combobox)
    {
        super();
        
        this.combobox = combobox;
    }
    
    /* (non-Javadoc)
     * @see javax.swing.DefaultListCellRenderer#getListCellRendererComponent(javax.swing.JList, java.lang.Object, int, boolean, boolean)
     */
    @Override
    public Component getListCellRendererComponent(JList list, Object value,
            int index, boolean isSelected, boolean cellHasFocus) 
    {    
        // The superclass sets the default text, colors and icon for the value; the lines below
        // only override them.
        Component result = super.getListCellRendererComponent(list, value, index, 
                isSelected, cellHasFocus);
        
        // Set the icon to font or paragraph depending on type of style
        mFontStyle = Font.PLAIN;
        
        // If value is null this means, if styles are modified, it belongs to
        // the artificial style value, which has the selected text as value
        if (index == -1 && combobox.mStyleModified && combobox.mSelectedText != null  
                && value == null) 
        {
            // Index -1 is the combo box's own display area. When styles are modified there is no
            // value, so the selected text is shown in italics instead.
            mFontStyle = Font.ITALIC;
            setText(combobox.mSelectedText);
        }
        
        // Defaults to false so a null value counts as a paragraph style for the separator rule
        // below.
        boolean inline = false;
        if (value != null) {
            inline = ((StyleListListener.StyleInfo) value).isInline();
            setIcon(inline ? combobox.mFontIcon : combobox.mParagraphIcon);
        }
        
        // Is the previous value an inline style - then separate both
        if (index > 0 && !inline) {
            
            // A separator goes above the first paragraph style that follows an inline style,
            // splitting the two groups.
            Object prevValue = list.getModel().getElementAt(index - 1);
            
            if (prevValue instanceof StyleListListener.StyleInfo) {
                if (((StyleListListener.StyleInfo) prevValue).isInline()) {
                    // The shared panel is reused for every cell, so it is emptied before the
                    // current cell is put into it.
                    combobox.mSeparatorPanel.removeAll();
                    combobox.mSeparatorPanel.add(combobox.mSeparator, BorderLayout.NORTH);
                    combobox.mSeparatorPanel.add(result, BorderLayout.CENTER);
                    result = combobox.mSeparatorPanel;
                }
            }
        }
        
        return result;
    }
    
    /* (non-Javadoc)
     * @see java.awt.Component#setFont(java.awt.Font)
     */
    @Override
    public void setFont(Font font) {
        // setFont and getFont both force mFontStyle, so the style chosen during the last render
        // holds even when the look and feel sets a font.
        if (font.getStyle() != mFontStyle) font = font.deriveFont(mFontStyle);
        super.setFont(font);
    }
    
    /* (non-Javadoc)
     * @see java.awt.Component#getFont()
     */
    @Override
    public Font getFont() {
        Font result = super.getFont();
        
        if (result == null) return null;
        
        if (result.getStyle() != mFontStyle) {
            result = result.deriveFont(mFontStyle);
        }
        
        return result;
    }
    
}
