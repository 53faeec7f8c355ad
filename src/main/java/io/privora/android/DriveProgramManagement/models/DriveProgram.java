/*
 * Models a drive program, a titled list of steps that is read from and written to JSON and edited
 * through a separate working copy. Edits go to the copy that getEditCopy returns, which it creates
 * on first use as a deep clone. isDirty compares the program and its copy through getHash.
 * saveChanges copies the copy's fields back, stamps the update time and drops the copy, so the
 * next edit starts from a fresh clone. fromJSON rebuilds a program, its steps and any nested
 * "edits" object as that copy, falling back to defaults field by field.
 */
package io.privora.android.DriveProgramManagement.models;

import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class DriveProgram {

    private String title;
    private String details;
    private String id;
    /**
     * Milliseconds since the epoch when stamped by saveChanges or isDirty, 0 when missing from
     * JSON, and ignored by getHash.
     */
    private long updated;
    /**
     * Not written by toJSONObject, not read by fromJSON and not copied by makeClone, so it exists
     * only on the object where it was set.
     */
    private Number holdSetPoint;
    private Number degreeType;
    private boolean isActive;
    private boolean isRunning;
    /**
     * Written to JSON as "controlchannel" but never read back by fromJSON, so parsed programs keep
     * the default of 1.
     */
    private int controlChannel = 1;

    /**
     * Working copy for edits: null until getEditCopy clones this program, and reset to null by
     * saveChanges.
     */
    private DriveProgram editCopy;

    private ArrayList<DriveProgramStep> steps;

    /**
     * A new program gets a fresh lowercase UUID id, degree type 2 and an empty step list.
     */
    public DriveProgram() {
        setId(UUID.randomUUID().toString().toLowerCase());
        setDegreeType(2);
        steps = new ArrayList<>();
    }

    public static DriveProgram fromJSON(JSONObject json) {
        DriveProgram program = new DriveProgram();
        // Each field is read in its own try, so a missing or mistyped key only falls back for that
        // field; a missing title or details stays null.
        try {
            program.setId(json.getString("id"));
        } catch (Exception e) {
            program.setId(UUID.randomUUID().toString().toLowerCase());
        }
        try {
            program.setUpdated((json.getLong("updated")));
        } catch (Exception e) {
            program.setUpdated(0);
        }
        try {
            program.setTitle(json.getString("title"));
        } catch (Exception e) {
            Log.e("PrivoRaError", "Exception DriveProgram fromJSON: " + e);
        }
        try {
            program.setDetails(json.getString("details"));
        } catch (Exception e) {
            Log.e("PrivoRaError", "Exception DriveProgram fromJSON: " + e);
        }
        try {
            program.setDegreeType(json.getInt("degreetype"));
        } catch (Exception e) {
            program.setDegreeType(2);
            Log.e("PrivoRaError", "Exception DriveProgram fromJSON: " + e);
        }
        try {
            program.setActive(json.getBoolean("active"));
        } catch (Exception e) {
            program.setActive(false);
            Log.e("PrivoRaError", "Exception DriveProgram fromJSON: " + e);
        }

        program.steps = new ArrayList<>();

        try {
            // An exception part way through the array keeps the steps already added and drops the
            // rest.
            JSONArray stepsJSON = json.getJSONArray("steps");
            for (int i = 0; i < stepsJSON.length(); i++) {
                DriveProgramStep step = DriveProgramStep.fromJSON(((JSONObject) stepsJSON.get(i)));
                if (step != null) {
                    // Each step takes the program's id as resolved above, so the id must be
                    // settled before this loop runs.
                    step.setProgramID(program.getId());
                    program.steps.add(step);
                }
            }
        } catch (Exception e) {
            Log.e("PrivoRaError", e.toString());
        }

        try {
            // A nested "edits" object is parsed recursively as the working copy; when it is absent
            // getJSONObject throws, and the copy stays unset until getEditCopy clones this
            // program.
            JSONObject edits = json.getJSONObject("edits");
            if (edits != null) {
                program.setEditCopy(fromJSON(edits));
            }
        } catch (Exception e) {

        }

        return program;
    }

    // JSON form of the program with the update time cleared, used to compare content
    public String getHash() {
        // Works on a clone so that clearing updated leaves this object untouched; two programs
        // that differ only in update time, running state or holdSetPoint give equal strings.
        DriveProgram clean = this.makeClone();
        clean.updated = 0;
        String cleanHash = clean.toJSONObject().toString();
        return cleanHash;
    }

    // Also stamps the edit copy with the current time when it differs
    public boolean isDirty() {
        boolean dirty = false;
        // With no edit copy yet, getEditCopy creates one by cloning, so the result is false; the
        // stamp only changes updated, which getHash clears, so it never changes a later result.
        try {
            String h1 = this.getHash();
            String h2 = this.getEditCopy().getHash();
            dirty = !(h1.equals(h2));
            if (dirty) this.getEditCopy().setUpdated(new Date().getTime());
        } catch (Exception e) {

        }
        return dirty;
    }

    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
            // JSONObject.put with a null value leaves the key out, so a null title or details is
            // omitted; a null id throws on the next line and the object comes back with only the
            // keys put so far.
            json.put("title", getTitle());
            json.put("details", getDetails());
            json.put("id", getId().toLowerCase());
            json.put("controlchannel", controlChannel);
            json.put("updated", getUpdated());
            json.put("degreetype", getDegreeType());
            json.put("active", isActive());
            JSONArray stepsJSON = new JSONArray();
            for (DriveProgramStep step :
                    getSteps()) {
                stepsJSON.put(step.toJSONObject());
            }
            json.put("steps", stepsJSON);
        } catch (Exception e) {
        }
        return json;
    }

    public void saveChanges() {
        // If no copy exists, getEditCopy clones this program here, and saving then only refreshes
        // the update time.
        DriveProgram copy = this.getEditCopy();
        // holdSetPoint keeps this program's value and is not taken from the copy.
        setId(copy.getId());
        setDegreeType(copy.getDegreeType());
        setTitle(copy.getTitle());
        setDetails(copy.getDetails());
        setActive(copy.isActive());
        // Steps are cloned from the copy rather than shared with it.
        steps = new ArrayList<>();
        for (DriveProgramStep step :
                copy.getSteps()) {
            steps.add(step.makeClone());
        }
        setRunning(copy.isRunning());
        controlChannel = copy.controlChannel;
        setUpdated(new Date().getTime());
        // Clearing the copy makes the next getEditCopy clone the saved state.
        setEditCopy(null);
    }


    /**
     * Deep-copies the steps through DriveProgramStep.makeClone; the edit copy and holdSetPoint are
     * not carried over.
     */
    private DriveProgram makeClone() {
        DriveProgram clone = new DriveProgram();
        clone.setId(getId());
        clone.setTitle(getTitle());
        clone.setDetails(getDetails());
        clone.setActive(isActive());
        clone.steps = new ArrayList<>();
        for (DriveProgramStep step :
                getSteps()) {
            clone.steps.add(step.makeClone());
        }
        clone.degreeType = getDegreeType();
        clone.controlChannel = controlChannel;
        clone.setUpdated(getUpdated());
        clone.setRunning(isRunning());
        return clone;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getUpdated() {
        return updated;
    }

    public void setUpdated(long updated) {
        this.updated = updated;
    }

    public Number getHoldSetPoint() {
        return holdSetPoint;
    }

    public void setHoldSetPoint(Number holdSetPoint) {
        this.holdSetPoint = holdSetPoint;
    }

    public Number getDegreeType() {
        return degreeType;
    }

    public void setDegreeType(Number degreeType) {
        this.degreeType = degreeType;
    }

    public boolean isRunning() {
        return isRunning;
    }

    public void setRunning(boolean running) {
        isRunning = running;
    }

    public DriveProgram getEditCopy() {
        if (editCopy == null) {
            this.editCopy = this.makeClone();
        }
        return editCopy;
    }

    public JSONObject getEditsJSON() {
        // The JSON is built before isDirty stamps the copy, so its "updated" holds the copy's
        // earlier time; persist is true when the copy's content matches this program.
        JSONObject json = this.getEditCopy().toJSONObject();
        try {
            json.put("persist", !isDirty());
        } catch (Exception e) {
            Log.e("PrivoRaError", "getEditsJSON : " + e);
        }
        return json;
    }

    public void setEditCopy(DriveProgram editCopy) {
        this.editCopy = editCopy;
    }

    public ArrayList<DriveProgramStep> getSteps() {
        return steps;
    }

    public void setSteps(ArrayList<DriveProgramStep> steps) {
        this.steps = steps;
    }

    public DriveProgramStep getStep(String stepID) {
        // Linear search that returns the first step whose id equals stepID, or null when none
        // does; step ids are never null because DriveProgramStep.setId replaces null with a random
        // id.
        DriveProgramStep selectedStep = null;
        for (DriveProgramStep step :
                this.getSteps()) {
            if (step.getId().equals(stepID)) {
                selectedStep = step;
                break;
            }
        }
        return selectedStep;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }
}
