/*
 * Styles a TextView in code: a GradientDrawable background with a fixed color and rounded corners,
 * white centred 14 sp text, and padding scaled by screen density.
 */
package com.zalvovan.util.internal;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The view NMToast shows: light text on a dark rounded panel, built without resources.
 */
public class ToastView extends TextView {

    public ToastView(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xE6323232);
        background.setCornerRadius(24 * density);
        setBackground(background);
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        setGravity(Gravity.CENTER);
        // Example at density 2: padding is 24 px top and bottom, 48 px left and right, and the
        // corner radius is 48 px.
        int padding = Math.round(12 * density);
        setPadding(2 * padding, padding, 2 * padding, padding);
    }
}
