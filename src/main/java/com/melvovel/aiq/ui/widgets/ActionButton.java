/*
 * A compound widget that inflates a layout holding a Button and an ImageView, and routes click
 * listeners, the enabled state and the image to those inner views.
 */
package com.melvovel.aiq.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.melvovel.aiq.R;

public final class ActionButton extends RelativeLayout {

    final Button button;
    final ImageView imageView;

    public ActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.action_button, this);

        button = (Button) findViewById(R.id.action_button);
        imageView = (ImageView) findViewById(R.id.action_button_image);

        // Reads the custom enabled and src attributes; enabled defaults to true, and a missing src
        // keeps the layout's own image.
        TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.ActionButton);

        setEnabled(array.getBoolean(R.styleable.ActionButton_enabled, true));

        Drawable icon = array.getDrawable(R.styleable.ActionButton_src);
        if (icon != null) {
            setImageDrawable(icon);
        }
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        button.setOnClickListener(listener);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only the inner button is toggled; the layout's own enabled state is left unchanged.
        button.setEnabled(enabled);
    }

    public void setImageDrawable(Drawable drawable) {
        imageView.setImageDrawable(drawable);
    }
}
