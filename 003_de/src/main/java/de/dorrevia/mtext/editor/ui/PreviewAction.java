/*
 * Defines a fixed set of preview commands as shared constants, each built from a unique integer
 * ident and a string name, and offers lookups that turn a name or a ProcedureAction back into one
 * of those constants. Identity is by ident: equals and hashCode both read getIdent(), so any two
 * PreviewAction objects with the same ident behave as one key. At class load the constants are
 * created first, then gathered into ACTIONS, then indexed by name in ACTION_BY_NAME. Callers
 * resolve commands through fromName or fromProcedureAction and get null when nothing matches.
 */
package de.dorrevia.mtext.editor.ui;

import java.util.HashMap;

public class PreviewAction extends AbstractUIAction {
  private static final long serialVersionUID = 8066040383171676591L;

  /**
   * Private, so the only instances are the static constants below; other code compares against
   * those constants or obtains them through the lookup methods.
   */
  private PreviewAction(int ident, String name) {
    super(ident, name, false);
  }

  /**
   * Idents run from 1 to 48 with no gaps or repeats, and ACTIONS lists the constants in that same
   * order; a new action needs a fresh ident, a name not yet used, and an entry in ACTIONS, or
   * fromName will not find it.
   */
  final static int FIRST_PAGE_ID = 1;
  /**
   * Name strings double as lookup keys: fromName matches them exactly, case included, and the same
   * strings appear as action keys in PreviewComponentResource.install.
   */
  final static String FIRST_PAGE_NAME = "FirstPage";
  public final static PreviewAction FIRST_PAGE = new PreviewAction(FIRST_PAGE_ID, FIRST_PAGE_NAME);

  final static int NEXT_PAGE_ID = 2;
  final static String NEXT_PAGE_NAME = "NextPage";
  public final static PreviewAction NEXT_PAGE = new PreviewAction(NEXT_PAGE_ID, NEXT_PAGE_NAME);

  final static int PREV_PAGE_ID = 3;
  final static String PREV_PAGE_NAME = "PrevPage";
  public final static PreviewAction PREV_PAGE = new PreviewAction(PREV_PAGE_ID, PREV_PAGE_NAME);

  final static int LAST_PAGE_ID = 4;
  final static String LAST_PAGE_NAME = "LastPage";
  public final static PreviewAction LAST_PAGE = new PreviewAction(LAST_PAGE_ID, LAST_PAGE_NAME);

  final static int GOTO_PAGE_ID = 5;
  final static String GOTO_PAGE_NAME = "GoToPage";
  public final static PreviewAction GOTO_PAGE = new PreviewAction(GOTO_PAGE_ID, GOTO_PAGE_NAME);

  final static int EXIT_ID = 6;
  final static String EXIT_NAME = "Exit";
  public final static PreviewAction EXIT = new PreviewAction(EXIT_ID, EXIT_NAME);

  final static int CLOSE_ID = 7;
  final static String CLOSE_NAME = "Close";
  public final static PreviewAction CLOSE = new PreviewAction(CLOSE_ID, CLOSE_NAME);

  final static int HELP_ID = 8;
  /**
   * The key here is the string "HelpWindow", not the field name HELP; fromName and the resource
   * entries both use the string.
   */
  final static String HELP_NAME = "HelpWindow";
  public final static PreviewAction HELP = new PreviewAction(HELP_ID, HELP_NAME);

  final static int ABOUT_ID = 9;
  final static String ABOUT_NAME = "About";
  public final static PreviewAction ABOUT = new PreviewAction(ABOUT_ID, ABOUT_NAME);

  final static int ZOOM_SET_ID = 10;
  final static String ZOOM_SET_NAME = "ZoomSet";
  public final static PreviewAction ZOOM_SET = new PreviewAction(ZOOM_SET_ID, ZOOM_SET_NAME);

  final static int ZOOM_IN_ID = 11;
  final static String ZOOM_IN_NAME = "ZoomIn";
  public final static PreviewAction ZOOM_IN = new PreviewAction(ZOOM_IN_ID, ZOOM_IN_NAME);

