/*
 * Holds drive settings with fixed defaults: lid detection on with duration 7, speaker on, both
 * modes 0 and max speed 100. It maps the two mode numbers to display labels and packs every
 * setting into a JSON object under short keys.
 */
package io.privora.android.models;

import android.util.Log;

import org.json.JSONObject;

public class FBDriveSettings {

    private Boolean lidDetect;
    private Integer pidMode;
    private Integer fanMode;
    private Integer lidDetectDuration;
    private Boolean speakerStatus;
    private Integer maxSpeed;

    public FBDriveSettings() {
        this.lidDetect = true;
        this.pidMode = 0;
        this.fanMode = 0;
        this.lidDetectDuration = 7;
        this.speakerStatus = true;
        this.maxSpeed = 100;
    }

    /**
     * Codes 0, 1 and 2 map to the three labels, and any other code keeps the "Normal" default. The
     * switch unboxes pidMode, so it must not be null here.
     */
    public String getPIDString() {
        String pidString = "Normal";
        switch (pidMode){
            case 0:
                pidString = "Normal";
                break;
            case 1:
                pidString = "Secondary";
                break;
            case 2:
                pidString = "Experimental";
                break;
        }
        return pidString;
    }

    /**
     * Follows the same scheme with two codes: 1 gives "Large", while 0 or any other value gives
     * "Normal".
     */
    public String getFanString() {
        String fanString = "Normal";
        switch (fanMode){
            case 0:
                fanString = "Normal";
                break;
            case 1:
                fanString = "Large";
                break;
        }
        return fanString;
    }

    /**
     * Booleans are written as 1 or 0 under "l" and "s", and the integers go under "d", "p", "f"
     * and "ms". A null Integer removes its key instead of writing a value. A null Boolean makes
     * its ternary throw, which is logged, and the object is returned holding only the keys put
     * before it.
     */
    public JSONObject toDictionary() {
        JSONObject driveSettingsDict = new JSONObject();
        try {
            driveSettingsDict.put("l", lidDetect ? 1 : 0);
            driveSettingsDict.put("d", lidDetectDuration);
            driveSettingsDict.put("s", speakerStatus ? 1 : 0);
            driveSettingsDict.put("p", pidMode);
            driveSettingsDict.put("f", fanMode);
            driveSettingsDict.put("ms", maxSpeed);
        } catch (Exception ex) {
            Log.e("PrivoRaError", "Exception toDictionary of DriveSettings");
        }
        return driveSettingsDict;
    }

    public Boolean getLidDetect() {
        return lidDetect;
    }

    public void setLidDetect(Boolean lidDetect) {
        this.lidDetect = lidDetect;
    }

    public Integer getPidMode() {
        return pidMode;
    }

    public void setPidMode(Integer pidMode) {
        this.pidMode = pidMode;
    }

    public Integer getFanMode() {
        return fanMode;
    }

    public void setFanMode(Integer fanMode) {
        this.fanMode = fanMode;
    }

    public Integer getLidDetectDuration() {
        return lidDetectDuration;
    }

    public void setLidDetectDuration(Integer lidDetectDuration) {
        this.lidDetectDuration = lidDetectDuration;
    }

    public Boolean getSpeakerStatus() {
        return speakerStatus;
    }

    public void setSpeakerStatus(Boolean speakerStatus) {
        this.speakerStatus = speakerStatus;
    }

    public Integer getMaxSpeed() {
        return maxSpeed;
    }

    public void setMaxSpeed(Integer maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

}
