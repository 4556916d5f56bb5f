package com.zentania.sdk;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The SDK's built-in search screen, shown in the sidebar: an address field and a Go button that
 * hand the address to the navigation listener.
 */
class SearchView extends LinearLayout implements BackHandler {

	/**
	 * Opens an address the user entered.
	 */
	interface UrlListener {
		void openUrl(String url);
	}

	private final EditText addressField;
	private UrlListener listener;

	SearchView(Context context, Analytics analytics) {
		super(context);

		setOrientation(HORIZONTAL);
		setBackgroundColor(Color.WHITE);
		int padding = (int) AppUtils.convertDpToPx(8, context);
		setPadding(padding, padding, padding, padding);

		addressField = new EditText(context);
		addressField.setSingleLine(true);
		addressField.setHint("Enter address");
		addressField.setTextColor(Color.BLACK);
		addressField.setHintTextColor(Color.GRAY);
		addressField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		addressField.setImeOptions(EditorInfo.IME_ACTION_GO);
		addressField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_GO
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
								&& event.getAction() == KeyEvent.ACTION_DOWN)) {
					go();
					return true;
				}
				return false;
			}
		});
		addView(addressField, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

		Button goButton = new Button(context);
		goButton.setText("Go");
		goButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				go();
			}
		});
		addView(goButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	void setNavigationListener(UrlListener listener) {
		this.listener = listener;
	}

	/**
	 * Opens the entered address, with "http://" when it names no scheme; an empty field does
	 * nothing.
	 */
	private void go() {
		String url = addressField.getText().toString().trim();
		if (url.length() == 0 || listener == null) {
			return;
		}
		if (!url.matches("^[a-zA-Z][a-zA-Z0-9+.-]*://.*")) {
			url = "http://" + url;
		}
		listener.openUrl(url);
	}

	void onShown() {
		addressField.requestFocus();
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.showSoftInput(addressField, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	void onHidden() {
		AppUtils.hideSoftKeyboard(getContext(), addressField);
		addressField.setText("");
	}

	void refresh() {
		addressField.setText("");
	}

	/**
	 * Back is not consumed, so ZentaniaMainUI passes it on to close the sidebar.
	 */
	@Override
	public boolean onBackPressed() {
		return false;
	}
}
