/*
 * Sets up a Graphics2D to fill or outline a shape with the texture paint under the current logical
 * operation. Each call fetches the AWT paint for the given scale and hints, then picks a
 * composite. If the operation equals the default one, the composite is plain source-over.
 * Otherwise it is a fill-texture composite built from a remapped operation ID and black.
 */
package de.dorrevia.mtext.pclbox.paint.mergecontrol;

import de.dorrevia.mtext.pclbox.paint.painters.PCLBoxPainter;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;

public class PCLMergeControlHelperForShape {
	
	private final PCLLogicalOperation mLogicalOperation;
	private final PCLBoxPainter.PCLBoxPaint mTexturePaint;
	
	public PCLMergeControlHelperForShape(PCLLogicalOperation logicalOperation, PCLBoxPainter.PCLBoxPaint texturePaint) {
		mLogicalOperation = logicalOperation;
		mTexturePaint = texturePaint;
	}
	
	/**
	 * Sets the paint and composite on the caller's Graphics2D and leaves both set afterwards, so
	 * later drawing on the same context inherits them.
	 */
	public void fill(Graphics2D g2d, Shape shape, double userUnitInPixels, RenderingHints hints) {
		g2d.setPaint(mTexturePaint.getAWTPaint(userUnitInPixels, hints));
		g2d.setComposite(customCompositeNeeded() ? createComposite() : AlphaComposite.SrcOver);
		g2d.fill(shape);			
	}
	
	/**
	 * A null stroke keeps the context's current stroke. A non-null stroke is set for this outline
	 * only and the previous one is put back after drawing.
	 */
	public void draw(Graphics2D g2d, Shape shape, BasicStroke stroke, double userUnitInPixels, RenderingHints hints) {
		Stroke oldStroke = null;
		if (stroke!=null) {
			oldStroke = g2d.getStroke();
			g2d.setStroke(stroke);
		}
		g2d.setPaint(mTexturePaint.getAWTPaint(userUnitInPixels, hints));
		g2d.setComposite(customCompositeNeeded() ? createComposite() : AlphaComposite.SrcOver);
		g2d.draw(shape);
		if (stroke!=null) {
			g2d.setStroke(oldStroke);
		}
	}
	
	private boolean customCompositeNeeded() {
		// Compares by equals, so any operation equal to the default one gets plain SrcOver instead
		// of the custom composite.
		return !mLogicalOperation.equals(PCLLogicalOperations.DEFAULT_LOGICAL_OPERATION);
	}
	
	private Composite createComposite() {
		// translate the logical operation ID from destination paint (filling) / shape (outline)
		// context to the fill texture paint context
		final int oldId = mLogicalOperation.mId;
		// Keeps bits 0, 1, 6 and 7 and swaps bits 2–3 with bits 4–5. For example, 0x88 (1000 1000)
		// gives 0x80 | (0x08 << 2) | 0 = 0xA0, while 0xFC maps to itself.
		final int newId = (oldId & 0x0C3) | ((oldId & 0x0C) << 2) | ((oldId & 0x030) >> 2);
		
		final PCLLogicalOperation newLogicalOperation = PCLLogicalOperations.getCompiledLogicalOperation(newId);
		return new PCLMergeControlCompositeForFillTexture(newLogicalOperation, Color.BLACK);
	}
}
