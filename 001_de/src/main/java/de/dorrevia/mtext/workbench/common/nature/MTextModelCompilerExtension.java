package de.dorrevia.mtext.workbench.common.nature;

import de.dorrevia.mtext.editor.model.MTextCommand;

import org.eclipse.core.resources.IFile;

/**
 * This is an extension interface for the model compiler.
 */
public interface MTextModelCompilerExtension
{
  /**
   * Called for a file which will be parsed.
   *
   * @param file the file which will be parsed.
   */
  void compile(IFile file);

  /**
   * Parses a command.
   *
   * @param command
   * @param offset the offset in the document where the command starts.
   * @param loop
   * @param content the content string of the command.
   */
  void parseCommand(MTextCommand command, int offset, int loop, String content);

  /**
   * Finishes the compilation.
   */
  void finish();
}
