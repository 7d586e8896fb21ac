/*
 * Supplies the preview window's default resource entries: install lets the superclass register its
 * own entries, then adds one action entry per preview command and plain message entries keyed by
 * the string constants declared here. Each action entry carries a key, two display strings, an
 * image file name and, for some, a further string. The action keys are the same strings as the
 * NAME constants of PreviewAction, such as "FirstPage" or "PrintLocalOnServer", which ties a
 * command to its text and image. The message templates carry numbered placeholders {0}, {1} and
 * {2}.
 */
package de.dorrevia.mtext.editor.ui;

import java.util.List;

public class PreviewComponentResource extends AbstractWindowResource {
  final static String RESOURCE_DIR = "resource/";

  /* Labels, titles and names of menus */
  final static String MENU_FILE_LABEL = "MENU_FILE_LABEL";
  final static String MENU_EDIT_LABEL = "MENU_EDIT_LABEL";
  final static String MENU_VIEW_LABEL = "MENU_VIEW_LABEL";
  final static String MENU_WINDOW_LABEL = "MENU_WINDOW_LABEL";
  final static String MENU_HELP_LABEL = "MENU_HELP_LABEL";

  /* Format string for items in the window menu. It has the argument:
   * document file name.
   */
  final static String MENU_WINDOW_FORMAT = "MENU_WINDOW_FORMAT";

  /* Format title string of a window. It has the arguments:
   * document file name, page count, total page count.
   */
  final static String WINDOW_TITLE = "WINDOW_TITLE";

  final static String MESSAGE_SEARCH_NOT_FOUND = "MESSAGE_SEARCH_NOT_FOUND";

  /**
   * As with every key here, the string value equals the field name, and install below registers an
   * English default for it.
   */
  final static String TOOLBAR_NAVIGATOR_LABEL = "TOOLBAR_NAVIGATOR_LABEL";
  final static String TOOLBAR_PRINT_LABEL = "TOOLBAR_PRINT_LABEL";
  final static String TOOLBAR_ZOOM_LABEL = "TOOLBAR_ZOOM_LABEL";
  final static String TOOLBAR_EXIT_LABEL = "TOOLBAR_EXIT_LABEL";

  final static String GOTO_FIELD_HINT = "GOTO_FIELD_HINT";

  /**
   * MESSAGE_EXPORT_SUCCESS uses two placeholders, {0} and {1}, while the print message and the
   * file errors below use one and MESSAGE_EXPORT_ERRORS uses none, so the argument count differs
   * by key.
   */
  final static String MESSAGE_PRINT_SUCCESS = "MESSAGE_PRINT_SUCCESS";
  final static String MESSAGE_EXPORT_SUCCESS = "MESSAGE_EXPORT_SUCCESS";
  final static String MESSAGE_EXPORT_ERRORS = "MESSAGE_EXPORT_ERRORS";

  final static String ERROR_WRITE_FILE_ENCODING_NOT_FOUND =
      "ERROR_WRITE_FILE_ENCODING_NOT_FOUND";
  final static String ERROR_FILE_SAVE = "ERROR_FILE_SAVE";
  final static String ERROR_WRITE_FILE = "ERROR_WRITE_FILE";


