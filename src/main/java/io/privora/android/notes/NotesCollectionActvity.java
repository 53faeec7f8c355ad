/*
 * Pages through all notes of one session, with one NoteDetailFragment per note, a "Note n of m"
 * counter and an edit action. onCreate takes the session id and an optional note uuid from the
 * intent, falling back to the most recent session and its first note. It then wires up the
 * ViewPager, the tab indicator and a page listener. onResume calls refresh, which rebuilds the
 * pages from the stored session and keeps the current page; when current_note_uuid is set, it
 * jumps to that note and clears the field. The edit menu item sets current_note_uuid before
 * opening NoteEditActivity, so returning here reselects the edited note, or closes the screen if
 * that note was removed.
 */
package io.privora.android.notes;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import io.privora.android.R;
import io.privora.android.core.PrivoRaService;
import io.privora.android.models.FBNote;
import io.privora.android.models.Session;

import java.util.ArrayList;

public class NotesCollectionActvity extends AppCompatActivity implements NoteDetailFragment.OnNoteDetailInteractionListener {
    TextView lblSessionTitle;
    TextView lblNoteCounter;
    ViewPager viewPager;
    TabLayout tabLayout;
    Integer session_id;
    private NoteDetailPagerAdapter pagerAdapter;
    /**
     * The note to select on the next refresh; null means keep whichever page is showing.
     */
    String current_note_uuid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notes_collection_actvity);
        lblSessionTitle = (TextView)findViewById(R.id.lbl_session_title);
        lblNoteCounter = (TextView)findViewById(R.id.lbl_note_counter);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);

        PrivoRaService session_mgr = PrivoRaService.getInstance(NotesCollectionActvity.this);

        // Attempt to acquire the session ID and note_uuid from the intent extras.
        // If this fails, load the most recent session.
        try {
            // With no extras, getExtras returns null and the next line throws, which sends control
            // to the fallback below.
            Bundle bundle = this.getIntent().getExtras();

            session_id = bundle.getInt("session_id");
            current_note_uuid = bundle.getString("note_uuid");
        } catch (Exception ex) {
            // The fallback uses the most recent session, and its first note if it has any. If no
            // session exists, session_id stays null and refresh leaves the screen empty.
            Session session = session_mgr.getLatestKnownSession();
            if (session != null){
                session_id = session.getSessionID();
                if (session.getNotes() != null && session.getNotes().size() > 0)
                    current_note_uuid = session.getNotes().get(0).getNote_uuid();
                Log.e("PrivoRaError", ex.toString());
            }
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setTitle("Session Notes");

        pagerAdapter = new NoteDetailPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // Passing true makes the tab strip follow the adapter whenever it changes, as happens in
        // refresh.
        tabLayout.setupWithViewPager(viewPager, true);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int position) {
                // Recomputes the counter as the session's own index for the selected note's uuid,
                // plus one. For the third page of five notes, this reads "Note 3 of 5" when that
                // index matches the page.
                Session session = getSession();
                FBNote note = session.getNotes().get(position);
                lblNoteCounter.setText(String.format("Note %d of %d",
                        session.getNoteIndex(note.getNote_uuid()) + 1,
                        session.getNotes().size()));
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_note_collection, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        PrivoRaService session_mgr = PrivoRaService.getInstance(NotesCollectionActvity.this);
        Session session = session_mgr.userSessions.getItem(this.session_id);

        switch (item.getItemId()){
            case android.R.id.home:
                onBackPressed();
                return true;

            // If the session is missing, the menu event is still consumed but nothing happens.
            case R.id.edit_note:
                if (session == null)
                    return true;
                ArrayList<FBNote> notes = session.getNotes();
                FBNote notePresented;
                try {
                    // Remembered here so that refresh finds this note again on return, even if the
                    // order of the notes has changed.
                    notePresented = notes.get(viewPager.getCurrentItem());
                    current_note_uuid = notePresented.getNote_uuid();

                    Intent activity_intent = new Intent(NotesCollectionActvity.this, NoteEditActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("session_id", session_id);
                    bundle.putString("note_uuid", notePresented.getNote_uuid());
                    activity_intent.putExtras(bundle);
                    // The extras use the same keys that this activity reads in onCreate.
                    startActivity(activity_intent);
                } catch (Exception e){
                    Log.e("PrivoRaError", e.toString());
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also follows onCreate, so this fills the pager on first display as well as on
        // return.
        refresh();
    }

    private Session getSession(){
        Session session = null;
        if (session_id != null){
            PrivoRaService session_mgr = PrivoRaService.getInstance(NotesCollectionActvity.this);
            session = session_mgr.userSessions.getItem(this.session_id);
        }
        return session;
    }

    private void refresh(){
        Session session = getSession();
        if (session != null) {
            // Saved before the adapter is reassigned, because setAdapter moves the pager back to
            // its first page.
            int currentItem = viewPager.getCurrentItem();
            pagerAdapter.setNotes(session.getNotes());
            pagerAdapter.notifyDataSetChanged();
            // Reassigning the adapter drops the old pages, so the fresh fragments built by
            // setNotes are the ones shown.
            viewPager.setAdapter(pagerAdapter);
            viewPager.setCurrentItem(currentItem, false);

            if (current_note_uuid != null) {
                // Note was either added or edited.  Ensure that the note still exists.
                if (session.getNote(current_note_uuid) == null) {
                     // Note has been removed.
                    finish();
                    return;
                }
                // Cleared after use so that later resumes keep the page the user chose instead of
                // jumping back.
                viewPager.setCurrentItem(session.getNoteIndex(current_note_uuid));
                current_note_uuid = null;
            }
            // The page index is zero-based, hence the plus one.
            lblNoteCounter.setText(String.format("Note %d of %d", viewPager.getCurrentItem() + 1, session.getNotes().size()));
            lblSessionTitle.setText(session.getTitle());
        }
    }

    /**
     * Serves pages from a fragment list built ahead of time in setNotes; getCount is 0 until
     * setNotes has been called.
     */
    private class NoteDetailPagerAdapter extends FragmentStatePagerAdapter {

        ArrayList<FBNote> notes;
        ArrayList<NoteDetailFragment> fragments;

        public void setNotes(ArrayList<FBNote> notes){
            this.notes = notes;

            // Each call discards the previous fragments and builds one new fragment per note, in
            // list order, so page i always shows notes[i].
            fragments = new ArrayList<>();
            for (int i = 0; i < this.notes.size(); i++){
                // create the fragment and add it to the pager
                FBNote note = notes.get(i);
                NoteDetailFragment fragment = new NoteDetailFragment();

                // Pass the session and note identifiers as fragment arguments.
                Bundle bundle = new Bundle();
                // These are the argument keys that NoteDetailFragment.onCreate reads.
                bundle.putInt("session_id", NotesCollectionActvity.this.session_id);
                bundle.putString("note_uuid", note.getNote_uuid());

                fragment.setArguments(bundle);
                fragments.add(fragment);
            }
        }

        public NoteDetailPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions are bounded by getCount, which reads the notes list; fragments holds
            // exactly one entry per note, so the lookup stays in range.
            return fragments.size() > 0 ? fragments.get(position) : null;
        }

        @Override
        public int getCount() {
            return notes != null ? notes.size() : 0;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
        }
    }

    @Override
    public void onEditClick(Integer session_id, String note_uuid) {
    }
}
