/*
 * Declares lookups keyed by list level and numeric-or-not bullets: paragraph indents and default
 * bullet property maps, plus graphics-bullet defaults.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.model.ParagraphIndents;

import java.util.HashMap;

public interface BulletIndentsUtils {

  public ParagraphIndents getParagraphIndentsForLevel(int listLevel,
    boolean numericBullets);
  public HashMap getDefaultBulletPropsForLevel(int listLevel,
    boolean numericBullets);
  public HashMap getDefaultGraphicsBulletPropsForLevel(int listLevel);
}
