package com.garrobex.iscanbrowser.wizard;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Page transition of the wizard: the page leaving to the left stays in place while it fades out
 * and shrinks, and the page coming in slides over it.
 */
public class DepthPageTransformer implements ViewPager.PageTransformer {

    private static final float MIN_SCALE = 0.75f;

    @Override
    public void transformPage(View view, float position) {
        int pageWidth = view.getWidth();

        if (position < -1) {
            // page is off-screen to the left
            view.setAlpha(0f);
        } else if (position <= 0) {
            // the default slide for the page moving left
            view.setAlpha(1f);
            view.setTranslationX(0f);
            view.setScaleX(1f);
            view.setScaleY(1f);
        } else if (position <= 1) {
            // fade out and counteract the default slide
            view.setAlpha(1 - position);
            view.setTranslationX(pageWidth * -position);

            float scaleFactor = MIN_SCALE + (1 - MIN_SCALE) * (1 - Math.abs(position));
            view.setScaleX(scaleFactor);
            view.setScaleY(scaleFactor);
        } else {
            // page is off-screen to the right
            view.setAlpha(0f);
        }
    }
}
