/*
 * A compound widget that inflates a layout with a Button, a text label and an icon, and routes
 * text, icon, enabled state and clicks to those inner views. A touch listener makes the label
 * follow the button's pressed state. The icon can also run as a frame animation through
 * startAnimation and stopAnimation.
 */
package com.melvovel.aiq.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvovel.aiq.R;

public final class IconButton extends RelativeLayout {

    final Button button;
    final TextView textView;
    final ImageView iconView;
    /**
     * The frame animation driven by startAnimation and stopAnimation; it comes from the layout's
     * icon and is replaced when setIconDrawable gets an AnimationDrawable.
     */
    AnimationDrawable animation;

    public IconButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.icon_button, this);

        button = (Button) findViewById(R.id.icon_button);
        textView = (TextView) findViewById(R.id.icon_button_text);
        iconView = (ImageView) findViewById(R.id.icon_button_icon);
        // The layout's icon must be an AnimationDrawable or absent, or this cast throws.
        animation = (AnimationDrawable) iconView.getDrawable();

        TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.IconButton);

        setEnabled(array.getBoolean(R.styleable.IconButton_enabled, true));
        setText(array.getString(R.styleable.IconButton_text));
        setIconVisible(array.getBoolean(R.styleable.IconButton_iconVisible, true));

        Drawable icon = array.getDrawable(R.styleable.IconButton_src);

        if (icon != null) {
            setIconDrawable(icon);
        }

        // Returns false so the button still processes the touch and its click; the label only
        // copies the pressed look on down and up.
        button.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    textView.setPressed(true);
                } else if(event.getAction() == MotionEvent.ACTION_UP) {
                    textView.setPressed(false);
                }
                return false;
            }
        });
        array.recycle();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Both inner views are toggled; the layout's own enabled state is not changed.
        button.setEnabled(enabled);
        textView.setEnabled(enabled);
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        button.setOnClickListener(listener);
    }

    public void setIconDrawable(Drawable drawable) {
        iconView.setImageDrawable(drawable);
        // Any other drawable keeps the previous animation reference.
        if (drawable instanceof AnimationDrawable) {
            animation = (AnimationDrawable) drawable;
        }
    }

    public void setIconVisible(boolean visible) {
        iconView.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setText(CharSequence text) {
        String s = text == null ? "" : text.toString();
        // Null shows as empty text, and the text is upper-cased using the default locale.
        textView.setText(s.toUpperCase());
    }

    public void startAnimation() {
        // The layout may have no icon drawable, leaving this null.
        if(animation != null) {
            animation.start();
        }
    }

    public void stopAnimation() {
        if(animation != null) {
            animation.stop();
        }
    }
}
