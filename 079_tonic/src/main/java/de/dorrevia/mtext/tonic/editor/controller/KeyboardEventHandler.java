package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.module.ActionCode;
import de.dorrevia.mtext.tonic.module.Shortcut;
import de.dorrevia.mtext.tonic.ui.common.ActionModification;
import de.dorrevia.mtext.tonic.ui.common.UIModification;
import de.dorrevia.mtext.tonic.view.BoxView;
import de.dorrevia.mtext.tonic.view.ContentView;
import de.dorrevia.mtext.tonic.view.ImageView;
import de.dorrevia.mtext.tonic.view.LineView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.ViewPropertiesHandler;
import de.dorrevia.mtext.tonic.view.ViewTreePosition;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The keyboard event handler of a {@link Controller}. Key codes are DOM key codes.
 */
public class KeyboardEventHandler extends AbstractHandler {

    private static final int KEY_BACKSPACE = 8, KEY_TAB = 9, KEY_ENTER = 13, KEY_SPACE = 32, KEY_END = 35,
            KEY_HOME = 36, KEY_LEFT = 37, KEY_UP = 38, KEY_RIGHT = 39, KEY_DOWN = 40, KEY_DELETE = 46,
            KEY_CONTEXT_MENU = 93;

    /**
     * The actions of the UI's shortcuts, by shortcut.
     */
    private final Map<Shortcut, ShortcutAction> mShortcuts = new HashMap<>();

    /**
     * Shortcuts left to the host, e.g. because it binds the key to a command of its own.
     */
    private final Set<Shortcut> mIgnoredShortcuts = new HashSet<>();

    /**
     * Tells whether the position before a key action could be edited.
     */
    private final ViewEditStateHandler mEditStateHandler;

    /**
     * Creates a new KeyboardEventHandler
     *
     * @param controller
     *            the controller which owns this handler
     */
    KeyboardEventHandler(Controller controller) {
        super(controller);
        mEditStateHandler = new ModificationRightsViewEditStateHandler(controller);
    }

    /**
     * Performs the handling of a key press which is a shortcut or a key without a character.
     *
     * @return true if the key was handled and should not be processed further
     */
    public boolean keyDown(boolean ctrl, boolean alt, boolean shift, int keyCode) {
        Shortcut shortcut = new Shortcut(ctrl, alt, shift, keyCode);
        if (mIgnoredShortcuts.contains(shortcut)) {
            return false;
        }
        Controller controller = getController();
        ViewTreePosition prevPosition = controller.getCaret().getViewPosition();
        boolean prevEditable = isEditable(prevPosition);

        ShortcutAction action = mShortcuts.get(shortcut);
        if (action != null) {
            controller.safePerformAction(action.mCode, action.mParameter);
            controller.onShortcutActionPerformed(action.mCode, action.mParameter, prevPosition, prevEditable);
            return true;
        }
        // Keys act at the caret only, and a hidden caret means the editor content does not take input.
        if (controller.getDocument() == null || controller.isCaretHidden()) {
            return false;
        }
        if (handleKey(ctrl, alt, shift, keyCode)) {
            controller.onSingleKeyActionPerformed(keyCode, prevPosition, prevEditable);
            return true;
        }
        return false;
    }

    /**
     * Performs the handling of a key release. Key actions run on the press, so nothing is left to do.
     */
    public void keyUp(boolean ctrl, boolean alt, boolean shift, int keyCode) {
    }

    /**
     * Inserts a typed character at the caret.
     */
    public void keyTyped(char character) {
        Controller controller = getController();
        if (controller.getDocument() != null && !controller.isCaretHidden()) {
            controller.getCaret().resetInitialOffset();
            controller.safePerformAction(ActionCode.INSERT_CHARACTER, String.valueOf(character));
        }
    }

    /**
     * Deletes the selection, or the character before (backspace) or after the caret.
     */
    public void handleDeletionKey(boolean backspace) {
        Controller controller = getController();
        controller.getCaret().resetInitialOffset();
        ActionCode code = controller.getTextSelectionHandler().isSelected() ? ActionCode.DELETE_SELECTION
                : ActionCode.DELETE;
        controller.safePerformAction(code, Boolean.valueOf(backspace));
    }

