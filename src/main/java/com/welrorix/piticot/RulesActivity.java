/*
 * Shows a full-screen rules screen whose title, rules text and credits are in Romanian or the
 * default language, chosen by the stored language preference; the back button closes it.
 */
package com.welrorix.piticot;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

public class RulesActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_rules);

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // A true value from Utils.getLang selects the Romanian (_ro) strings in every branch
        // below; false, which is also the default when nothing is stored, selects the other set.
        boolean ro = Utils.getLang(this);
        CustomFontTextView t = (CustomFontTextView) findViewById(R.id.title);
        if (ro) {
            t.setText(R.string.rules_title_ro);
        } else {
            t.setText(R.string.rules_title);
        }
        t = (CustomFontTextView) findViewById(R.id.rules);
        if (ro) {
            t.setText(R.string.rules_text_ro);
        } else {
            t.setText(R.string.rules_text);
        }
        // Credits use a plain TextView, unlike the two custom-font views above.
        TextView tv = (TextView) findViewById(R.id.credits);
        if (ro) {
            tv.setText(R.string.credits_ro);
        } else {
            tv.setText(R.string.credits);
        }
    }
}
