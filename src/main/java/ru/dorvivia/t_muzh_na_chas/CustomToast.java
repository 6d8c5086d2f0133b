/*
 * Builds centred toasts from the custom_toast layout, with an icon next to the text. Each
 * constructor inflates that layout and stores its image and text views in static fields. The
 * static makeText overloads then fill those fields right after construction, so each overload must
 * set them before another toast is built. The resource-id overloads resolve the id to text and
 * delegate to the text overloads.
 */
package ru.dorvivia.t_muzh_na_chas;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class CustomToast extends Toast {

	/**
	 * Views of the most recently constructed toast, shared by all makeText calls.
	 */
	private static TextView toastText;
	private static ImageView toastImage;

	public CustomToast(Context context) {

		super(context);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.custom_toast, null);

		toastImage = (ImageView) v.findViewById(R.id.imageView1);
		toastImage.setImageResource(R.drawable.t_warning);

		toastText = (TextView) v.findViewById(R.id.textView1);

		this.setView(v);
		this.setGravity(Gravity.CENTER, 0, 0);
		this.setDuration(Toast.LENGTH_SHORT);
	}

	public static CustomToast makeText(Context context, CharSequence Text) {

		CustomToast toast = new CustomToast(context);

		toastText.setText(Text);
		return toast;
	}

	public static CustomToast makeText(Context context, CharSequence Text,
			int TimeType, String type_image) {

		CustomToast toast = new CustomToast(context);

		toast.setDuration(TimeType);

		// Any other type keeps the warning icon set in the constructor. A null type_image throws
		// NullPointerException at equals.
		if (type_image.equals("warning")) {
			toastImage.setImageResource(R.drawable.t_warning);
		}

		if (type_image.equals("information")) {
			toastImage.setImageResource(R.drawable.t_information);
		}

		if (type_image.equals("error")) {
			toastImage.setImageResource(R.drawable.t_error);
		}

		toastText.setText(Text);
		return toast;
	}

	public static Toast makeText(Context context, int resId)
			throws Resources.NotFoundException {
		// getText throws Resources.NotFoundException for an unknown resId. The toast keeps the
		// default short duration and warning icon.
		return makeText(context, context.getResources().getText(resId));
	}

	public static Toast makeText(Context context, int resId, int duration)
			throws Resources.NotFoundException {
		// Resource text with a chosen duration, always with the warning icon.
		return makeText(context, context.getResources().getText(resId),
				duration, "warning");
	}
}