  final static int ZOOM_OUT_ID = 12;
  final static String ZOOM_OUT_NAME = "ZoomOut";
  public final static PreviewAction ZOOM_OUT = new PreviewAction(ZOOM_OUT_ID, ZOOM_OUT_NAME);

  final static int ZOOM100_ID = 13;
  final static String ZOOM100_NAME = "Zoom100";
  public final static PreviewAction ZOOM100 = new PreviewAction(ZOOM100_ID, ZOOM100_NAME);

  final static int ZOOM_PAGE_WIDTH_ID = 14;
  final static String ZOOM_PAGE_WIDTH_NAME = "ZoomPageWidth";
  public final static PreviewAction ZOOM_PAGE_WIDTH = new PreviewAction(ZOOM_PAGE_WIDTH_ID, ZOOM_PAGE_WIDTH_NAME);

  final static int ZOOM_PAGE_HEIGHT_ID = 15;
  final static String ZOOM_PAGE_HEIGHT_NAME = "ZoomPageHeight";
  public final static PreviewAction ZOOM_PAGE_HEIGHT = new PreviewAction(ZOOM_PAGE_HEIGHT_ID, ZOOM_PAGE_HEIGHT_NAME);

  final static int SAVE_OPTIONS_ID = 16;
  final static String SAVE_OPTIONS_NAME = "SaveOptions";
  public final static PreviewAction SAVE_OPTIONS = new PreviewAction(SAVE_OPTIONS_ID, SAVE_OPTIONS_NAME);

  final static int PRINT_ID = 17;
  final static String PRINT_NAME = "Print";
  public final static PreviewAction PRINT = new PreviewAction(PRINT_ID, PRINT_NAME);

  final static int PRINT_DIALOG_ID = 18;
  final static String PRINT_DIALOG_NAME = "PrintDialog";
  public final static PreviewAction PRINT_DIALOG = new PreviewAction(PRINT_DIALOG_ID, PRINT_DIALOG_NAME);

  final static int PRINT_REMOTE_ID = 19;
  final static String PRINT_REMOTE_NAME = "PrintRemote";
  public final static PreviewAction PRINT_REMOTE = new PreviewAction(PRINT_REMOTE_ID, PRINT_REMOTE_NAME);

  final static int PRINT_LOCAL_OMS_ID = 20;
  final static String PRINT_LOCAL_OMS_NAME = "PrintLocalOnServer";
  public final static PreviewAction PRINT_LOCAL_OMS =
      new PreviewAction(PRINT_LOCAL_OMS_ID, PRINT_LOCAL_OMS_NAME);

  final static int CONFIGURATION_DIALOG_ID = 21;
  final static String CONFIGURATION_DIALOG_NAME = "ConfigurationDialog";
  public final static PreviewAction CONFIGURATION_DIALOG =
      new PreviewAction(CONFIGURATION_DIALOG_ID, CONFIGURATION_DIALOG_NAME);

  final static int SEARCH_DIALOG_ID = 22;
  final static String SEARCH_DIALOG_NAME = "SearchDialog";
  public final static PreviewAction SEARCH_DIALOG = new PreviewAction(SEARCH_DIALOG_ID, SEARCH_DIALOG_NAME);

  final static int TOGGLE_DOUBLE_PAGE_ID = 23;
  final static String TOGGLE_DOUBLE_PAGE_NAME = "ToggleDoublePage";
  public final static PreviewAction TOGGLE_DOUBLE_PAGE =
      new PreviewAction(TOGGLE_DOUBLE_PAGE_ID, TOGGLE_DOUBLE_PAGE_NAME);

  final static int SHOW_DOCUMENT_LIST_ID = 24;
  final static String SHOW_DOCUMENT_LIST_NAME = "ShowDocumentList";
  public final static PreviewAction SHOW_DOCUMENT_LIST =
      new PreviewAction(SHOW_DOCUMENT_LIST_ID, SHOW_DOCUMENT_LIST_NAME);

  final static int SEARCH_STRING_ID = 25;
  final static String SEARCH_STRING_NAME = "SearchString";
  public final static PreviewAction SEARCH_STRING =
      new PreviewAction(SEARCH_STRING_ID, SEARCH_STRING_NAME);

