/*
 * Lets the user edit one session note: its text, time, device channel and an ordered set of
 * photos. onCreate reads the session id, an optional note uuid and an optional JSON config from
 * the intent extras, then builds or looks up the note and passes it to loadNote. loadNote fills
 * the note field and a separate media list, which every later edit changes, and refresh repaints
 * all views from those two fields. Gallery and camera results come back through onActivityResult,
 * which reads EXIF tags and hands the bitmap to photoSelected. updateNote and the delete option
 * send a draft built by getDraftNote to PrivoRaService.
 */
package io.privora.android.notes;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import io.privora.android.R;
import io.privora.android.core.PrivoRaService;
import io.privora.android.core.PrivoRaUtility;
import io.privora.android.models.FBMedia;
import io.privora.android.models.FBMediaRecyclerViewAdapter;
import io.privora.android.models.FBMediaUtility;
import io.privora.android.models.FBNote;
import io.privora.android.models.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits a working copy of one session note and its photos. Saving hands the note JSON to
 * PrivoRaService. The screen closes only when a "UISessionNoteUpdated" broadcast arrives
 * carrying this note's uuid.
 */
public class NoteEditActivity extends AppCompatActivity implements FBMediaRecyclerViewAdapter.FBMediaTouchListener, ActivityCompat.OnRequestPermissionsResultCallback {

    // options
    private boolean rearranging;
    
    //data
    private FBNote note;
    /**
     * Id of the owning session, first read from the extras and then overwritten in loadNote by the
     * note's own session id; each operation uses it to look up the Session again rather than
     * keeping one.
     */
    private Integer session_id;
    /**
     * Working list of photos, in display order, that the grid, reordering, cover toggling and
     * deletion all act on. getDraftNote copies this list, not the note's own media list, into any
     * note that is saved or compared.
     */
    private ArrayList<FBMedia> media;
    
    //views
    private NoteEditActivity activity = this;
    /**
     * Camera output file, created in the camera button handler just before the capture intent
     * starts and read back in onActivityResult for CAPTURE_IMAGE.
     */
    private File file;
    private Button updateNoteButton;
    private Button btnRearrange;
    private ImageButton btnAddPhoto;
    private ImageButton btnTakePhoto;
    /**
     * Filled from the open_camera extra; onResume consumes it once.
     */
    private boolean openCamera = false;
    private ProgressBar progressBar;
    private ImageView progressBackground;
    private DialogInterface.OnClickListener dialogClickListener;
    private ConstraintLayout constraintLayout;
    
    private TextView lblSessionTitle;
    
    private EditText txtNote;
    private TextView txtNoteChannel;
    private TextView txtNoteTime;
    private TextView lblMediaCount;
    private TextView lblAddPhotos;
    
    private RecyclerView recyclerView;
    /**
     * Grid adapter for recyclerView; refresh and onMove give it the current media list before
     * notifying it.
     */
    private FBMediaRecyclerViewAdapter fbMediaRecyclerViewAdapter;
    
