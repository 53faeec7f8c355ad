/*
 * Binds one drive program to a list row and, on tap, sends that program's ID in a local broadcast
 * so a listener elsewhere can open its detail screen. setDriveProgram must run before the row is
 * tapped, because onClick reads the program it stored.
 */
package io.privora.android.DriveProgramManagement.views;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import io.privora.android.DriveProgramManagement.DriveProgramManager;
import io.privora.android.DriveProgramManagement.models.DriveProgram;
import io.privora.android.R;
import io.privora.android.core.PrivoRaService;
import io.privora.android.core.PrivoRaUtility;

public class DriveProgramRow extends RecyclerView.ViewHolder implements View.OnClickListener {
    private DriveProgram driveProgram;

    public DriveProgramRow(View itemView) {
        super(itemView);

        itemView.setOnClickListener(this);
    }

    public void setDriveProgram(DriveProgram program) {
        driveProgram = program;
        TextView lblTitle = itemView.findViewById(R.id.txtTitle);
        // The manager is looked up through the current activity rather than the row's own view
        // context, and running state is checked with a null device ID.
        DriveProgramManager dpm = DriveProgramManager.getInstance(PrivoRaService.getInstance(PrivoRaUtility.getCurrentActivity()));
        boolean isProgramRunning = dpm.isProgramRunning(null, program.getId());

        String title = program.getTitle();
        String deviceBeingDrivenByProgram = dpm.getProgramActiveDeviceID(program.getId());

        // The title gets the running suffix only when the program reports running and also has an
        // active device.
        if (deviceBeingDrivenByProgram != null && isProgramRunning) {
            title += " (Running)";
        }

        lblTitle.setText(title);
    }

    @Override
    public void onClick(View view) {
        Log.d("PrivoRaDebug", "onClick " + getLayoutPosition());

        Intent intent = new Intent("FBGoToProgramDetail");
        intent.putExtra("program_id", driveProgram.getId());
        LocalBroadcastManager.getInstance(view.getContext()).sendBroadcast(intent);
    }

}
