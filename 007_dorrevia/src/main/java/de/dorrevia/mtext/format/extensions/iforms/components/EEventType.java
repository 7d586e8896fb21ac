/*
 * Fourteen event constants, covering focus changes, mouse actions, modification, validation, load,
 * save, close, print and format.
 */
package de.dorrevia.mtext.format.extensions.iforms.components;

public enum EEventType {

    ON_BLUR,
    ON_FOCUS,
    ON_VALIDATE,
    ON_MOUSE_PRESSED,
	ON_MOUSE_RELEASED,
	ON_MODIFY,
    ON_CLICK,
    ON_LOAD,
    ON_BEFORE_SAVE,
    ON_AFTER_SAVE,
    ON_BEFORE_CLOSE,
    ON_BEFORE_PRINT,
	ON_AFTER_PRINT,
    ON_FORMAT
}
