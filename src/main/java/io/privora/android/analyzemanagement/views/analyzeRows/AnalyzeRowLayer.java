/*
 * Shows one analysis layer as a dashboard row: the channel it follows, that channel's current
 * temperature, a target temperature with the estimated time to reach it, and two recent rates of
 * change. The constructor binds the views and installs three tap handlers. Each handler edits the
 * layer object in place and then passes it to the delegate's offsetChanged. refresh redraws every
 * view from the layer, the shared service's device list and its analyze manager. The handlers read
 * the layer and the delegate without null checks, so setAnalyzeLayer and the delegate must both be
 * set before the row can be tapped.
 */
package io.privora.android.analyzemanagement.views.analyzeRows;

import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import io.privora.android.DashboardWidgets.DashboardWidgetCell;
import io.privora.android.R;
import io.privora.android.analyzemanagement.models.FBAnalyze;
import io.privora.android.analyzemanagement.models.FBAnalyzeLayer;
import io.privora.android.core.PrivoRaService;
import io.privora.android.core.PrivoRaUtility;
import io.privora.android.models.FBChannel;
import io.privora.android.models.FBDevice;
import io.privora.android.models.FBTemp;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnalyzeRowLayer extends DashboardWidgetCell {
    /**
     * Receives the layer after the user changes it; the regression toggle, the target dialog and
     * the channel picker all report through offsetChanged.
     */
    public interface AnalyzeLayerDelegate {
        void offsetChanged(FBAnalyzeLayer layer);
        void targetChanged(FBAnalyzeLayer layer);
    }
    FBAnalyze analyze;
    FBAnalyzeLayer analyzeLayer;

    /**
     * Taken once when the row is built; refresh reads the user's devices and the analyze manager
     * from it.
     */
    PrivoRaService fbs = PrivoRaService.getInstance(PrivoRaUtility.getCurrentActivity());

    Button btnChannel;
    Button btnRegressionToggle;
    Button btnTarget;
    TextView lblCurrentTemp;

    ImageView imgRegressionToggle;

    TextView lblTargetTime;
    Button lblTargetTemp;
    TextView lblRecentRate;
    TextView lblRecentRateLabel;
    TextView lblTotalRate;
    TextView lblTotalRateLabel;
    TextView lblETA;
    TextView lblTargetTempLabel;

    public AnalyzeLayerDelegate delegate;
    public AnalyzeRowLayer(View view) {
        super(view);
        btnChannel = (Button) view.findViewById(R.id.btnAnalyzeRowChannel);
        btnTarget = (Button) view.findViewById(R.id.btnAnalyzeRowTarget);
        lblCurrentTemp = (TextView) view.findViewById(R.id.lblAnalyzeRowCurrentTemp);
        imgRegressionToggle = (ImageView) view.findViewById(R.id.imgAnalyzeRowRegressionToggle);
        lblTargetTime = (TextView) view.findViewById(R.id.lblAnalyzeRowTargetTime);
        // Uses the same view id as btnTarget, so both fields point at one button and the
        // visibility calls in refresh act on that one view.
        lblTargetTemp = (Button)view.findViewById(R.id.btnAnalyzeRowTarget);
        lblETA = (TextView)view.findViewById(R.id.lblETALabel);
        lblTargetTempLabel = (TextView)view.findViewById(R.id.lblTargetTempLabel);

        lblTotalRate = (TextView)view.findViewById(R.id.lblAnalyzeRowTotalRate);
        lblTotalRateLabel = (TextView)view.findViewById(R.id.lblAnalyzeRowTotalRateLabel);
        lblRecentRate = (TextView)view.findViewById(R.id.lblAnalyzeRowRecentRate);
        lblRecentRateLabel = (TextView)view.findViewById(R.id.lblAnalyzeRowRecentRateLabel);


        // Toggles layer_type between 1 and 2; any other value, such as 3, becomes 1. refresh then
        // shows the linear icon for 1 and the curve icon for anything else.
        imgRegressionToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AnalyzeRowLayer.this.analyzeLayer.layer_type.intValue() == 1) {
                    AnalyzeRowLayer.this.analyzeLayer.layer_type = 2;
                } else {
                    AnalyzeRowLayer.this.analyzeLayer.layer_type = 1;
                }
                AnalyzeRowLayer.this.delegate.offsetChanged(AnalyzeRowLayer.this.analyzeLayer);
            }
        });

        btnTarget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The input field is prefilled with the current targetY, or left empty when there
                // is none; the keyboard accepts signed whole numbers.
                new MaterialDialog.Builder(PrivoRaUtility.getCurrentActivity())
                        .title("Target Temperature")
                        .content(null)
                        .inputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED)
                        .input("Define the target temperature of the selected channel", AnalyzeRowLayer.this.analyzeLayer.targetY != null ? AnalyzeRowLayer.this.analyzeLayer.targetY.toString() : "", new MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(MaterialDialog dialog, CharSequence input) {
                                try {
                                    // Empty input clears the target to null. Otherwise the text is
                                    // parsed with US rules, so "-5" gives -5. A parse failure
                                    // throws, is caught and logged below, and leaves the target as
                                    // it was.
                                    Number temp = input.toString().equals("") ? null : NumberFormat.getInstance(Locale.US).parse(input.toString());
                                    if (AnalyzeRowLayer.this.analyzeLayer != null) {
                                        AnalyzeRowLayer.this.analyzeLayer.targetY = temp;
                                        AnalyzeRowLayer.this.delegate.offsetChanged(AnalyzeRowLayer.this.analyzeLayer);
                                    }
                                } catch (Exception e) {
                                    Log.e("PrivoRaError",String.format("Exception click analyze target : %s",e));
                                }

                            }
                        }).build().show();
            }
        });

        // Builds two parallel lists in the same order: channels holds each entry's device uuid and
        // channel number, and items holds its display label, so a dialog position indexes both.
        btnChannel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrivoRaService fbs = PrivoRaService.getInstance(PrivoRaUtility.getApplication());
                final JSONArray channels = new JSONArray();


                ArrayList<String> items = new ArrayList<String>();
                // Stays 0 when the layer's current channel is not found, so the first entry is
                // preselected.
                int index = 0;
                for (FBDevice d : fbs.userDevices.getList()) {
                    // Channel numbers run from 1 up to the device's channel count, because
                    // getChannel takes the channel's number rather than a 0-based index.
                    for (int channelNum = 1; channelNum <= d.getChannels().size(); channelNum++) {
                        try {
                            FBChannel c = d.getChannel(channelNum);
                            // Only channels that have a current reading are listed, so positions
                            // in the list skip the channels without one.
                            if (c.getCurrentTemp() != null) {
                                JSONObject jData = new JSONObject();
                                jData.put("device_uuid", d.getDeviceID());
                                jData.put("channel", channelNum);
                                channels.put(jData);
                                String item = String.format("%s (%s)", c.getLabel(), c.getNumber());
                                items.add(item);
                                if (AnalyzeRowLayer.this.analyzeLayer.channel.intValue() == channelNum && AnalyzeRowLayer.this.analyzeLayer.device_uuid.equals(d.getDeviceID())) {
                                    // position of this entry in the dialog list
                                    index = channels.length() - 1;
                                }

                            }
                        } catch (JSONException e) {
                            Log.e("PrivoRaError", e.toString());
                        }

                    }
                }


                MaterialDialog dlg = new MaterialDialog.Builder(PrivoRaUtility.getCurrentActivity())
                        .title("Select a Channel to Analyze")
                        .items(items)
                        .itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                return true;
                            }
                        })

                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                dialog.getSelectedIndex();
                                try {
                                    // The selected position is looked up in the parallel channels
                                    // array. If the list is empty, this throws JSONException,
                                    // which is logged, and the layer is left unchanged.
                                    JSONObject jData = channels.getJSONObject(dialog.getSelectedIndex());
                                    AnalyzeRowLayer.this.analyzeLayer.channel = jData.getInt("channel");
                                    AnalyzeRowLayer.this.analyzeLayer.device_uuid = jData.getString("device_uuid");
                                    // After a channel change, the layer's cached temperature logs
                                    // are invalidated and the manager's matched models and their
                                    // date are cleared, so results computed for the old channel
                                    // are not reused.
                                    AnalyzeRowLayer.this.analyzeLayer.invalidateObservedTemplogs();
                                    fbs.analyzeManager.matchedModels = new JSONObject();
                                    fbs.analyzeManager.matchedModelDate = null;
                                    AnalyzeRowLayer.this.delegate.offsetChanged(AnalyzeRowLayer.this.analyzeLayer);

                                } catch (JSONException e) {
                                    Log.e("PrivoRaError", e.toString());
                                }


                            }

                        })
                        .positiveText("OK")
                        .negativeText("Cancel")
                        .build();
                // Set after build so the dialog opens on the layer's current channel.
                dlg.setSelectedIndex(index);
                dlg.show();
            }
        });
    }

    @Override
    public int getType() {
        return super.getType();
    }

    @Override
    public void refresh() {


        try {
            if (this.analyzeLayer != null) {
                // Any failure here is caught at the end and logged, and views already updated keep
                // their new values. Such failures include an unknown device uuid, a missing
                // channel or a null layer_type.
                FBDevice fb = fbs.userDevices.getItem(this.analyzeLayer.device_uuid);
                FBChannel c = fb.getChannel(this.analyzeLayer.channel.intValue());
                // The button text is written only when the label differs, which avoids redundant
                // text updates on every refresh.
                if (!btnChannel.getText().toString().equals(c.getLabel())) {
                    btnChannel.setText(c.getLabel());
                }
                FBTemp temp = c.getCurrentTemp();
                if (temp != null) {
                    Double tempVal = temp.getTemperatureValue();
                    // The "0" pattern formats whole degrees, so a value of 71.6 shows as 72
                    // followed by the probe's degree string.
                    lblCurrentTemp.setText(String.format("%s%s",PrivoRaUtility.formatTemp(tempVal, "0"), temp.getDegreeString()));
                } else {
                    lblCurrentTemp.setText("");
                }

                if (this.analyzeLayer.layer_type.intValue() == 1) {
                    imgRegressionToggle.setImageResource(R.drawable.analyze_linear_button);
                } else {
                    imgRegressionToggle.setImageResource(R.drawable.analyze_curve_button);
                }



                // Layer types 1, 2 and 3 show the target and ETA section; any other type hides it
                // in the else branch.
                if (this.analyzeLayer.layer_type.intValue() == 1 || this.analyzeLayer.layer_type.intValue() == 2 || this.analyzeLayer.layer_type.intValue() == 3) {
                    String temperature = PrivoRaUtility.formatTemp(this.analyzeLayer.targetY,"0");

                    // With no target set, the button shows "--" and the time label is hidden.
                    if (this.analyzeLayer.targetY != null) {
                        btnTarget.setText(String.format("%s%s",temperature, fb.getDegreeTypeString()));
                        lblTargetTime.setVisibility(View.VISIBLE);

                    } else {
                        btnTarget.setText("--");
                        lblTargetTime.setVisibility(View.GONE);
                    }
                    // An estimate is either one time, estimatedX, or a range, estimatedX_a to
                    // estimatedX_b, all in epoch seconds; the code multiplies by 1000 to build a
                    // Date. Each branch runs only when the estimate is still in the future.
                    if ((this.analyzeLayer.estimatedX != null) || (this.analyzeLayer.estimatedX_a != null && this.analyzeLayer.estimatedX_b != null)) {
                        if (this.analyzeLayer.estimatedX != null && (new Date().getTime() / 1000) < this.analyzeLayer.estimatedX.intValue()) {
                            Date someDate = new Date(this.analyzeLayer.estimatedX.longValue() * 1000);

                            final double total_min = PrivoRaUtility.secondsBetweenDates(new Date(),someDate) / 60.0;
                            String lastEstTime = "h:mma";

                            String formattedTimeString;
                            // For layer types other than 1, an estimate more than 60 minutes away
                            // shows "--". Otherwise the time is shown in "h:mma" form, such as
                            // "3:45PM".
                            if (this.analyzeLayer.layer_type.intValue() != 1 && total_min > 60) {
                                Date finalDate = PrivoRaUtility.roundDateToNearestMinute(someDate,30,false);
                                int total_sec = (int)(double)PrivoRaUtility.secondsBetweenDates(new Date(),finalDate);
                                int seconds = total_sec % 60;
                                formattedTimeString = "--";
                            } else {
                                formattedTimeString = PrivoRaUtility.formatDate(someDate, lastEstTime);
                            }

                            lblTargetTime.setText(formattedTimeString);
                        } else if (this.analyzeLayer.estimatedX_a != null && this.analyzeLayer.estimatedX_b != null && ((new Date().getTime() / 1000) < this.analyzeLayer.estimatedX_a.intValue())) {
                            Date dateA = new Date(this.analyzeLayer.estimatedX_a.longValue() * 1000);
                            Date dateB = new Date(this.analyzeLayer.estimatedX_b.longValue() * 1000);

                            // Swaps the ends if needed so that dateA is always the earlier end of
                            // the range.
                            if (this.analyzeLayer.estimatedX_a.intValue() > this.analyzeLayer.estimatedX_b.intValue()) {
                                dateA = new Date(this.analyzeLayer.estimatedX_b.longValue() * 1000);
                                dateB = new Date(this.analyzeLayer.estimatedX_a.longValue() * 1000);

                            }
                            double total_min = PrivoRaUtility.secondsBetweenDates(new Date(),dateA) / 60.0;
                            double roundingSeconds;
                            // The rounding step depends on how far away the earlier end is: above
                            // 7200 s it is 60, above 1800 s it is 30, above 900 s it is 15, and
                            // otherwise 5. For example, an estimate 40 minutes away uses 30.
                            if (PrivoRaUtility.secondsBetweenDates(new Date(), dateA) > 7200) {
                                roundingSeconds = 60;


                            } else {
                                if (PrivoRaUtility.secondsBetweenDates(new Date(), dateA) > 1800 ) {
                                    roundingSeconds = 30;
                                } else if (PrivoRaUtility.secondsBetweenDates(new Date(), dateA) > 900) {
                                    roundingSeconds = 15;
                                } else {
                                    roundingSeconds = 5;
                                }

                            }

                            String formattedTimeString = "";
                            if (this.analyzeLayer.layer_type.intValue() != 1) {
                                Date firstEstimate = PrivoRaUtility.roundDateToNearestMinute(dateA,roundingSeconds,false);
                                Date lastEstimate = PrivoRaUtility.roundDateToNearestMinute(dateB,roundingSeconds,false);


                                // Format AM / PM after all times
                                String firstEstimateHr = PrivoRaUtility.formatDate(firstEstimate,"h");
                                String lastEstimateHr = PrivoRaUtility.formatDate(lastEstimate,"h");
                                // AM/PM is written on both ends only when their hours differ. So
                                // 3:10–3:40 PM gives "~3:10-3:40PM", while 11:50 AM–12:20 PM gives
                                // "~11:50AM-12:20PM".
                                boolean ampmForAll = !firstEstimateHr.equals(lastEstimateHr);
                                String firstEstTime = String.format("h:mm%s",ampmForAll ? "a" : "");
                                String lastEstTime = "h:mma";

                                if (PrivoRaUtility.formatDate(firstEstimate, "mm").equals("00")) {
                                    // don't add extra :00
                                    firstEstTime = String.format("h%s",ampmForAll ? "a" : "");
                                }
                                if (PrivoRaUtility.formatDate(lastEstimate, "mm").equals("00")) {
                                    // don't add extra :00
                                    lastEstTime = "ha";
                                }

                                String formattedFirstTimeString = PrivoRaUtility.formatDate(firstEstimate, firstEstTime);
                                String formattedLastTimeString = PrivoRaUtility.formatDate(lastEstimate, lastEstTime);

                                // A range is shown only when the rounded first time is strictly
                                // earlier than the last; otherwise only "~" and the last time
                                // appear.
                                if ((firstEstimate.getTime() / 1000) != (lastEstimate.getTime() / 1000) && (firstEstimate.getTime() / 1000) <= (lastEstimate.getTime() / 1000)) {
                                    formattedTimeString = String.format("~%s-%s",formattedFirstTimeString,formattedLastTimeString);
                                } else {
                                    formattedTimeString = String.format("~%s",formattedLastTimeString);
                                }
                            }



                            lblTargetTime.setText(formattedTimeString);

                        } else {
                            lblTargetTime.setText("--");

                        }
                    } else {
                        lblTargetTime.setVisibility(View.GONE);
                    }

                    btnTarget.setVisibility(View.VISIBLE);
                    lblTargetTemp.setVisibility(View.VISIBLE);
                    imgRegressionToggle.setVisibility(View.VISIBLE);
                    lblETA.setVisibility(View.VISIBLE);
                    lblTargetTempLabel.setVisibility(View.VISIBLE);





                } else {
                    lblTargetTime.setVisibility(View.GONE);
                    btnTarget.setVisibility(View.GONE);
                    lblTargetTemp.setVisibility(View.GONE);
                    imgRegressionToggle.setVisibility(View.GONE);
                    lblETA.setVisibility(View.GONE);
                    lblTargetTempLabel.setVisibility(View.GONE);
                }

                // Both rate windows are chosen from the layer's duration in seconds. The recent
                // window is 5 min above 300 s, 1 min above 60 s, and otherwise 0. The longer
                // window is the largest of 60, 30, 15 or 10 min that the duration reaches, and
                // otherwise 0. A zero window shows "--" under the default title. For example, a
                // 20-minute layer uses 5 min and 15 min.
                double degreeTimeMin = 0;
                double degreeTimeMax = 0;
                String degMinTitle = "Last 1 Min";
                String degMaxTitle = "Last 10 Min";
                Number layerDuration = fbs.analyzeManager.layerDuration(this.analyzeLayer);
                if (layerDuration.doubleValue() > 300) {
                    degreeTimeMin = 5 * 60;
                    degMinTitle = "Last 5 Min";
                } else if (layerDuration.doubleValue() > 60) {
                    degreeTimeMin = 1 * 60;
                    degMinTitle = "Last 1 Min";
                }


                if (layerDuration.doubleValue() >= 60 * 60) {
                    degreeTimeMax = 60 * 60;
                    degMaxTitle = "Last Hour";
                } else if (layerDuration.doubleValue() >= 30 * 60) {
                    degreeTimeMax = 30 * 60;
                    degMaxTitle = "Last 30 Min";
                } else if (layerDuration.doubleValue() >= 15 * 60) {
                    degreeTimeMax = 15 * 60;
                    degMaxTitle = "Last 15 Min";
                } else if (layerDuration.doubleValue() >= 10 * 60) {
                    degreeTimeMax = 10 * 60;
                    degMaxTitle = "Last 10 Min";
                }



                if (degreeTimeMin > 0) {
                    // Gets the temperature change over the chosen window and formats it with at
                    // most one decimal. Positive values get a "+" prefix, for example "+2.3"; zero
                    // has no sign.
                    Number degreePerHrMin = fbs.analyzeManager.degreesDelta(this.analyzeLayer,degreeTimeMin);
                    String deg = String.format("%s%s", PrivoRaUtility.formatNumber(degreePerHrMin,"0.#"), fb.getDegreeTypeString());
                    lblRecentRate.setText(String.format("%s%s",degreePerHrMin.doubleValue() > 0 ? "+" : "",deg));
                    lblRecentRateLabel.setText(degMinTitle);
                } else {
                    lblRecentRate.setText("--");
                    lblRecentRateLabel.setText(degMinTitle);
                }

                if (degreeTimeMax > 0) {
                    // Same formatting for the longer window.
                    Number degreePerHrMax = fbs.analyzeManager.degreesDelta(this.analyzeLayer,degreeTimeMax);
                    String deg = String.format("%s%s",PrivoRaUtility.formatNumber(degreePerHrMax,"0.#"), fb.getDegreeTypeString());
                    lblTotalRate.setText(String.format("%s%s",degreePerHrMax.doubleValue() > 0 ? "+" : "",deg));
                    lblTotalRateLabel.setText(degMaxTitle);
                } else {
                    lblTotalRate.setText("--");
                    lblTotalRateLabel.setText(degMaxTitle);
                }
            }
        } catch (Exception e) {
            Log.e("PrivoRaError",e.toString());
            e.printStackTrace();


        }
    }

    @Override
    public void hide() {
        super.hide();
    }

    @Override
    public void show() {
        super.show();
    }

    @Override
    public int getHeight() {
        return super.getHeight();
    }

    public void setAnalyze(FBAnalyze analyze) {
        this.analyze = analyze;
    }
    /**
     * The reference is kept as given, so the tap handlers change the same layer object the caller
     * holds.
     */
    public void setAnalyzeLayer(FBAnalyzeLayer analyzeLayer) {
        this.analyzeLayer = analyzeLayer;
    }
}
