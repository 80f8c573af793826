package pt.drabevik.android.paginasamarelas.views;

import android.content.Context;
import android.util.AttributeSet;

import org.holoeverywhere.widget.AdapterView;
import org.holoeverywhere.widget.Spinner;

/**
 * A spinner that tells its listener of every item the user chooses, also when it is the item
 * already selected.
 */
public class TriggerSpinner extends Spinner {

	private AdapterView.OnItemSelectedListener listener;

	public TriggerSpinner(Context context) {
		super(context);
	}

	public TriggerSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Separate from setOnItemSelectedListener: this listener also fires when the chosen item is
	 * already selected.
	 */
	public void setOnItemSelectedEvenIfUnchangedListener(AdapterView.OnItemSelectedListener listener) {
		this.listener = listener;
	}

	/**
	 * The spinner's list calls this when an item is chosen.
	 */
	@Override
	public void setSelection(int position) {
		super.setSelection(position);
		// Fires on every setSelection, also from code. If the standard listener is set as well, a
		// changed item is reported to both.
		if (listener != null) {
			listener.onItemSelected(this, getSelectedView(), position, getItemIdAtPosition(position));
		}
	}
}
