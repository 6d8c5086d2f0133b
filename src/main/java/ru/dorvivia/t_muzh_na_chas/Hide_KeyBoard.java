/*
 * Hides the soft keyboard whenever the given root view is touched, by installing a touch listener
 * on it.
 */
package ru.dorvivia.t_muzh_na_chas;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Hides the soft keyboard when the screen's root view is touched.
 */
public class Hide_KeyBoard {

	public Hide_KeyBoard(final Context ctx, final Activity activity, View view) {
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
				View focus = activity.getCurrentFocus();
				// The focused view's window token is used when one exists, otherwise the touched
				// view's token; both belong to the same window.
				imm.hideSoftInputFromWindow((focus != null ? focus : v).getWindowToken(), 0);
				// Returning false leaves the touch unconsumed, so the view's normal touch handling
				// still runs.
				return false;
			}
		});
	}
}
