/*
 * Turns SWT key events into KeyboardEventHandler calls that use DOM key codes. Both event methods
 * decode Ctrl, Alt and Shift from the state mask. mapKeyCode converts the SWT code to a DOM code,
 * and the raw SWT code is used when no mapping exists. keyPressed sends shortcuts and special keys
 * to keyDown and ordinary characters to keyTyped, and can stop SWT from processing the event
 * through e.doit. keyReleased reports every release to keyUp. The static mapKeyCodeToSwt converts
 * DOM codes back to SWT codes.
 */
package de.dorrevia.mtext.tonic.swt;

import de.dorrevia.mtext.tonic.editor.controller.KeyboardEventHandler;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;

public class KeyboardAdapter implements KeyListener
{
    /* -------------------------------------------------------------------------
     *  members
     *-----------------------------------------------------------------------*/

    private final KeyboardEventHandler mKeyboardHandler;

    /* -------------------------------------------------------------------------
     *  constructor
     *-----------------------------------------------------------------------*/

    public KeyboardAdapter(KeyboardEventHandler keyboardHandler)
    {
        mKeyboardHandler = keyboardHandler;
    }

    /* -------------------------------------------------------------------------
     *  methods
     *-----------------------------------------------------------------------*/

    @Override
    public void keyReleased(KeyEvent e)
    {
        // Unlike keyPressed, a release with both Ctrl and Alt held is never treated as a shortcut
        // here.
        final boolean ctrl = (e.stateMask & SWT.CONTROL) != 0;
        final boolean alt = (e.stateMask & SWT.ALT) != 0;
        final boolean shift = (e.stateMask & SWT.SHIFT) != 0;
        // Exclusive or: Ctrl alone gives true, and Ctrl plus Alt gives false.
        boolean shortcut = alt ^ ctrl;

        int keyCode = mapKeyCode(e.keyCode, shortcut);

        // Every release is reported. For Ctrl+s, shortcut is true, so 's' maps to 'S' (83) and
        // keyUp receives 83.
        mKeyboardHandler.keyUp(ctrl, alt, shift, keyCode > -1 ? keyCode : e.keyCode);
    }

    @Override
    public void keyPressed(KeyEvent e)
    {
        final boolean ctrl = (e.stateMask & SWT.CONTROL) != 0;
        final boolean alt = (e.stateMask & SWT.ALT) != 0;
        final boolean shift = (e.stateMask & SWT.SHIFT) != 0;
        // A shortcut is exactly one of Ctrl and Alt, or both held together with a character below
        // space (a control character).
        boolean shortcut = (alt ^ ctrl) || (alt && ctrl && e.character < ' ');

        int keyCode = mapKeyCode(e.keyCode, shortcut);

        // 0x60 to 0x6F is 96 to 111, the range mapKeyCode returns for the SWT keypad keys.
        boolean numpad = isNumpadKey(keyCode);

        // Without a shortcut this reduces to: an SWT special key (KEYCODE_BIT set) or a mapped
        // key, and not a numpad key. For example, plain space maps to 32 and goes to keyDown.
        // Numpad 5 maps to 101, counts as numpad and goes to keyTyped. Plain 'a' has no mapping
        // and no KEYCODE_BIT, so it is typed.
        boolean nonCharacter = shortcut || ((((e.keyCode & SWT.KEYCODE_BIT) != 0) ||
                (keyCode > -1)) && // Character in different Numpad modes
                (shortcut || !numpad));
        // nonCharacter already includes shortcut, so this test comes down to nonCharacter alone.
        if (shortcut || nonCharacter)
        {
            // keyDown receives the DOM code when there is one, otherwise the raw SWT code.
            boolean result = mKeyboardHandler.keyDown(ctrl, alt, shift, keyCode > -1 ? keyCode : e.keyCode);
            // Ctrl+Space is consumed even when the handler returns false.
            if (result || (ctrl && e.keyCode == SWT.SPACE))
            {
                // Prevent Eclipse / SWT to process the shortcut at the current level, too
                // Special handling if ctrl + space to prevent activation of eclipse content assist
                e.doit = false;
            }
        }
        else
        {
            // Events that carry no character are dropped rather than sent as typed text.
            if (e.character != 0)
            {
                mKeyboardHandler.keyTyped(e.character);
            }
        }
    }

