/*
 * Holds one character code per public int field; each field stays zero until a subclass
 * constructor, such as the PC or Ux variant, assigns it.
 */
package de.dorrevia.mtext.editor.model;

/**
 * This class defines the frame-characters for each platform
 */
public abstract class PreviewFrameChar 
{
	   public int BOXLI;

	   public int BOXRE;

	   public int BOXMI;

	   public int BOXLO;

	   public int BOXRO;

	   public int BOXMO;

	   public int BOXLU;

	   public int BOXRU;

	   public int BOXMU;

	   public int BOXLM;

	   public int BOXRM;

	   public int BOXMM;

	   public int BOXSE;

	   public int BOXWA;
}
