/*
 * Compound view that inflates a layout holding a button and an image into itself and sets them up
 * from XML attributes. Enabled state, click listener and text go to the inner button, not to the
 * layout itself, and the image goes to the inner image view.
 */
package com.melvovel.appeardev.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dmatics.kompis.R;

public final class SidebarOptionButton extends RelativeLayout {

	final Button button;
	final ImageView imageView;

	public SidebarOptionButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.sidebar_option_button, this);
		this.button = (Button) findViewById(R.id.sidebar_option_button);
		this.imageView = (ImageView) findViewById(R.id.sidebar_option_button_image);
		// Indices 0, 1 and 2 are read as the enabled flag (default true), the drawable and the
		// text, so they depend on the entry order of this styleable.
		TypedArray a = getContext().obtainStyledAttributes(attrs,
				com.melvovel.appeardev.R.styleable.SidebarOptionButton);
		setEnabled(a.getBoolean(0, true));
		CharSequence buttonText = a.getText(2);
		if (buttonText != null) {
			setText(buttonText);
		}
		Drawable drawable = a.getDrawable(1);

		if (drawable != null) {
			setImageDrawable(drawable);
		}
		// The TypedArray is recycled only after its last read and must not be touched afterwards.
		a.recycle();
	}

	public void setOnClickListener(View.OnClickListener listener) {
		this.button.setOnClickListener(listener);
	}

	public void setEnabled(boolean enabled) {
		this.button.setEnabled(enabled);
	}

	public void setImageDrawable(Drawable drawable) {
		this.imageView.setImageDrawable(drawable);
	}

	public void setText(CharSequence text) {
		// Upper-cases with the default locale, so "next" shows as "NEXT"; a null text throws on
		// toString, which the constructor avoids by checking first.
		this.button.setText(text.toString().toUpperCase());
	}
}
