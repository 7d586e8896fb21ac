/*
 * Type over IPasswordField that declares no members of its own.
 */
package de.dorrevia.mtext.editor.device;

public interface IPasswordNumericField extends IPasswordField
{
}
