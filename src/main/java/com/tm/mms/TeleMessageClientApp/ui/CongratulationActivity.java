/*
 * Welcomes the user with the app name filled into a text resource. On the continue tap it records
 * that the welcome was seen, starts whatever screen the flavor config picks and closes itself.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.utils.FlavorConfig;

/**
 * Shown once after the first sign-in: the user is welcomed and goes on to the main screen.
 */
public class CongratulationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.congratulation);
        ((TextView) findViewById(R.id.congratulation_text)).setText(getString(R.string.congratulation_text,
                FlavorConfig.instance().getAppName(this)));
        findViewById(R.id.congratulation_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is written before the next screen starts, so it is already set by the
                // time that screen runs.
                PrefManager.setBooleanPref(CongratulationActivity.this, R.string.congratulationactivity_done, true);
                startActivity(FlavorConfig.instance().createIntentFromCongratulationActivity(CongratulationActivity.this));
                // Finishing removes this screen from the back stack, so Back from the next screen
                // does not return here.
                finish();
            }
        });
    }
}
