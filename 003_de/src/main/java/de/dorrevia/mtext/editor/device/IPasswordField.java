package de.dorrevia.mtext.editor.device;

/**
 * Represents a field for passwords. The main difference against edit fields
 * is that the user sees an echo character instead of the text he enters.
 */
public interface IPasswordField extends IEditField
{
    /**
     * The echo character shown in place of each typed character.
     */
    void setPasswordChar(char passwordChar);
    
    char getPasswordChar();
}
