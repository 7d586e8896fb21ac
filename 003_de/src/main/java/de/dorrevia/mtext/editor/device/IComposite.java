package de.dorrevia.mtext.editor.device;

public interface IComposite extends IScrollable
{
    /**
     * Returns the number of children
     * @return number of children
     */
    int getControlCount();
    
    /**
     * Returns the child control
     * @return child control
     */
    IControl getControl(int controlIndex);
}
