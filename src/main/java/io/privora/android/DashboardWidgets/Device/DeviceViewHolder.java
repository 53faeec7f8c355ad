/*
 * Binds one device record to a dashboard row cell. setDevice fills the title, board text and the
 * Bluetooth, wifi and battery indicators from the device, and stores the device for later use. A
 * tap on the row sends a local broadcast with the action "FBGoToDeviceDetail" carrying that
 * device's ID, so setDevice must run before any tap. getType, refresh and getHeight only defer to
 * the base cell.
 */
package io.privora.android.DashboardWidgets.Device;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.privora.android.DashboardWidgets.DashboardWidgetCell;
import io.privora.android.R;
import io.privora.android.core.PrivoRaUtility;
import io.privora.android.models.FBDevice;

import java.math.RoundingMode;
import java.text.DecimalFormat;

public class DeviceViewHolder extends DashboardWidgetCell implements View.OnClickListener{
    /**
     * Null until setDevice runs; onClick dereferences it without a check.
     */
    FBDevice device;
    public DeviceViewHolder(View itemView) {
        super(itemView);
        // The whole row view is the click target, not any single child view.
        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view){
        Log.d("PrivoRaDebug", "onClick " + getLayoutPosition());
        Intent intent = new Intent("FBGoToDeviceDetail");
        // The extra's key is the same string as the action, and its value is the bound device's
        // ID.
        intent.putExtra("FBGoToDeviceDetail", this.device.getDeviceID());
        LocalBroadcastManager.getInstance(view.getContext()).sendBroadcast(intent);
    }

    @Override
    public int getType() {
        return super.getType();
    }

    @Override
    public void refresh() {
        super.refresh();
    }

    @Override
    public int getHeight() {
        return super.getHeight();
    }