    /**
     * Called with mapKeyCode's result, so -1 (no mapping) always gives false.
     */
    private boolean isNumpadKey(int keyCode)
    {
        if (keyCode >= 0x60 && keyCode <= 0x6F)
        {
            return true;
        }
        return false;
    }

    // maps SWT key codes to DOM key codes, -1 if there is no mapping
    private int mapKeyCode(int key, boolean shouldMap)
    {
        // Only with shouldMap do lower-case letters, digits and the listed printable codes get DOM
        // codes. Keys not matched here fall through to the second switch.
        if (shouldMap)
        {
            // mapping of some characters to keycode 
            if (key >= 'a' && key <= 'z')
            {
                // For example, 'k' returns 'K' (75).
                return Character.toUpperCase(key);
            }
            // Each pair in this switch has its reverse in mapKeyCodeToSwt; for example, 39 becomes
            // 222 here, and 222 goes back to 39 there.
            switch (key)
            {
            case 39:
                return 222;
            case 44:
                return 188;
            case 45:
                return 189;
            case 46:
                return 190;
            case 47:
                return 191;
            // Digits return their own code, so they count as mapped rather than -1.
            case '0':
                return '0';
            case '1':
                return '1';
            case '2':
                return '2';
            case '3':
                return '3';
            case '4':
                return '4';
            case '5':
                return '5';
            case '6':
                return '6';
            case '7':
                return '7';
            case '8':
                return '8';
            case '9':
                return '9';
            case 59:
                return 186;
            case 61:
                return 187;
            case 91:
                return 219;
            case 92:
                return 220;
            case 93:
                return 221;
            case 96:
                return 192;
            
            default:
                break;
            }
        }
        // Runs whether or not shouldMap is set, so special keys and space are mapped even without
        // modifiers.
        switch (key)
        {
        case SWT.BS:
            return 8;
        case SWT.TAB:
            return 9;
        case SWT.CR:
        // Both Enter keys give 13, so mapKeyCodeToSwt(13) can only return SWT.CR.
        case SWT.KEYPAD_CR:
            return 13;
        case SWT.ESC:
            return 27;
        case ' ':
            return 32;
        case SWT.DEL:
            return 46;
        case SWT.ALT:
            return 18;
        case SWT.SHIFT:
            return 16;
        case SWT.CTRL:
            return 17;
                
        case SWT.ARROW_UP:
            return 38;
        case SWT.ARROW_DOWN:
            return 40;
        case SWT.ARROW_LEFT:
            return 37;
        case SWT.ARROW_RIGHT:
            return 39;
        case SWT.PAGE_UP:
            return 33;
        case SWT.PAGE_DOWN:
            return 34;
        case SWT.HOME:
            return 36;
        case SWT.END:
            return 35;
        case SWT.INSERT:
            return 45;
        case SWT.F1:
            return 112;
        case SWT.F2:
            return 113;
        case SWT.F3:
            return 114;
        case SWT.F4:
            return 115;
        case SWT.F5:
            return 116;
        case SWT.F6:
            return 117;
        case SWT.F7:
            return 118;
        case SWT.F8:
            return 119;
        case SWT.F9:
            return 120;
        case SWT.F10:
            return 121;
        case SWT.F11:
            return 122;
        case SWT.F12:
            return 123;
        case SWT.CAPS_LOCK:
            return 20;
        case SWT.NUM_LOCK:
            return 144;
        case SWT.SCROLL_LOCK:
            return 145;
        case SWT.PAUSE:
            return 19;
        case SWT.PRINT_SCREEN:
            return 44;
            
        // Numpad keys:
        case SWT.KEYPAD_MULTIPLY:
            // The keypad results cover 96 to 111 without 108, and all of them fall inside
            // isNumpadKey's range.
            return 106;
        case SWT.KEYPAD_ADD:
            return 107;
        case SWT.KEYPAD_SUBTRACT:
            return 109;
        case SWT.KEYPAD_DECIMAL:
            return 110;
        case SWT.KEYPAD_DIVIDE:
            return 111;
        case SWT.KEYPAD_0:
            return 96;
        case SWT.KEYPAD_1:
            return 97;
        case SWT.KEYPAD_2:
            return 98;
        case SWT.KEYPAD_3:
            return 99;
        case SWT.KEYPAD_4:
            return 100;
        case SWT.KEYPAD_5:
            return 101;
        case SWT.KEYPAD_6:
            return 102;
        case SWT.KEYPAD_7:
            return 103;
        case SWT.KEYPAD_8:
            return 104;
        case SWT.KEYPAD_9:
            return 105;
            
        default:
            // -1 tells callers to fall back to the raw SWT code.
            return -1;
        }
    }

