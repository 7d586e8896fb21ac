package de.dorrevia.mtext.editor.view;

/**
 * This is the base class for containers which may be combined into one
 * reformatData object for a partial reformat.
 * 
 */
abstract class ReformatData
{

}
