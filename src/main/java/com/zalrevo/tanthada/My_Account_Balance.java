/*
 * Inflates a fixed layout and hides the support action bar; nothing is loaded or bound in code.
 */
package com.zalrevo.tanthada;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class My_Account_Balance extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my__account__balance);

        getSupportActionBar().hide();


    }
}