    /**
     * Leaves the given key combination to the host: it is neither a shortcut nor a key action any more.
     */
    public void addIgnoredShortcut(boolean ctrl, boolean alt, boolean shift, int keyCode) {
        mIgnoredShortcuts.add(new Shortcut(ctrl, alt, shift, keyCode));
    }

    /**
     * Binds the action with the given parameter to the shortcut. A shortcut the action had before is dropped, and a
     * null shortcut only drops it.
     */
    void addShortcut(ActionCode code, Object parameter, Shortcut shortcut) {
        Iterator<ShortcutAction> actions = mShortcuts.values().iterator();
        while (actions.hasNext()) {
            ShortcutAction action = actions.next();
            if (action.mCode == code && Objects.equals(action.mParameter, parameter)) {
                actions.remove();
            }
        }
        if (shortcut != null) {
            mShortcuts.put(shortcut, new ShortcutAction(code, parameter));
        }
    }

    /**
     * Applies the shortcuts that the modification of the UI resolved.
     */
    void updateShortcuts(UIModification modification) {
        for (ActionModification actionModification : modification.getActionModifications()) {
            Shortcut shortcut = actionModification.getResolvedShortcut();
            if (shortcut != null && actionModification.getActionCode() instanceof ActionCode) {
                addShortcut((ActionCode) actionModification.getActionCode(), actionModification.getParameter(),
                        shortcut);
            }
        }
    }

    private boolean isEditable(ViewTreePosition position) {
        Controller controller = getController();
        if (position == null || controller.getDocumentView() == null) {
            return false;
        }
        return mEditStateHandler.isEditable(position.resolve(controller.getDocumentView()));
    }

    private boolean handleKey(boolean ctrl, boolean alt, boolean shift, int keyCode) {
        Controller controller = getController();
        if (alt) {
            return false;
        }
        // Vertical moves keep the horizontal offset the caret started from, all other keys start anew.
        if (keyCode != KEY_UP && keyCode != KEY_DOWN) {
            controller.getCaret().resetInitialOffset();
        }
        switch (keyCode) {
        case KEY_LEFT:
        case KEY_RIGHT:
            boolean next = keyCode == KEY_RIGHT;
            if (shift) {
                controller.safePerformAction(ctrl ? ActionCode.SELECT_NEXT_WORD : ActionCode.SELECT_NEXT_CHAR, next);
            } else {
                controller.getTextSelectionHandler().clearTextSelection();
                if (ctrl) {
                    controller.safePerformAction(ActionCode.GO_TO_NEXT_WORD, next);
                } else {
                    controller.goToNextChar(next);
                }
            }
            return true;
        case KEY_UP:
        case KEY_DOWN:
            boolean down = keyCode == KEY_DOWN;
            if (shift) {
                controller.safePerformAction(ctrl ? ActionCode.SELECT_NEXT_PARAGRAPH : ActionCode.SELECT_NEXT_LINE, down);
            } else {
                controller.getTextSelectionHandler().clearTextSelection();
                if (ctrl) {
                    controller.safePerformAction(ActionCode.GO_TO_NEXT_PARAGRAPH, down);
                } else {
                    goToNextLine(down);
                }
            }
            return true;
        case KEY_HOME:
        case KEY_END:
            boolean end = keyCode == KEY_END;
            if (ctrl) {
                controller.safePerformAction(shift ? (end ? ActionCode.SELECT_REST_OF_DOCUMENT
                        : ActionCode.SELECT_BEGIN_OF_DOCUMENT) : (end ? ActionCode.GO_TO_DOCUMENT_END
                        : ActionCode.GO_TO_DOCUMENT_START), null);
            } else if (shift) {
                controller.safePerformAction(end ? ActionCode.SELECT_REST_OF_LINE : ActionCode.SELECT_BEGIN_OF_LINE,
                        null);
            } else {
                controller.getTextSelectionHandler().clearTextSelection();
                goToLineStartEnd(end);
            }
            return true;
        case KEY_BACKSPACE:
        case KEY_DELETE:
            boolean backspace = keyCode == KEY_BACKSPACE;
            if (ctrl && !controller.getTextSelectionHandler().isSelected()) {
                controller.safePerformAction(ActionCode.DELETE_NEXT_WORD, !backspace);
            } else {
                handleDeletionKey(backspace);
            }
            return true;
        case KEY_ENTER:
            if (ctrl) {
                return false;
            }
            // Shift+Enter breaks the line within the paragraph, Enter splits the paragraph.
            if (shift) {
                controller.safePerformAction(ActionCode.INSERT_CHARACTER, "\n");
            } else {
                controller.safePerformAction(ActionCode.SPLIT_PARAGRAPH, null);
            }
            return true;
        case KEY_TAB:
            if (ctrl) {
                return false;
            }
            // In a table Tab moves between the cells, elsewhere it is typed.
            if (ViewFinder.getParentCellView(controller.getCurrentView()) != null) {
                controller.getTextSelectionHandler().clearTextSelection();
                controller.goToNextCell(!shift);
            } else {
                controller.safePerformAction(ActionCode.INSERT_CHARACTER, "\t");
            }
            return true;
        case KEY_SPACE:
            if (ctrl) {
                return false;
            }
            controller.safePerformAction(ActionCode.INSERT_CHARACTER, " ");
            return true;
        case KEY_CONTEXT_MENU:
            controller.handleContextMenu(controller.getCurrentView(), 0, 0, null);
            return true;
        default:
            return false;
        }
    }

