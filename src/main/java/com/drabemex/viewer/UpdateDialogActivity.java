/*
 * Opens an update-message dialog once for each change of the message text, tracked by storing the
 * text's hashCode in settings, and styles the dialog to match the current theme.
 */
package com.drabemex.viewer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.Button;
import android.widget.TextView;

import app.astro.Settings;
import app.astro.Theme;

public class UpdateDialogActivity extends Activity
{
	/**
	 * A stored 0 means no hash has been saved yet, so the hash is saved without showing anything.
	 * Otherwise a non-empty text with a different hash opens the dialog and is recorded, and an
	 * unchanged text does nothing.
	 */
	public static void showUpdateDialog(Context context)
	{
		final int lastDisplayed = Settings.DISPLAYED_MSG_HASH.getInt();
		final String text = context.getString(R.string.dialog_update_message);
		if(lastDisplayed == 0)
			Settings.DISPLAYED_MSG_HASH.setInt(text.hashCode());
		else if(text.hashCode() != lastDisplayed && !text.isEmpty())
		{
			context.startActivity(new Intent(context, UpdateDialogActivity.class));
			Settings.DISPLAYED_MSG_HASH.setInt(text.hashCode());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// mode 2 uses the night dialog theme
		if(Theme.getCurrentMode() == Theme.NIGHT_THEME)
			setTheme(R.style.DialogNightTheme);
		// setTheme runs before super.onCreate and setContentView so the layout is inflated with
		// the night style.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update);
		((TextView)findViewById(R.id.titleView)).setText(getString(R.string.dialog_update_title, "1.69"));
		((TextView)findViewById(R.id.contentView)).setMovementMethod(LinkMovementMethod.getInstance());
		((Button)findViewById(R.id.closeButton)).setOnClickListener(v -> finish());
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Theme.applySystemUi(getWindow());
	}
}
