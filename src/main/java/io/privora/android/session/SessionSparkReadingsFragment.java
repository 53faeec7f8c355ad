/*
 * Shows the spark-readings widget for one session. The session id comes from the fragment
 * arguments. onCreateView inflates the widget into a container and builds a
 * SparkReadingsViewHolder with that id and the options delegate, and refresh() forwards to the
 * holder.
 */
package io.privora.android.session;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import io.privora.android.DashboardWidgets.SparkReadings.SparkReadingsViewHolder;
import io.privora.android.R;
import io.privora.android.core.PrivoRaService;

public class SessionSparkReadingsFragment extends Fragment {

    private Integer session_id;

    private SparkReadingsViewHolder sparkReadingsViewHolder;

    /**
     * Callers must set this before onCreateView, because it is handed to the holder only once, at
     * view creation; later changes do not reach the holder.
     */
    public SparkReadingsViewHolder.SparkReadingOptions sparkReadingOptionsDelegate;

    private ConstraintLayout sparkReadingsContainer;

    public SessionSparkReadingsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            session_id = getArguments().getInt("session_id");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_session_spark_readings, container, false);

        sparkReadingsContainer = (ConstraintLayout) fragmentView.findViewById(R.id.spark_readings_container);

        // attachToRoot is true, so the returned view is sparkReadingsContainer, not the widget
        // layout's own top view.
        View widget = inflater.inflate(R.layout.widget_spark_readings, sparkReadingsContainer, true);

        sparkReadingsViewHolder = new SparkReadingsViewHolder(widget, getContext(), session_id);

        sparkReadingsViewHolder.setDelegate(sparkReadingOptionsDelegate);

        PrivoRaService firboardService = PrivoRaService.getInstance(getContext());

        return fragmentView;
    }

    public void refresh() {
        // The holder exists only after onCreateView; refresh() before then does nothing.
        if (sparkReadingsViewHolder != null) {
            sparkReadingsViewHolder.refresh();
        }
    }
}
