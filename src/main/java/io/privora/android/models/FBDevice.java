/*
 * Models one device as the app sees it: identity, software versions, wifi and battery status,
 * temperature channels, probe setup, drive settings and paired sensors. fromJSON builds it from a
 * cloud record. setDeviceLog, setDeviceInfo and setDriveLog then refresh it, and the two log
 * setters use timestamps to decide whether incoming data is newer. Getters such as getWifiStatus,
 * getvBattPer and getWifiStrength return nothing useful once the device log is about five minutes
 * old. Channels are kept in a map keyed by channel number. getTrimmedChannels keeps the last
 * serialized snapshot so that repeated calls report only changes.
 */
package io.privora.android.models;

import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.privora.android.core.PrivoRaConstants;
import io.privora.android.core.PrivoRaUtility;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Devices sort by title using String.compareTo, which is case-sensitive, so sorted device lists
 * follow display names.
 */
public class FBDevice implements Comparable<FBDevice> {
	private String model;
	private String deviceID;
	private String title;
	private String boardID;
	private String versionJava;
	private String versionUtil;
	private String versionNode;
	private String versionFirmware;
	private String ssid;
	private String wifiStatus;
	/**
	 * Wifi signal as a percentage from 0 to 100, worked out from signallevel in setDeviceLog. It
	 * stays null until a non-zero signal arrives.
	 */
	private Number wifiSignalPer;
	/**
	 * 1 means Celsius and 2 means Fahrenheit, as read by getDegreeTypeString. A null value is
	 * turned into 2 by the getter and the setter.
	 */
	private Integer degreeType;
	private String bleAddress;
	private boolean bleSubscribed;
	/**
	 * Kept as the log reports it; getvBattPer multiplies it by 100 when it is read.
	 */
	private Number vBattPer;
	private Boolean claimed;
	private Boolean reset;
	private boolean bleConnected = false;
	/**
	 * Raw negative signal reading from the device log. Zero is treated as no reading.
	 */
	private Number signallevel;
	public Number ledIntensity;
	// Units = seconds, sensors only
	public Number transmitInterval;
	private HashMap<Integer, FBChannel> channels;
	private JSONArray pairedSensors;
	private HashMap<String, FBDevice> unpairedSensors;
	public String pairedToDeviceID;
	/**
	 * Set each time the status is set to "wifionline"; getWifiStatus measures its age.
	 */
	private Date lastWifiActivity;
	/**
	 * Last trimmed-channel snapshot. It starts as "{}", so the first non-empty result of
	 * getTrimmedChannels counts as a change.
	 */
	private String serializedChannels = "{}";
	private JSONObject trimmedChannels;
	private Integer temperatureFilter;
	/**
	 * Indexed by channel number minus one. setProbeOption keeps this in step.
	 */
	private ArrayList<FBProbeOptions> probeOptions;
	private Number screenContrast = 7;
	private Number nightMode = 0;
	private FBDriveSettings driveSettings;
	private JSONObject deviceInfo;
	private JSONObject deviceLog;
	private JSONObject driveLog;
	/**
	 * Date of the last device log that was accepted; isDeviceLogRecent measures from it.
	 */
	private Date deviceLogDate;
	/**
	 * Time the scan results were stored; getWifiSiteScanResults hides results older than five
	 * minutes.
	 */
	private Date siteScanDate;
	private JSONObject wifiSiteScanResults;


	// Constructor
	public FBDevice(String id, String title) {
		this.deviceID = id;
		this.title = title;
		// Collections start empty so their getters do not return null. model stays null, and
		// getModel turns that into "".
		this.channels = new HashMap<Integer, FBChannel>();
		// Starts at 0, although setTemperatureFilter maps null to 1.
		this.temperatureFilter = 0;
		this.probeOptions = new ArrayList<FBProbeOptions>();
		this.driveSettings = new FBDriveSettings();
		this.pairedSensors = new JSONArray();
		this.unpairedSensors = new HashMap<String, FBDevice>();
	}

	public String getPairedToDeviceID() {
		return pairedToDeviceID;
	}
	public void setPairedToDeviceID(String deviceID) {
		this.pairedToDeviceID = deviceID;
	}

    public HashMap<String, FBDevice> getUnpairedSensors() {
        return unpairedSensors;
    }

    public void setUnpairedSensors(HashMap<String, FBDevice> unpairedSensors) {
        this.unpairedSensors = unpairedSensors;
    }

    public JSONArray getPairedSensors() {
        return pairedSensors;
    }

	@Override
	public int compareTo(FBDevice t1) {
		return this.getTitle().compareTo(t1.getTitle());
	}

    public void setPairedSensors(JSONArray pairedSensors) {
        this.pairedSensors = pairedSensors;
    }


    /**
     * Writes only the identity, the last drive log, the channels and the paired sensors. Channels
     * come out in HashMap order, not sorted by number.
     */
    public JSONObject toJSON() {
        JSONObject newObject = new JSONObject();

        try {
            newObject.put("uuid", deviceID);
            newObject.put("title", title);
            newObject.put("hardware_id", boardID);

			if (driveLog != null) {
				newObject.put("last_drivelog", driveLog);
			}

            JSONArray channelArray = new JSONArray();
            // A separate try means a failing channel still lets paired sensors be written. The
            // channel array keeps the entries added before the failure.
            try {
                for (FBChannel channel : this.channels.values()) {
                    channelArray.put(FBChannel.toJSON(channel));
                }
            } catch (Exception e) {
                Log.e("PrivoRaError", String.format("FBDevice toJSON Channels : %s", e));
            }
            newObject.put("channels", channelArray);

            JSONArray pairedSensors = new JSONArray();
            try {
                // Copies the entries into a new array, so the output does not share the array
                // object held by this device. The entry objects themselves are shared.
                for (int index = 0; index < this.pairedSensors.length(); index++) {
                    JSONObject pairedSensor = this.pairedSensors.getJSONObject(index);
                    pairedSensors.put(pairedSensor);
                }
            } catch (Exception e) {
                Log.e("PrivoRaError", String.format("FBDevice toJSON Paired Sensors : %s", e));
            }
            newObject.put("paired_sensors", pairedSensors);
        } catch (Exception e) {
            Log.e("PrivoRaError", String.format("FBDevice toJSON : %s", e));
        }
        return newObject;
    }

