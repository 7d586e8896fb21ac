/*
 * Ties an action's colour parameter to an SWT colour-picker control, either an icon button that
 * paints a colour bar under its icon or a bordered canvas that fills with the colour. The factory
 * builds a ColorPickerFactoryComposite for an action, and the adapter pushes the action's
 * parameter into it through applyParameter and propertyChange. Clicking the control opens a
 * ColorPickerDialog seeded with the current colour and the action's palette. The chosen colour is
 * written back as the action's parameter before the action is performed. The composite keeps one
 * native SWT colour for painting and disposes it on every colour change and when the composite is
 * disposed.
 */
package de.dorrevia.mtext.tonic.swt.controls;

import de.dorrevia.mtext.swtcomponents.colorpicker.ColorPickerColor;
import de.dorrevia.mtext.swtcomponents.colorpicker.ColorPickerDialog;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.module.Action;
import de.dorrevia.mtext.tonic.ui.common.LocalizedUIPropertyValue;
import de.dorrevia.mtext.tonic.ui.common.UIElement;

import java.util.List;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Transform;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Widget;

public class ColorActionAdapter extends AbstractWidgetActionAdapter
{
	/**
	 * Builds the colour control for an action inside the parent given to the base factory.
	 */
	public static class ColorPickerWidgetFactory extends AbstractWidgetActionAdapter.AbstractWidgetFactory
	{


		public ColorPickerWidgetFactory(Composite parent)
		{
			super(parent);

		}

		@Override
		Widget createWidget(Action action, Composite parent)
		{

			ColorPickerFactoryComposite composite = new ColorPickerFactoryComposite(parent,SWT.NONE,action,mResourceAccessor);

			return composite;
		}
		/**
		 * Read only when createWidget runs, so setCurrResourceAccessor must be called before a
		 * widget is created for the icon lookup of that widget to use it.
		 */
		private Class mResourceAccessor;
		public void setCurrResourceAccessor(Class resourceAccessor)
		{
			mResourceAccessor = resourceAccessor;

		}
	}

	public ColorActionAdapter(ColorPickerWidgetFactory colorPickerWidgetFactory, Action action,Class resourceAccessor)
	{
		super(colorPickerWidgetFactory, action,resourceAccessor);
		// Syncs the freshly built control with the action's current enabled state.
		applyEnabled(getAction().isEnabled());
	}

	@SuppressWarnings("unchecked")
	@Override
	<T extends Widget> Class<T> getWidgetClass()
	{
		return (Class<T>) ColorPickerFactoryComposite.class;
	}





	/**
	 * Only a Color or null reaches the composite; a parameter of any other type leaves the shown
	 * colour unchanged.
	 */
	@Override
	protected void applyParameter(Object newValue)
	{
		if (newValue instanceof Color || newValue == null)
		{
			Color defaultColor = (Color) newValue;
			getComposite().setColor(defaultColor);
		}
	}

	/**
	 * Resolves the composite from the adapter's widget through findWidgetClass, so it also works
	 * when the widget is a wrapper.
	 */
	ColorPickerFactoryComposite getComposite()
	{
		return findWidgetClass(getWidget(), ColorPickerFactoryComposite.class);
	}

	/**
	 * A canvas swatch is not a Button, so it is not enabled here directly and only follows the
	 * composite's own enabled state.
	 */
	@Override
	protected void applyEnabled(boolean value)
	{
		getComposite().setEnabled(value);
		Widget button = getComposite().getButton();
		if (button instanceof Button)
			((Button)button).setEnabled(value);

	}
	@Override
	public <T> void propertyChange(UIElement action, UIElement.Property<T> property, T oldValue, T newValue)
	{
		// Updates the swatch before handing the event to the base class, so a parameter change is
		// shown as well as handled there.
		if (property == Action.PARAMETER && (newValue instanceof Color || newValue == null))
		{
			getComposite().setColor((Color) newValue);
		}

		super.propertyChange(action, property, oldValue, newValue);
	}


