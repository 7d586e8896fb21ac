/*
 * Three-call contract: show the window, update its status text, then close it.
 */
package de.dorrevia.mtext.editor.ui;

interface SplashWindow {
  void show();

  void setStatus(String status);

  void close();
}