    /**
     * uuid, title, channels, probe_config and, when present, paired_to are read without a local
     * catch. A missing or mistyped one makes the method return null. Every other field is
     * optional.
     */
    public static FBDevice fromJSON(JSONObject json) {
        try {
            String deviceID = json.getString("uuid");
            String deviceTitle = json.getString("title");
            FBDevice device = new FBDevice(deviceID, deviceTitle);

            try {
                device.setBoardID(json.getString("hardware_id"));
            } catch (Exception e) {
            }

            try {
                device.setDegreeType(json.getInt("degreetype"));
            } catch (Exception e) {
            }

            // The model has to be set before setChannels runs, because setChannels checks the
            // model to set the sensor expiry on each channel.
            try {
                device.setModel(json.getString("model"));
            } catch (Exception e) {
            }

            device.setChannels(json.getJSONArray("channels"));

            // An empty probe_config string is skipped. Any other value is parsed, and parsing also
            // sends the probe-config broadcast.
            String probeOptionsVar = json.getString("probe_config");
            if (probeOptionsVar.length() > 0)
                device.loadProbeOptionsFromString(probeOptionsVar);

            try {
                device.setVersionJava(json.getString("fbj_version"));
            } catch (Exception e) {
            }
            try {
                device.setVersionNode(json.getString("fbn_version"));
            } catch (Exception e) {
            }
            try {
                device.setVersionUtil(json.getString("fbu_version"));
            } catch (Exception e) {
            }
            try {
                device.setVersionFirmware(json.getString("version"));
            } catch (Exception e) {
				// With no "version" key, the firmware version becomes "" rather than null.
				// supportsWifiSiteScan treats "" as unsupported.
				try {
					// Blank firmware version when the cloud has none
					device.setVersionFirmware("");
				} catch (Exception innerException) {

				}
            }

            try {
                // getJSONObject throws when device_log is absent, so a missing log is simply
                // skipped.
                JSONObject deviceLog = json.getJSONObject("device_log");
                if (deviceLog != null)
                	device.setDeviceLog(deviceLog);
            } catch (JSONException e) {
            }

            try {
                JSONObject driveLog = json.getJSONObject("last_drivelog");
                if (driveLog != null) {
					// Copies long keys to the short ones that setDriveLog, getDriveLogDate and
					// getDriveControlChannel read. If any long key is missing, get throws and the
					// whole drive log is dropped.
					driveLog.put("sp", driveLog.get("setpoint"));
					driveLog.put("d", driveLog.get("driveper"));
					driveLog.put("c", driveLog.get("created"));
					driveLog.put("tc", driveLog.get("tiedchannel"));
					driveLog.put("mt", driveLog.get("modetype"));
					device.setDriveLog(driveLog);
                }
            } catch (JSONException e) {
            }

            try {
                // The degree type from the first latest_temps entry overrides the top-level
                // degreetype read earlier.
                JSONArray tempLogs = json.getJSONArray("latest_temps");
                if (tempLogs.length() > 0)
                    device.setDegreeType(tempLogs.getJSONObject(0).getInt("degreetype"));
            } catch (Exception e) {
                Log.e("PrivoRaError", "e");
            }

            try {
                // The cloud nests the sensor array under "sensors" in a paired_sensors object.
                // Without that key the empty array from the constructor stays.
                JSONObject pairedSensorObject = json.getJSONObject("paired_sensors");
                if (pairedSensorObject.has("sensors")) {
                    device.setPairedSensors(pairedSensorObject.getJSONArray("sensors"));
                }
            } catch (Exception e) {
                Log.e("PrivoRaError", "e");
            }

            if (json.has("paired_to")) {
                device.setPairedToDeviceID(json.getString("paired_to"));
            }

            return device;
        } catch (JSONException e) {
            Log.e("PrivoRaError", e.toString());
        }
        return null;
    }

    public void setChannel(FBChannel channel) {
        // Stamps the owning device ID and replaces any channel that has the same number.
        channel.setDeviceID(this.getDeviceID());
        this.channels.put(channel.getNumber(), channel);
    }

	public boolean isSensor() {
        // Tested by substring on the model code. An unset model gives "", so the device is not a
        // sensor.
        return (this.getModel().contains("FBRFS") || this.getModel().contains("FBXWP"));
	}

    public String getIdentificationName(boolean useMarketingName) {
        // For example, board "B1" on an FBRFS sensor with useMarketingName set gives "B1 | "
        // followed by that model's marketing name. Non-sensors always get the bare board ID.
        String identificationName = this.getBoardID();
        if (useMarketingName && isSensor()) {
            identificationName = String.format("%s | %s", this.getBoardID(), this.getMarketingName());
        }
        return identificationName;
    }

