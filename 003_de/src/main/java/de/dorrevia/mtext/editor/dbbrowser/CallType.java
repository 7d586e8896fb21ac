package de.dorrevia.mtext.editor.dbbrowser;

/**
 * The kind of caller of the DB browser. It selects the format of the parameters file
 * (MDMS: header file, MTEXT: plain text edit hash) and the control file section that maps
 * result fields onto variables (MDMS: "aspect", MTEXT: "variable").
 */
public enum CallType
{
  MDMS,
  MTEXT
}