  final static int SEARCH_AGAIN_ID = 26;
  final static String SEARCH_AGAIN_NAME = "SearchAgain";
  public final static PreviewAction SEARCH_AGAIN =
      new PreviewAction(SEARCH_AGAIN_ID, SEARCH_AGAIN_NAME);

  final static int CUA_INFO_DIALOG_ID = 27;
  final static String CUA_INFO_DIALOG_NAME = "CuaInfoDialog";
  public final static PreviewAction CUA_INFO_DIALOG =
      new PreviewAction(CUA_INFO_DIALOG_ID, CUA_INFO_DIALOG_NAME);

  final static int SCROLL_DOWN_ID = 28;
  final static String SCROLL_DOWN_NAME = "ScrollDown";
  public final static PreviewAction SCROLL_DOWN = new PreviewAction(SCROLL_DOWN_ID, SCROLL_DOWN_NAME);

  final static int SCROLL_PAGE_DOWN_ID = 29;
  final static String SCROLL_PAGE_DOWN_NAME = "ScrollPageDown";
  public final static PreviewAction SCROLL_PAGE_DOWN =
      new PreviewAction(SCROLL_PAGE_DOWN_ID, SCROLL_PAGE_DOWN_NAME);

  final static int SCROLL_UP_ID = 30;
  final static String SCROLL_UP_NAME = "ScrollUp";
  public final static PreviewAction SCROLL_UP = new PreviewAction(SCROLL_UP_ID, SCROLL_UP_NAME);

  final static int SCROLL_PAGE_UP_ID = 31;
  final static String SCROLL_PAGE_UP_NAME = "ScrollPageUp";
  public final static PreviewAction SCROLL_PAGE_UP = new PreviewAction(SCROLL_PAGE_UP_ID, SCROLL_PAGE_UP_NAME);

  final static int SCROLL_LEFT_ID = 32;
  final static String SCROLL_LEFT_NAME = "ScrollLeft";
  public final static PreviewAction SCROLL_LEFT = new PreviewAction(SCROLL_LEFT_ID, SCROLL_LEFT_NAME);

  final static int SCROLL_RIGHT_ID = 33;
  final static String SCROLL_RIGHT_NAME = "ScrollRight";
  public final static PreviewAction SCROLL_RIGHT = new PreviewAction(SCROLL_RIGHT_ID, SCROLL_RIGHT_NAME);

  final static int SCROLL_TOP_ID = 34;
  final static String SCROLL_TOP_NAME = "ScrollTop";
  public final static PreviewAction SCROLL_TOP = new PreviewAction(SCROLL_TOP_ID, SCROLL_TOP_NAME);

  final static int SCROLL_BOTTOM_ID = 35;
  final static String SCROLL_BOTTOM_NAME = "ScrollBottom";
  public final static PreviewAction SCROLL_BOTTOM =
      new PreviewAction(SCROLL_BOTTOM_ID, SCROLL_BOTTOM_NAME);

  final static int ACTIVE_HELP_ID = 36;
  final static String ACTIVE_HELP_NAME = "ActiveHelp";
  public final static PreviewAction ACTIVE_HELP = new PreviewAction(ACTIVE_HELP_ID, ACTIVE_HELP_NAME);

  final static int TOGGLE_RULERS_ID = 37;
  final static String TOGGLE_RULERS_NAME = "ToggleRulers";
  public final static PreviewAction TOGGLE_RULERS =
      new PreviewAction(TOGGLE_RULERS_ID, TOGGLE_RULERS_NAME);

  final static int SHOW_RULERS_ID = 38;
  final static String SHOW_RULERS_NAME = "ShowRulers";
  public final static PreviewAction SHOW_RULERS =
      new PreviewAction(SHOW_RULERS_ID, SHOW_RULERS_NAME);

  final static int TOGGLE_RULER_UNIT_ID = 39;
  final static String TOGGLE_RULER_UNIT_NAME = "ToggleRulerUnit";
  public final static PreviewAction TOGGLE_RULER_UNIT =
      new PreviewAction(TOGGLE_RULER_UNIT_ID, TOGGLE_RULER_UNIT_NAME);