	/**
	 * Yoder models take their name from the device log's "yfbModel". They fall back to "PrivoRa"
	 * when that key is missing, and to "Yoder Smoker" when there is no log.
	 */
	public String getMarketingName() {
		String marketingName;
		// The model code must match exactly. Any unlisted code, including the "" from an unset
		// model, gets the default name.
		String model = this.getModel();
		if (model.equals("FBX2")) {
			marketingName = "PrivoRa 2";
		} else if (model.equals("FBX2D")) {
			marketingName = "PrivoRa 2 Drive";
		} else if (model.equals("FBX2K")) {
			marketingName = "PrivoRa 2 Pro";
		} else if (model.equals("FBXIR")) {
			marketingName = "Spark";
		} else if (model.equals("YFBX") || model.equals("YFBXC")) {
			JSONObject deviceLog = this.getDeviceLog();
			if (deviceLog != null) {
				try {
					marketingName = deviceLog.getString("yfbModel");
				} catch (JSONException e) {
					Log.e("PrivoRaError", e.toString());
					marketingName = "PrivoRa";
					e.printStackTrace();
				}
			} else {
				marketingName = "Yoder Smoker";
			}
		} else if (model.equals("FBRFS")) {
			marketingName = "Beacon";
		} else {
			marketingName = "PrivoRa";
		}
		return marketingName;
	}


	public void setProbeOption(FBProbeOptions option) {
		// Channel numbers start at 1 and list indexes at 0. If the list is long enough the option
		// is replaced, otherwise it is inserted. Example: size 2 and channel 3 gives position 2,
		// which is appended. Options must arrive without gaps, because add only accepts an index
		// up to the current size.
		int position = (option.getChannelNumber().intValue() - 1);
		if (this.probeOptions.size() >= (position + 1)) {
			this.probeOptions.set(position, option);
		} else {
			this.probeOptions.add(position, option);
		}
	}

	public void setChannels(JSONArray channelList) {
        // The map is cleared first, so channels missing from channelList are dropped and their
        // current temperatures are lost. The HashMap overload of setChannels is the one that keeps
        // them.
        this.channels.clear();
		for(int i = 0; i < channelList.length(); i++) {
			try {
				FBChannel channelToAdd = FBChannel.fromJSON((JSONObject) channelList.get(i));
                channelToAdd.setDeviceID(this.getDeviceID());
				if (channelToAdd != null) {
					// Channels on the FBRFS model get a realtime expiry of 900 seconds (15
					// minutes). This depends on the model being set before this call.
					if (this.getModel().equals("FBRFS")) {
						channelToAdd.setRealtimeExpirationSeconds(60 * 15);
					}
					this.channels.put(channelToAdd.getNumber(), channelToAdd);
				}
			} catch (JSONException e) {
                Log.e("PrivoRaError", e.toString());
			}
		}
	}

	public FBChannel getChannel(Integer channelNumber) {
		// Looks up by channel number, not by ID, and returns null when there is no such number.
		FBChannel channel = this.channels.get(channelNumber);
		return channel;
	}

	public FBChannel getChannelByID(Integer id) {
        for (FBChannel channel : this.channels.values()) {
            // Compares int values, so two distinct Integer objects holding the same ID still
            // match. Returns null when no channel has that ID.
            if (channel.getID().intValue() == id.intValue()) {
                return channel;
            }
        }
        return null;
	}

    public LinkedHashMap<Integer, FBChannel> getSortedChannels() {
        LinkedHashMap<Integer, FBChannel> unordered = new LinkedHashMap<Integer, FBChannel>();
        ArrayList<Integer> numbers = new ArrayList<Integer>();

        for (FBChannel channel : this.getChannels().values()) {
            unordered.put(channel.getNumber(), channel);
            numbers.add(channel.getNumber());
        }
        // Sorts the numbers ascending and rebuilds an insertion-ordered map. Example: channels 3,
        // 1, 2 come out as 1, 2, 3.
        Collections.sort(numbers);

        LinkedHashMap<Integer, FBChannel> ordered = new LinkedHashMap<Integer, FBChannel>();
        for (int i = 0; i < numbers.size(); i++) {
            FBChannel channel = unordered.get(numbers.get(i));
            ordered.put(channel.getNumber(), channel);
        }

        return ordered;

    }

	public String toString() {
		return title;
	}

    public JSONObject getDeviceLog() {
        return this.deviceLog;
    }

