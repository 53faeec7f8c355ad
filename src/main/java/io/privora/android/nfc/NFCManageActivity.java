/*
 * Edits one NFC tag, chosen by the "nfcuid" intent extra: its label, minimum and maximum
 * temperature, and degree type. The service supplies the stored tag, and refresh copies it into
 * the views. Every text change or degree choice restarts a two-second timer, and when the timer
 * fires saveChanges runs. saveChanges builds a dictionary from the views, hashes it against the
 * stored tag, saves it only if they differ, and then reloads the stored copy. The delete menu item
 * marks the tag inactive through the API, removes it from the cached user profile's "nfc" array,
 * commits the profile, and leaves the screen.
 */
package io.privora.android.nfc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import io.privora.android.R;
import io.privora.android.core.PrivoRaService;
import io.privora.android.core.PrivoRaUtility;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NFCManageActivity extends AppCompatActivity {
    PrivoRaService mService;
    /**
     * Null until the user confirms a choice in the degree dialog; afterwards it is 2 or 1.
     */
    Number degreeType;
    String nfcuid = null;
    /**
     * Stored copy of the tag, reloaded by setNfcuid. changesMade and the degree dialog read it.
     */
    JSONObject nfc_tag_dict;
    EditText txtNFCLabel;
    TextView txtNFCTempMax;
    TextView txtNFCTempMin;
    TextView txtNFCUID;
    TextView txtNFCUpdated;
    Button btnDegreeType;
    /**
     * Main-thread handler that holds the pending delayed save. Once a save has fired it is not
     * cleared.
     */
    Handler updateHandler;

    public String getNfcuid() {
        return nfcuid;
    }

    /**
     * mService must already be set, because the stored tag is fetched here.
     */
    public void setNfcuid(String nfcuid) {
        this.nfcuid = nfcuid;
        nfc_tag_dict = mService.getNFCTagByNFCUID(nfcuid);
    }


    /**
     * Re-reading the tag after saving makes the next changesMade compare against what was just
     * saved, so the same edits are not saved twice.
     */
    private void saveChanges(){
        if(changesMade()){
            mService.saveNFCTag(getEdits());
            setNfcuid(nfcuid);
        }
    }

    /**
     * Returns false both when the views match the stored tag and when the JSON copy fails, so
     * nothing is saved in either case.
     */
    private boolean changesMade(){
        boolean retval = false;
        try {
            // Compare only keys we care about. It would be nice if we could compare the dictionaries directly.
            JSONObject newDict = new JSONObject(nfc_tag_dict.toString());
            // The stored tag is round-tripped through its string form so these removals act on a
            // copy and leave nfc_tag_dict whole. Removing them strips fields that getEdits never
            // produces, so the hashes compare only the edited fields.
            newDict.remove("created");
            newDict.remove("type");
            newDict.remove("active");
            newDict.remove("updated");
            retval = !PrivoRaUtility.dictionaryHash(getEdits()).equals(PrivoRaUtility.dictionaryHash(newDict));
        } catch (JSONException e) {
            Log.e("PrivoRaError", e.toString());
            e.printStackTrace();
        }
        return retval;
    }

    /**
     * Temperatures are stored as the fields' raw text, so an empty field gives "" rather than a
     * number.
     */
    private JSONObject getEdits(){
        JSONObject edits = new JSONObject();
        try {
            edits.put("label", txtNFCLabel.getText().toString());
            edits.put("temp_min", txtNFCTempMin.getText().toString());
            edits.put("temp_max", txtNFCTempMax.getText().toString());
            // Degree type is taken only from the user's dialog choice: null or 2 gives 2, and any
            // other value gives 1.
            int degreetype = 2;
            if(degreeType==null || degreeType.intValue()==2){
                degreetype = 2;
            } else {
                degreetype = 1;
            }
            edits.put("degreetype", degreetype);
            edits.put("nfcuid", nfcuid);
        } catch (JSONException e) {
            Log.e("PrivoRaError", e.toString());
            e.printStackTrace();
        }
        return edits;
    }


    /**
     * Debounce: each call cancels the pending save and schedules a new one. Typing at 0 s and
     * again at 1.5 s gives a single save at 3.5 s.
     */
    private void triggerUpdate(){
        //Invalidate any existing handler
        if(updateHandler!=null){
            updateHandler.removeCallbacksAndMessages(null);
            updateHandler=null;
        }
        // Create a new handler
        updateHandler = new Handler(Looper.getMainLooper());
        updateHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                saveChanges();
            }
        }, 2000);
    }

    @Override
    protected void onDestroy() {
        // Because updateHandler stays non-null after a delayed save has run, this fires whenever
        // any edit or refresh triggered an update during this screen. A pending save is run at
        // once instead of being lost, and changesMade still decides whether anything is written.
        if(updateHandler!=null){
            updateHandler.removeCallbacksAndMessages(null);
            updateHandler=null;
            saveChanges();
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_nfc);
        // The service is obtained first because setNfcuid uses it. Without the extra, nfcuid stays
        // null and refresh shows nothing.
        mService = PrivoRaService.getInstance(this);
        setTitle("Manage NFC Tag");

        Bundle extra = getIntent().getExtras();
        if(extra!=null){
            setNfcuid(extra.getString("nfcuid"));
        }

        // Get UI Elements
        txtNFCLabel = (EditText) findViewById(R.id.txtLabel);
        txtNFCTempMax = (TextView) findViewById(R.id.txtTempMax);
        txtNFCTempMin = (TextView) findViewById(R.id.txtTempMin);
        txtNFCUID = (TextView) findViewById(R.id.lblNFCUID);
        txtNFCUpdated = (TextView) findViewById(R.id.lblNFCUpdated);
        btnDegreeType = (Button) findViewById(R.id.btnDegreeType);

        // crate delay before saving during editing
        TextWatcher mTxtWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                triggerUpdate();
            }
        };
        // The watchers are attached before refresh, so refresh's own setText calls also schedule a
        // save check; changesMade then finds nothing to save unless the views differ from the
        // stored tag.
        txtNFCLabel.addTextChangedListener(mTxtWatcher);
        txtNFCTempMax.addTextChangedListener(mTxtWatcher);
        txtNFCTempMin.addTextChangedListener(mTxtWatcher);

        btnDegreeType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Get list of availble degree types
                ArrayList<String> selectableDegreeTypes = new ArrayList<String>();
                // List index 0 stands for degree type 2 and index 1 for type 1; the positive
                // handler below maps them back.
                selectableDegreeTypes.add(PrivoRaUtility.getDegreeString(2));
                selectableDegreeTypes.add(PrivoRaUtility.getDegreeString(1));

                //Create dialog
                MaterialDialog dialog = new MaterialDialog.Builder(PrivoRaUtility.getCurrentActivity())
                        .title("Select a Degree Type")
                        .items(selectableDegreeTypes)
                        .itemsCallbackSingleChoice(2, new MaterialDialog.ListCallbackSingleChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                return true;
                            }
                        })
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                // Setting degreeType makes getEdits and refresh use the user's
                                // choice instead of the stored value.
                                if(dialog.getSelectedIndex()==0){
                                    degreeType = 2;
                                }else{
                                    degreeType = 1;
                                }
                                triggerUpdate();
                                refresh();
                            }
                        })
                        .positiveText("Ok")
                        .build();
                // Preselects from the stored tag, not from degreeType: a stored 1 selects index 1,
                // and anything else, or a read error, selects index 0.
                int selection = 0;
                try {
                    int e = nfc_tag_dict.getInt("degreetype");
                    if(e==1){
                        selection = 1;
                    }
                } catch (JSONException e) {
                    Log.e("PrivoRaError", e.toString());
                    e.printStackTrace();
                }
                dialog.setSelectedIndex(selection);
                dialog.show();
            }
        });

        // Fills the views once the listeners are in place.
        refresh();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_nfc, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.delete_nfc_tag) {
            final Activity activity = this;
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            // Cancels a pending save so that it cannot run against a tag that is
                            // being deleted.
                            if(updateHandler!=null){
                                updateHandler.removeCallbacksAndMessages(null);
                                updateHandler=null;
                            }
                            JSONObject nfc_tag = mService.getNFCTagByNFCUID(nfcuid);

                            // Fetches the tag fresh from the service; if it is not found, the
                            // screen stays open after the toast.
                            if(nfc_tag==null){
                                PrivoRaUtility.makeToast("Error deleting NFC tag. Please try again");
                                return;
                            }

                            try {
                                // Mark as inactive and update api
                                nfc_tag.put("active", false);
                                // Sending the tag with active set to false is the API-side delete.
                                mService.apiUpdateNFCTag(nfc_tag.toString());



                                // Remove from local cache by name
                                JSONObject userProfile = mService.getUserProfile();
                                JSONArray userNFCs = userProfile.getJSONArray("nfc");
                                int nfcIdx = -1;
                                // Scans the whole array, so if several entries share the nfcuid,
                                // the last one is the one removed.
                                for (int index=0; index < userNFCs.length(); index++) {
                                    JSONObject obj = userNFCs.getJSONObject(index);
                                    if(nfc_tag.getString("nfcuid").equals(obj.getString("nfcuid"))){
                                        nfcIdx = index;
                                    }
                                }
                                // Removing the entry and then committing the profile under
                                // "userDetails" keeps the local cache in step with the API.
                                if(nfcIdx>-1){
                                    userNFCs.remove(nfcIdx);
                                }



                                // Replace existing user profile
                                mService.commitData("userDetails", userProfile.toString());
                            } catch (JSONException e) {
                                Log.e("PrivoRaError", e.toString());
                                e.printStackTrace();
                            }
                            // Return to previous activity
                            activity.finish();
                            // The screen is finished and back navigation is also triggered.
                            NFCManageActivity.this.onBackPressed();
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            //No button clicked
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Delete");
            builder.setMessage("This NFC Tag will be deleted from your account.").setNegativeButton("Cancel", dialogClickListener)
                    .setPositiveButton("Delete", dialogClickListener).show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Text fields come from a fresh service read. The degree label prefers the unsaved dialog
     * choice and falls back to the stored tag, then to 2. Each field has its own try block, so one
     * bad field does not stop the others from being filled.
     */
    public void refresh(){
        if(nfcuid!=null){
            JSONObject nfc = mService.getNFCTagByNFCUID(nfcuid);
            if(nfc==null){
                return;
            }
            try {
                txtNFCLabel.setText(nfc.getString("label"));
            } catch (JSONException e) {
                Log.e("PrivoRaError", e.toString());
            }

            try {
                Integer temp_max = null;
                // A missing key makes get throw, and a JSON null gives an empty field rather than
                // a number.
                if(!PrivoRaUtility.isNull(nfc.get("temp_max"))){
                    temp_max = nfc.getInt("temp_max");
                }
                txtNFCTempMax.setText((temp_max!=null?temp_max.toString():""));
            } catch (JSONException e) {
                Log.e("PrivoRaError", e.toString());
                e.printStackTrace();
            }

            try {
                Integer temp_min = null;
                if(!PrivoRaUtility.isNull(nfc.get("temp_min"))){
                    temp_min = nfc.getInt("temp_min");
                }
                txtNFCTempMin.setText((temp_min!=null?temp_min.toString():""));
            } catch (Exception e) {
                Log.e("PrivoRaError", e.toString());
                e.printStackTrace();
            }

            // Example: with no dialog choice and stored degreetype 1, the button shows the label
            // for 1. If reading degreetype fails, the button shows the label for 2.
            Number tempDegreeType = degreeType;
            if(tempDegreeType == null){
                try {
                    tempDegreeType = nfc_tag_dict.getInt("degreetype");
                } catch (JSONException e) {
                    Log.e("PrivoRaError", e.toString());
                    e.printStackTrace();
                }
                if(tempDegreeType==null) {
                    tempDegreeType = 2;
                }
            }
            btnDegreeType.setText(PrivoRaUtility.getDegreeString(tempDegreeType.intValue()));

            try {
            txtNFCUID.setText(nfc.getString("nfcuid"));
            } catch (Exception e) {
                Log.e("PrivoRaError", e.toString());
            }

            try {
                // The "created" timestamp is what the updated label shows.
                Date updatedDate = PrivoRaUtility.dateFromString(nfc.getString("created"));
                txtNFCUpdated.setText(PrivoRaUtility.formatDate(updatedDate, "MMM d, Y h:mma"));
            } catch (JSONException e) {
                Log.e("PrivoRaError", e.toString());
            }
        }
    }
}
