/*
 * Exposes a Drawable's alpha as an Integer Property named "drawableAlphaCompat", so animators read
 * and write it through getAlpha and setAlpha; ALPHA is the one shared instance.
 */
package app.anim;

import android.graphics.drawable.Drawable;
import android.util.Property;

/**
 * Simple class to animate Drawable alphas.
 */
public class DrawableAlphaProperty extends Property<Drawable, Integer>
{
    public static final Property<Drawable, Integer> ALPHA = new DrawableAlphaProperty();

    private DrawableAlphaProperty()
    {
        super(Integer.class, "drawableAlphaCompat");
    }

    @Override
    public Integer get(Drawable object)
    {
        return object.getAlpha();
    }

    @Override
    public void set(Drawable object, Integer value)
    {
        object.setAlpha(value);
    }
}