    public void setDeviceLog(JSONObject deviceLogTemp) {
        // Starts true, so the first log is accepted when no earlier one is stored.
        boolean update = true;
		try {
			// Ignore empty device logs
			if (deviceLogTemp == null || deviceLogTemp.length() < 1) {
				return;
			}
			// A missing or unparseable date throws to the outer catch. The incoming log is still
			// stored at the end, but every field after the failure keeps its old value.
			Date incomingDate = PrivoRaUtility.dateFromString(deviceLogTemp.getString("date"));

			// Only update if the incoming device log is newer than the one we have
			if (this.deviceLog != null) {
				try {
					Date oldDate = PrivoRaUtility.dateFromString(this.deviceLog.getString("date"));
					// Equal timestamps give 0, so an identical log counts as not newer and does
					// not refresh the live fields.
					Double millisDiff = Double.valueOf(incomingDate.getTime() - oldDate.getTime());
					if (millisDiff > 0) {
						update = true;
					} else {
						update = false;
					}
				} catch (Exception e) {
					Log.e("PrivoRaError", String.format("Exception parsing deviceLog : %s", e));
					// If the stored log's date cannot be parsed, the incoming log is rejected for
					// the live fields.
					update = false;
				}
			}

			int seconds = 310;
			if (this.isSensor()) {
				seconds = 780 - 30;
			}

			// Whole seconds since the incoming device log was created
			Double actualSecondsBetween = Double.valueOf((new Date().getTime() - incomingDate.getTime()) / 1000L);

			if (actualSecondsBetween > seconds && !this.isSensor()) {
				update = false;
			}

			if (update) {
				// Only the fields in this block depend on the log being newer and fresh: ssid,
				// battery, signal, LED intensity, interval and drive settings.
				this.ssid = deviceLogTemp.getString("ssid");
                Log.d("PrivoRaDebug", String.format("Setting vBattPer to %s", deviceLogTemp.getString("vBattPer")));
				this.vBattPer = deviceLogTemp.getDouble("vBattPer");

				this.signallevel = deviceLogTemp.getDouble("signallevel");
				// A zero signal is treated as no reading, so the wifi percentage and status keep
				// their previous values.
				if (this.signallevel.doubleValue() != 0) {
					try {
						this.wifiSignalPer = null;
						int noiseFloor = -100;
						if (this.isSensor()) {
							noiseFloor = -115;
						}
						// The percentage is (signal + |noise floor|) × 2, clamped to 0–100, and
						// any signal above -50 gives 100. Example: -70 on a non-sensor gives
						// (−70+100)×2 = 60. -90 on a sensor gives (−90+115)×2 = 50. -120 on a
						// non-sensor gives -40, which clamps to 0.
						Number calculated = (this.signallevel.doubleValue() + Math.abs(noiseFloor)) * 2;
						if (calculated.doubleValue() > 100 || this.signallevel.doubleValue() > -50)
							this.wifiSignalPer = 100.0;
						else if (calculated.doubleValue() < 0)
							this.wifiSignalPer = 0.0;
						else
							this.wifiSignalPer = calculated;
						// Marks the device online, which also stamps lastWifiActivity for
						// getWifiStatus.
						this.setWifiStatus("wifionline");
					} catch (Exception e) {
						Log.e("PrivoRaError", "Exception calculating wifiSignalPer %s", e);
					}
				}

				if (deviceLogTemp.has("led_intensity")) {
					this.ledIntensity = deviceLogTemp.getInt("led_intensity");
				}
				if (deviceLogTemp.has("interval_secs")) {
					this.transmitInterval = deviceLogTemp.getInt("interval_secs");
				}
				try {
					FBDriveSettings driveSettingsTemp = new FBDriveSettings();
					// Drive settings arrive as a JSON string inside the log, with single-letter
					// keys. They are replaced only if the object has more than one key and f, l,
					// d, p and s all parse. Otherwise the old settings stay. ms is optional.
					if (deviceLogTemp.has("drivesettings")
							&& deviceLogTemp.getString("drivesettings") != null
							&& !deviceLogTemp.getString("drivesettings").isEmpty()) {
						JSONObject driveOptions = new JSONObject(deviceLogTemp.getString("drivesettings"));
						if (driveOptions.length() > 1) {
							driveSettingsTemp.setFanMode(driveOptions.getInt("f"));
							driveSettingsTemp.setLidDetect(driveOptions.getInt("l") == 1);
							driveSettingsTemp.setLidDetectDuration(driveOptions.getInt("d"));
							driveSettingsTemp.setPidMode(driveOptions.getInt("p"));
							driveSettingsTemp.setSpeakerStatus(driveOptions.getInt("s") == 1);
							try {
								driveSettingsTemp.setMaxSpeed(driveOptions.getInt("ms"));
							} catch (Exception e) {
							}
							this.driveSettings = driveSettingsTemp;
						}
					}
				} catch (Exception e) {
					Log.e("PrivoRaError", String.format("Exception parsing drive settings : %s", e));
				}
			}

			// Identity and version fields are refreshed from every non-empty log, even a stale or
			// older one. A missing key here skips the contrast, night mode and date steps below.
			this.boardID = deviceLogTemp.getString("boardID");
			this.deviceID = deviceLogTemp.getString("deviceID");
			this.versionJava = deviceLogTemp.getString("versionJava");
			this.versionNode = deviceLogTemp.getString("versionNode");
			this.versionUtil = deviceLogTemp.getString("versionUtils");

			try {
				this.versionFirmware = deviceLogTemp.getString("version");
			} catch (Exception e) {
				Log.e("PrivoRaError", String.format("Exception parsing firmware version : %s", e));
			}

			if (deviceLogTemp.has("contrast") && deviceLogTemp.getString("contrast") != null && !deviceLogTemp.getString("contrast").isEmpty()) {
				this.screenContrast = deviceLogTemp.getInt("contrast");
			}
			if (deviceLogTemp.has("nightmode") && deviceLogTemp.getString("nightmode") != null && !deviceLogTemp.getString("nightmode").isEmpty()) {
				// The boolean night-mode flag is stored as 1 or 0 to match the Number field.
				this.nightMode = deviceLogTemp.getBoolean("nightmode") ? 1 : 0;
			}

			// The first log is always dated, even if stale. The date is rewritten in local time
			// with a zone so that later comparisons parse a consistent format.
			if (this.deviceLog == null || update) {
				this.deviceLogDate = incomingDate;
				deviceLogTemp.put("date", PrivoRaUtility.formatDateWithTimeZone(incomingDate, "yyyy-MM-dd HH:mm:ss z", DateTimeZone.getDefault()));
			}
        } catch(Exception e) {
            Log.e("PrivoRaError", String.format("Exception setDeviceLog : %s", e));
        }
		// The incoming log replaces the stored one even when it was not accepted as newer.
		// getDeviceLog then shows the latest log received, while deviceLogDate may still hold an
		// earlier accepted date.
		this.deviceLog = deviceLogTemp;
    }