  final static int SET_RULER_UNIT_ID = 40;
  final static String SET_RULER_UNIT_NAME = "SetRulerUnit";
  public final static PreviewAction SET_RULER_UNIT =
      new PreviewAction(SET_RULER_UNIT_ID, SET_RULER_UNIT_NAME);

  final static int EXECPROC_ID = 41;
  final static String EXECPROC_NAME = "ExecuteProcedure";
  public final static PreviewAction EXECPROC = new PreviewAction(EXECPROC_ID, EXECPROC_NAME);

  final static int EXECPROCDLG_ID = 42;
  final static String EXECPROCDLG_NAME = "ExecuteProcedureDlg";
  public final static PreviewAction EXECPROCDLG = new PreviewAction(EXECPROCDLG_ID, EXECPROCDLG_NAME);

  final static int EXECCOMMAND_ID = 43;
  final static String EXECCOMMAND_NAME = "ExecuteCommand";
  public final static PreviewAction EXECCOMMAND = new PreviewAction(EXECCOMMAND_ID, EXECCOMMAND_NAME);

  final static int FOCUS_MENU_ID = 44;
  final static String FOCUS_MENU_NAME = "FocusMenu";
  public final static PreviewAction FOCUS_MENU = new PreviewAction(FOCUS_MENU_ID, FOCUS_MENU_NAME);

  final static int EXPORT_ID = 45;
  final static String EXPORT_NAME = "Export";
  public final static PreviewAction EXPORT = new PreviewAction(EXPORT_ID, EXPORT_NAME);

  final static int PREVIOUS_DOCUMENT_ID = 46;
  final static String PREVIOUS_DOCUMENT_NAME = "PreviousDocument";
  public final static PreviewAction PREVIOUS_DOCUMENT =
      new PreviewAction(PREVIOUS_DOCUMENT_ID, PREVIOUS_DOCUMENT_NAME);

  final static int NEXT_DOCUMENT_ID = 47;
  final static String NEXT_DOCUMENT_NAME = "NextDocument";
  public final static PreviewAction NEXT_DOCUMENT =
      new PreviewAction(NEXT_DOCUMENT_ID, NEXT_DOCUMENT_NAME);

  final static int OPEN_POPUP_MENU_ID = 48;
  final static String OPEN_POPUP_MENU_NAME = "OpenPopupMenu";
  public final static PreviewAction OPEN_POPUP_MENU =
      new PreviewAction(OPEN_POPUP_MENU_ID, OPEN_POPUP_MENU_NAME);

  /**
   * Prefixes the class name to getName(), so an action whose getName() returns "ZoomIn" prints as
   * "PreviewAction.ZoomIn".
   */
  @Override
  public String toString() {
    return "PreviewAction." + getName();
  }

  /**
   * Derived only from the ident, matching equals, so equal actions always hash alike; ident 5
   * hashes to 155 and ident 48 to 1488, far from int overflow.
   */
  @Override
  public int hashCode() {
    return getIdent() * 31;
  }

  /**
   * Null and any other type give false, since instanceof is false for both; the name is not
   * compared, so two actions with the same ident but different names count as equal.
   */
  @Override
  public boolean equals(Object o) {
    if (o instanceof PreviewAction) {
      if (((PreviewAction)o).getIdent() == getIdent()) return true;
      return false;
    }
    else {
      return false;
    }
  }

