/*
 * Shows a search box filled from the launching intent's "value" and "hint" extras, and opens a
 * PageActivity for the typed text whether the keyboard's search key or the button is used. The
 * optional "xxx" extra is spliced into the action between "search" and "&value=".
 */
package onez.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import onez.app.R;
import onez.common.Onez;

/**
 * Search field; a search opens the page of action "search" + xxx + "&value=" + the text.
 */
public class SearchActivity extends Activity {
	private EditText input;
	/**
	 * Stays empty when the intent has no "xxx" extra, so the action then begins "search&value=".
	 */
	private String xxx = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.page_search);
		input = (EditText) findViewById(R.id.input);
		Intent getIntent = getIntent();
		if (getIntent.getStringExtra("xxx") != null) xxx = getIntent.getStringExtra("xxx");
		input.setText(getIntent.getStringExtra("value"));
		input.setHint(getIntent.getStringExtra("hint"));
		input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Other editor actions return false so their default handling still runs.
				if (actionId != EditorInfo.IME_ACTION_SEARCH) return false;
				search();
				return true;
			}
		});
		findViewById(R.id.btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search();
			}
		});
	}

	private void search() {
		Intent intent = new Intent(this, PageActivity.class);
		// The text is URL-encoded, so for "a b" the action ends "&value=a+b".
		intent.putExtra("action", "search" + xxx + "&value=" + Onez.UrlEncode(input.getText().toString()));
		startActivity(intent);
	}
}