    public void setDevice(FBDevice device){
        this.device = device;

        View view = this.itemView;
        // The child views are looked up again on every bind rather than cached in fields.
        TextView titleLabel = (TextView) view.findViewById(R.id.device_row_title);
        TextView boardLabel = (TextView) view.findViewById(R.id.device_row_board_id);
        TextView wifiLabel = (TextView) view.findViewById(R.id.device_row_wifi_status);
        TextView batteryLabel = (TextView) view.findViewById(R.id.device_row_battery_per);
        ImageView bluetoothImageView = (ImageView) view.findViewById(R.id.device_row_bluetooth_icon);
        ImageView wifiImageView = (ImageView) view.findViewById(R.id.device_row_wifi_icon);
        ImageView batteryImageView = (ImageView) view.findViewById(R.id.device_row_battery_icon);

        // Any exception while rendering is logged and switches the wifi icon to its disabled
        // image; views already updated keep the state they reached.
        try {
            titleLabel.setText(device.getTitle());
            boardLabel.setText(
                    String.format("%s %s", device.getMarketingName(), device.getBoardID())
            );

            if( device.isBleConnected() ){
                bluetoothImageView.setImageResource(R.drawable.bluetooth_connected);
                bluetoothImageView.setVisibility(View.VISIBLE);
            } else {
                bluetoothImageView.setImageResource(R.drawable.bluetooth_disabled);
                bluetoothImageView.setVisibility(View.GONE);
            }
            // For sensors this overrides the branch above, hiding the icon while keeping its
            // layout space, whatever the connection state.
            if(device.isSensor()){
                bluetoothImageView.setVisibility(View.INVISIBLE);
            }

            // A null status or "wifioffline" hides the wifi views; any other status shows them.
            if(device.getWifiStatus() != null && !device.getWifiStatus().equals("wifioffline")){
                wifiLabel.setText(device.getWifiStrength());
                wifiLabel.setTextColor(view.getResources().getColor(R.color.colorTextRegular));
                // The text colour and tint are reset because a previous low-signal bind on this
                // recycled row may have tinted them.
                wifiImageView.clearColorFilter();
                int resource = R.drawable.wifi_connected;
                int borderRes = R.drawable.wifi_connected_half;
                int halfRes = R.drawable.wifi_connected_third;
                // Sensors use the s1g icon set with the same thresholds.
                if( device.isSensor() ){
                    resource = R.drawable.s1g_connected;
                    borderRes = R.drawable.s1g_connected_half;
                    halfRes = R.drawable.s1g_connected_third;
                }

                Number strength = device.getWifiStrengthNumber();
                // Above 70 shows the full icon, 41 to 70 the half icon, and 21 to 40 the third
                // icon. At 20 or below it shows the third icon tinted in the primary colour, for
                // example 15.
                if(strength.intValue() > 70){
                    wifiImageView.setImageResource(resource);
                }else if(strength.intValue() > 40){
                    wifiImageView.setImageResource(borderRes);
                }else if(strength.intValue() > 20){
                    wifiImageView.setImageResource(halfRes);
                }else{
                    wifiImageView.setImageResource(halfRes);
                    wifiLabel.setTextColor(view.getResources().getColor(R.color.colorPrimary));
                    wifiImageView.setColorFilter(view.getResources().getColor(R.color.colorPrimary));
                }

                wifiImageView.setVisibility(View.VISIBLE);
                wifiLabel.setVisibility(View.VISIBLE);
            }else{
                wifiImageView.setImageResource(R.drawable.wifi_connected);
                // Offline wifi keeps its layout space (INVISIBLE) rather than collapsing.
                wifiImageView.setVisibility(View.INVISIBLE);
                wifiLabel.setVisibility(View.INVISIBLE);

            }


            Number vBattPer = device.getvBattPer();
            if(vBattPer == null){
                Log.d("PrivoRaDebug", "vBattPer is null in devicesfragment");
                //Set grey and hide
                batteryImageView.setImageResource(R.drawable.battery_disabled);
                batteryImageView.setVisibility(View.GONE);
                batteryLabel.setVisibility(View.GONE);
            }else{
                try {
                    DecimalFormat decimalFormat = new DecimalFormat("#");
                    decimalFormat.setRoundingMode(RoundingMode.HALF_UP);

                    // intValue truncates first, then the value rounds up to a multiple of ten:
                    // 47.8 gives 47, then 4.7, ceil 5, so 50. A value of 101 gives 110 and is
                    // clamped to 100; -15 gives -10 and is clamped to 0.
                    Number roundedVbatteryper = Math.ceil(vBattPer.intValue() / 10.0) * 10;
                    if (roundedVbatteryper.doubleValue() > 100) {
                        roundedVbatteryper = 100;
                    }
                    if (roundedVbatteryper.doubleValue() < 0) {
                        roundedVbatteryper = 0;
                    }
                    // The result is a name such as "battery_50", resolved to a drawable ID by
                    // PrivoRaUtility.getResId.
                    String path = String.format("battery_%s", decimalFormat.format(roundedVbatteryper.intValue()));
                    int resource = PrivoRaUtility.getResId(path, R.drawable.class);
                    batteryImageView.setImageResource(resource);
                    batteryImageView.setVisibility(View.VISIBLE);
                    batteryLabel.setVisibility(View.VISIBLE);
                    // The label shows the unrounded percentage, while only the icon uses the
                    // stepped value.
                    String batteryPercentage = PrivoRaUtility.formatNumber(vBattPer, "0");
                    batteryLabel.setText(String.format("%s%%", batteryPercentage));
                }catch(Exception e) {
                    //There was an error getting battery number
                    batteryLabel.setVisibility(View.GONE);
                    // The icon keeps its previous visibility here and only the label is hidden.
                    batteryImageView.setImageResource(R.drawable.battery_disabled);
                 }
                //If device is a Yoder, no battery
                if(device.isYoder()){
                    // This runs after a successful or failed battery render, so Yoder devices
                    // never show battery views. It is checked only when vBattPer is non-null.
                    batteryImageView.setVisibility(View.GONE);
                    batteryLabel.setVisibility(View.GONE);
                }
            }
        } catch (Exception e){
            Log.e("PrivoRaError", String.format("Exception rendering deviceRow : %s", e));
            wifiImageView.setImageResource(R.drawable.wifi_disabled);
            wifiLabel.setVisibility(View.INVISIBLE);
        }
    }
}
