/*
 * Gives every instance the bundled font asset as its typeface, whichever constructor builds it, by
 * calling one shared init after the superclass constructor.
 */
package com.welrorix.piticot;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that draws its text in the font shipped under assets/fonts.
 */
public class CustomFontTextView extends TextView {
    private static final String FONT = "fonts/DejaVuSans.ttf";

    public CustomFontTextView(Context context) {
        super(context);
        init();
    }

    public CustomFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomFontTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Each construction loads the asset again, and the path is relative to the assets root, so
        // the file must sit at assets/fonts/DejaVuSans.ttf.
        setTypeface(Typeface.createFromAsset(getContext().getAssets(), FONT));
    }
}
