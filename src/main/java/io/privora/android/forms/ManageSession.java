/*
 * Edits one stored session in a form and saves the changes both to the server API and to the local
 * session list. initForm loads the session named by the int extra "sessionID", builds the fields,
 * fills them from the session and sets queuedSave only when all of that succeeds. saveSession runs
 * while that flag is set, either from onPause or from the up button. The up button clears the
 * flag, saves, returns RESULT_OK and finishes. The local broadcast receiver is registered in
 * onCreate and removed in onDestroy.
 */
package io.privora.android.forms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.dkharrat.nexusdialog.FormController;
import com.github.dkharrat.nexusdialog.FormWithAppCompatActivity;
import com.github.dkharrat.nexusdialog.controllers.DatePickerController;
import com.github.dkharrat.nexusdialog.controllers.EditTextController;
import com.github.dkharrat.nexusdialog.controllers.FormSectionController;
import com.github.dkharrat.nexusdialog.controllers.SelectionController;
import com.github.dkharrat.nexusdialog.controllers.TimePickerController;

import io.privora.android.R;
import io.privora.android.core.PrivoRaService;
import io.privora.android.core.PrivoRaUtility;
import io.privora.android.models.Session;

import java.util.Arrays;
import java.util.Date;

import org.json.JSONObject;

public class ManageSession extends FormWithAppCompatActivity {

	private PrivoRaService mService;
	private Session mSession;
	/**
	 * True once the form has been filled from the session, so a form that failed to load never
	 * overwrites the session.
	 */
	private boolean queuedSave;
	private BroadcastReceiver mAPIReceiver;

	public ManageSession() {
		super();
		queuedSave = false;
		mAPIReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				switch (intent.getAction()) {
					case "UISessionUpdateComplete":
						break;
					default:
						break;
				}
			}
		};
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The flag stays set here, so every pause saves again until the up button clears it.
		if(queuedSave) {
			saveSession();
		}
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mAPIReceiver);
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		IntentFilter interceptorFilter = new IntentFilter("UISessionUpdateComplete");
		LocalBroadcastManager.getInstance(this).registerReceiver(mAPIReceiver, interceptorFilter);
		// getSupportActionBar() can return null, and the catch lets the activity open without an
		// up button.
		try {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		} catch (Exception e) {
			Log.e("PrivoRaError", "Cannot add action bar to Manage Session activity : "+e.toString());
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public void initForm(FormController form) {

		try {

			mService = PrivoRaService.getInstance(this);

			Bundle b = getIntent().getExtras();
			// A missing extras bundle or session throws here; the catch below logs it and leaves
			// queuedSave false.
			mSession = mService.userSessions.getItem(b.getInt("sessionID"));

			setTitle("Edit Session");

			FormSectionController generalSection = new FormSectionController(this, "Edit Session");
			generalSection.addElement(new EditTextController(this, "title", "Title"));
			generalSection.addElement(new DatePickerController(this, "start_date", "Start Date"));
			generalSection.addElement(new TimePickerController(this, "start_time", "Start Time"));
			generalSection.addElement(new DatePickerController(this, "end_date", "End Date"));
			generalSection.addElement(new TimePickerController(this, "end_time", "End Time"));

			EditTextController description = new EditTextController(this, "description", "Description");
			description.setMultiLine(true);
			generalSection.addElement(description);

			SelectionController shared = new SelectionController(this, "shared", "Shared", false, "Pick one", Arrays.asList("Enabled", "Disabled"), Arrays.asList(true, false));
			generalSection.addElement(shared);

			form.addSection(generalSection);

			form.getModel().setValue("title", mSession.getTitle());
			// Both the date and the time picker get the full start Date; saveSession recombines
			// the two through apiDateString.
			form.getModel().setValue("start_date", mSession.getStartDate());
			form.getModel().setValue("start_time", mSession.getStartDate());
			form.getModel().setValue("shared", mSession.getShared());
			// With no end date the end pickers stay empty, and saveSession then sends no end_time.
			if (mSession.getEndDate() != null) {
				form.getModel().setValue("end_date", mSession.getEndDate());
				form.getModel().setValue("end_time", mSession.getEndDate());
			}
			form.getModel().setValue("description", mSession.getDescription());
			// Set last, so any exception above leaves saving disabled.
			this.queuedSave = true;
		}
		catch(Exception e) {
			Log.e("PrivoRaError", String.format("Exception initForm ManageSession : %s", e));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_manage_session, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			// Up without a queued save does not finish here and falls through to the default
			// handling.
			if(this.queuedSave) {
				// Cleared before saving so that the onPause following finish() does not save a
				// second time.
				this.queuedSave = false;
				saveSession();
				Intent resultIntent = new Intent();
				resultIntent.putExtra("edittextvalue", "value_here");
				setResult(RESULT_OK, resultIntent);
				finish();
			}
		}
		return super.onOptionsItemSelected(item);
	}

	private void saveSession() {
		JSONObject dataObject = new JSONObject();
		try {
			// A null title or description is left out of the update; the rest is still saved.
			dataObject.put("title", this.getModel().getValue("title"));
			dataObject.put("description", this.getModel().getValue("description"));
			// The API gets shared as "1" or "0"; a null value throws on the cast, and the outer
			// catch then skips the whole save.
			dataObject.put("shared", ((boolean) this.getModel().getValue("shared")) ? "1" : "0");
			String dateString = PrivoRaUtility.apiDateString((Date) this.getModel().getValue("start_date"), (Date) this.getModel().getValue("start_time"));
			dataObject.put("start_time", dateString);
			Date endDate = (Date) this.getModel().getValue("end_date");
			if (endDate != null) {
				Date endTime = (Date) this.getModel().getValue("end_time");
				// If only the end date is set, the current moment is passed as the time part.
				if (endTime == null) {
					endTime = new Date();
				}
				dateString = PrivoRaUtility.apiDateString(endDate, endTime);
				dataObject.put("end_time", dateString);
			}
			// The API call comes before the local update, so a failure in the local update below
			// is only logged and does not undo it.
			mService.apiUpdateSession(mSession.getSessionID(), dataObject.toString());

			// Apply the same changes to the locally stored session
			Session session = mService.userSessions.getItem(mSession.getSessionID());
			// The local session takes shared as a boolean, so the "1"/"0" string sent to the API
			// is replaced before updateWithData.
			dataObject.put("shared", (boolean)this.getModel().getValue("shared"));
			try {
				session.updateWithData(dataObject);
				mService.userSessions.addItem(session);
			}
			catch(Exception ce) {
				Log.e("PrivoRaError", "Error updating existing session with json data apiUpdateSession : "+ce.toString());
			}
			Log.d("PrivoRaDebug", "Save session " + mSession.getSessionID().toString());
		}
		catch(Exception je) {
			// A failure before apiUpdateSession sends nothing to the server.
			Log.e("PrivoRaError", je.toString());
		}
	}


}
