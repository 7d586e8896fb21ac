/*
 * Mirrors each content size change into a shared register.
 */
package de.dorrevia.mtext.tonic.format.dimension;

public class ElementSharedSizeManager extends ElementSizeManager {

	protected final SharedSizeRegister mRegister;

	
	public ElementSharedSizeManager(SharedSizeRegister register, String sizeId) {
		super(sizeId);
		mRegister = register;
	}

	@Override
	public void setContentSize(int size) {
		// The old size must be removed before calling super, because after super.setContentSize
		// mContentSize already holds the new value.
		mRegister.removeContentSize(mContentSize);
		
		super.setContentSize(size);
		mRegister.registerContentSize(size);
	}
}