    // broadcast
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // onCreate registers this receiver only for UISessionNoteUpdated, so other actions
            // fall to the empty default branch.
            switch (intent.getAction()) {
                case "UISessionNoteUpdated": {
                    // The spinner shown by updateNote is hidden on every reply, whether it carries
                    // an error, this note's uuid or another note's uuid.
                    hideProgressIndicator();
                    Bundle args = intent.getExtras();
                    // An error extra is shown as a toast and takes precedence; the screen stays
                    // open so the user can edit and save again.
                    if (args.get("error") != null) {
                        PrivoRaUtility.makeToast(args.getString("error"));
                        break;
                    }
                    // A reply without a uuid, or for a different note, leaves the screen open;
                    // only a matching uuid ends it.
                    if (args.get("note_uuid") != null && note.getNote_uuid().equals(args.get("note_uuid"))) {
                        finish();
                        break;
                    }
                    break;
                } default: {
                    break;
                }
            }
        }
    };
    
    // configuration
    public final static int PICK_IMAGE = 1;
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult, telling a
     * gallery pick (1) apart from a camera capture (2).
     */
    public final static int CAPTURE_IMAGE = 2;
    
    // menu override
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The inflated menu supplies the update_note and delete_note items that
        // onOptionsItemSelected handles.
        inflater.inflate(R.menu.menu_manage_note, menu);
        return super.onCreateOptionsMenu(menu);
    }
    
    // overrides
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_manage_note);
        
        // tapping outside the inputs dismisses the keyboard
        constraintLayout = (ConstraintLayout) findViewById(R.id.constraintLayout);
        constraintLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PrivoRaUtility.dismissKeyboard();
            }
        });
        
        // All views must be bound before loadNote runs below, because loadNote ends in refresh,
        // which writes into these views.
        txtNoteTime = (TextView)findViewById(R.id.txt_note_time);
        txtNoteChannel = (TextView)findViewById(R.id.txt_note_channel);
        txtNote = (EditText) findViewById(R.id.txt_note_text);
        btnAddPhoto = (ImageButton) findViewById(R.id.btn_image);
        btnTakePhoto = (ImageButton) findViewById(R.id.btn_camera);
        lblSessionTitle = (TextView)findViewById(R.id.session_title);
        updateNoteButton = (Button) findViewById(R.id.btn_update_note);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBackground = (ImageView) findViewById(R.id.progressBackground);
        recyclerView = (RecyclerView) findViewById(R.id.fb_media_recycler);
        lblMediaCount = findViewById(R.id.lbl_media_count);
        btnRearrange = findViewById(R.id.btn_rearrange);
        lblAddPhotos = findViewById(R.id.lbl_add_photos);
        
        this.setTitle("Edit Note");
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        // The launching intent must carry extras. A missing session_id reads as 0 and a missing
        // open_camera as false, since getInt and getBoolean return those defaults for absent keys.
        Bundle args = getIntent().getExtras();
        session_id = args.getInt("session_id");
        String note_uuid = args.getString("note_uuid");
        openCamera = args.getBoolean("open_camera");
        String noteConfig = args.getString("note_config");
        
        // fbs and session are captured by the listeners below, so they are read once here and
        // never reassigned.
        PrivoRaService fbs = PrivoRaService.getInstance(this);
        Session session = fbs.userSessions.getItem(session_id);
        
        // load and update request
        if (note_uuid == null) {
            // This local shadows the note field. loadNote builds the field from it, so the
            // listeners below read the field, not this object.
            FBNote note = new FBNote();
            note.setSession_id(session_id);
            if (noteConfig != null) {
                try {
                    // Once a config is present each of its three keys is required. A missing or
                    // mistyped key throws JSONException, which is logged; fields set before that
                    // point stay, and the rest stay unset for loadNote to fill with defaults.
                    // setCreated also makes photoSelected skip overriding the time from the first
                    // photo's EXIF date.
                    JSONObject conf = new JSONObject(noteConfig);
                    note.setDevice(conf.getString("device_id"));
                    note.setChannel(conf.getInt("channel"));
                    Date date = PrivoRaUtility.dateFromString(conf.getString("note_time"));
                    note.setNote_time(date);
                    note.setCreated(date);
                } catch (JSONException e) {
                    Log.e("PrivoRaError", e.toString());
                }

            }
            loadNote(note);
        } else {
            // If the session has no note with this uuid, loadNote is never called and the screen
            // closes.
            FBNote note = session.getNote(note_uuid);
            if (note != null) {
                loadNote(note);
            } else {
                finish();
                return;
            }
        }
        
        // act lets the date picker receive the activity from inside the anonymous listener, where
        // this would mean the listener.
        final NoteEditActivity act = this;
        
        txtNoteTime.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PrivoRaUtility.dismissKeyboard();
                // The picker is bounded by the session's start and end dates; the chosen date goes
                // into the working note and refresh repaints the time label.
                PrivoRaUtility.showDateTimePicker(act, note.getNote_time(), session.getStartDate(), session.getEndDate(),
                        true, true, new PrivoRaUtility.DateTimePickerCallbacks() {
                            @Override
                            public void onResponse(Date date) {
                                note.setNote_time(date);
                                refresh();
                            }
                        });
            }
        });
        
        // Keeps note_text in step with every keystroke, so the working note matches the field
        // whenever the up-button comparison or the channel dialog reads it.
        txtNote.addTextChangedListener(new TextWatcher(){
            @Override
            public void afterTextChanged(Editable s) {
                if (note != null) {
                    note.setNote_text(txtNote.getText().toString());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
        
        txtNote.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Next, Done and Previous are consumed (returning true) after the text is copied
                // into the note; any other action returns false so the default handling still
                // runs.
                if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_PREVIOUS) {
                    if (note != null) {
                        note.setNote_text(v.getText().toString());
                    }
                    return true;
                }
                return false;
            }
        });
        
        txtNoteChannel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PrivoRaUtility.dismissKeyboard();
                showDeviceChannelDialog();
            }
        });
        
        btnAddPhoto.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PrivoRaUtility.dismissKeyboard();
                // Opens any app that returns an image; the picked content arrives in
                // onActivityResult under PICK_IMAGE.
                Intent pickPhoto = new Intent(Intent.ACTION_GET_CONTENT);
                pickPhoto.setType("image/*");
                startActivityForResult(pickPhoto, PICK_IMAGE);
            }
        });
        
        btnTakePhoto.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PrivoRaUtility.dismissKeyboard();
                // On a device without a camera the button does nothing.
                if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                    return;
                }
                // file is cleared first, so when createImageFile fails it stays null and no
                // capture intent is sent.
                file = null;
                if(fbs.hasFilePermission()){
                    try {
                        file = FBMediaUtility.createImageFile(activity);
                    } catch (IOException e) {
                        Log.e("PrivoRaError", e.toString());
                    }

                    if (file != null) {
                       // The file is shared through the app's FileProvider authority so the camera
                       // app can write the full picture into it; onActivityResult then decodes
                       // that file rather than anything in the returned intent.
                       Uri photoUri = FileProvider.getUriForFile(activity, "io.privora.android.fileprovider", file);
                        
                        Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        takePicture.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                        startActivityForResult(takePicture, CAPTURE_IMAGE);
                    }
                    
                } else {
                    // Without file permission the request is started instead;
                    // onRequestPermissionsResult clicks this button again if it is granted.
                    PrivoRaUtility.askFilePermission();
                }
            }
        });
        
        updateNoteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });
        
        // Photos are laid out three per row.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        
        
        // The adapter starts on the note's own media list; later refresh calls and onMove switch
        // it to the working media list.
        fbMediaRecyclerViewAdapter = new FBMediaRecyclerViewAdapter(this, note.getMedia());
        fbMediaRecyclerViewAdapter.setCrop(true);
        fbMediaRecyclerViewAdapter.setClickListener(this);
        fbMediaRecyclerViewAdapter.setCanZoom(false);
        recyclerView.setAdapter(fbMediaRecyclerViewAdapter);
        
        // Posted so it runs after layout, when the RecyclerView has a width. Each cell's height is
        // a third of that width, so cells come out square: a 1080-pixel-wide grid gives 360-pixel
        // cells.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                recyclerView.setAdapter(fbMediaRecyclerViewAdapter);
                fbMediaRecyclerViewAdapter.setHeight(recyclerView.getWidth() / 3);
                fbMediaRecyclerViewAdapter.notifyDataSetChanged();
            }
        });
        
        ItemTouchHelper.Callback callback =
                new ItemTouchHelper.Callback() {

                    @Override
                    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                        // Drag in any direction is allowed only while rearranging is on. No swipe
                        // direction is ever set, so onSwiped is not reached, and while rearranging
                        // is off the flags are 0 and nothing can be dragged.
                        return rearranging ? makeFlag(ItemTouchHelper.ACTION_STATE_DRAG, ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.START | ItemTouchHelper.END) : 0;
                    }
                    
                    @Override
                    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                        // Each move restarts the five-second idle timer.
                        setRearrangingHandler();
                        // Both adapter positions are read before the list changes. The dragged
                        // photo is removed, the rest are copied into a fresh list, and it is
                        // reinserted at the target. For example, dragging 0 onto 2 in [A,B,C,D]
                        // gives [B,C,D] and then [B,C,A,D].
                        FBMedia m = media.get(viewHolder.getAdapterPosition());
                        media.remove(viewHolder.getAdapterPosition());
                        ArrayList<FBMedia> rearrangedMedia = new ArrayList<>();
                        for (int i = 0; i < media.size(); i++) {
                            rearrangedMedia.add(media.get(i));
                        }
                        rearrangedMedia.add(target.getAdapterPosition(), m);
                        // media now points at the new list and the adapter is given the same list,
                        // so the grid and later saves both see the new order.
                        media = rearrangedMedia;
                        fbMediaRecyclerViewAdapter.setMedia(media);
                        fbMediaRecyclerViewAdapter.notifyDataSetChanged();
                        
                        return true;
                    }

                    @Override
                    public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
                        
                    }
                };
        ItemTouchHelper ith = new ItemTouchHelper(callback);
        ith.attachToRecyclerView(recyclerView);
        
        btnRearrange.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                toggleMediaRearranging();
            }
        });
        
        IntentFilter g = new IntentFilter("UISessionNoteUpdated");
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, g);
        
    }
    /**
     * Turning off cancels the pending auto-stop as well, so the timer cannot fire later and turn
     * rearranging back on. Either way refresh updates the button label and the grid background.
     */
    private void toggleMediaRearranging() {
        if (rearranging) {
            rearranging = false;
            if (rearrangingHandler != null) {
                rearrangingHandler.removeCallbacksAndMessages(null);
                rearrangingHandler = null;
            }
        } else {
            rearranging = true;
            setRearrangingHandler();
        }
        refresh();
    }
    /**
     * Holds the pending auto-stop callback; null whenever rearranging has been turned off by
     * toggleMediaRearranging.
     */
    private Handler rearrangingHandler;
    // rearranging ends by itself after 5 seconds without a move
    private void setRearrangingHandler() {
        // The previous timer is cancelled before a new one is posted, so only the latest move or
        // toggle counts. When it fires it calls toggleMediaRearranging, which turns rearranging
        // off because it is still on.
        if (rearrangingHandler != null) {
            rearrangingHandler.removeCallbacksAndMessages(null);
        }
        rearrangingHandler = new Handler();
        rearrangingHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                toggleMediaRearranging();
            }
        }, 5000);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared before the click, so later resumes, such as returning from the
        // camera app, do not open the camera again.
        if (openCamera) {
            openCamera = false;
            btnTakePhoto.callOnClick();
        }
    }
    
    @Override
    protected void onDestroy() {
        // Unregisters from the same LocalBroadcastManager used in onCreate, so replies arriving
        // after destruction are not delivered to this activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        super.onDestroy();
    }
    // fb media delegate
    @Override
    public void onItemClick(int position) {

    }
    @Override
    public void onItemLongPress(final int position) {
        // Photo options are not offered while rearranging, so a press during a drag does not open
        // the dialog.
        if(rearranging) {
            return;
        }
        ArrayList<String> items = new ArrayList<String>();
        // The label of item 0 follows the photo's current cover flag; the OK handler acts on index
        // 0 or 1 whichever label was shown.
        if (media.get(position).isSession_cover()) {
            items.add("Remove as Session Cover");
        } else {
            items.add("Use as Session Cover");
        }
        items.add("Delete Photo");
        
        // Item 0 starts selected and onSelection returning true lets the radio choice change;
        // nothing happens until OK is pressed.
        MaterialDialog dialog = new MaterialDialog.Builder(PrivoRaUtility.getCurrentActivity()).title("Photo Options")
                .items(items).itemsCallbackSingleChoice(0, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        
                        return true; // allow selection
                    }
                })
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, DialogAction which) {
                        // Index 0 toggles the cover flag, 1 deletes the photo, and any other
                        // value, such as no selection, does nothing.
                        int index = dialog.getSelectedIndex();
                        switch (index) {
                            case 0: {
                                FBMedia media = NoteEditActivity.this.media.get(position);
                                if (media.isSession_cover()) {
                                    media.setSession_cover(false);
                                } else {
                                    // Setting a new cover first clears the flag on every photo in
                                    // the working list, so at most one photo in it is marked as
                                    // cover.
                                    for (int i = 0; i < NoteEditActivity.this.media.size(); i++) {
                                        NoteEditActivity.this.media.get(i).setSession_cover(false);
                                    }
                                    media.setSession_cover(true);
                                }
                                refresh();
                                break;
                            }
                            case 1: {
                                // Removal uses the position captured when the long press began;
                                // refresh then rebinds the adapter to the shortened list.
                                NoteEditActivity.this.media.remove(position);
                                refresh();
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        
                    }
                })
                .negativeText("Cancel")
                .positiveText("OK")
                .build();
        
        dialog.setSelectedIndex(0);
        dialog.show();
    }
    
    private void updateNote() {
        // Saving builds the note from getDraftNote, so the typed text and working media order are
        // what get sent; the working note itself is left unchanged.
        PrivoRaUtility.dismissKeyboard();
        
        PrivoRaService fbs = PrivoRaService.getInstance(activity);
        Session session = fbs.userSessions.getItem(activity.session_id);
        FBNote updateNote = getDraftNote();
        // constrain note_time within session interval
        Date noteDate = PrivoRaUtility.fitDateBetweenDates(updateNote.getNote_time(), session.getStartDate(), session.getEndDate());
        updateNote.setNote_time(noteDate);
        
        // The spinner is shown after the request is handed to the service and stays up until the
        // receiver gets a reply.
        JSONObject update = updateNote.getJSONObject();
        fbs.updateSessionNote(activity.session_id, update.toString());
        showProgressIndicator();
        // The draft is also added to the local session right away, before the service replies.
        session.addNote(updateNote);
    }
    private void showProgressIndicator() {
        progressBar.setVisibility(View.VISIBLE);
        progressBackground.setVisibility(View.VISIBLE);
    }
    private void hideProgressIndicator() {
        progressBar.setVisibility(View.GONE);
        progressBackground.setVisibility(View.GONE);
    }
    
    private FBNote getDraftNote() {
        // The draft is filled from the working note's JSON form and then overridden, so the
        // working note never changes here.
        FBNote draftNote = new FBNote();
        if (note != null) {
            draftNote.updateWithData(note.getJSONObject());
        } else {
            // A random uuid is created only when there is no working note.
            draftNote.setNote_uuid(UUID.randomUUID().toString());
        }
        draftNote.setNote_text(txtNote.getText().toString());
        // The draft's media is replaced by a new list before adding, so whatever media came
        // through updateWithData is dropped and the working list, in its current order, takes its
        // place.
        draftNote.setMedia(new ArrayList<FBMedia>());
        for (int i = 0; i < media.size(); i++) {
            draftNote.addMedia(media.get(i));
        }
        return draftNote;
    }
    
    private void showDeviceChannelDialog(){
        
        PrivoRaService fbs = PrivoRaService.getInstance(this);
        Session session = fbs.userSessions.getItem(session_id);
        
        final JSONArray labels_metadata = new JSONArray();
        ArrayList<String> transitionChannels = new ArrayList<>();
        
        int selectedIndex = 0;
        
        // If a device's JSON is malformed, its channels from the failing one onward are skipped;
        // rows already added from it remain.
        Iterator<String> keys = session.getDevices().keys();
        while( keys.hasNext() ) {
            try{
                
                JSONObject device = session.getDevices().getJSONObject(keys.next());
                
                ArrayList<Integer> availableChannels = PrivoRaUtility.getActiveChannels(device.getString("uuid"), session.getStartDate(), session.getEndDate());
                
                JSONArray chans = device.getJSONArray("channels");
                
                for (int i = 0; i < chans.length(); i++) {
                    final JSONObject channel = chans.getJSONObject(i);
                    // indexOf compares boxed Integers with equals, so channel numbers match by
                    // value.
                    if (availableChannels.indexOf(channel.getInt("channel")) > -1) {
                        // selectedIndex is read before this row is added, so it equals the row's
                        // own index: the third row added gets 2. When no row matches the note's
                        // device and channel, row 0 is preselected.
                        if (note.getChannel() != null && note.getChannel() == channel.getInt("channel") && note.getDevice().equals(device.getString("uuid"))) {
                            selectedIndex = transitionChannels.size();
                        }
                        JSONObject metadata = new JSONObject();
                        metadata.put("channel", channel.getInt("channel"));
                        metadata.put("device", device.getString("uuid"));
                        labels_metadata.put(metadata);
                        transitionChannels.add(device.getString("title") + " " + channel.getString("channel_label"));
                    }
                }
            } catch (JSONException e) {
                Log.e("PrivoRaError", e.toString());
            }
        }
        MaterialDialog dialog = new MaterialDialog.Builder(PrivoRaUtility.getCurrentActivity()).title("Select a Channel")
                .items(transitionChannels).itemsCallbackSingleChoice(0, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        // allow selection
                        return true;
                    }
                })
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, DialogAction which) {
                        try {
                            int index = dialog.getSelectedIndex();
                            // With an empty list or no selection, getJSONObject throws, which is
                            // caught and logged, leaving the note's device and channel unchanged.
                            JSONObject metadata = labels_metadata.getJSONObject(index);
                            note.setChannel(metadata.getInt("channel"));
                            note.setDevice(metadata.getString("device"));
                            refresh();
                        } catch (JSONException e) {
                            Log.e("PrivoRaError", e.toString());
                        }
                        
                    }
                })
                .positiveText("Ok")
                .build();
        dialog.setSelectedIndex(selectedIndex);
        dialog.show();
        
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean hasChanges = false;
        switch (item.getItemId()) {
            // Up navigation compares the stored note with the draft by their JSON strings. Any
            // difference, or no stored note as with a new one, counts as a change; if the session
            // itself is not found, the screen is left without asking.
            case android.R.id.home: {
                PrivoRaUtility.dismissKeyboard();
                PrivoRaService fbs = PrivoRaService.getInstance(this);
                Session session = fbs.userSessions.getItem(session_id);
                if (session != null) {
                    FBNote s = session.getNote(note.getNote_uuid());
                    FBNote e = getDraftNote();
                    if (s == null || !s.getJSONObject().toString().equals(e.getJSONObject().toString())) {
                        hasChanges = true;
                    }
                }
                
                if (hasChanges) {
                    // Save goes through updateNote, so the screen closes only when the service
                    // replies; Discard leaves through onBackPressed without saving.
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    updateNote();
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    onBackPressed();
                                    break;
                            }
                        }
                    };
                    
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Changes made");
                    builder.setMessage("Save changes to this note?").setNegativeButton("Discard", dialogClickListener)
                            .setPositiveButton("Save", dialogClickListener).show();
                    // While the dialog is up the screen stays open until the user picks a button.
                    return false;
                } else {
                    onBackPressed();
                }
                
                return true;
            }
            case R.id.update_note: {
                // Starts the save and then falls through to the default handling in super.
                updateNote();
                break;
            }
            case R.id.delete_note: {
                // On OK the note is removed from the local session, its draft is sent with an
                // extra delete key set to true, and the screen finishes at once without waiting
                // for a reply.
                dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Log.d("PrivoRaDebug", "Deleting session note");
                                PrivoRaService fbs = PrivoRaService.getInstance(activity);
                                Session session = fbs.userSessions.getItem(session_id);
                                session.removeNote(note.getNote_uuid());
                                JSONObject update = getDraftNote().getJSONObject();
                                try {
                                    // If adding the delete flag fails, it is logged and the draft
                                    // is still sent without it.
                                    update.put("delete", true);
                                } catch (JSONException e) {
                                    Log.e("PrivoRaError", e.toString());
                                }
                                fbs.updateSessionNote(session_id, update.toString());
                                finish();
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                    }
                };
                
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Delete Note?");
                builder.setMessage("This note will be deleted from the session.").setPositiveButton("OK", dialogClickListener)
                        .setNegativeButton("Cancel", dialogClickListener).show();
                
                return true;
            }
            default: {
                break;
            }
        }
        
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        // metadata gathers the EXIF tags below and stays an empty object when no EXIF is read;
        // isEmpty turns false only for a camera capture, even if the decode fails.
        JSONObject metadata = new JSONObject();
        boolean isEmpty = true;
        Bitmap selectedImage = null;
        ExifInterface exif = null;
        if (requestCode == CAPTURE_IMAGE && resultCode == RESULT_OK) {
            try {
                // With EXTRA_OUTPUT set, the capture result is read by decoding the file prepared
                // before launch.
                selectedImage = BitmapFactory.decodeFile(file.getAbsolutePath());
                
                try {
                    // The media scanner broadcast lets other apps see the new file; a failure here
                    // is logged and the photo is still added.
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    String fPath = file.getAbsolutePath();
                    File f = new File(fPath);
                    Uri fUri = Uri.fromFile(f);
                    mediaScanIntent.setData(fUri);
                    this.sendBroadcast(mediaScanIntent);
                } catch (Exception exc) {
                    Log.e("PrivoRaError", exc.toString());
                }
                
                try {
                    exif = new ExifInterface(file.getAbsolutePath());
                } catch (Exception exc2) {
                    Log.e("PrivoRaError", exc2.toString());
                }
            } catch (Exception e) {
                Log.e("PrivoRaError", e.toString());
            } 
            
            isEmpty = false;
        }
        
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK) {
            if (imageReturnedIntent != null) {
                try {
                    // The picked content is opened twice because decoding consumes the first
                    // stream. ExifInterface on a stream needs API 24 (N), so on older devices exif
                    // stays null and the photo gets no metadata.
                    try (InputStream in = getContentResolver().openInputStream(imageReturnedIntent.getData())) {
                        selectedImage = BitmapFactory.decodeStream(in);
                    }
                    try (InputStream is = getContentResolver().openInputStream(imageReturnedIntent.getData())) {
                    
                    metadata = new JSONObject();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        exif = new ExifInterface(is);
                    }
                    }
    
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        
        // A cancelled request, any other request code or a failed decode ends here without adding
        // a photo.
        if (selectedImage == null) {
            return;
        }
       
        
        // Only this fixed set of tags is copied. A tag the image lacks gives null from
        // getAttribute, and org.json's put with a null value removes the key, so absent tags are
        // simply not in metadata.
        if (exif!=null){
            ArrayList<String> keys = new ArrayList<>();
            keys.add(ExifInterface.TAG_DATETIME);
            keys.add(ExifInterface.TAG_MAKE);
            keys.add(ExifInterface.TAG_SOFTWARE);
            keys.add(ExifInterface.TAG_APERTURE_VALUE);
            keys.add(ExifInterface.TAG_EXPOSURE_MODE);
            keys.add(ExifInterface.TAG_EXPOSURE_TIME);
            keys.add(ExifInterface.TAG_GPS_LATITUDE);
            keys.add(ExifInterface.TAG_GPS_LONGITUDE);
            keys.add(ExifInterface.TAG_ORIENTATION);
            keys.add(ExifInterface.TAG_ARTIST);
            keys.add("ISO");
            for (int i = 0; i < keys.size(); i++ ){
                try {
                    metadata.put(keys.get(i), exif.getAttribute(keys.get(i)));
                }catch (JSONException jse){
                    jse.printStackTrace();
                }
            }
        }
    
        Log.d("PrivoRaDebug", "Bitmap!");
        photoSelected(selectedImage, metadata, isEmpty);
        
    }
    
    private void saveImage(Bitmap finalBitmap, String image_name) throws IOException {
        OutputStream fos;
        if(Build.VERSION.SDK_INT >= 
                Build.VERSION_CODES.Q){
            ContentResolver resolver = getContentResolver();
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, image_name);
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpg");
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
            Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            fos = resolver.openOutputStream(Objects.requireNonNull(imageUri));
        } else {
            String imagesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
            File image = new File(imagesDir, image_name + ".jpg");
            fos = new FileOutputStream(image);
        }
        finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        Objects.requireNonNull(fos).close();
    }
    
    private void photoSelected(Bitmap bmp, JSONObject metadata, boolean isEmpty) {
        Date d = null;
        // The EXIF date, when it is present, is kept for setting the note time from a new note's
        // first photo further down.
        if (metadata.has(ExifInterface.TAG_DATETIME)) {
            try{
                d = PrivoRaUtility.dateFromString(metadata.getString(ExifInterface.TAG_DATETIME));
            } catch (org.json.JSONException e) {
                d = null;
            }
        }
        try {
            // getInt parses the EXIF string as a number. A missing tag throws JSONException, which
            // is logged and leaves the image unrotated; values other than the three rotations fall
            // to default.
            switch (metadata.getInt(ExifInterface.TAG_ORIENTATION)) {
                case ExifInterface.ORIENTATION_ROTATE_90: {
                    bmp = FBMediaUtility.rotateImage(bmp, 90);
                    break;
                }
                case ExifInterface.ORIENTATION_ROTATE_180: {
                    bmp = FBMediaUtility.rotateImage(bmp, 180);
                    break;
                }
                case ExifInterface.ORIENTATION_ROTATE_270: {
                    bmp = FBMediaUtility.rotateImage(bmp, 270);
                    break;
                }
                default: {
                    break;
                }
            }
        } catch (JSONException e) {
            Log.e("PrivoRaError", e.toString());
        }
        
        // downsize media
        bmp = FBMediaUtility.downsizeBitmap(bmp);
        // blob
        String blob = FBMediaUtility.Bitmap2Blob(bmp);
        FBMedia media = new FBMedia();
        media.setBlob(blob);
        media.setMetadata(metadata.toString());
        // Each photo gets a new random uuid and is linked to the working note's uuid; it joins the
        // working list only, and reaches a saved note through getDraftNote.
        media.setMedia_uuid(UUID.randomUUID().toString());
        media.setNote_uuid(note.getNote_uuid());
        this.media.add(media);
        // the first photo of a new note sets the note time
        if (this.media.size() == 1 && note.getCreated() == null && d != null) {
            // The EXIF date is clamped into the session's start and end before it becomes the note
            // time. created is unset, for example, on a new note started without a note_config.
            PrivoRaService fbs = PrivoRaService.getInstance(this);
            Session session = fbs.userSessions.getItem(session_id);
            Date date = PrivoRaUtility.fitDateBetweenDates(d, session.getStartDate(), session.getEndDate());
            note.setNote_time(date);
        }
        
        refresh();
    }
    
    public void loadNote(FBNote note) {
        
        // A new FBNote is filled from the given note's JSON rather than keeping the given object,
        // and session_id is then taken from that copy.
        this.note = new FBNote();
        this.note.updateWithData(note.getJSONObject());
        // ArrayList.clone is shallow: the working list is a separate list, so adds, removals and
        // reordering leave the note's list alone, but cover flag changes act on the same FBMedia
        // objects.
        media = (ArrayList<FBMedia>)this.note.getMedia().clone();
        this.session_id = this.note.getSession_id();
        
        PrivoRaService fbs = PrivoRaService.getInstance(this);
        Session session = fbs.userSessions.getItem(session_id);
        
        // a note without a time gets the current time, or the session end date
        if (this.note.getNote_time() == null) {
            if (session.getEndDate() == null) {
                this.note.setNote_time(new Date());
            } else if (PrivoRaUtility.secondsBetweenDates(new Date(), session.getEndDate()) < 0) {
                this.note.setNote_time(session.getEndDate());
            } else {
                this.note.setNote_time(new Date());
            }
        }
        
        // A missing device or channel falls back to the session's defaults, so the channel label
        // and the channel dialog's preselection have a value to show.
        if (this.note.getDevice() == null) {
            this.note.setDevice(session.getDefaultDevice());
        }
        
        if (this.note.getChannel() == null) {
            this.note.setChannel(session.getDefaultChannel());
        }
        
        refresh();
        
    }
    
    // update views
    
    public void refresh() {
        
        if (note == null) {
            return;
        }
        
        PrivoRaService fbs = PrivoRaService.getInstance(this);
        Session session = fbs.userSessions.getItem(note.getSession_id());
       
        // Each refresh resets the text field from the note, which fires the text watcher with the
        // same text.
        txtNote.setText(note.getNote_text());
        lblSessionTitle.setText(session.getTitle());
        if (note.getNote_time() != null) {
            txtNoteTime.setText(PrivoRaUtility.formatDate(note.getNote_time(), "h:mm a"));
        }
        if (note.getChannel() != null) {
            txtNoteChannel.setText("Ch " + note.getChannel());
        }
        
        // With 0 photos the add prompt shows; with 1 the count reads "1 item" and the rearrange
        // button is hidden because there is nothing to reorder; with 2 or more it reads, for
        // example, "3 items" and the button shows.
        if (media.size() == 0) {
            lblAddPhotos.setVisibility(View.VISIBLE);
            btnRearrange.setVisibility(View.GONE);
            lblMediaCount.setVisibility(View.GONE);
        } else if (media.size() == 1) {
            lblAddPhotos.setVisibility(View.GONE);
            btnRearrange.setVisibility(View.GONE);
            lblMediaCount.setText("1 item");
            lblMediaCount.setVisibility(View.VISIBLE);
        } else if (media.size() > 1) {
            lblAddPhotos.setVisibility(View.GONE);
            btnRearrange.setVisibility(View.VISIBLE);
            lblMediaCount.setVisibility(View.VISIBLE);
            lblMediaCount.setText(String.format("%d items", media.size()));
        }
        
        // The rearrange button label and the grid background tint show whether dragging is on.
        if (rearranging) {
            btnRearrange.setText("Done");
            recyclerView.setBackgroundColor(getResources().getColor(R.color.fbc_linkColor));
        } else {
            btnRearrange.setText("Rearrange");
            recyclerView.setBackgroundColor(Color.TRANSPARENT);
        }
        
        try{
            // The adapter is reattached and pointed at the working list. The catch also covers the
            // first call, from loadNote in onCreate, which runs before the adapter is created.
            recyclerView.setAdapter(fbMediaRecyclerViewAdapter);
            fbMediaRecyclerViewAdapter.setMedia(media);
            fbMediaRecyclerViewAdapter.notifyDataSetChanged();
        } catch(Exception e) {
            Log.e("PrivoRaError", "ERROR media recycler : " + e.toString());
        }
        
    }
    @Override   
    public void onRequestPermissionsResult(int requestCode, String[] permissions, @NonNull int[] grantResults) {
        // A granted permission retries the camera button, which checks file permission again
        // itself before opening the camera.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            btnTakePhoto.callOnClick();
        }
        // The result is passed on to the superclass after the retry, whatever its outcome.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
