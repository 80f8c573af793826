/*
 * Builds each dialog on the holoeverywhere builders and wires its buttons, so screens only need to
 * show the result. A button either closes through the shared CLOSE listener, or starts an activity
 * or task and then closes. sortingDialog links the results screen to its search task: it marks the
 * order the screen holds now, stores the chosen order back on the screen and runs the task with it
 * behind a loading dialog. rateDialog keeps the picked index in a one-slot array that its list and
 * send listeners share, and turns it into a 1 to 5 score for InsertRatingTask.
 */
package pt.drabevik.android.paginasamarelas.common;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.ProgressDialog;

import pt.drabevik.android.paginasamarelas.R;
import pt.drabevik.android.paginasamarelas.ResultsActivity;
import pt.drabevik.android.paginasamarelas.adapter.ResultAdapter;
import pt.drabevik.android.paginasamarelas.common.tasks.InsertRatingTask;
import pt.drabevik.android.paginasamarelas.domain.Detail;
import pt.drabevik.android.paginasamarelas.domain.request.SearchRequest;

/**
 * The app's dialogs. All but the loading dialog are returned unshown.
 */
public class DialogUtils {

	/**
	 * Sort orders in the order of the sorting_orders labels.
	 */
	private static final int[] ORDERS = { SearchRequest.DEFAULT_ORDER, SearchRequest.DISTANCE_ORDER,
			SearchRequest.RATING_ORDER, SearchRequest.ALPHABETIC_ORDER };

	/**
	 * Holds no state, so this one listener serves every dialog whose button only closes it.
	 */
	private static final DialogInterface.OnClickListener CLOSE = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	};

	/**
	 * A message with one button that closes it.
	 */
	public static Dialog attentionDialog(Context context, String message) {
		return new AlertDialog.Builder(context).setMessage(message)
				.setPositiveButton(R.string.dialog_ok, CLOSE).create();
	}

	/**
	 * A progress indicator, shown at once.
	 */
	public static Dialog loadingDialog(Context context) {
		// Indeterminate and with no title; show() displays it as it is built, so whoever receives
		// it must dismiss it, as sortingDialog does by handing it to the task.
		return ProgressDialog.show(context, null, context.getString(R.string.dialog_loading), true);
	}

	/**
	 * Tells that location is off and offers the system's location settings.
	 */
	public static Dialog locationDialog(final Activity activity) {
		return new AlertDialog.Builder(activity).setMessage(R.string.dialog_location)
				.setPositiveButton(R.string.dialog_location_settings, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Opens the system location settings screen and closes the dialog at once;
						// nothing here checks location again when the user comes back.
						activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
						dialog.dismiss();
					}
				}).setNegativeButton(R.string.dialog_no, CLOSE).create();
	}

	/**
	 * The sort orders, the current one marked; a choice runs the search task in that order.
	 */
	public static Dialog sortingDialog(final Activity activity, final ResultAdapter.AdvancedSearchTask task,
			final ResultsActivity results) {
		// Stays 0, the default order, when the screen's order matches no entry; for example, a
		// current DISTANCE_ORDER gives 1.
		int checked = 0;
		for (int i = 0; i < ORDERS.length; i++) {
			if (ORDERS[i] == results.getCurrentOrder()) {
				checked = i;
			}
		}
		// The labels in R.array.sorting_orders must keep the order of ORDERS, because the clicked
		// index picks ORDERS[which].
		return new AlertDialog.Builder(activity).setTitle(R.string.dialog_sorting_title)
				.setSingleChoiceItems(R.array.sorting_orders, checked, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The order is stored on the screen before the task runs, so that the
						// screen and the next sorting dialog see the new choice; the loading
						// dialog is set before execute so the task already holds it when it
						// starts.
						results.setCurrentOrder(ORDERS[which]);
						task.setLoadingDialog(loadingDialog(activity));
						task.execute(ORDERS[which]);
					}
				}).create();
	}

	/**
	 * A rating from 1 to 5 and a button that sends it.
	 */
	public static Dialog rateDialog(final Activity activity, final Detail detail) {
		final String[] ratings = { "1", "2", "3", "4", "5" };
		// A one-element array, because the anonymous listeners can only capture final locals but
		// must write the pick. It starts at index 4, the "5" item, the same item the list
		// preselects.
		final int[] chosen = { ratings.length - 1 };
		return new AlertDialog.Builder(activity).setTitle(R.string.dialog_rate_title)
				.setSingleChoiceItems(ratings, chosen[0], new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						chosen[0] = which;
					}
				}).setPositiveButton(R.string.dialog_rate_send, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Turns the zero-based index into the score: index 4 sends 5, and index 0
						// sends 1.
						new InsertRatingTask(activity, detail, chosen[0] + 1).execute();
						dialog.dismiss();
					}
				}).setNegativeButton(R.string.dialog_no, CLOSE).create();
	}

	/**
	 * Asks to call the business's click-to-call number.
	 */
	public static Dialog clickToCallDialog(Activity activity, String number) {
		// Passes straight to callDialog, so it shows the same message and starts the same call.
		return callDialog(activity, number);
	}

	/**
	 * Asks to call number; yes starts the call.
	 */
	public static Dialog callDialog(final Activity activity, final String number) {
		// The number fills the dialog_call string. ACTION_CALL dials without opening the dialer,
		// which needs the CALL_PHONE permission.
		return new AlertDialog.Builder(activity).setMessage(activity.getString(R.string.dialog_call, number))
				.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The raw number becomes the tel: URI, so 213000001 gives tel:213000001.
						activity.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number)));
						dialog.dismiss();
					}
				}).setNegativeButton(R.string.dialog_no, CLOSE).create();
	}
}