  /**
   * super.install runs first, so the base class's entries are registered before any of the preview
   * entries below.
   */
  @Override
  void install(List contents) {
    super.install(contents);
    // Each call passes the key, two display strings and an image file name; images can be shared,
    // e.g. Print and PrintDialog both use print.gif, and PrintRemote and PrintLocalOnServer both
    // use printremote.gif.
    addAction(contents, "FirstPage", "&First page", "First page", "firstpage.gif");
    addAction(contents, "PrevPage", "&Previous page", "Previous page", "prevpage.gif");
    addAction(contents, "NextPage", "&Next page", "Next page", "nextpage.gif");
    addAction(contents, "LastPage", "&Last page", "Last page", "lastpage.gif");

    addAction(contents, "Zoom100", "Zoo&m 100%", "Zoom to 100%", "zoom100.gif");
    addAction(contents, "ZoomIn", "Zoom &in", "Zoom in", "zoomin.gif");
    addAction(contents, "ZoomOut", "Zoom &out", "Zoom out", "zoomout.gif");
    addAction(contents, "ZoomPageWidth", "Zoom to page &width",
              "Zoom to page width", "zoomwidth.gif");
    addAction(contents, "ZoomPageHeight", "Zoom to page &height",
              "Zoom to page height", "zoomheight.gif");

    addAction(contents, "Exit", "E&xit", "Exit program", "exit.gif");
    addAction(contents, "Close", "&Close", "Close preview window", "close.gif");
    addAction(contents, "About", "&About", "Show information about the program", "");

    // Only Print's second string holds a {0} placeholder; PrintDialog's text is fixed.
    addAction(contents, "Print", "&Print", "Print document {0}", "print.gif");
    addAction(contents, "PrintDialog", "&Print...", "Print document", "print.gif");

    addAction(contents, "PrintRemote", "Print on central printer", "Print on central printer", "printremote.gif");
    // HelpWindow and ConfigurationDialog use the six-argument addAction with "F1" and "control
    // shift O", while PreviousDocument and NextDocument pass an empty sixth string.
    addAction(contents, "HelpWindow", "&Contents", "Show help contents", "about.gif", "F1");
    addAction(contents, "SearchDialog", "&Search...", "Search", "search.gif");
    addAction(contents, "SearchAgain", "Search &again", "Search again", "");
    addAction(contents, "ToggleDoublePage", "&Two pages", "Two pages", "doublepage.gif");
    addAction(contents, "CuaInfoDialog", "CUA &Info...", "Show CUA info", "");
    addAction(contents, "ToggleRulers", "&Rulers", "Show rulers", "ruler.gif");
    addAction(contents, "ToggleRulerUnit", "&Use inch in rulers", "Use inch in rulers", "");

    addAction(contents, "ConfigurationDialog", "Opt&ions...", "Configuration options",
              "options.gif", "control shift O");
    addAction(contents, "Export", "&Export...", "Export the document", null);
    addAction(contents, "PrintLocalOnServer", "Local print via OMS...", "Local print via OMS",
              "printremote.gif");
    addAction(contents, "PreviousDocument", "Open Previous Document",
              "Open Previous Document", "prev_document.gif", "");
    addAction(contents, "NextDocument", "Open Next Document",
              "Open Next Document", "next_document.gif", "");


    /* Default resource messages */
    add(contents, MENU_FILE_LABEL, "", "&File");
    add(contents, MENU_EDIT_LABEL, "", "&Edit");
    add(contents, MENU_VIEW_LABEL, "", "&View");
    add(contents, MENU_WINDOW_LABEL, "", "&Window");
    add(contents, MENU_HELP_LABEL, "", "&Help");
    // Each add passes the key, an empty second string and the English default text.
    add(contents, GOTO_FIELD_HINT, "", "Current page");
    add(contents, MENU_WINDOW_FORMAT, "", "Preview {0}");
    // With the arguments "a.doc", 3 and 10 filled in by position, the title starts "a.doc
    // [Preview] Page 3 of 10", followed by the fixed suffix.
    add(contents, WINDOW_TITLE, "", "{0} [Preview] Page {1} of {2} - M/TEXT");
    add(contents, TOOLBAR_NAVIGATOR_LABEL, "", "Navigator");
    add(contents, TOOLBAR_PRINT_LABEL, "", "Print");
    add(contents, TOOLBAR_ZOOM_LABEL, "", "Zoom");
    add(contents, TOOLBAR_EXIT_LABEL, "", "Exit");
    // The placeholder sits inside escaped quotes, so a search for x produces: String "x" not
    // found.
    add(contents, MESSAGE_SEARCH_NOT_FOUND, "", "String \"{0}\" not found");

    add(contents, MESSAGE_PRINT_SUCCESS, "", "Document {0} has been printed.");
    add(contents, MESSAGE_EXPORT_SUCCESS, "", "Document {0} has been exported to {1}.");
    add(contents, MESSAGE_EXPORT_ERRORS, "", "Document could not be exported because of formatting errors.");

    add(contents, ERROR_WRITE_FILE_ENCODING_NOT_FOUND, "",
        "Cannot write file {0}. Unsupported encoding.");
    add(contents, ERROR_FILE_SAVE, "", "Cannot write file {0}");
    add(contents, ERROR_WRITE_FILE, "", "Cannot write file {0}.");

    // Twenty-four ExecuteProcedurePF keys, numbered with two digits from 01 to 24, are registered
    // with empty display strings and a null image, so the keys exist although their defaults carry
    // no text.
    addAction(contents, "ExecuteProcedurePF01", "", "", null);
    addAction(contents, "ExecuteProcedurePF02", "", "", null);
    addAction(contents, "ExecuteProcedurePF03", "", "", null);
    addAction(contents, "ExecuteProcedurePF04", "", "", null);
    addAction(contents, "ExecuteProcedurePF05", "", "", null);
    addAction(contents, "ExecuteProcedurePF06", "", "", null);
    addAction(contents, "ExecuteProcedurePF07", "", "", null);
    addAction(contents, "ExecuteProcedurePF08", "", "", null);
    addAction(contents, "ExecuteProcedurePF09", "", "", null);
    addAction(contents, "ExecuteProcedurePF10", "", "", null);
    addAction(contents, "ExecuteProcedurePF11", "", "", null);
    addAction(contents, "ExecuteProcedurePF12", "", "", null);
    addAction(contents, "ExecuteProcedurePF13", "", "", null);
    addAction(contents, "ExecuteProcedurePF14", "", "", null);
    addAction(contents, "ExecuteProcedurePF15", "", "", null);
    addAction(contents, "ExecuteProcedurePF16", "", "", null);
    addAction(contents, "ExecuteProcedurePF17", "", "", null);
    addAction(contents, "ExecuteProcedurePF18", "", "", null);
    addAction(contents, "ExecuteProcedurePF19", "", "", null);
    addAction(contents, "ExecuteProcedurePF20", "", "", null);
    addAction(contents, "ExecuteProcedurePF21", "", "", null);
    addAction(contents, "ExecuteProcedurePF22", "", "", null);
    addAction(contents, "ExecuteProcedurePF23", "", "", null);
    addAction(contents, "ExecuteProcedurePF24", "", "", null);

    // ExecuteProcedureBTANW1 to 9 each pair matching text with an image of the same number, e.g.
    // BTANW4 uses app4.gif; like the PF keys, they extend the PreviewAction name
    // "ExecuteProcedure" with a suffix.
    addAction(contents, "ExecuteProcedureBTANW1", "Application 1", "Application 1", "app1.gif");
    addAction(contents, "ExecuteProcedureBTANW2", "Application 2", "Application 2", "app2.gif");
    addAction(contents, "ExecuteProcedureBTANW3", "Application 3", "Application 3", "app3.gif");
    addAction(contents, "ExecuteProcedureBTANW4", "Application 4", "Application 4", "app4.gif");
    addAction(contents, "ExecuteProcedureBTANW5", "Application 5", "Application 5", "app5.gif");
    addAction(contents, "ExecuteProcedureBTANW6", "Application 6", "Application 6", "app6.gif");
    addAction(contents, "ExecuteProcedureBTANW7", "Application 7", "Application 7", "app7.gif");
    addAction(contents, "ExecuteProcedureBTANW8", "Application 8", "Application 8", "app8.gif");
    addAction(contents, "ExecuteProcedureBTANW9", "Application 9", "Application 9", "app9.gif");
  }
}