	/**
	 * Either the button or the canvas is created, never both, depending on whether
	 * createEntryTitle returns a separate title panel.
	 */
	public static class ColorPickerFactoryComposite extends Composite
	{
		Image mIcon;
		public ColorPickerFactoryComposite(Composite parent, int style,Action action,Class mResourceAccessor)
		{
			super(parent, style);
			// The native color is owned by this composite. It is released when the composite is
			// disposed, also through its parent, and on every setColor call.
			addListener(SWT.Dispose, new Listener()
			{
				@Override
				public void handleEvent(Event event)
				{
					disposeSwtColor();
				}
			});
			GridLayoutFactory.fillDefaults().numColumns(1).applyTo(this);

			Composite  panel= ColorActionAdapter.createEntryTitle(action, this, SWT.DEFAULT);

			// A separate panel means a titled entry, which gets the 100x30 canvas swatch placed at
			// the end of the panel; otherwise the composite itself hosts the icon button.
			if (panel != this)
			{

				mBackgroundColorButton = new Canvas(panel, SWT.BORDER);

				getParent().setLayoutData(GridDataFactory.fillDefaults().grab(true,false).create());

				isButtonComposite = false;
				panel.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).create());
				mBackgroundColorButton.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).hint(100, 30).align(SWT.END, SWT.END).create());

				initializeBackgroundColorButton(mBackgroundColorButton,action);
			}
			else
			{

				mTextColorButton = new Button(panel, SWT.NONE);
				mTextColorButton.setLayoutData(GridDataFactory.fillDefaults().align(SWT.END, SWT.END).indent(30,-1).create());

				initializeTextColorButton(mTextColorButton,action,mResourceAccessor);
			}

		}
		private Button mTextColorButton;
		private Canvas mBackgroundColorButton;
		/**
		 * Starts true and is cleared only in the canvas branch, so it tells getButton which of the
		 * two controls exists.
		 */
		private boolean isButtonComposite = true;
		public Widget getButton()
		{
			if (isButtonComposite)
				return mTextColorButton;

			return mBackgroundColorButton;
		}

		Color mPickedColor;
		/**
		 * Stores the model colour, then rebuilds the native colour and repaints whichever control
		 * exists; a null colour leaves the native colour unset, which the painters draw as a black
		 * bar or a chequerboard.
		 */
		public void setColor(Color color)
		{
			mPickedColor = color;

			// With no display bound to the calling thread, only the model colour is stored and the
			// native colour and repaint are left unchanged.
			Device device = Display.getCurrent();
			if (device != null)
			{

				// Releases the previous native colour before creating the new one, so at most one
				// is held at a time.
				disposeSwtColor();

				if (mPickedColor != null)
				{
					swtColor = new org.eclipse.swt.graphics.Color(device, mPickedColor.getR(), mPickedColor.getG(), mPickedColor.getB());
				}
				if (mTextColorButton != null && !mTextColorButton.isDisposed())
				{
					mTextColorButton.redraw();
				}
				if (mBackgroundColorButton != null && !mBackgroundColorButton.isDisposed())
				{
					mBackgroundColorButton.redraw();
				}
			}
		}

		private void initializeTextColorButton(Button textColorButton, Action action,Class mResourceAccessor)
		{

			String path = action.getProperty(Action.SMALL_ICON);

			if (path != null)
			{
				mIcon = IconManager.getInstance().getImage(mResourceAccessor, path);
				textColorButton.setImage(mIcon);

			}



			textColorButton.addListener(SWT.Selection, new Listener()
			{

				@Override
				public void handleEvent(Event event)
				{

					// Seeds the dialog with the current colour in its own model, CMYK or RGB, or
					// with nothing when no colour is picked yet.
					ColorPickerColor defaultChosen = null;
					if (mPickedColor != null)
					{
						if (!mPickedColor.isRGB())
							defaultChosen = new ColorPickerColor(mPickedColor.getC(), mPickedColor.getM(), mPickedColor.getY(), mPickedColor.getK());
						else
							defaultChosen = new ColorPickerColor(mPickedColor.getR(), mPickedColor.getG(), mPickedColor.getB());
					}
					// Every entry of the action's values must be a LocalizedUIPropertyValue
					// holding a Color, or the casts fail; with no values the dialog gets a null
					// palette.
					List<Object> colorsFromXmlConfig = action.getProperty(Action.VALUES);
					ColorPickerColor[] paletteColors =null;
					if (colorsFromXmlConfig != null)
					{
						paletteColors = new ColorPickerColor[colorsFromXmlConfig.size()];
						for (int i = 0; i < colorsFromXmlConfig.size(); i++)
						{
							LocalizedUIPropertyValue value = (LocalizedUIPropertyValue)colorsFromXmlConfig.get(i);
							Color color = (Color) value.getPropertyValue();
							if (color.isRGB())
								paletteColors[i] = new ColorPickerColor(color.getR(),color.getG(),color.getB());
							else
								paletteColors[i] = new ColorPickerColor(color.getC(), color.getM(),color.getY(),color.getK());
							paletteColors[i].setName(value.getPropertyName());
						}
					}

					// Opens the dialog with both flags false, unlike the canvas swatch, which
					// passes true for both.
					ColorPickerDialog dialog = new  ColorPickerDialog(textColorButton.getShell(),defaultChosen,paletteColors, false,false);

					dialog.open();
					ColorPickerColor result = dialog.getColor();

					// A null result leaves the parameter untouched and does not perform the
					// action.
					if (result != null)
					{
						if (result.getReturnType() == ColorPickerColor.ReturnType.RGB)
						{
							// RGB picks become an opaque colour with alpha 255; any return type
							// other than RGB or CMYK clears the parameter to null.
							action.setProperty(Action.PARAMETER, Color.fromRGBA(result.getRgb()[0], result.getRgb()[1], result.getRgb()[2], 255));
						}
						else if (result.getReturnType() == ColorPickerColor.ReturnType.CMYK)
						{

							action.setProperty(Action.PARAMETER, Color.fromCMYKFloat(result.getCmyk()[0], result.getCmyk()[1], result.getCmyk()[2], result.getCmyk()[3], 1));
						}
						else
						{
							action.setProperty(Action.PARAMETER, null);
						}

						// Runs only after the parameter has been set, so the action sees the newly
						// picked colour.
						action.perform();

					}
				}

			});


			textColorButton.addPaintListener(new PaintListener()
			{

				@Override
				public void paintControl(PaintEvent event)
				{
					GC gc = event.gc;

					int margin = 0;
					if (swtColor != null)
					{
						gc.setBackground(swtColor);
					}
					else
						gc.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));

					Rectangle buttonBounds = textColorButton.getBounds();
					// Without an icon a 4-pixel-wide box is assumed; e.g. a 40x24 button with a
					// 16x16 icon gives x=12, y=4 and a bar height of 3, drawn at (12, 19), 16
					// wide.
					Rectangle iconSize = mIcon == null ? new Rectangle(1, 1, 4, buttonBounds.height - 4) :  mIcon.getBounds();

					int x = (buttonBounds.width - iconSize.width) / 2;
					int y = (buttonBounds.height - iconSize.height) / 2;

					int recHeight = iconSize.height / 5;
					gc.fillRectangle(x + margin, buttonBounds.height - recHeight - y / 2, iconSize.width - 2 * margin, recHeight);
				}


			});

		}
		org.eclipse.swt.graphics.Color swtColor ;
		/**
		 * Wires the canvas swatch, which opens the picker on mouse release instead of a selection
		 * event.
		 */
		private void initializeBackgroundColorButton(Canvas backgroundColorButton, final Action action)
		{
			backgroundColorButton.addListener(SWT.MouseUp, new Listener()
			{

				@Override
				public void handleEvent(Event event)
				{
					ColorPickerColor defaultChosen = null;
					if (mPickedColor != null)
					{
						// Color.NONE is offered to the dialog as its none colour instead of being
						// converted to RGB or CMYK.
						if (Color.NONE.equals(mPickedColor))
							defaultChosen = ColorPickerColor.createNoneColor();
						else
							if (!mPickedColor.isRGB())
								defaultChosen = new ColorPickerColor(mPickedColor.getC(), mPickedColor.getM(), mPickedColor.getY(), mPickedColor.getK());
							else
								defaultChosen = new ColorPickerColor(mPickedColor.getR(), mPickedColor.getG(), mPickedColor.getB());
					}
					List<Object> colorsFromXmlConfig = action.getProperty(Action.VALUES);
					ColorPickerColor[] paletteColors =null;
					if (colorsFromXmlConfig != null)
					{
						paletteColors = new ColorPickerColor[colorsFromXmlConfig.size()];
						for (int i = 0; i < colorsFromXmlConfig.size(); i++)
						{
							LocalizedUIPropertyValue value = (LocalizedUIPropertyValue)colorsFromXmlConfig.get(i);
							Color color = (Color) value.getPropertyValue();
							if (color.isRGB())
								paletteColors[i] = new ColorPickerColor(color.getR(),color.getG(),color.getB());
							else
								paletteColors[i] = new ColorPickerColor(color.getC(), color.getM(),color.getY(),color.getK());
							paletteColors[i].setName(value.getPropertyName());
						}
					}
					ColorPickerDialog dialog = new  ColorPickerDialog(backgroundColorButton.getShell(),defaultChosen,paletteColors,true,true);

					dialog.open();
					ColorPickerColor result = dialog.getColor();

					if (result != null)
					{
						if (result.getReturnType() == ColorPickerColor.ReturnType.RGB)
						{
							action.setProperty(Action.PARAMETER, Color.fromRGBA(result.getRgb()[0], result.getRgb()[1], result.getRgb()[2], 255));
						}
						else if (result.getReturnType() == ColorPickerColor.ReturnType.CMYK)
						{
							action.setProperty(Action.PARAMETER, Color.fromCMYKFloat(result.getCmyk()[0], result.getCmyk()[1], result.getCmyk()[2], result.getCmyk()[3], 1));
						}
						else if (result.getReturnType() == ColorPickerColor.ReturnType.NONE)
						{
							// Unlike the icon button, a NONE result becomes Color.NONE; only
							// unknown return types clear the parameter to null.
							action.setProperty(Action.PARAMETER, Color.NONE);
						}
						else
						{
							action.setProperty(Action.PARAMETER, null);
						}

						action.perform();

					}

				}

			});


			backgroundColorButton.addPaintListener(new PaintListener()
			{

				@Override
				public void paintControl(PaintEvent event)
				{
					GC gc = event.gc;



					// paint a chequerboard when no color is set
					if (swtColor == null)
					{
						//transparent
						int scale = 5;


						// Scales drawing by 5 so that each drawn point becomes a 5x5 cell of the
						// chequerboard.
						Transform tf = new Transform(gc.getDevice());
						tf.scale(scale, scale);
						gc.setTransform(tf);

						// For a 100x30 canvas, i runs 0 to 20 inclusive and j runs 0 to 5, and
						// neighbouring cells alternate between the widget background colour and
						// white.
						for (int i = 0; i <= backgroundColorButton.getBounds().width/scale; i++ )
						{
							for (int j = 0; j < backgroundColorButton.getBounds().height/scale ; j++)
							{
								if ((j+i)%2 == 0)
									gc.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
								else
									gc.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));

								gc.drawPoint(i, j);
							}
						}

						// The transform is created on every paint, so it is released here before
						// the early return.
						tf.dispose();
						return;
					}


					int margin = backgroundColorButton.getBounds().height/10;
					margin = 0;
					gc.setBackground(swtColor);

					// With a colour set, the whole canvas is filled with it.
					gc.fillRectangle(margin, margin,  backgroundColorButton.getBounds().width-2*margin,backgroundColorButton.getBounds().height-2*margin );

				}

			});

		}


		/**
		 * Safe to call repeatedly: it skips a colour that is null or already disposed and always
		 * leaves the field null.
		 */
		private void disposeSwtColor()
		{
			if (swtColor != null && !swtColor.isDisposed())
				swtColor.dispose();
			swtColor = null;
		}
	}
}
