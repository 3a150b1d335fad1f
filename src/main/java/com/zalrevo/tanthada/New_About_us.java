/*
 * Shows the installed package's versionName in a text view under an action bar with the up arrow
 * enabled.
 */
package com.zalrevo.tanthada;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class New_About_us extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Super class using saved instance on create method
        super.onCreate(savedInstanceState);

        // Layout setting
        setContentView(R.layout.new_about_us);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Version number set text view
        try {
            // Looks up this app's own package; if that lookup throws NameNotFoundException, the
            // trace is printed and the text view keeps its layout text.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = packageInfo.versionName;
            TextView textView = findViewById(R.id.textView4);
            textView.setText(version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow behaves like Back and finishes this screen.
        onBackPressed();
        return super.onSupportNavigateUp();
    }


}
