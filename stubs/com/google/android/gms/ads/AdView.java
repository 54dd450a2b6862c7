/*
 * Stand-in for the ad service's banner, not the real library: a banner-high strip that stays empty
 * until loadAd is called, then shows the word "Ad" on a plain background. It fetches nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Always 50 dp tall here, whereas the library's banner takes its height from the ad size
        // it is given.
        setHeight(Math.round(50 * getResources().getDisplayMetrics().density));
        setGravity(Gravity.CENTER);
    }

    public void loadAd(AdRequest request) {
        setBackgroundColor(Color.rgb(255, 224, 130));
        setTextColor(Color.BLACK);
        setText("Ad");
    }
}
