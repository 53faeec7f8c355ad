/*
 * Singleton cache of drive programs and of per-device program status updates, plus helpers that
 * edit program steps and publish changes. drivePrograms maps a program id to its DriveProgram.
 * driveProgramUpdates maps a device id to an object that maps the lower-cased program uuid to a
 * list of DriveProgramUpdates, newest first. Every status query goes through
 * getDriveProgramUpdates, which yields only the newest entry and only while it is recent. Step
 * edits act on the program's edit copy, and driveProgramUpdatedByID saves them and sends them over
 * MQTT and, when connected, Bluetooth; most methods swallow exceptions and return 0, false or
 * null.
 */
package io.privora.android.DriveProgramManagement;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.privora.android.DriveProgramManagement.models.DriveProgram;
import io.privora.android.DriveProgramManagement.models.DriveProgramStep;
import io.privora.android.DriveProgramManagement.models.DriveProgramUpdates;
import io.privora.android.core.PrivoRaConstants;
import io.privora.android.core.PrivoRaService;
import io.privora.android.core.PrivoRaUtility;
import io.privora.android.models.FBDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DriveProgramManager {
    /**
     * Values are DriveProgram objects rather than JSON, read back by casting in getDriveProgram.
     */
    public JSONObject drivePrograms = new JSONObject();
    /**
     * Keyed by device id; each value maps a lower-cased program uuid to an ArrayList of
     * DriveProgramUpdates with the newest at index 0, filled by processDriveProgramInfoUpdate.
     */
    private JSONObject driveProgramUpdates = new JSONObject();

    private static DriveProgramManager mInstance= null;

    /**
     * Synchronized so that concurrent first calls still create a single instance; every later call
     * returns that same instance.
     */
    public static synchronized DriveProgramManager getInstance(PrivoRaService context){
        if(null == mInstance){
            mInstance = new DriveProgramManager();
        }
        return mInstance;
    }

    public ArrayList<DriveProgram> getDriveProgramsArray() {
        Map<String,DriveProgram> map = new HashMap();
        Iterator<String> keys = this.drivePrograms.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                DriveProgram program = getDriveProgram(key);
                // An inactive program is listed only while it is running on some device; passing a
                // null device makes isProgramRunning find that device itself. A null program
                // throws here and is skipped by the catch.
                if (!program.isActive() && !this.isProgramRunning(null, key)) { continue; }
                map.put(key, program);

            } catch (Exception ex) { }
        }
        List<Map.Entry<String,DriveProgram>> list = new LinkedList<>(map.entrySet());

        // Sorts by title with String.compareTo, which is case-sensitive, so "Beef" comes before
        // "apple".
        Collections.sort(list, new Comparator()
        {
            public int compare(Object o1, Object o2)
            {
                return ((DriveProgram) ((Map.Entry) (o1)).getValue()).getTitle()
                        .compareTo(((DriveProgram) ((Map.Entry) (o2)).getValue()).getTitle());
            }
        });

        ArrayList<DriveProgram> al = new ArrayList<>();
        for (Map.Entry<String, DriveProgram> entry : list)
        {
            al.add(entry.getValue());
        }

        return al;
    }

    /**
     * Treats the array as the full set: existing programs are replaced or added, and any stored id
     * absent from it is removed. For example, stored {A, B} and received [B, C] leaves {B, C}.
     */
    public void driveProgramsReceived(JSONArray programs) {

        // Every stored id starts marked for deletion; each program parsed below unmarks its id. A
        // stored program whose entry fails to parse stays marked and is removed.
        JSONObject deletePrograms = new JSONObject();
        Iterator<String> keys = this.drivePrograms.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                deletePrograms.put(key,key);
            } catch (Exception ex) { }
        }

        for (int i=0; i<programs.length(); i++) {
            try {
                DriveProgram program = DriveProgram.fromJSON(programs.getJSONObject(i));
                addDriveProgram(program);
                deletePrograms.remove(program.getId());
            } catch (Exception ex) { }
        }

        keys = deletePrograms.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            this.drivePrograms.remove(key);
        }

    }

    /**
     * Returns the first program of this device that isProgramRunning accepts, in the key
     * iterator's order, or null when the device has no updates or none is running.
     */
    public String getRunningProgramByDevice(String deviceID) {
        Iterator<String> keys = this.driveProgramUpdates.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (key.equals(deviceID)) {
                try {
                    JSONObject programs = this.driveProgramUpdates.getJSONObject(deviceID);
                    if (programs != null) {
                        Iterator<String> programNames = programs.keys();
                        while (programNames.hasNext()) {
                            String name = programNames.next();

                            if (this.isProgramRunning(deviceID,name)) return name;
                        }
                    }
                } catch (Exception ex) { }
            }

        }
        return null;
    }

    public DriveProgramUpdates getDriveProgramUpdates(String deviceID, String driveProgUUID) {

        DriveProgramUpdates latest;
        try {
            // A missing device id or program uuid throws and yields null. The uuid is lower-cased
            // to match the stored keys, but the device id must match exactly.
            ArrayList<DriveProgramUpdates> programs = (ArrayList<DriveProgramUpdates>)this.driveProgramUpdates.getJSONObject(deviceID).get(driveProgUUID.toLowerCase());
            latest = programs.get(0);
        } catch (Exception ex) {
            return null;
        }
        try {
            // A stale newest update counts as no update. If isRecent itself throws, the update is
            // still returned.
            if (!latest.isRecent()) return null;
        } catch (Exception ex) {

        }
        return latest;
    }

    /**
     * Scans every device and returns the first one whose newest update for this program is recent;
     * otherwise it returns null.
     */
    public String getProgramActiveDeviceID(String driveProgUUID) {
        try {
            Iterator<String> keys = this.driveProgramUpdates.keys();
            while(keys.hasNext())
            {
                String key = keys.next(); // get key
                try {
                    JSONObject deviceUpdates = this.driveProgramUpdates.getJSONObject(key);
                    if (deviceUpdates.has(driveProgUUID.toLowerCase())) {
                        ArrayList<DriveProgramUpdates> programs = (ArrayList<DriveProgramUpdates>)deviceUpdates.get(driveProgUUID.toLowerCase());
                        if (programs.size() > 0 && programs.get(0).isRecent()) return key;
                    }
                } catch (Exception ex) {
                }

            }
        } catch (Exception ex) {

        }
        return null;
    }

    /**
     * Both state 1 and state 2 count as running; updateStatusBar shows them as "Running" and
     * "Paused". A null deviceID is resolved through getProgramActiveDeviceID.
     */
    public boolean isProgramRunning(String deviceID, String driveProgUUID) {

        try {
            if (deviceID == null) deviceID = getProgramActiveDeviceID(driveProgUUID);
            DriveProgramUpdates updates = getDriveProgramUpdates(deviceID, driveProgUUID);
            if (updates == null) return false;
            if (!updates.isRecent()) return false;
            if (updates.state == 1 || updates.state == 2) return true;
        } catch (Exception ex) { Log.e("PrivoRaError","Exception isProgramRunning : "+ex); }
        return false;
    }

    /**
     * Returns 0 when there is no recent update, so a stale program reports the same state as an
     * unknown one.
     */
    public int getProgramState(String deviceUUID, String driveProgUUID) {
        int state = 0;
        try{
            DriveProgramUpdates updates = getDriveProgramUpdates(deviceUUID, driveProgUUID);
            state = updates.state;
        } catch (Exception ex) { }
        return state;
    }

    public long getTotalElapsedTime(String deviceUUID, String driveProgUUID) {
        long seconds = 0;
        try {
            DriveProgramUpdates updates = getDriveProgramUpdates(deviceUUID, driveProgUUID);
            seconds = updates.elapsed;
        } catch (Exception ex) { }
        return seconds;
    }

    public boolean isStepActive(String deviceUUID, String driveProgUUID, String stepUUID) {
        boolean active = false;
        try {
            String activeStep = getDriveProgramUpdates(deviceUUID, driveProgUUID).stepuuid;
            if (activeStep.equals(stepUUID)) active = true;
        } catch (Exception ex) { }
        return active;
    }

    /**
     * Zero-based counterpart of getActiveStepNumber: if the third step is active, this returns 2
     * and getActiveStepNumber returns 3.
     */
    public long getActiveStepIndex(String deviceUUID, String driveProgUUID) {
        long active = 0;
        try {
            String activeStep = getDriveProgramUpdates(deviceUUID,driveProgUUID).stepuuid;
            active = getStepIndex(driveProgUUID, activeStep);
        } catch (Exception ex) { }
        return active;

    }

    public long getActiveStepNumber(String deviceUUID, String driveProgUUID) {
        long active = 0;
        try {
            String activeStep = getDriveProgramUpdates(deviceUUID,driveProgUUID).stepuuid;
            active = getStepNumber(driveProgUUID, activeStep);
        } catch (Exception ex) { }
        return active;

    }

    public boolean isProgramPaused(String deviceUUID, String driveProgUUID) {
        boolean paused = false;
        try {
            if (getDriveProgramUpdates(deviceUUID,driveProgUUID).state == 2) paused = true;
        } catch (Exception ex) { }
        return paused;
    }

    public long getStepPosition(String deviceUUID, String driveProgUUID) {
        long pos = 0;
        try {
            pos = getDriveProgramUpdates(deviceUUID, driveProgUUID).stepposition;
        } catch (Exception ex) { }
        return pos;
    }

    /**
     * Counts steps of the edit copy, so unsaved edits shift the result. If the id is not found,
     * the loop ends with i equal to the step count: with 4 steps and an unknown id, it returns 4,
     * the same as for the last step.
     */
    public int getStepNumber(String driveProgUUID, String stepUUID) {
        int i = 0;
        try {
            for (DriveProgramStep step : getDriveProgram(driveProgUUID).getEditCopy().getSteps()) {
                if (step.getId().equals(stepUUID)) return i+1;
                i++;
            }
        } catch (Exception e) {
            Log.e("PrivoRaError",e.toString());
        }
        return i;
    }

    /**
     * Returns the zero-based position; an unknown step id returns the step count, e.g. 4 for a
     * four-step program.
     */
    public int getStepIndex(String driveProgUUID, String stepUUID) {
        int i = 0;

        try {
            for (DriveProgramStep step : getDriveProgram(driveProgUUID).getEditCopy().getSteps()) {
                if (step.getId().equals(stepUUID)) return i;
                i++;
            }
        } catch (Exception e) {
            Log.e("PrivoRaError",e.toString());
        }
        return i;
    }


    public void addDriveProgram(DriveProgram program) {
        try {
            // A step with the same id replaces the stored program; a null id makes put throw, and
            // the program is not stored.
            this.drivePrograms.put(program.getId(), program);
        } catch (Exception ex) { }
    }

    public DriveProgram getDriveProgram(String id) {
        DriveProgram program = null;
        try {
            // JSONObject.get throws for a missing key, so an unknown id returns null.
            program = (DriveProgram) this.drivePrograms.get(id);
        } catch (Exception ex) { }
        return program;
    }

    /**
     * Broadcasts the JSON as a string extra named "data", using the current activity for
     * LocalBroadcastManager.
     */
    public void sendChanges(String intentString, JSONObject jsonObject) {
        Intent intent = new Intent(intentString);
        Bundle extras = new Bundle();
        String data = jsonObject.toString();
        extras.putString("data", data);
        intent.putExtras(extras);
        LocalBroadcastManager.getInstance(PrivoRaUtility.getCurrentActivity()).sendBroadcast(intent);
    }

    public void processDriveProgramMessage(JSONObject jsonObject, String source) {
        try {
            String programName = jsonObject.getString("id");
            DriveProgram oldDriveProgram = getDriveProgram(programName);
            DriveProgram newDriveProgram = DriveProgram.fromJSON(jsonObject);

            // store the program if it is new or newer than the stored one
            if (oldDriveProgram == null || oldDriveProgram.getUpdated() < newDriveProgram.getUpdated()) {
                addDriveProgram(newDriveProgram);


                // Only Bluetooth-sourced messages are republished, passing the message's
                // "operation" or null when it has none. With a null operation,
                // driveProgramUpdatedByID sends only if the program has unsaved edits.
                if (source.equals("DriveProgramBluetooth")) {
                    JSONObject operations = new JSONObject();
                    try {
                        operations = jsonObject.getJSONObject("operation");
                    } catch (Exception ex) {
                        Log.e("PrivoRaError", "processDriveProgramMessage, broadcast new : "+ex);
                        operations = null;
                    }
                    driveProgramUpdatedByID(newDriveProgram.getId(), operations, null);
                }
            }
        } catch (Exception ex) {
            Log.e("PrivoRaError", "processDriveProgramMessage : "+ex);
        }

        // This broadcast is sent every time, including when the message was older than the stored
        // program or failed to parse.
        Intent intent = new Intent("UIDriveProgramsLoaded");
        LocalBroadcastManager.getInstance(PrivoRaUtility.getCurrentActivity()).sendBroadcast(intent);
    }

    /**
     * Returns null when the program is not running. Otherwise it returns the elapsed time
     * formatted by timeFormattedNumericHM and the state text, e.g. state 2 gives status "Paused".
     */
    public JSONObject updateStatusBar(String programName, String deviceUUID) {
        if (!isProgramRunning(deviceUUID, programName)) return null;
        long totalTime = getTotalElapsedTime(deviceUUID, programName);

        int state = getProgramState(deviceUUID, programName);
        String currentState = "";
        if (state == 1) currentState = "Running";
        if (state == 2) currentState = "Paused";
        String formattedTime = PrivoRaUtility.timeFormattedNumericHM(totalTime);
        JSONObject statusObject = new JSONObject();
        try {
            statusObject.put("time",formattedTime);
            statusObject.put("status",currentState);
        } catch (Exception ex) { }
        return statusObject;
    }

    /**
     * Creates the device map and the program list on first use. Only recent updates are kept,
     * inserted at index 0, so the list's head is always the latest recent update received; a stale
     * update is dropped.
     */
    public void processDriveProgramInfoUpdate(String deviceUUID, JSONObject updates) {

        try {
            if (!this.driveProgramUpdates.has(deviceUUID))
                this.driveProgramUpdates.put(deviceUUID, new JSONObject());
            JSONObject programUpdates = this.driveProgramUpdates.getJSONObject(deviceUUID);
            // add new
            if (!programUpdates.has(updates.getString("uuid").toLowerCase()))
                programUpdates.put(updates.getString("uuid").toLowerCase(), new ArrayList());
            ArrayList<DriveProgramUpdates> list = (ArrayList<DriveProgramUpdates>)(programUpdates.get(updates.getString("uuid").toLowerCase()));

            DriveProgramUpdates newUpdates = DriveProgramUpdates.fromJSON(updates);
            if (newUpdates.isRecent())
                list.add(0, newUpdates);
        } catch (Exception ex) { Log.e("PrivoRaError","NO"); }
    }

    /**
     * The last step is taken from the edit copy. An empty step list makes get(-1) throw, which
     * returns false.
     */
    public boolean isLastStep(String driveProgramUUID, String stepUUID) {
        boolean isLast = false;
        try {
            DriveProgram program = getDriveProgram(driveProgramUUID);
            DriveProgram editableProgram = program.getEditCopy();
            DriveProgramStep lastStep = editableProgram.getSteps().get(editableProgram.getSteps().size() -1);
            if (lastStep.getId().equals(stepUUID)) isLast=true;
        } catch (Exception ex) {

        }
        return isLast;
    }

    /**
     * Appends the step to the edit copy only; nothing is saved or published here. An unknown
     * program id makes getDriveProgram return null, and the call throws NullPointerException.
     */
    public DriveProgramStep addNewStep(String driveProgramUUID) {
        DriveProgram program = getDriveProgram(driveProgramUUID);
        DriveProgram editableProgram = program.getEditCopy();
        DriveProgramStep dps = new DriveProgramStep();
        dps.setProgramID(driveProgramUUID);
        editableProgram.getSteps().add(dps);
        return dps;
    }

    /**
     * Hold step should only be at the end
     */
    public void enforceHoldStep(String driveProgramUUID, boolean isRealProgram) {
        DriveProgram program = getDriveProgram(driveProgramUUID);
        DriveProgram editableProgram = program.getEditCopy();  // do not add additional edit copies of this program

        // Rebuilds the list with non-hold steps in their order and only the last hold step
        // appended; earlier hold steps are dropped. For example, [H1, A, H2, B] becomes [A, B,
        // H2].
        ArrayList<DriveProgramStep> newSteps = new ArrayList<>();
        boolean hasHoldStep = false;
        DriveProgramStep lastHold = null;
        // make sure hold step is always at the end
        for (DriveProgramStep step : editableProgram.getSteps()) {
            if (step.isHoldStep()) {
                hasHoldStep = true;
                lastHold = step;
            }
            if (!step.isHoldStep()) newSteps.add(step);
        }
        if (hasHoldStep) {
            newSteps.add(lastHold);
        }

        editableProgram.setSteps(newSteps);



        // add a default hold step when none exists
        if (!hasHoldStep && isRealProgram) {
            DriveProgramStep dps = new DriveProgramStep();
            // The default is in Fahrenheit and is converted when the program's degree type is 1.
            Double hold = PrivoRaConstants.PRIVORA_DEFAULT_HOLD_TEMP_F.doubleValue();
            if (editableProgram.getDegreeType().intValue() == 1) {
                hold = PrivoRaUtility.convertFtoC(hold);
            }
            dps.setSetPoint(hold);
            dps.setProgramID(driveProgramUUID);
            editableProgram.getSteps().add(dps);
        }
    }

    /**
     * Returns 2 only when the program is missing, through the caught NullPointerException.
     */
    public Number getDriveProgramDegreeType(String driveProgramUUID) {
       try {
           DriveProgram program = getDriveProgram(driveProgramUUID);
           return program.getDegreeType();
       } catch (Exception ex) {

       }
       return 2;
    }

    public boolean hasHoldStep(String driveProgramUUID) {
        DriveProgram program = getDriveProgram(driveProgramUUID);
        DriveProgram editableProgram = program.getEditCopy();
        for (DriveProgramStep step : editableProgram.getSteps()) {
            if (step.isHoldStep()) {
                return true;
            }
        }
        return false;
    }

    public ArrayList<DriveProgramStep> getSteps(String driveProgramUUID) {
        DriveProgram program = getDriveProgram(driveProgramUUID);
        DriveProgram editableProgram = program.getEditCopy();
        return editableProgram.getSteps();
    }

    /**
     * Removes the first step with a matching id, then publishes through driveProgramUpdatedByID
     * with no operation, so the change is sent only if the removal left the program dirty.
     */
    public void deleteDriveProgramStep(String driveProgramUUID, String driveProgramStepUUID) {
        DriveProgram program = getDriveProgram(driveProgramUUID);
        DriveProgram editableProgram = program.getEditCopy();


        int index = -1;
        for (DriveProgramStep step : editableProgram.getSteps()) {
            if(step.getId().equals(driveProgramStepUUID)) {
                index = editableProgram.getSteps().indexOf(step);
                break;
            }
        }

        if (index > -1) {
            editableProgram.getSteps().remove(index);
            Log.d("PrivoRaDebug", String.format("Deleted step %s from program %s",driveProgramStepUUID, driveProgramUUID));
            driveProgramUpdatedByID(driveProgramUUID,null,null);
        }
        
    }

    /**
     * Sends only a delete command; the program is not removed from drivePrograms here.
     */
    public void deleteDriveProgram(String driveProgUUID) {
        JSONObject operation = new JSONObject();

        try {
            operation = new JSONObject("{'command':'delete'}");
            driveProgramUpdatedByID(driveProgUUID, operation, null);
        } catch (Exception ex) { }

    }

    /**
     * The target device is the argument, otherwise the device on which the program is currently
     * active, otherwise the service's active drive device. An unknown program id makes the isDirty
     * call throw NullPointerException.
     */
    public void driveProgramUpdatedByID(String driveProgramUUID, JSONObject operation, String DeviceUUID) {

        DriveProgram program = getDriveProgram(driveProgramUUID);

        PrivoRaService service = PrivoRaService.getInstance(PrivoRaUtility.getCurrentActivity());

        String deviceUUID = DeviceUUID;
        if (deviceUUID == null) {
            deviceUUID = getProgramActiveDeviceID(driveProgramUUID);
            if (deviceUUID == null) {
                try {
                    FBDevice device = service.getActiveDriveDevice();
                    deviceUUID = device.getDeviceID();

                } catch (Exception ex) {
                    Log.e("PrivoRaError","Exception picking default : "+ex);
                }
            }
        }

        // The dirty flag is read before saveChanges so the method still knows edits existed; with
        // no edits and no operation, nothing is sent.
        boolean isDirty = program.isDirty();
        program.saveChanges();
        if (isDirty || operation != null) {

            // persist is true when saveChanges cleared the dirty flag.
            boolean persist = !program.isDirty();
            FBDevice device = service.userDevices.getItem(deviceUUID);

            JSONObject json = program.getEditsJSON();

            try {
                json.put("persist", persist);

                // A null device throws here; the catch below logs it and nothing is sent.
                if (isProgramRunning(device.getDeviceID(), driveProgramUUID) && operation == null) {
                    // With no explicit operation, a running program gets an "update" command and
                    // any other program gets the "save" command set below.
                    operation = new JSONObject();
                    operation.put("command", "update");
                }



                if (operation == null) {
                    json.put("operation", new JSONObject("{'command':'save'}"));
                } else {
                    json.put("operation", operation);

                }

                try {
                    // Programs without an "active" field are sent as active.
                    if (!json.has("active"))
                        json.put("active", true);
                } catch (Exception ex) {}

                Log.d("PrivoRaDebug", String.format("DriveProgramAction %s",json.toString()));

                // Always published on the topic "ipc06/" plus the device id; the Bluetooth copy
                // below is sent in addition, wrapped with request_type "program".
                service.publishMQTT("ipc06/" + device.getDeviceID(), json.toString());


                if (device.isBleConnected()) {
                    JSONObject editsParent = new JSONObject();
                    editsParent.put("request_type","program");
                    editsParent.put("payload",json);
                    service.sendDatatoPrivoRa(device, editsParent.toString());
                }
            } catch (Exception ex) { Log.e("PrivoRaError", "Exception in updateProgramByID: "+ex); }
        }
        Log.d("PrivoRaDebug", String.format("Drive Program Update: Program %s",driveProgramUUID));
    }
}
