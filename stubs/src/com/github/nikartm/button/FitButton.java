/*
 * Builds a centred LinearLayout holding an ImageView and a TextView, and uses the theme's
 * selectableItemBackground only when no background was set. It then applies the styled attributes,
 * setting tint, text colour and text size only when the layout gives them.
 */
package com.github.nikartm.button;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorlalor.radyokulesi.R;

/**
 * Stand-in for nikartm's FitButton (not served here): a clickable button with an icon and a
 * text side by side, centred; an empty part is hidden. Its layout attributes are declared in
 * res/values/stubs_fitbutton_attrs.xml: android:src (icon), android:tint (icon colour),
 * android:text, android:textColor, android:textSize. The selected state reaches both parts.
 */
public class FitButton extends LinearLayout {
    private final ImageView icon;
    private final TextView text;

    public FitButton(Context context) {
        this(context, null);
    }

    public FitButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setClickable(true);
        setFocusable(true);
        if (getBackground() == null) {
            TypedValue ripple = new TypedValue();
            context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, ripple, true);
            setBackgroundResource(ripple.resourceId);
        }
        icon = new ImageView(context);
        text = new TextView(context);
        text.setPaddingRelative(Math.round(6 * getResources().getDisplayMetrics().density), 0, 0, 0);
        addView(icon);
        addView(text);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FitButton);
        setIcon(a.getDrawable(R.styleable.FitButton_android_src));
        if (a.hasValue(R.styleable.FitButton_android_tint)) {
            setIconColor(a.getColor(R.styleable.FitButton_android_tint, 0));
        }
        setText(a.getText(R.styleable.FitButton_android_text));
        if (a.hasValue(R.styleable.FitButton_android_textColor)) {
            text.setTextColor(a.getColorStateList(R.styleable.FitButton_android_textColor));
        }
        if (a.hasValue(R.styleable.FitButton_android_textSize)) {
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, a.getDimension(R.styleable.FitButton_android_textSize, 0));
        }
        a.recycle();
    }

    public void setText(CharSequence value) {
        text.setText(value);
        text.setVisibility(TextUtils.isEmpty(value) ? GONE : VISIBLE);
    }

    public void setIcon(Drawable drawable) {
        icon.setImageDrawable(drawable);
        icon.setVisibility(drawable == null ? GONE : VISIBLE);
    }

    public void setIconColor(int color) {
        icon.setColorFilter(color);
    }
}
