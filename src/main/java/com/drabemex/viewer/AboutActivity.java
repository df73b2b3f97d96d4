/*
 * Shows the about screen. It uses the night theme when that mode is active and fills the title and
 * credit rows with tappable links. It hides the translator row when no translator credit exists,
 * closes on the Up arrow and reapplies system UI styling on each resume.
 */
package com.drabemex.viewer;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import app.astro.Theme;

public class AboutActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so the layout inflates with night styling.
        if (Theme.getCurrentMode() == AppCompatDelegate.MODE_NIGHT_YES) {
            setTheme(R.style.NightTheme);
        }

        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setContentView(R.layout.activity_about);

        TextView titleView = findViewById(R.id.titleView);
        // The title is the app name followed by a version label.
        titleView.setText(String.format(getString(R.string.app_name) + " v%s", "1.69"));

        TextView contentView = findViewById(R.id.contentView);
        // LinkMovementMethod makes links in these views respond to taps; without it they render
        // but do nothing.
        contentView.setMovementMethod(LinkMovementMethod.getInstance());

        TextView calculationsAuthorView = findViewById(R.id.calculationsAuthorView);
        //noinspection deprecation
        calculationsAuthorView.setText(Html.fromHtml("<a href='mailto:alex.sample@skyapp.example?subject=Sky-Viewer App'>Alex Sample</a>"));
        calculationsAuthorView.setMovementMethod(LinkMovementMethod.getInstance());

        TextView guiAuthorView = findViewById(R.id.guiAuthorView);
        //noinspection deprecation
        guiAuthorView.setText(Html.fromHtml("<a href='mailto:sam.example@skyapp.example?subject=Sky-Viewer App'>Sam Example</a>"));
        guiAuthorView.setMovementMethod(LinkMovementMethod.getInstance());

        TableRow translationAuthorRow = findViewById(R.id.translationAuthorRow);
        // The translator row is shown only when the about_translator resource for the current
        // locale is non-empty.
        translationAuthorRow.setVisibility(getString(R.string.about_translator).isEmpty() ? View.GONE : View.VISIBLE);

        TextView translationAuthorView = findViewById(R.id.translationAuthorView);
        translationAuthorView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow enabled in onCreate simply finishes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // System UI styling is reapplied on every resume, not only at creation.
        Theme.applySystemUi(getWindow());
    }

}
