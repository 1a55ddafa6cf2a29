/*
 * Tag read from JSON with a localized name, count and id, shown as a padded, uppercase label with
 * a background color. The color comes from a fixed nine-entry palette indexed by id, or from one
 * muted color in night mode. The label is cached along with the night-mode setting it was built
 * for.
 */
package com.lorlalor.radyokulesi.model;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;

public class Tag extends BaseModelWithLocalizedName {

    private static final int[] colors = new int[] {
            Color.argb(255,180,255,168),
            Color.argb(255,237,215,167),
            Color.argb(255,225,255,120),
            Color.argb(255,255,224,209),
            Color.argb(255,246,240,170),
            Color.argb(255,217,219,193),
            Color.argb(255,216,214,255),
            Color.argb(255,178,232,225),
            Color.argb(255,186,216,240)
    };

    private int count;
    private int id;

    private SpannableString cachedColoredSpannable;
    private boolean cachedColoredSpannableIsNightMode;

    private int color(boolean nightMode) {
        if (nightMode) {
            return Color.argb(255, 99, 99, 120);
        }
        int[] spannableColors = tagSpannableColorList();
        // The id picks a palette entry cyclically: id 20 gives 20 % 9 = 2, the third color.
        return spannableColors[id % spannableColors.length];
    }

    private static int[] tagSpannableColorList() {
        return colors;
    }

    SpannableString coloredSpannable(boolean nightMode) {
        // Rebuilt only when nothing is cached or the requested mode differs, so switching modes
        // back and forth recreates the label each time.
        if (cachedColoredSpannable == null || cachedColoredSpannableIsNightMode != nightMode) {
            // Spaces on both sides pad the colored background, and the span covers the whole text.
            String spannableText = " " + getName().toUpperCase() + " ";
            SpannableString spannable = new SpannableString(spannableText);
            spannable.setSpan(new BackgroundColorSpan(color(nightMode)), 0, spannableText.length(), 0);
            cachedColoredSpannable = spannable;
            cachedColoredSpannableIsNightMode = nightMode;
        }
        return cachedColoredSpannable;
    }

    public int getCount() {
        return count;
    }

    public int getId() {
        return id;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "Tag: #" + id + " " + name;
    }

}
