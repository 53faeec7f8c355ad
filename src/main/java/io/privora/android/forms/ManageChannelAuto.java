/*
 * Shows an "Edit Channel" form for one channel of a device. initForm gets the service through
 * PrivoRaService.getInstance, looks up the device by the string extra "deviceID" and the channel
 * on that device by the int extra "channelID", then builds one "General" section with label,
 * enabled and notes fields. The form's model is not filled from the channel here, and menu items
 * go straight to the base class.
 */
package io.privora.android.forms;

import android.os.Bundle;
import android.view.MenuItem;

import com.github.dkharrat.nexusdialog.FormActivity;
import com.github.dkharrat.nexusdialog.FormController;
import com.github.dkharrat.nexusdialog.controllers.CheckBoxController;
import com.github.dkharrat.nexusdialog.controllers.EditTextController;
import com.github.dkharrat.nexusdialog.controllers.FormSectionController;

import io.privora.android.core.PrivoRaService;
import io.privora.android.models.FBChannel;
import io.privora.android.models.FBDevice;

import java.util.Arrays;

public class ManageChannelAuto extends FormActivity {

    private FBChannel mChannel;
    private FBDevice mDevice;
    private PrivoRaService mService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void initForm(FormController form) {
        mService = PrivoRaService.getInstance(this);

        // The activity must be started with both extras; with no extras at all, b is null and the
        // next line throws.
        Bundle b = getIntent().getExtras();
        mDevice = mService.userDevices.getItem(b.getString("deviceID"));
        mChannel = mDevice.getChannelByID(b.getInt("channelID"));

        setTitle("Edit Channel");

        FormSectionController generalSection = new FormSectionController(this, "General");
        EditTextController labelEditText = new EditTextController(this, "label", "Label");
        generalSection.addElement(labelEditText);
        CheckBoxController enabledCheckBox = new CheckBoxController(this, "enabled", "Enabled", true, Arrays.asList("Enabled"), true);
        generalSection.addElement(enabledCheckBox);
        getFormController().addSection(generalSection);

        EditTextController notesEditText =  new EditTextController(this, "notes", "Notes");
        notesEditText.setMultiLine(true);
        generalSection.addElement(notesEditText);

    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		item.getItemId();
		return super.onOptionsItemSelected(item);
	}

}
