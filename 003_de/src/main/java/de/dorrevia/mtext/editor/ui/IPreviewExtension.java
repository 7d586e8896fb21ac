/*
 * Empty marker interface that declares no members and is usable only as a type.
 */
package de.dorrevia.mtext.editor.ui;

public interface IPreviewExtension {
}