    public boolean isLidDetectActive() {
		if (this.driveLog == null) {
			return false;
		}
		// Prefers lidPaused inside the drive log's "jsonraw" string. If that string is missing or
		// unparseable, it reads lidPaused from the drive log itself. If neither has it, the result
		// is false.
		JSONObject jsonRaw = null;
		try {
		    jsonRaw = new JSONObject(this.driveLog.getString("jsonraw"));
		} catch (JSONException e) {
			Log.e("PrivoRaError", e.toString());
            jsonRaw = null;
		}
        boolean lidPaused = false;
		try {
			if (jsonRaw == null) {
                lidPaused = driveLog.getBoolean("lidPaused");
            } else {
                lidPaused = jsonRaw.getBoolean("lidPaused");
            }
        } catch (JSONException e) {
			Log.e("PrivoRaError", e.toString());
        }
		return lidPaused;
    }

	public boolean isDeviceLogRecent() {
		boolean deviceRecent = false;
		try {
			// With no accepted log, deviceLogDate is null and the exception leaves the result
			// false. The window is 330 seconds. Example: a log 300 seconds old counts as recent,
			// one 340 seconds old does not.
			Double secondsSinceDeviceLog = Double.valueOf((new Date().getTime() - this.deviceLogDate.getTime()) / (double)1000);
			if (secondsSinceDeviceLog < 310 + 20) {
				deviceRecent = true;
			}
		} catch (Exception e) {
		}
		return deviceRecent;
	}

	public boolean isDriveLogRecent() {
		boolean recent = false;
        Date driveLogDate = null;
		try {
            driveLogDate = this.getDriveLogDate();
			// A drive log counts as recent when its "c" date is less than 60 seconds old.
			if (driveLogDate != null) {
				Double secondsSinceDriveLog = Double.valueOf((new Date().getTime() - driveLogDate.getTime()) / (double)1000);
				if (secondsSinceDriveLog < 60) {
					recent = true;
				}
			}
		} catch (Exception e) {
			Log.e("PrivoRaError", "isDriveLogRecent : " + e);
		}
		// The fallback is used only when the drive log is not recent but the device log is.
		if (!recent && isDeviceLogRecent()) {
			JSONObject deviceLogObj = this.getDeviceLog();
			try {
				String auxPort = deviceLogObj.getString("auxPort");
				// Older FBX11 boards with an aux port count as recent while the device log is recent
				if (auxPort != null && !auxPort.equals("") && !PrivoRaUtility.meetsVersionRequirements(this.versionJava, "8.7.3") && this.getModel().contains("FBX11")) {
					recent = true;
				}
			} catch (Exception e) {
			}
		}
		return recent;
	}

	public Integer getDriveType() {
        Integer driveType = null;
		// Reads "dr" first and then "drivetype", logging each key that is missing.
		if (this.driveLog != null) {
            try {
                driveType = this.driveLog.getInt("dr");
            } catch (JSONException e) {
                Log.e("PrivoRaError", e.toString());
            }
            if (driveType == null) {
				try {
					driveType = this.driveLog.getInt("drivetype");
				} catch (JSONException e) {
					Log.e("PrivoRaError", e.toString());
				}
            }
		}
        // With no usable drive type, devices whose model contains YFB get the YFB constant and all
        // others get the fan constant.
        if (driveType == null) {
            if (this.isYoder()) {
				driveType = PrivoRaConstants.PRIVORA_DRIVE_TYPE_YFB;
            } else {
				driveType = PrivoRaConstants.PRIVORA_DRIVE_TYPE_FAN;
            }
        }
		return driveType;
	}

	public boolean hasRecentTemps() {
		// Returns true as soon as any channel holds a current temperature. This method does not
		// check the temperature's age.
		for (FBChannel channel : channels.values()) {
			if (channel.getCurrentTemp() != null) {
				return true;
			}
		}
		return false;
	}

    public Date getDriveLogDate() {
        Date date = null;
        try {
            if (this.getDriveLog() != null) {
                // Reads the short key "c", which fromJSON copies from "created". Returns null when
                // there is no drive log or the date cannot be parsed.
                date = PrivoRaUtility.dateFromString(this.getDriveLog().getString("c"));
            }
        } catch (Exception e) {
        }
        return date;
    }

	public LinkedHashMap<String, String> getSortedDeviceLog() {
		String tempKey;
		String tempValue;
		JSONObject json = this.getDeviceLog();
		LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();

		try {
			// Keys are sorted alphabetically and values turned into strings. A null device log
			// throws here and yields an empty map.
			Iterator<String> keysItr = json.keys();
			List<String> keys = new ArrayList<String>();
			while(keysItr.hasNext()) {
				keys.add(keysItr.next());
			}
			Collections.sort(keys);

			for (int i = 0; i < keys.size(); i++) {
				try {
					tempKey = keys.get(i);
					tempValue = String.valueOf(json.get(keys.get(i)));
					map.put(tempKey, tempValue);
				} catch(JSONException e) {}
			}
		} catch(Exception e) {}
		return map;
	}

	public String getBleAddress() {
		return bleAddress;
	}

	public void setBleAddress(String bleAddress) {
		this.bleAddress = bleAddress;
	}

	public String getBoardID() {
		return boardID;
	}

