/*
 * Shows a received location's latitude and longitude from the intent extras as plain text. It then
 * opens a geo: URI in a map app, but only if the device has one that can handle it.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * A received location: its coordinates, handed to the device's map app when there is one.
 */
public class LocationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing extras read as 0, so a bare intent shows and opens 0.0, 0.0.
        double latitude = getIntent().getDoubleExtra("Latitude", 0);
        double longitude = getIntent().getDoubleExtra("Longitude", 0);
        TextView text = new TextView(this);
        text.setText(latitude + ", " + longitude);
        setContentView(text);
        Intent map = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + latitude + "," + longitude));
        // Checking resolveActivity first avoids ActivityNotFoundException on devices without a map
        // app; the coordinates screen then stays on its own.
        if (map.resolveActivity(getPackageManager()) != null) {
            startActivity(map);
        }
    }
}
