/*
 * Shows the chart for one session inside a fragment. onCreate reads the session id from the
 * arguments, onCreateView inflates the chart widget into the container and hands it to a
 * ChartViewHolder, and refresh() forwards to that holder. The host activity must implement
 * OnChartFragmentInteractionListener.
 */
package io.privora.android.session;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import io.privora.android.DashboardWidgets.Chart.ChartViewHolder;
import io.privora.android.R;

public class SessionChartFragment extends Fragment {

    private OnChartFragmentInteractionListener mListener;

    private ConstraintLayout chartContainer;

    private Integer session_id;

    private ChartViewHolder chartViewHolder;

    public interface OnChartFragmentInteractionListener {
        void onChartFragmentInteraction();
    }

    public SessionChartFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be created with an arguments bundle. Bundle.getInt gives 0 when the
        // "session_id" key is absent.
        session_id = getArguments().getInt("session_id");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_session_chart, container, false);
        chartContainer = (ConstraintLayout) view.findViewById(R.id.chart_container);

        // With attachToRoot true, inflate returns the root it attached to, so widget here is
        // chartContainer itself and not the widget layout's own top view.
        View widget = inflater.inflate(R.layout.widget_chart, chartContainer, true);

        chartViewHolder = new ChartViewHolder(widget, getContext(), session_id);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a context that lacks the listener interface fails at once with a
        // RuntimeException.
        if (context instanceof OnChartFragmentInteractionListener) {
            mListener = (OnChartFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference keeps the detached fragment from holding on to the activity.
        mListener = null;
    }

    public void refresh() {
        // The holder exists only after onCreateView, so an earlier refresh() does nothing.
        if (chartViewHolder != null) {
            chartViewHolder.refresh();
        }
    }
}
