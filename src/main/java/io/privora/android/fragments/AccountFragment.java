/*
 * Shows the account layout and adds an Edit item to the options menu. Choosing Edit calls
 * onAccountEditClick on the host activity, which onAttach stores in mListener and onDetach clears
 * again. A host that does not implement the nested listener interface makes attaching fail.
 */
package io.privora.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import io.privora.android.R;

/**
 * The account view as a fragment. Its Edit menu item asks the host activity to open account
 * editing through OnFragmentInteractionListener.
 */
public class AccountFragment extends Fragment {

    /**
     * Holds the host activity only while the fragment is attached, and is null at any other time.
     */
    private OnFragmentInteractionListener mListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu is never called and the Edit item does not
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_account, container, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.add(Menu.NONE, R.id.action_edit_account, Menu.NONE, "Edit");
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Once onDetach has cleared mListener, Edit is no longer handled here and the selection
        // passes to the superclass.
        if (item.getItemId() == R.id.action_edit_account && mListener != null) {
            mListener.onAccountEditClick();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement OnFragmentInteractionListener, otherwise attaching
        // throws.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to a host it has left.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onAccountEditClick();
    }
}
