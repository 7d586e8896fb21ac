/*
 * Stand-in for the action bar contributor of the JavaScript editor of JSDT's UI plug-in
 * (org.eclipse.wst.jsdt.ui), which no registry serves. NestedEditorSite takes the action bars of
 * a nested script editor from it; this one contributes the text editor's actions.
 */
package org.eclipse.wst.jsdt.internal.ui.javaeditor;

import org.eclipse.ui.editors.text.TextEditorActionContributor;

public class CompilationUnitEditorActionContributor extends TextEditorActionContributor {
}
