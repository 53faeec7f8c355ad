/*
 * Models one step of a drive program: a set point held for a number of seconds, until a target
 * temperature, or both. Steps are parsed from and written to JSON, deep-copied by makeClone and
 * turned into display text. A step with a set point, no positive duration and no target
 * temperature is a hold step, and isHoldStep and stepDescription test for it the same way.
 */
package io.privora.android.DriveProgramManagement.models;

import io.privora.android.core.PrivoRaUtility;

import java.util.UUID;

import org.json.JSONObject;

public class DriveProgramStep {

    /**
     * Set by DriveProgram.fromJSON to the owning program's id and not written to JSON.
     */
    private String programID;
    private Number setPoint;
    private long seconds;
    private Number targetTemp;
    private Number targetChannel;
    /**
     * fromJSON clears it; makeClone copies it, but it is not serialized.
     */
    private boolean isNew;

    private String id;
    /**
     * Neither serialized nor copied by makeClone.
     */
    private boolean active;

    public DriveProgramStep() {
        // setId(null) gives each new step a random 8-character id.
        setId(null);
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    public static DriveProgramStep fromJSON(JSONObject json) {
        DriveProgramStep step = new DriveProgramStep();
        step.isNew = false;
        try {
            // Fields are read independently, and a missing or non-numeric value leaves that field
            // null or 0.
            step.setSetPoint((json.getDouble("setpoint")));
        } catch (Exception e) {
        }
        try {
            step.setSeconds((json.getLong("seconds")));
        } catch (Exception e) {
        }
        try {
            step.setTargetTemp((json.getDouble("targettemp")));
        } catch (Exception e) {
        }
        try {
            step.setTargetChannel((json.getDouble("targetchannel")));
        } catch (Exception e) {
            // Without a readable target channel the target temperature is dropped too, so the step
            // loses its temperature condition.
            step.setTargetTemp(null);
            step.setTargetChannel(null);
        }
        try {
            step.setId(json.getString("id").toLowerCase());
        } catch (Exception e) {
            step.setId(null);
        }
        return step;
    }

    public String stepDescription() {
        // With set point 65, 0 seconds and no target this returns "Hold at 65"; with 3600 seconds
        // and target 70 it returns "65 for ", then PrivoRaUtility's text for 3600, then " or until
        // target temp 70".
        String description = "";
        if (this.getSetPoint() != null) {
            description = String.format("%.0f", this.getSetPoint());
        }
        if (this.getSetPoint() != null && this.getSeconds() <= 0 && this.getTargetTemp() == null) {
            description = String.format("Hold at %.0f", this.getSetPoint());
        } else {
            if (this.getSeconds() > 0) {
                description = String.format("%s for %s", description, PrivoRaUtility.timeFormatted(this.getSeconds()));
            }
            if (this.getTargetTemp() != null) {
                // " until " is used only when seconds is exactly 0; with no set point the text
                // begins with this connector's leading space.
                description = String.format("%s%starget temp %.0f", description, this.getSeconds() == 0 ? " until " : " or until ", this.getTargetTemp());
            }
        }

        return description;
    }

    public DriveProgramStep makeClone() {
        DriveProgramStep clone = new DriveProgramStep();
        clone.setId(getId());
        clone.setNew(isNew());
        clone.setProgramID(getProgramID());
        clone.setSetPoint(getSetPoint());
        clone.setSeconds(getSeconds());
        clone.setTargetTemp(getTargetTemp());
        clone.setTargetChannel(getTargetChannel());
        return clone;
    }

    public JSONObject toJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            // Non-positive durations are written as null, and so is the channel when there is no
            // target temperature, so reading the JSON back gives seconds 0 and no target.
            jsonObject.put("seconds", getSeconds() <= 0 ? JSONObject.NULL : getSeconds());
            jsonObject.put("setpoint", getSetPoint() == null ? JSONObject.NULL : getSetPoint());
            jsonObject.put("targettemp", getTargetTemp() == null ? JSONObject.NULL : getTargetTemp());
            jsonObject.put("targetchannel", getTargetChannel() == null || getTargetTemp() == null ? JSONObject.NULL : getTargetChannel());
            jsonObject.put("id", getId().toLowerCase());
        } catch (Exception e) {

        }
        return jsonObject;
    }

    public String getProgramID() {
        return programID;
    }

    public void setProgramID(String programID) {
        this.programID = programID;
    }

    public Number getSetPoint() {
        return setPoint;
    }

    public void setSetPoint(Number setPoint) {
        this.setPoint = setPoint;
    }

    public long getSeconds() {
        return seconds;
    }

    public void setSeconds(long seconds) {
        this.seconds = seconds;
    }

    public Number getTargetTemp() {
        return targetTemp;
    }

    public void setTargetTemp(Number targetTemp) {
        this.targetTemp = targetTemp;
    }

    public Number getTargetChannel() {
        // A missing channel is stored as 1 on first read, so callers and serialization never see
        // null here.
        if (targetChannel == null) {
            targetChannel = 1;
        }
        return targetChannel;
    }

    public void setTargetChannel(Number targetChannel) {
        this.targetChannel = targetChannel;
    }

    public String getId() {
        return id;
    }

    // A null id is replaced by the last 8 characters of a random UUID
    public void setId(String id) {
        if (id == null) {
            String uuid = UUID.randomUUID().toString().toLowerCase();
            this.id = uuid.substring(uuid.length() - (8));
        } else {
            this.id = id;
        }
    }

    public boolean isHoldStep() {
        return (this.getSetPoint() != null) && this.getSeconds() <= 0 && this.getTargetTemp() == null;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
