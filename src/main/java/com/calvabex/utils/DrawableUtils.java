/*
 * Builds Android drawables in code for backgrounds and pressed or selected states. Gradient
 * colours come from one packed ARGB int by adding or subtracting fixed offsets, giving a darker, a
 * base and a lighter stop painted top to bottom. DrawableStateList's addState overloads fill in a
 * zero corner radius and stroke as defaults. They all end in one method that styles a
 * DrawableGradient and registers it for a single state attribute.
 */
package com.calvabex.utils;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

public class DrawableUtils {

    /**
     * Without transparency, 0xFF808080 gives 0xFF5E5E5E, 0xFF808080 and 0xFFA2A2A2. The
     * transparent offsets also change alpha, with int wrap-around: the same colour gives
     * 0x994D4D4D, 0x76808080 and 0xA9B3B3B3.
     */
    public static int[] createGradientColorsArray(int color, boolean transparent) {
        return transparent ? new int[]{
                color - 0x66333333, color + 0x77000000, color - 0x55CCCCCD
        } : new int[]{
                color - 0x222222,   color + 0x000000,   color + 0x222222
        };
    }

    public static class RectDrawable extends GradientDrawable {
        public RectDrawable(int color) {
            setShape(RECTANGLE);
            setColor(color);
        }

        /**
         * setCornerRadii takes x and y radii in pairs, clockwise from top-left, so each corner
         * gets a circular radius; returns this for chaining.
         */
        public RectDrawable setCorners(int topLeftRadius, int topRightRadius, int bottomRightRadius, int bottomLeftRadius) {
            float[] cornerRadiuses = new float[8];
            cornerRadiuses[0] = cornerRadiuses[1] = topLeftRadius;
            cornerRadiuses[2] = cornerRadiuses[3] = topRightRadius;
            cornerRadiuses[4] = cornerRadiuses[5] = bottomRightRadius;
            cornerRadiuses[6] = cornerRadiuses[7] = bottomLeftRadius;
            setCornerRadii(cornerRadiuses);
            return this;
        }
    }

    public static class DrawableGradient extends GradientDrawable {
        public DrawableGradient(int[] colors) {
            super(Orientation.TOP_BOTTOM, colors);
            setShape(GradientDrawable.RECTANGLE);
            // About 84.85; GradientDrawable uses this radius only for a radial gradient type.
            setGradientRadius((float) (60 * Math.sqrt(2)));
        }

        public DrawableGradient(int color, boolean transparent) {
            super(Orientation.TOP_BOTTOM, createGradientColorsArray(color, transparent));
            setShape(GradientDrawable.RECTANGLE);
            setGradientRadius((float) (60 * Math.sqrt(2)));
        }

        // transparency is a percentage from 0 to 100
        public DrawableGradient setTransparency(int transparency) {
            // Integer maths: 40 gives 255 - 10200/100 = 153; 0 is fully opaque and 100 fully
            // transparent.
            setAlpha(255 - (255 * transparency) / 100);
            return this;
        }
    }

    /**
     * StateListDrawable picks the first added state that matches, so the order of addState calls
     * sets precedence.
     */
    public static class DrawableStateList extends StateListDrawable {
        public void addState(int stateAttr) {
            addState(stateAttr, 0x66808080);
        }

        public void addState(int stateAttr, int pageColor) {
            ColorDrawable drawableColor = new ColorDrawable(pageColor);
            super.addState(new int[]{stateAttr}, drawableColor);
        }

        public void addState(int stateAttr, int color, boolean transparent) {
            addState(stateAttr, color, 0, 0, 0, transparent);
        }


        public void addState(int stateAttr, int color, float cornerRadius, boolean transparent) {
            addState(stateAttr, color, cornerRadius, 0, 0, transparent);
        }

        public void addState(int stateAttr, int color, int strokeWidth, int strokeColor, boolean transparent) {
            addState(stateAttr, color, 0, strokeWidth, strokeColor, transparent);
        }

        public void addState(int stateAttr, int color, float cornerRadius, int strokeWidth, int strokeColor, boolean transparent) {
            // Wider offsets than createGradientColorsArray: 0xFF808080 gives 0xFF4D4D4D,
            // 0xFF808080 and 0xFFB3B3B3, or 0x99797979, 0x76808080 and 0xA9878787 when
            // transparent.
            int[] colors = transparent ? new int[]{
                    color - 0x66070707, color + 0x77000000, color - 0x55F8F8F9
            } : new int[]{
                    color - 0x333333,   color + 0x000000,   color + 0x333333
            };
            addState(stateAttr, new DrawableGradient(colors), cornerRadius, strokeWidth, strokeColor);
        }

        public void addState(int stateAttr, int[] colors, float cornerRadius, int strokeWidth, int strokeColor) {
            addState(stateAttr, new DrawableGradient(colors), cornerRadius, strokeWidth, strokeColor);
        }

        /**
         * Mutates the gradient passed in; every other overload ends here, registering one
         * single-attribute state.
         */
        public void addState(int stateAttr, DrawableGradient gradientDrawable, float cornerRadius, int strokeWidth, int strokeColor) {
            gradientDrawable.setStroke(strokeWidth, strokeColor);
            gradientDrawable.setCornerRadius(cornerRadius);
            super.addState(new int[]{stateAttr}, gradientDrawable);
        }

    }
}
