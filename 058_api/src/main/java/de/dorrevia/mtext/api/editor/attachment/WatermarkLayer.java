/*
 * Layers a Watermark can print on; its default constructor uses BACKGROUND.
 */
package de.dorrevia.mtext.api.editor.attachment;

public enum WatermarkLayer
{
   BACKGROUND,
   ABOVE_TEXT,
   BEHIND_TEXT
}