    /* -------------------------------------------------------------------------
     *  static methods
     *-----------------------------------------------------------------------*/

    // maps DOM key codes back to SWT key codes, unknown codes are returned unchanged
    public static int mapKeyCodeToSwt(int key)
    {
        // Reverses mapKeyCode for the special keys and printable pairs. Letter and digit codes
        // fall to the default, so 67 comes back as 67, not the lower-case code that mapKeyCode
        // started from.
        switch (key)
        {
        case 8:
            return SWT.BS;
        case 9:
            return SWT.TAB;
        case 13:
            return SWT.CR;
        case 19:
            return SWT.PAUSE;
        case 20:
            return SWT.CAPS_LOCK;
        case 27:
            return SWT.ESC;
        case 32:
            return ' ';
        case 33:
            return SWT.PAGE_UP;
        case 34:
            return SWT.PAGE_DOWN;
        case 35:
            return SWT.END;
        case 36:
            return SWT.HOME;
        case 37:
            return SWT.ARROW_LEFT;
        case 38:
            return SWT.ARROW_UP;
        case 39:
            return SWT.ARROW_RIGHT;
        case 40:
            return SWT.ARROW_DOWN;
        case 44:
            return SWT.PRINT_SCREEN;
        case 45:
            return SWT.INSERT;
        case 46:
            return SWT.DEL;

        // Numpad keys:
        case 96:
            return SWT.KEYPAD_0;
        case 97:
            return SWT.KEYPAD_1;
        case 98:
            return SWT.KEYPAD_2;
        case 99:
            return SWT.KEYPAD_3;
        case 100:
            return SWT.KEYPAD_4;
        case 101:
            return SWT.KEYPAD_5;
        case 102:
            return SWT.KEYPAD_6;
        case 103:
            return SWT.KEYPAD_7;
        case 104:
            return SWT.KEYPAD_8;
        case 105:
            return SWT.KEYPAD_9;
        case 106:
            return SWT.KEYPAD_MULTIPLY;
        case 107:
            return SWT.KEYPAD_ADD;
        case 109:
            return SWT.KEYPAD_SUBTRACT;
        case 110:
            return SWT.KEYPAD_DECIMAL;
        case 111:
            return SWT.KEYPAD_DIVIDE;

        case 112:
            return SWT.F1;
        case 113:
            return SWT.F2;
        case 114:
            return SWT.F3;
        case 115:
            return SWT.F4;
        case 116:
            return SWT.F5;
        case 117:
            return SWT.F6;
        case 118:
            return SWT.F7;
        case 119:
            return SWT.F8;
        case 120:
            return SWT.F9;
        case 121:
            return SWT.F10;
        case 122:
            return SWT.F11;
        case 123:
            return SWT.F12;
        case 144:
            return SWT.NUM_LOCK;
        case 145:
            return SWT.SCROLL_LOCK;
            
        // Reverse of the printable-code pairs in mapKeyCode's shortcut switch.
        case 186:
            return 59;
        case 187:
            return 61;
        case 188:
            return 44;
        case 189:
            return 45;
        case 190:
            return 46;
        case 191:
            return 47;
        case 192:
            return 96;
        case 219:
            return 91;
        case 220:
            return 92;
        case 221:
            return 93;
        case 222:
            return 39;
            
        default:
            // Codes not listed here, including SWT codes passed by mistake, are returned as they
            // are.
            return key;
        }
    }
}
