/*
 * Shows a feedback text box with a send action in the toolbar menu. onOptionsItemSelected handles
 * the up arrow by going back and the send item by reading the text into a JSONObject under the key
 * Message; that object stays local to the branch.
 */
package com.zalrevo.tanthada;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import org.json.JSONException;
import org.json.JSONObject;

public class New_Feedback extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_feed_back);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.feedback_menu,menu);
        // Returning true makes the menu, including the send item, visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {
            // The toolbar's up arrow arrives as android.R.id.home and acts as Back.
            case android.R.id.home:
                // Navigate back to parent activity
                onBackPressed();
                return true;

            case R.id.send:
                EditText feedbackEditText = findViewById(R.id.feedback_edit_text);
                String msg = feedbackEditText.getText().toString();
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("Message", msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }

        // Every item, including unknown ones, is reported as handled, so the superclass never
        // receives it.
        return true;
    }

}
