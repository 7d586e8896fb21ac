/*
 * Composite container with a caption that can be read and changed.
 */
package de.dorrevia.mtext.editor.device;

public interface IGroupBox extends IComposite
{
    String getCaption();
    
    void setCaption(String value);
}
