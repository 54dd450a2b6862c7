/*
 * Lets the user pick a face style in a settings dialog by stepping through six letter codes with
 * next and previous buttons, previewing each style's stage-0 image. The dialog view loads the
 * saved letter, default a, into curTypeIndex, clicks move the index, and only a positive close
 * saves the selected letter.
 */
package nl.evrelia.android.toothbrushtimer;

import android.content.Context;
import android.content.res.Resources;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

public class SmileTypePreference extends DialogPreference implements
		View.OnClickListener {

	private ImageView imageView;

	String[] types = { "a", "b", "c", "d", "e", "f" };

	private Resources resources;

	private Context context;

	int curTypeIndex = 0;

	public SmileTypePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		this.resources = context.getResources();
	}

	/**
	 * Only valid once onCreateDialogView has set imageView; for index 2 it shows smile_c_0.
	 */
	private void updateImage() {

		imageView.setImageResource(resources.getIdentifier("smile_"+types[curTypeIndex]+"_0", "drawable",
				context.getPackageName()));
	}

	@Override
	protected View onCreateDialogView() {
		LayoutInflater li = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = li.inflate(R.layout.pref_smiletype, null);

		view.findViewById(R.id.btn_next)
				.setOnClickListener(this);

		view.findViewById(R.id.btn_prev)
				.setOnClickListener(this);

		imageView = (ImageView) view.findViewById(R.id.prefTypePreview);

		// If the stored letter matches none of the codes, curTypeIndex keeps its previous value.
		String type = this.getPersistedString("a");

		for (int i = 0; i < types.length; i++) {
			if (types[i].equals(type)) {
				curTypeIndex = i;
			}
		}
		
		updateImage();
		
		return view;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			this.persistString(types[curTypeIndex]);
		}
	}

	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.btn_next) {
			curTypeIndex++;
			if (curTypeIndex > types.length - 1) {
				curTypeIndex = 0;
			}
		} else {
			curTypeIndex--;
			if (curTypeIndex < 0) {
				curTypeIndex = types.length - 1;
			}
		}

		updateImage();
	}
}