	public void setBoardID(String boardID) {
		this.boardID = boardID;
	}

	public Boolean getClaimed() {
		return claimed;
	}

	public void setClaimed(Boolean claimed) {
		this.claimed = claimed;
	}

	public String getDeviceID() {
		return deviceID;
	}

	public void setDeviceID(String deviceID) {
		this.deviceID = deviceID;
	}

	public JSONObject getDeviceInfo() {
		return deviceInfo;
	}

	public void setDeviceInfo(JSONObject deviceInfoObject) {
		// The object is stored even if parsing fails. All six keys in this block are required: a
		// missing one logs and returns before the firmware version and model are read. Fields
		// already assigned in the block keep their new values.
		this.deviceInfo = deviceInfoObject;
		try {
			if (boardID == null) {
				boardID = deviceInfoObject.getString("boardid");
			}
			if (deviceID == null) {
				deviceID = deviceInfoObject.getString("deviceid");
			}
			if (ssid == null) {
				ssid = deviceInfoObject.getString("ssid");
			}

			this.boardID = deviceInfoObject.getString("boardid");
			this.deviceID = deviceInfoObject.getString("deviceid");
			this.ssid = deviceInfoObject.getString("ssid");
			this.versionJava = deviceInfoObject.getString("versionJava");
			this.versionNode = deviceInfoObject.getString("versionNode");
			this.versionUtil = deviceInfoObject.getString("versionUtils");
		} catch (Exception e) {
			Log.e("PrivoRaError", String.format("Exception setDeviceInfo : %s", e));
			return;
		}
		try {
			this.versionFirmware = deviceInfoObject.getString("version");
		} catch (Exception e) {
		}
		try {
			this.model = deviceInfoObject.getString("model");
		} catch (Exception e) {
		}
	}

	public Boolean getReset() {
		return reset;
	}

