/*
 * Turns TXT field definitions into .IMG layout lines. Each variable passed to handleTxt becomes a
 * caption label in column 1 and a text field in column 30, on the row given by its numeric name.
 * handleMax records the highest row. handleEtx then appends a blank label and a 50-character field
 * for every row from 1 to that maximum that no handleTxt call filled. All lines collect in one
 * list, with gap fillers after the explicit ones rather than in row order.
 */
package de.dorrevia.mtext.workbench.common.util;

import de.dorrevia.mtext.editor.model.AbstractMTextDocumentSyntaxHandler;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.MTextDocumentSyntaxHandler;
import de.dorrevia.mtext.editor.model.MTextFormatException;
import de.dorrevia.mtext.editor.model.VariableName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TxtCommandHandler extends AbstractMTextDocumentSyntaxHandler implements MTextDocumentSyntaxHandler {
  private final static int DEFAULT_MAX_LEN = -1;
  private final static int DEFAULT_TF_COLUMN = 30;        // Column for the input fields
  private final static int DEFAULT_LENGTH = 50;

  List<String> mConvertedLines = new ArrayList<>();

  VariableName mMax;
  /**
   * Keyed by numeric name and read only by handleEtx to find unfilled rows; a repeated row
   * overwrites the entry, but its lines are still added twice.
   */
  Map<Integer, VariableName> mConvertedVariables = new HashMap<>();

  @Override
  public String resolveVariables(MTextCommand command, String line) throws MTextFormatException {
    // No variables in the TXT
    return line;
  }

  /**
   * Row Column Type Caption
   * .IMG <row> <column> S7 '<caption>'
   */
  private String buildLabel(int row, int column, String caption) {
    // For row 2 and caption Name this yields .IMG 2 1 S7 'Name'.
    StringBuffer label = new StringBuffer();
    label.append(".IMG");
    label.append(" ");
    label.append(row);
    label.append(" ");
    label.append(column);
    label.append(" ");
    label.append("S7");
    label.append(" ");
    label.append("'" + caption + "'");
    return label.toString();
  }

  /**
   * Name Row Column Type Length Extra(MAXLENGTH)
   * .IMG <name> <row> <column> A7 <length> MAXLENGTH=<maxlength>
   */
  private String buildTextField(String varName, int row, int column, int length, int maxLength) {
    // The name follows .IMG after six spaces, unlike the single spaces used everywhere else.
    StringBuffer textField = new StringBuffer();
    textField.append(".IMG");
    textField.append("      ");
    textField.append(varName);
    textField.append(" ");
    textField.append(row);
    textField.append(" ");
    textField.append(column);
    textField.append(" ");
    textField.append("A7");
    textField.append(" ");
    textField.append(length);
    textField.append(" ");
    textField.append("MAXLENGTH=" + maxLength);
    return textField.toString();
  }

  @Override
  public void handleEtx() throws MTextFormatException {
    // Field definitions
    if (mMax != null) {
      // Example: with a maximum of 3 and only row 2 handled, rows 1 and 3 each get an empty label
      // and a field with length and MAXLENGTH 50. If handleMax was never called, nothing is added.
      int max = mMax.getNumericName();

      for (int i = 1; i <= max; i++) {
        if (mConvertedVariables.get(i) == null) {
          // We have to create a default label/field
          mConvertedLines.add(buildLabel(i, 1, ""));
          VariableName tmpVar = VariableName.newVariableName(i);
          mConvertedLines.add(buildTextField(tmpVar.getName(), tmpVar.getNumericName(), DEFAULT_TF_COLUMN, DEFAULT_LENGTH, DEFAULT_LENGTH));
        }
      }

      return;
    }

    // If we have none, we can't create fields for each variables! 
  }

  @Override
  public void handleMax(VariableName max) throws MTextFormatException {
    mMax = max;
  }

  @Override
  public void handleTxt(VariableName var, int length, String description) throws MTextFormatException {
    mConvertedLines.add(buildLabel(var.getNumericName(), 1, description));
    int maxLen = length;
    // A negative length gives a field 50 wide with MAXLENGTH written as -1; any other length,
    // including 0, is used for both.
    if (length < 0) {
      length = DEFAULT_LENGTH;
      maxLen = DEFAULT_MAX_LEN;
    }
    mConvertedLines.add(buildTextField(var.getName(), var.getNumericName(), DEFAULT_TF_COLUMN, length, maxLen));
    mConvertedVariables.put(var.getNumericName(), var);
  }

  public List<String> getConvertedLines() {
    return mConvertedLines;
  }

}