  /**
   * Must stay below all constant declarations: static fields initialize in textual order, so
   * placing this array earlier would fill it with nulls and the static block would throw on
   * getName(). ACTION_BY_NAME is filled from it once at class load, so later changes to the
   * array's elements do not reach name lookups.
   */
  static PreviewAction[] ACTIONS =
    {PreviewAction.FIRST_PAGE, PreviewAction.NEXT_PAGE, PreviewAction.PREV_PAGE,
     PreviewAction.LAST_PAGE, PreviewAction.GOTO_PAGE, PreviewAction.EXIT,
     PreviewAction.CLOSE, PreviewAction.HELP, PreviewAction.ABOUT,
     PreviewAction.ZOOM_SET, PreviewAction.ZOOM_IN, PreviewAction.ZOOM_OUT,
     PreviewAction.ZOOM100, PreviewAction.ZOOM_PAGE_WIDTH,
     PreviewAction.ZOOM_PAGE_HEIGHT, PreviewAction.SAVE_OPTIONS,
     PreviewAction.PRINT, PreviewAction.PRINT_DIALOG,
     PreviewAction.PRINT_REMOTE, PreviewAction.PRINT_LOCAL_OMS,
     PreviewAction.CONFIGURATION_DIALOG, PreviewAction.SEARCH_DIALOG,
     PreviewAction.TOGGLE_DOUBLE_PAGE, PreviewAction.SHOW_DOCUMENT_LIST,
     PreviewAction.SEARCH_STRING, PreviewAction.SEARCH_AGAIN,
     PreviewAction.CUA_INFO_DIALOG, PreviewAction.SCROLL_DOWN,
     PreviewAction.SCROLL_PAGE_DOWN, PreviewAction.SCROLL_UP,
     PreviewAction.SCROLL_PAGE_UP, PreviewAction.SCROLL_LEFT,
     PreviewAction.SCROLL_RIGHT, PreviewAction.SCROLL_TOP,
     PreviewAction.SCROLL_BOTTOM, PreviewAction.ACTIVE_HELP,
     PreviewAction.TOGGLE_RULERS, PreviewAction.SHOW_RULERS,
     PreviewAction.TOGGLE_RULER_UNIT, PreviewAction.SET_RULER_UNIT,
     PreviewAction.EXECPROC, PreviewAction.EXECPROCDLG,
     PreviewAction.EXECCOMMAND, PreviewAction.FOCUS_MENU,
     PreviewAction.EXPORT, PreviewAction.PREVIOUS_DOCUMENT,
     PreviewAction.NEXT_DOCUMENT, PreviewAction.OPEN_POPUP_MENU};

  /**
   * Raw HashMap from name string to PreviewAction, filled once in the static block below and only
   * read afterwards by fromName, which casts each value back.
   */
  private final static HashMap ACTION_BY_NAME = new HashMap();

  static {
    // If two entries ever shared a name, put would keep the later one and the earlier action would
    // become unreachable by name.
    for (int i = 0; i < ACTIONS.length; ++i) {
      ACTION_BY_NAME.put(ACTIONS[i].getName(), ACTIONS[i]);
    }
  }

  /**
   * Exact, case-sensitive match: "NextPage" yields NEXT_PAGE, while "nextpage" or any name not
   * registered yields null, so callers must check the result.
   */
  public static PreviewAction fromName(String name) {
    return (PreviewAction)ACTION_BY_NAME.get(name);
  }

  /**
   * Translates by the ProcedureAction's ident, which is a numbering separate from this class's
   * idents: ProcedureAction ident 7 gives EXIT (ident 6 here) and 11 gives PRINT (ident 17 here).
   * Only the fifteen listed idents map; any other, e.g. 2 or 13, returns null. A null procAction
   * throws NullPointerException at getIdent().
   */
  static PreviewAction fromProcedureAction(ProcedureAction procAction) {
    switch (procAction.getIdent()) {
      case 1:
        return PreviewAction.HELP;
      case 7:
        return PreviewAction.EXIT;
      case 9:
        return PreviewAction.CLOSE;
      case 10:
        return PreviewAction.ABOUT;
      case 11:
        return PreviewAction.PRINT;
      case 12:
        return PreviewAction.PRINT_DIALOG;
      case 14:
        return PreviewAction.PRINT_REMOTE;
      case 17:
        return PreviewAction.SHOW_DOCUMENT_LIST;
      case 18:
        return PreviewAction.ACTIVE_HELP;
      case 19:
        return PreviewAction.EXECPROC;
      case 20:
        return PreviewAction.EXECPROCDLG;
      case 21:
        return PreviewAction.EXECCOMMAND;
      case 23:
        return PreviewAction.SEARCH_STRING;
      case 25:
        return PreviewAction.EXPORT;
      case 26:
        return PreviewAction.CUA_INFO_DIALOG;
      default:
        return null;
    }
  }
}