	public void setReset(Boolean reset) {
		this.reset = reset;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getVersionJava() {
		return versionJava;
	}

	public void setVersionJava(String versionJava) {
		// A null version is ignored, so a missing value cannot erase a known one. The same applies
		// to the other version setters.
		if (versionJava == null)
			return;
		this.versionJava = versionJava;
	}

	public String getVersionNode() {
		return versionNode;
	}

	public void setVersionNode(String versionNode) {
		if (versionNode == null)
			return;
		this.versionNode = versionNode;
	}

	public String getVersionUtil() {
		return versionUtil;
	}

	public void setVersionUtil(String versionUtil) {
		if (versionUtil == null)
			return;
		this.versionUtil = versionUtil;
	}

	public String getVersionFirmware() {
		return versionFirmware;
	}

	public void setVersionFirmware(String firmwareVersion) {
		if (firmwareVersion == null)
			return;
		this.versionFirmware = firmwareVersion;
	}

	public String getWifiStatus() {
		String statusTemp = "wifioffline";
		try {
			// With no wifi activity recorded, getTime throws and the status stays "wifioffline".
			// The stored status is returned only if activity was within 400 seconds and the device
			// log is recent.
			Long millisSinceWifiActivity = new Date().getTime() - this.lastWifiActivity.getTime();
			Double secondsSince = millisSinceWifiActivity.doubleValue() / (double) 1000;
			if (secondsSince <= 310 + 90 && this.isDeviceLogRecent()) {
				statusTemp = wifiStatus;
			}
		} catch (Exception e) {
		}
		return statusTemp;
	}

	public boolean isYoder() {
		// Substring test on the model code. An unset model gives "", so the result is false.
		if (this.getModel().contains("YFB")) {
			return true;
		} else {
			return false;
		}
	}

	public String getDriveLabel() {
		if (this.isYoder()) {
			return "Auger";
		} else {
			return "Speed";
		}
	}

	public String getWifiStrength() {
		String returnString = "";
		if (this.wifiSignalPer != null && this.isDeviceLogRecent()) {
			try {
				// Rounds half-up to a whole percent. Example: 59.5 gives "60%". Returns "" when
				// there is no reading or the device log is stale.
				DecimalFormat df = new DecimalFormat("###");
				df.setRoundingMode(RoundingMode.HALF_UP);
				returnString = String.format("%s%%", df.format(this.wifiSignalPer));
			} catch (Exception e) {
				Log.e("PrivoRaError", String.format("Exception in getWifiStrength : %s", e));
			}
		}
		return returnString;
	}

    public Number getWifiStrengthNumber() {
        return this.wifiSignalPer;
    }

	public void setWifiStatus(String wifiStatus) {
		// A null status is ignored. Only "wifionline" refreshes the activity time, so other
		// statuses let it age.
		if (wifiStatus != null) {
			if (wifiStatus.equals("wifionline")) {
				this.lastWifiActivity = new Date();
			}
			this.wifiStatus = wifiStatus;
		}
	}

	public String getSsid() {
		String ssidTemp = null;
		try {
			// Checks the raw status field, not the time-limited getWifiStatus. A null status
			// throws and gives null. The literal string "null" is also treated as no SSID.
			if (wifiStatus.equals("wifionline")) {
				if (ssid != null && !ssid.equals("null")) {
					ssidTemp = this.ssid;
				}
			}
		} catch (Exception e) {
		}
		return ssidTemp;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public HashMap<Integer, FBChannel> getChannels() {
		return channels;
	}

	public void setChannels(HashMap<Integer, FBChannel> channels) {
		// Carry the current temps over to the new channels
		if (this.channels != null && this.channels.size() > 0) {
			HashMap<Integer, FBTemp> previousTemps = new HashMap<>();
			for (FBChannel channel : this.channels.values()) {
				previousTemps.put(channel.getNumber(), channel.getCurrentTemp());
			}
			this.channels = channels;
			for (FBChannel channel : channels.values()) {
				channel.setCurrentTemp(previousTemps.get(channel.getNumber()));
				this.channels.put(channel.getNumber(), channel);
			}
		} else {
			this.channels = channels;
		}
	}

	public Number getvBattPer() {
		if (this.vBattPer != null && this.isDeviceLogRecent()) {
			// Scales by 100. Example: 0.87 gives 87.0. Returns null when there is no value or the
			// device log is stale.
			return this.vBattPer.doubleValue() * (double) 100;
		} else {
			return null;
		}
	}

	public void setvBattPer(Number vBattPer) {
		this.vBattPer = vBattPer;
	}

	public boolean isBleConnected() {
		return bleConnected;
	}

	public void setBleConnected(boolean bleConnected) {
		this.bleConnected = bleConnected;
	}

	public Integer getDegreeType() {
		if (this.degreeType == null) {
			// Lazily fills in 2 (Fahrenheit), so callers never get null.
			this.degreeType = 2;
		}
		return degreeType;
	}

	public void setDegreeType(Integer degreeType) {
		this.degreeType = (degreeType == null ? Integer.valueOf(2) : degreeType);
	}

	public String getDegreeTypeString() {
		// 1 gives °C. Every other value, including 2, gives °F.
		return String.format("%s%s", '\u00B0'
				, (this.getDegreeType() == 1 ? "C" : (this.getDegreeType() == 2 ? "F" : "F")));
	}

	public boolean isBleSubscribed() {
		return bleSubscribed;
	}

	public void setBleSubscribed(boolean bleSubscribed) {
		this.bleSubscribed = bleSubscribed;
	}

	public Integer getTemperatureFilter() {
		return temperatureFilter;
	}

	public void setTemperatureFilter(Integer temperatureFilter) {
		// null becomes 1.
		this.temperatureFilter = (temperatureFilter == null ? Integer.valueOf(1) : temperatureFilter);
	}

	public JSONObject getTrimmedChannels(boolean forceAll) {
		Log.d("PrivoRaDebug", "getTrimmedChannels called : refresh=" + ((forceAll) ? "true" : "false"));
		trimmedChannels = new JSONObject();
        boolean channelsChanged = false;
		try {
			// Assumes the channels are numbered 1 through size. A missing number makes getChannel
			// return null, and the exception stops the loop with whatever was already added.
			for (int i = 0; i < channels.size(); i++) {
				FBChannel channel = this.getChannel(i + 1);
				trimmedChannels.put(channel.getNumber().toString(), channel.trimmedObject());
			}
		} catch(Exception e) {
            Log.e("PrivoRaError", "getTrimmedChannels Error: " + e.toString());
		}

        // This counts as a change when there is no snapshot, or when the non-empty result differs
        // from the last snapshot.
        if (this.serializedChannels == null || (!this.serializedChannels.equals(trimmedChannels.toString()) && trimmedChannels.length() > 0)) {
            channelsChanged = true;

			// Filter out unchanged channels for sensors
			if (this.isSensor() && !forceAll) {
				try {
					// Keeps only sensor channels whose trimmed object differs from the last
					// snapshot. If the snapshot lacks a key, getJSONObject throws and the
					// unfiltered set is kept. The filtered set becomes the new snapshot.
					JSONObject lastChannels = new JSONObject(this.serializedChannels);
					JSONObject trimmedChannelsFiltered = new JSONObject();
					Iterator<String> iter = trimmedChannels.keys();
					while (iter.hasNext()) {
						String key = iter.next();
						JSONObject channelToCompare = trimmedChannels.getJSONObject(key);
						JSONObject lastChannel = lastChannels.getJSONObject(key);
						if (lastChannel == null || !channelToCompare.toString().equals(lastChannel.toString())) {
							trimmedChannelsFiltered.put(key, channelToCompare);
						}
					}
					trimmedChannels = trimmedChannelsFiltered;
				} catch (JSONException e) {
					Log.e("PrivoRaError", e.toString());
				}
			}
			this.serializedChannels = trimmedChannels.toString();
		}
        // Returns null when nothing changed and all was not forced, or when the object has no
        // keys. For example, a second call with the same readings and forceAll false returns null.
        if ((channelsChanged || forceAll) && trimmedChannels.names() != null) {
            return trimmedChannels;
        } else {
            return null;
        }

	}

	public Number getLedIntensity() {
		return this.ledIntensity;
	}

	public Number getSensorsIntervalSeconds() {
		return this.transmitInterval;
	}

	public Number getScreenContrast() {
		return this.screenContrast;
	}

	public Number getNightMode() {
		return this.nightMode;
	}

	public void setNightMode(Number nightMode) {
		this.nightMode = nightMode;
	}

	public void setScreenContrast(int screenContrast) {
		this.screenContrast = screenContrast;
	}

	public ArrayList<FBProbeOptions> getProbeOptions() {
		return this.probeOptions;
	}

	public void loadProbeOptionsFromString(String optionsString) {
		try {
			// Each channel is stored as probe type | extensions | offset
			int state = 0;
			int position = 1;
			FBProbeOptions option = new FBProbeOptions();
			String[] optionsArray = optionsString.split("\\|");
			for (int i = 0; i < optionsArray.length; i++) {
				if (!optionsArray[i].equals("")) {
					switch (state) {
						case 0:
							option = new FBProbeOptions();
							option.setChannelNumber(position);
							option.setProbeType(Integer.valueOf(optionsArray[i]));
							break;
						case 1:
							option.setExtensions(Integer.valueOf(optionsArray[i]));
							break;
						case 2:
							option.setOffset(Double.valueOf(optionsArray[i]));
							position += 1;
							state = -1;
							this.setProbeOption(option);
							break;
					}
					state++;
				}
			}
		} catch (Exception e) {
			Log.e("PrivoRaError", String.format("Exception loadProbeOptionsFromString : %s", e));
		}

		// The update broadcast is sent even when parsing failed, through the LocalBroadcastManager
		// of the current activity.
		Intent intent = new Intent("UIProbeConfigUpdate");
		LocalBroadcastManager.getInstance(PrivoRaUtility.getCurrentActivity()).sendBroadcast(intent);
	}

	public String getChannelLabel(int channelNumberIn) {
		String channelLabel = String.format("Channel %s", channelNumberIn);

		try {
			// If the channel is missing, the exception leaves the "Channel N" default.
			channelLabel = this.getChannel(channelNumberIn).getLabel();
		} catch (Exception e) {
			Log.e("PrivoRaError", "Label exception : " + e);
		}

		return channelLabel;
	}

	public String getProbeOptionsString() {
		String retString = "";
		JSONArray probeOptionsArray = new JSONArray();
		int counter = 0;
		try {
			// Flattens each option into type, extensions and offset in order and joins them with
			// "|". This produces the format loadProbeOptionsFromString reads. An empty list gives
			// "".
			for (FBProbeOptions probeOption : this.probeOptions) {
				probeOptionsArray.put(counter++, probeOption.getProbeType());
				probeOptionsArray.put(counter++, probeOption.getExtensions());
				probeOptionsArray.put(counter++, probeOption.getOffset());
			}
			retString = probeOptionsArray.join("|");
		} catch (Exception e) {
		}
		return retString;
	}

	public JSONObject getDriveLog() {
		return this.driveLog;
	}

	public void setDriveLog(JSONObject driveLogTemp) {
		try {
			// Only replace the drive log with a newer one
			Date incomingDate = PrivoRaUtility.dateFromString(driveLogTemp.getString("c"));
			boolean update = false;

			if (this.driveLog != null) {
				try {
					Date oldDate = PrivoRaUtility.dateFromString(this.driveLog.getString("c"));
					Double millisDiff = Double.valueOf(incomingDate.getTime() - oldDate.getTime());
					// Only a strictly newer log replaces the stored one. An unparseable stored
					// date rejects it.
					if (millisDiff > 0) {
						update = true;
					}
				} catch (Exception e) {
					Log.e("PrivoRaError", String.format("Exception parsing driveLog : %s", e));
				}
			} else {
				update = true;
			}

			if (update) {
				this.driveLog = driveLogTemp;
			}
		} catch (Exception e) {
		}
	}

    public FBDriveSettings getDriveSettings() {
        return this.driveSettings;
    }

	public void setDriveSettings(FBDriveSettings driveSettings) {
		this.driveSettings = driveSettings;
	}

	public boolean supportsWifiSiteScan() {
		try {
			// Sensors don't support wifi site scans
			if (this.isSensor()) {
				return false;
			}

			boolean supported = false;
			// Needs firmware version 0.0.40 or later. "", the literal "null" and a missing version
			// all count as unsupported.
			if (this.versionFirmware != null && !this.versionFirmware.equals("") && !this.versionFirmware.equals("null")
					&& PrivoRaUtility.meetsVersionRequirements(this.versionFirmware, "0.0.40")) {
				supported = true;
			}
			return supported;
		} catch (Exception e) {
			Log.e("PrivoRaError", "Exception supportsWifiSiteScan: " + e);
		}
		return false;
	}

	public JSONObject getWifiSiteScanResults() {
		JSONObject retVal = new JSONObject();
		// Results are returned within five minutes (300 seconds) of being stored, and an empty
		// object after that. Before any scan is stored, this returns the null field.
		if (this.siteScanDate == null || PrivoRaUtility.secondsBetweenDates(this.siteScanDate, new Date()) < 60 * 5) {
			retVal = this.wifiSiteScanResults;
		}
    	return retVal;
	}

	public void setWifiSiteScanResults(JSONObject wifiSiteScanResults) {
    	// Each store restarts the five-minute window.
    	this.siteScanDate = new Date();
    	this.wifiSiteScanResults = wifiSiteScanResults;
	}

	public boolean supportsDrive() {
		// Sensors don't support drive
		if (this.isSensor()) {
			return false;
		}
		// Drive is supported when the Java version is at least 7.0.0 or the firmware is at least
		// 0.0.1. Sensors are always excluded.
		return ((this.versionJava != null && PrivoRaUtility.meetsVersionRequirements(this.versionJava, "7.0.0"))
				|| PrivoRaUtility.meetsVersionRequirements(this.versionFirmware, "0.0.1"));
	}

	public int getDriveControlChannel() {
    	int channel = 1;
		try {
			// Reads the short key "tc". If there is no drive log or no key, channel 1 is used.
			channel = this.getDriveLog().getInt("tc");
		} catch (Exception e) {
		}
		return channel;
	}

	public Date getDeviceLogDate() {
		return this.deviceLogDate;
	}

	public String getModel() {
        // Returns "" for an unset model, so that equals and contains checks elsewhere work before
        // a model is known.
        return this.model == null ? "" : this.model;
	}

	public void setModel(String model) {
		this.model = model;
	}

}