    /**
     * Moves the caret to the line above or below, as near as possible to the horizontal offset the vertical moves
     * started from.
     */
    private void goToNextLine(boolean down) {
        Controller controller = getController();
        ContentView current = controller.getCurrentView();
        if (current == null) {
            return;
        }
        int offsetPT = controller.evaluateInitialCaretOffset();
        ParentedView nextLine = ViewFinder.findNextLineElement(current,
                down ? ViewFinder.Direction.DOWN : ViewFinder.Direction.UP, false, offsetPT);
        ContentView view;
        if (nextLine instanceof ImageView) {
            controller.handleImagePosition((ImageView) nextLine, true);
            return;
        } else if (nextLine instanceof BoxView) {
            view = ViewFinder.findContentView((BoxView) nextLine,
                    offsetPT - ViewPropertiesHandler.getAbsoluteLeft(nextLine), 0, true);
        } else if (nextLine instanceof ContentView) {
            view = (ContentView) nextLine;
        } else {
            return;
        }
        if (view != null) {
            CaretPosition position;
            if (view.isHyphenView()) {
                position = controller.calculateCaretPosition(view, 0);
            } else {
                int viewOffsetPT = ViewPropertiesHandler.getAbsoluteLeft(view);
                position = controller.calculateCaretPosition(view, offsetPT > viewOffsetPT ? offsetPT - viewOffsetPT : 0);
            }
            if (position != null) {
                controller.setCaretPosition(position, true);
            }
        }
    }

    /**
     * Moves the caret to the start or the end of its line.
     */
    private void goToLineStartEnd(boolean end) {
        Controller controller = getController();
        LineView line = controller.getCurrentLine();
        if (line == null) {
            return;
        }
        ContentView view = end ? controller.getLineEnd(line) : controller.getLineStart(line);
        if (view != null) {
            // In a right-to-left view the start lies at the far side, and hyphen views end at offset 0.
            int offsetPT;
            if (end) {
                offsetPT = !view.isHyphenView() && !view.isRtl() ? Integer.MAX_VALUE : 0;
            } else {
                offsetPT = view.isRtl() ? Integer.MAX_VALUE : 0;
            }
            CaretPosition position = controller.calculateCaretPosition(view, offsetPT);
            if (position != null) {
                controller.setCaretPosition(position, true);
            }
        }
    }

    /**
     * An action bound to a shortcut.
     */
    private static final class ShortcutAction {
        private final ActionCode mCode;
        private final Object mParameter;

        ShortcutAction(ActionCode code, Object parameter) {
            mCode = code;
            mParameter = parameter;
        }
    }
}
