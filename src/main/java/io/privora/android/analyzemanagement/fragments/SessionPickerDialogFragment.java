/*
 * Dialog that hosts a SessionsFragment in its layout's container and sizes itself to the full
 * screen width and three quarters of the screen height. The listener given through setmListener is
 * handed to the child fragment in onCreate, so it has to be set before the dialog is created.
 */
package io.privora.android.analyzemanagement.fragments;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;

import io.privora.android.R;
import io.privora.android.fragments.SessionsFragment;

public class SessionPickerDialogFragment extends DialogFragment {
    SessionsFragment.OnFragmentInteractionListener mListener;

    public void setmListener(SessionsFragment.OnFragmentInteractionListener mListener) {
        this.mListener = mListener;
    }

    public static SessionPickerDialogFragment newInstance(String param1, String param2) {
        SessionPickerDialogFragment fragment = new SessionPickerDialogFragment();
        return fragment;
    }

    public SessionPickerDialogFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Adds the child only on first creation; after recreation the child fragment manager
        // restores the existing child, and adding another would stack a second copy.
        if (savedInstanceState == null) {
            SessionsFragment sessionsFragment = new SessionsFragment();
            sessionsFragment.setmListener(mListener);
            getChildFragmentManager().beginTransaction().add(R.id.sessions_fragment_container, sessionsFragment ).commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_session_picker_dialog, container, false);
        return v;
    }

    @Override
    public void onResume() {
        // Screen dimensions
        DisplayMetrics display = getResources().getDisplayMetrics();
        int width = display.widthPixels;
        // Truncated to whole pixels: a screen 2000 pixels tall gives a dialog 1500 pixels tall.
        int height = (int) (display.heightPixels * 0.75);

        // Full screen width, 75% of the screen height
        Window window = getDialog().getWindow();
        window.setLayout(width, height);
        super.onResume();
    }
}
