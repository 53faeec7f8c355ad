/*
 * Holds a progress report for a running drive program, parsed from JSON: elapsed time, step index
 * and position, the program and step ids, a state code and timestamps. isRecent tells whether the
 * report was created within the last two minutes.
 */
package io.privora.android.DriveProgramManagement.models;

import android.util.Log;

import io.privora.android.core.PrivoRaUtility;

import java.util.Date;

import org.json.JSONObject;

public class DriveProgramUpdates {
    public long elapsed;
    public long stepindex;
    public long stepposition;
    public String program_id;
    public String stepuuid;
    public int state;
    public Date lastupdated;
    public Date created;

    public static DriveProgramUpdates fromJSON(JSONObject json) {
        DriveProgramUpdates updates = new DriveProgramUpdates();
        // All reads share one try, so the first missing or mistyped key stops parsing and leaves
        // the later fields at their defaults; only stepindex may be missing without that effect.
        try {
            updates.elapsed = json.getLong("elapsed");
            try {
                updates.stepindex = (json.getLong("stepindex"));
            } catch (Exception e) {
            }
            updates.stepposition = (json.getLong("stepposition"));
            updates.program_id = json.getString("uuid");
            updates.stepuuid = json.getString("stepuuid");
            updates.state = json.getInt("state");

            String lastupdated = json.getString("lastupdated");
            if (lastupdated != null)
                updates.lastupdated = PrivoRaUtility.dateFromString(lastupdated);

            // A report without "created" counts as created now, so it stays recent for two
            // minutes.
            if (json.has("created")) {
                updates.created = PrivoRaUtility.dateFromString(json.getString("created"));
            } else {
                updates.created = new Date();
            }
        } catch (Exception e) {
            Log.e("PrivoRaError", "Exception DriveProsgramUpdates fromJSON: " + e);
        }
        return updates;
    }

    // Recent means created less than two minutes ago
    public boolean isRecent() {

        // created stays null if parsing stopped early, and such a record is not recent. The limit is 2 *
        // 60 * 1000 = 120000 ms.
        if (created == null)
            return false;
        // Example: a report created 90 seconds ago gives 90000, which is below the limit, so it is
        // recent.
        long ms = (new Date().getTime() - created.getTime());

        return (ms < (2 * 60 * 1000));
    }

}
