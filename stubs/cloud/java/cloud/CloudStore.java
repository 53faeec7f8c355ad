// Stand-in for the app's cloud REST API (core/PrivoRaAPI, API_BASE), written for this project:
// the in-memory store and the work behind every path, verb and JSON field the app uses.
package cloud;

import java.security.SecureRandom;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Data: {"accounts", "devices", "sessions", "flagged", "media", "outbox"}; a device or session names its owner under "account". */
final class CloudStore {

    /** An error reply: HTTP status and JSON body. */
    static final class Fail extends RuntimeException {
        final int code;
        final Object body;
        Fail(int code, Object body) {
            super(String.valueOf(body));
            this.code = code;
            this.body = body instanceof String ? new JSONObject(Map.of("detail", body)) : body;
        }
    }

    /** Kept in the store, never sent. A session's "devices" holds uuids and is sent as device objects. */
    private static final Set<String> HIDDEN = Set.of("password", "key", "account", "templogs", "drivelogs", "recovery", "reset",
            "analyses", "drive_programs", "notification_tokens", "devices");
    private static final Pattern DEVICE = Pattern.compile("/api/v1/devices/([^/]+?)(?:/([a-z-]+))?\\.json");
    private static final Pattern SESSION = Pattern.compile("/api/v1/sessions/(latest|\\d+)(?:/([a-z-]+))?\\.json");
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd H:mm:ss Z");
    private static final SecureRandom RANDOM = new SecureRandom();

    final JSONObject data;
    private final String base;
    volatile BiConsumer<String, String> publisher = (topic, payload) -> { };

    /** seed is the text of seed.json: "{base}" becomes this server's URL, and "now" or "now-90m" (s, m, h, d) a time. */
    CloudStore(String seed, String base) throws JSONException {
        this.base = base;
        long now = Instant.now().getEpochSecond();
        Matcher m = Pattern.compile("\"now(?:([+-])(\\d+)([smhd]))?\"").matcher(seed.replace("{base}", base));
        StringBuffer text = new StringBuffer();
        while (m.find()) {
            long shift = m.group(1) == null ? 0 : Long.parseLong(m.group(2)) * Map.of("s", 1, "m", 60, "h", 3600, "d", 86400).get(m.group(3));
            m.appendReplacement(text, "\"" + iso(now + ("-".equals(m.group(1)) ? -shift : shift)) + "\"");
        }
        data = new JSONObject(m.appendTail(text).toString());
    }

    synchronized Object handle(String verb, String path, Map<String, String> q, String auth, JSONObject body) throws JSONException {
        switch (path) {
            case "/api/rest-auth/login/": only(verb, "POST"); return login(body);
            case "/api/rest-auth/registration/": only(verb, "POST"); return register(body);
            case "/api/rest-auth/password/reset/": only(verb, "POST"); return resetPassword(body);
            case "/api/v1/global/flagged.json": only(verb, "GET"); return data.getJSONObject("flagged");
        }
        JSONObject acct = account(auth);
        int uid = acct.getInt("id");
        switch (path) {
            case "/api/rest-auth/user/": only(verb, "GET"); return view(acct);
            case "/api/v1/account.json": only(verb, "GET", "PUT"); if (verb.equals("PUT")) updateAccount(acct, body); return view(acct);
            case "/api/v1/account/nfc.json": only(verb, "POST"); return upsert(acct.getJSONArray("nfc"), "nfcuid", body, !body.optBoolean("active", true));
            case "/api/v1/account/notification_token.json": only(verb, "POST");
                return upsert(acct.getJSONArray("notification_tokens"), "token", body, "true".equals(body.optString("delete")));
            case "/api/v1/account/analyses.json": only(verb, "GET", "POST");
                if (verb.equals("POST")) acct.put("analyses", body.getJSONArray("collection"));
                return acct.getJSONArray("analyses");
            case "/api/v1/account/mq.json": only(verb, "POST"); return accountMessage(acct, body);
            case "/api/v1/devices.json": only(verb, "GET");
                JSONArray devices = new JSONArray();
                for (JSONObject d : each(data.getJSONArray("devices"))) if (d.optInt("account") == uid) devices.put(deviceView(d));
                return devices;
            case "/api/v1/realtime.json": only(verb, "GET"); return realtime(uid);
            case "/api/v1/sessions.json": only(verb, "GET");
                JSONArray sessions = new JSONArray();
                for (JSONObject s : each(data.getJSONArray("sessions"))) if (s.getInt("account") == uid) sessions.put(sessionView(s, false, false));
                return sessions;
            case "/api/v1/chart.json": only(verb, "GET"); return historicalChart(uid, q.get("channels"), q.get("range"));
            case "/api/v1/drive-programs.json": only(verb, "GET"); return acct.getJSONArray("drive_programs");
            case "/api/v1/drive-programs/manage": only(verb, "POST", "PUT");
                // The app deletes with PUT and saves with POST.
                return verb.equals("PUT") ? deleteProgram(acct, body.getString("id")) : saveProgram(acct, body);
        }
        Matcher m = DEVICE.matcher(path);
        if (m.matches()) return device(verb, uid, m.group(1), m.group(2) == null ? "" : m.group(2), q, body);
        m = SESSION.matcher(path);
        if (m.matches()) return session(verb, uid, m.group(1), m.group(2) == null ? "" : m.group(2), q, body);
        throw new Fail(404, "Not found.");
    }

    // ---- accounts

    private JSONObject login(JSONObject body) throws JSONException {
        JSONObject a = byEmail(body.optString("username", body.optString("email")));
        if (a == null || !a.getString("password").equals(body.optString("password")))
            throw new Fail(400, new JSONObject().put("non_field_errors", new JSONArray().put("Unable to log in with provided credentials.")));
        return new JSONObject().put("key", a.getString("key"));
    }

    /** Takes email, password1 (or password), password2 if given, first_name and last_name. */
    private JSONObject register(JSONObject body) throws JSONException {
        String email = body.optString("email").trim(), password = body.optString("password1", body.optString("password"));
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail(400, field("email", "Enter a valid email address."));
        if (byEmail(email) != null) throw new Fail(400, field("email", "A user is already registered with this e-mail address."));
        if (password.isEmpty()) throw new Fail(400, field("password1", "This field may not be blank."));
        if (body.has("password2") && !password.equals(body.getString("password2")))
            throw new Fail(400, field("non_field_errors", "The two password fields didn't match."));
        JSONArray accounts = data.getJSONArray("accounts");
        JSONObject a = new JSONObject().put("id", nextId(accounts, "id")).put("email", email).put("password", password).put("key", random(20))
                .put("first_name", body.optString("first_name")).put("last_name", body.optString("last_name"))
                .put("userprofile", new JSONObject().put("picture", base + "/media/avatar").put("company", "").put("alert_sms", "")
                        .put("alert_emails", email).put("notification_tone", "default").put("commercial_user", false).put("beta", false)
                        .put("analyze_enabled", true))
                .put("nfc", new JSONArray()).put("notification_tokens", new JSONArray()).put("analyses", new JSONArray())
                .put("drive_programs", new JSONArray());
        accounts.put(a);
        return new JSONObject().put("key", a.getString("key"));
    }

    /** Queues the reset mail in "outbox". */
    private JSONObject resetPassword(JSONObject body) throws JSONException {
        JSONObject a = byEmail(body.optString("email"));
        if (a == null) throw new Fail(400, field("email", "There is no account with this e-mail address."));
        data.getJSONArray("outbox").put(new JSONObject().put("to", a.getString("email")).put("subject", "Password reset")
                .put("sent", iso(now())));
        return new JSONObject().put("detail", "Password reset e-mail has been sent.");
    }

    private JSONObject account(String auth) throws JSONException {
        if (auth != null && auth.startsWith("Token "))
            for (JSONObject a : each(data.getJSONArray("accounts"))) if (a.getString("key").equals(auth.substring(6).trim())) return a;
        throw new Fail(401, "Invalid token.");
    }

    /** Names go on the account; every other field lives in "userprofile". */
    private void updateAccount(JSONObject acct, JSONObject body) throws JSONException {
        for (String k : body.keySet()) {
            if (k.equals("first_name") || k.equals("last_name")) acct.put(k, body.get(k));
            else if (!HIDDEN.contains(k) && !k.equals("id") && !k.equals("email")) acct.getJSONObject("userprofile").put(k, body.get(k));
        }
    }

    /** The app's only account message: {"topic":"sessions","payload":{"type":"new"}} starts a session and announces it. */
    private JSONObject accountMessage(JSONObject acct, JSONObject body) throws JSONException {
        JSONObject payload = body.optJSONObject("payload");
        if (!"sessions".equals(body.optString("topic")) || payload == null || !"new".equals(payload.optString("type")))
            throw new Fail(400, "Unknown message.");
        int uid = acct.getInt("id");
        String now = iso(now());
        JSONArray sessions = data.getJSONArray("sessions"), uuids = new JSONArray();
        for (JSONObject s : each(sessions)) if (s.getInt("account") == uid && s.isNull("end_time")) s.put("end_time", now);
        for (JSONObject d : each(data.getJSONArray("devices"))) if (d.optInt("account") == uid) uuids.put(d.getString("uuid"));
        int id = nextId(sessions, "id");
        JSONObject s = new JSONObject().put("id", id).put("account", uid).put("title", "Session " + id).put("description", "")
                .put("start_time", now).put("end_time", JSONObject.NULL).put("created", now).put("shared", false).put("devices", uuids)
                .put("notes", new JSONArray()).put("instant_readings", new JSONArray());
        sessions.put(s);
        publisher.accept("ipc01/" + uid + "/ui", new JSONObject().put("type", "sessionid").put("id", id).toString());
        return sessionView(s, false, false);
    }

    // ---- devices

    private Object device(String verb, int uid, String id, String sub, Map<String, String> q, JSONObject body) throws JSONException {
        JSONObject d = deviceById(id);
        if (sub.equals("claimed")) {   // the app sends this POST without a body, so it arrives as GET
            JSONObject r = new JSONObject().put("claimed", d != null && d.has("account")).put("reset", d != null && d.optBoolean("reset"));
            return r.put("device_id", d == null ? id : d.getString("uuid")).put("serial_number", d == null ? id : d.optString("hardware_id", id));
        }
        if (sub.equals("activate")) {
            only(verb, "POST");
            if (d == null) d = deviceById(body.optString("hardware_id"));
            if (d != null && d.has("account") && d.getInt("account") != uid)
                throw new Fail(409, new JSONObject().put("uuid", id).put("detail", "This device belongs to another account."));
            if (d == null) {
                d = new JSONObject().put("model", "").put("probe_config", "").put("channels", new JSONArray())
                        .put("templogs", new JSONArray()).put("drivelogs", new JSONArray());
                data.getJSONArray("devices").put(d);
            }
            for (String k : body.keySet()) if (!HIDDEN.contains(k)) d.put(k.equals("paired_uuid") ? "paired_to" : k, body.get(k));
            d.put("uuid", id).put("account", uid).remove("reset");
            return deviceView(d);
        }
        if (d == null || d.optInt("account") != uid) throw new Fail(404, "Not found.");
        switch (sub) {
            case "":
                only(verb, "GET", "POST");
                if (verb.equals("POST")) for (String k : body.keySet()) if (!HIDDEN.contains(k) && !k.equals("uuid")) d.put(k, body.get(k));
                return deviceView(d);
            case "deactivate": only(verb, "PUT"); d.remove("account"); return deviceView(d);
            case "channel": only(verb, "POST"); return saveChannel(d, body);
            case "probe-config": only(verb, "POST"); d.put("probe_config", body.getString("options")); return deviceView(d);
            case "recovery":
                only(verb, "GET");
                if (!d.has("recovery")) throw new Fail(404, "No update available.");
                return d.getJSONObject("recovery");
            case "drive": only(verb, "GET"); return driveData(d, secs(q.get("start")), secs(q.get("stop")));
            case "mq":
                only(verb, "POST");
                // publishDeviceMQTT wraps {"topic","payload"}; other senders post the bare command for the device.
                boolean wrapped = body.has("topic") && body.has("payload");
                String topic = d.getString("uuid") + "/" + (wrapped ? body.getString("topic") : "device");
                publisher.accept(topic, (wrapped ? body.get("payload") : body).toString());
                return new JSONObject().put("topic", topic);
        }
        throw new Fail(404, "Not found.");
    }

    /** Channels are matched by number; a new one gets the next free id. */
    private JSONObject saveChannel(JSONObject d, JSONObject body) throws JSONException {
        body.remove("channel_id");
        JSONArray channels = d.getJSONArray("channels");
        int at = indexOf(channels, "channel", body.getInt("channel"));
        if (at >= 0) body.put("id", channels.getJSONObject(at).getInt("id"));
        else {
            int id = 1;
            for (JSONObject dev : each(data.getJSONArray("devices"))) id = Math.max(id, nextId(dev.getJSONArray("channels"), "id"));
            body.put("id", id);
        }
        channels.put(at >= 0 ? at : channels.length(), body);
        return body;
    }

    private JSONObject deviceView(JSONObject d) throws JSONException {
        JSONObject v = view(d).put("latest_temps", latestTemps(d));
        JSONObject drive = lastDriveLog(d);
        return drive == null ? v : v.put("last_drivelog", drive);
    }

    private JSONObject realtime(int uid) throws JSONException {
        JSONObject out = new JSONObject();
        for (JSONObject d : each(data.getJSONArray("devices"))) {
            if (d.optInt("account") != uid) continue;
            JSONObject r = new JSONObject().put("temps", latestTemps(d));
            if (lastDriveLog(d) != null) r.put("drivelog", lastDriveLog(d));
            out.put(d.getString("uuid"), r);
        }
        return out;
    }

    /** The newest reading of each channel. */
    private JSONArray latestTemps(JSONObject d) throws JSONException {
        Map<Integer, JSONObject> latest = new TreeMap<>();
        for (JSONObject t : each(d.getJSONArray("templogs"))) {
            JSONObject seen = latest.get(t.getInt("channel"));
            if (seen == null || secs(t.getString("created")) >= secs(seen.getString("created"))) latest.put(t.getInt("channel"), t);
        }
        return new JSONArray(latest.values());
    }

    /** The newest drive log, with the short keys the app's live path reads beside the stored long ones. */
    private JSONObject lastDriveLog(JSONObject d) throws JSONException {
        JSONObject last = null;
        for (JSONObject l : each(d.getJSONArray("drivelogs")))
            if (last == null || secs(l.getString("created")) >= secs(last.getString("created"))) last = l;
        if (last == null) return null;
        return new JSONObject(last.toString()).put("sp", last.get("setpoint")).put("d", last.get("driveper"))
                .put("c", last.get("created")).put("tc", last.get("tiedchannel")).put("mt", last.get("modetype"));
    }

    private JSONObject driveData(JSONObject d, long from, long to) throws JSONException {
        JSONArray x = new JSONArray(), y = new JSONArray(), setpoint = new JSONArray(), channel = new JSONArray();
        for (JSONObject l : each(d.getJSONArray("drivelogs"))) {
            long at = secs(l.getString("created"));
            if (at < from || at > to) continue;
            x.put(at); y.put(l.getDouble("driveper")); setpoint.put(l.get("setpoint")); channel.put(l.get("tiedchannel"));
        }
        return new JSONObject().put("x", x).put("y", y).put("setpoint", setpoint).put("channel", channel);
    }

    // ---- charts

    /** channels: "<hardware id>_<channel>" list; range: "<from>_<to>". Each series names its filter as its device, beside its channel number, as SingleChannelActivity reads it. */
    private JSONArray historicalChart(int uid, String channels, String range) throws JSONException {
        if (channels == null || range == null || range.split("_").length != 2) throw new Fail(400, "channels and range are required.");
        JSONArray out = new JSONArray();
        for (String filter : channels.split(",")) {
            int cut = filter.lastIndexOf('_');
            JSONObject d = cut < 0 ? null : deviceById(filter.substring(0, cut));
            if (d != null && d.optInt("account") == uid)
                addTemps(out, d, secs(range.split("_")[0]), secs(range.split("_")[1]), Integer.parseInt(filter.substring(cut + 1)), filter);
        }
        return out;
    }

    /** One series per device channel: {"device","channel_id","label","degreetype","x" (epoch seconds),"y"}. */
    private JSONArray sessionChart(JSONObject s, boolean drive) throws JSONException {
        long from = secs(s.getString("start_time")), to = s.isNull("end_time") ? now() : secs(s.getString("end_time"));
        JSONArray out = new JSONArray();
        for (int i = 0; i < s.getJSONArray("devices").length(); i++) {
            JSONObject d = deviceById(s.getJSONArray("devices").getString(i));
            if (d == null) continue;
            addTemps(out, d, from, to, 0, null);
            if (!drive) continue;
            JSONObject fan = series(d, "fan_" + d.getString("uuid"), "Fan"), setpoint = series(d, "setpoint_" + d.getString("uuid"), "Set point");
            for (JSONObject l : each(d.getJSONArray("drivelogs"))) {
                long at = secs(l.getString("created"));
                if (at < from || at > to) continue;
                fan.getJSONArray("x").put(at); fan.getJSONArray("y").put(l.getDouble("driveper") * 100);
                setpoint.getJSONArray("x").put(at); setpoint.getJSONArray("y").put(l.get("setpoint"));
            }
            if (fan.getJSONArray("x").length() > 0) out.put(fan).put(setpoint);
        }
        return out;
    }

    private void addTemps(JSONArray out, JSONObject d, long from, long to, int onlyChannel, String channelId) throws JSONException {
        Map<Integer, JSONObject> series = new TreeMap<>();
        for (JSONObject t : each(d.getJSONArray("templogs"))) {
            long at = secs(t.getString("created"));
            int ch = t.getInt("channel");
            if (at < from || at > to || (onlyChannel > 0 && ch != onlyChannel)) continue;
            JSONObject c = series.get(ch);
            if (c == null) {
                JSONArray channels = d.getJSONArray("channels");
                int i = indexOf(channels, "channel", ch);
                series.put(ch, c = series(d, ch, i < 0 ? "Channel " + ch : channels.getJSONObject(i).optString("channel_label")));
                c.put("degreetype", t.optInt("degreetype", d.optInt("degreetype", 2)));
                if (channelId != null) c.put("device", channelId);
            }
            c.getJSONArray("x").put(at);
            c.getJSONArray("y").put(t.getDouble("temp"));
        }
        for (JSONObject c : series.values()) out.put(c);
    }

    private static JSONObject series(JSONObject d, Object channelId, String label) throws JSONException {
        return new JSONObject().put("device", d.getString("uuid")).put("channel_id", channelId).put("label", label)
                .put("degreetype", d.optInt("degreetype", 2)).put("x", new JSONArray()).put("y", new JSONArray());
    }

    // ---- sessions

    private Object session(String verb, int uid, String id, String sub, Map<String, String> q, JSONObject body) throws JSONException {
        JSONArray sessions = data.getJSONArray("sessions");
        JSONObject s = null;
        for (JSONObject c : each(sessions)) {
            if (c.getInt("account") != uid) continue;
            if (id.equals("latest") ? s == null || secs(c.getString("start_time")) > secs(s.getString("start_time")) : c.getInt("id") == Integer.parseInt(id)) s = c;
        }
        if (s == null || (id.equals("latest") && !sub.isEmpty())) throw new Fail(404, "Not found.");
        switch (sub) {
            case "":
                only(verb, "GET", "POST", "DELETE");
                if (verb.equals("DELETE")) {
                    sessions.remove(indexOf(sessions, "id", s.getInt("id")));
                    return new JSONObject().put("id", s.getInt("id"));
                }
                if (verb.equals("POST")) updateSession(s, body);
                return sessionView(s, q.containsKey("chart"), q.containsKey("drive"));
            case "chart": only(verb, "GET"); return sessionChart(s, q.containsKey("drive"));
            case "share":
                only(verb, "GET");
                if (!s.has("share_key")) s.put("share_key", random(6));
                s.put("shared", true);
                return new JSONObject().put("share_key", s.getString("share_key")).put("shared", true);
            case "notes": only(verb, "POST"); return saveNote(s, body);
            case "instant-readings":
                only(verb, "PUT");   // the app deletes a reading with PUT
                JSONArray readings = s.getJSONArray("instant_readings");
                for (int i = 0; i < readings.length(); i++) {
                    JSONObject r = readings.getJSONObject(i);
                    if (r.getString("device_uuid").equals(body.optString("device_uuid")) && r.getInt("channel") == body.optInt("channel")
                            && secs(r.getString("created")) == secs(body.optString("created"))) {
                        readings.remove(i);
                        return sessionView(s, false, false);
                    }
                }
                throw new Fail(404, "No such reading.");
        }
        throw new Fail(404, "Not found.");
    }

    /** ManageSession sends title, description, shared ("1"/"0"), start_time and end_time. */
    private void updateSession(JSONObject s, JSONObject body) throws JSONException {
        for (String k : new String[]{"title", "description"}) if (body.has(k)) s.put(k, body.getString(k));
        for (String k : new String[]{"start_time", "end_time"})
            if (body.has(k)) s.put(k, body.isNull(k) ? JSONObject.NULL : iso(secs(body.getString(k))));
        if (body.has("shared")) s.put("shared", body.get("shared").equals(true) || "1".equals(body.get("shared").toString()));
    }

    /**
     * Adds or replaces a note by note_uuid, or removes it when "delete" is set, answering that with an empty
     * body as the app expects. Photo blobs move to /media/<uuid>.
     */
    private Object saveNote(JSONObject s, JSONObject note) throws JSONException {
        JSONArray notes = s.getJSONArray("notes");
        String uuid = note.getString("note_uuid");
        int at = indexOf(notes, "note_uuid", uuid);
        if (note.optBoolean("delete")) {
            if (at < 0) throw new Fail(404, "No such note.");
            notes.remove(at);
            return "";
        }
        note.put("session_id", s.getInt("id")).put("created", note.has("created") ? iso(secs(note.getString("created"))) : iso(now()));
        if (note.has("note_time")) note.put("note_time", iso(secs(note.getString("note_time"))));
        for (JSONObject m : each(note.optJSONArray("media") == null ? new JSONArray() : note.getJSONArray("media"))) {
            if (m.optString("blob").isEmpty()) continue;
            data.getJSONObject("media").put(m.getString("media_uuid"),
                    new JSONObject().put("mime_type", m.optString("mime_type", "image/jpeg")).put("blob", m.remove("blob")));
            m.put("public_path", base + "/media/" + m.getString("media_uuid"));
        }
        notes.put(at >= 0 ? at : notes.length(), note);
        return new JSONObject().put("note", note);
    }

    private JSONObject sessionView(JSONObject s, boolean chart, boolean drive) throws JSONException {
        JSONObject v = view(s);
        long from = secs(s.getString("start_time")), to = s.isNull("end_time") ? now() : secs(s.getString("end_time"));
        JSONArray devices = new JSONArray();
        boolean hasDrive = false;
        for (int i = 0; i < s.getJSONArray("devices").length(); i++) {
            JSONObject d = deviceById(s.getJSONArray("devices").getString(i));
            if (d == null) continue;
            devices.put(deviceView(d));
            for (JSONObject l : each(d.getJSONArray("drivelogs"))) hasDrive |= secs(l.getString("created")) >= from && secs(l.getString("created")) <= to;
        }
        v.put("devices", devices).put("drive", hasDrive);
        return chart ? v.put("chart_data", sessionChart(s, drive)) : v;
    }

    // ---- drive programs

    /** The body is the program as DriveProgram.toJSONObject writes it, perhaps with "operation" and "persist". */
    private JSONObject saveProgram(JSONObject acct, JSONObject program) throws JSONException {
        JSONObject operation = program.optJSONObject("operation");
        String id = program.getString("id").toLowerCase();
        if (operation != null && "delete".equals(operation.optString("command"))) return deleteProgram(acct, id);
        program.remove("operation");
        program.remove("persist");
        JSONArray programs = acct.getJSONArray("drive_programs");
        int at = indexOf(programs, "id", id);
        programs.put(at >= 0 ? at : programs.length(), program.put("id", id));
        return program;
    }

    private JSONObject deleteProgram(JSONObject acct, String id) throws JSONException {
        JSONArray programs = acct.getJSONArray("drive_programs");
        int at = indexOf(programs, "id", id.toLowerCase());
        if (at < 0) throw new Fail(404, "No such program.");
        programs.remove(at);
        return new JSONObject().put("id", id.toLowerCase());
    }

    /** A stored photo {"mime_type","blob" (base64)}, or null. */
    synchronized JSONObject media(String id) {
        return data.optJSONObject("media").optJSONObject(id);
    }

    // ---- messages from the broker

    /** What the cloud takes from the broker: "<uuid>/templog" and "<uuid>/drivelog" from devices, "ipc06/<uuid>" programs from the app. */
    synchronized void received(String topic, String payload) throws JSONException {
        String[] t = topic.split("/");
        JSONObject m;
        try {
            m = new JSONObject(payload);
        } catch (JSONException e) {
            return;
        }
        JSONObject d = t.length < 2 ? null : deviceById(t[0].equals("ipc06") ? t[1] : t[0]);
        if (d == null || !d.has("account")) return;
        if (t[0].equals("ipc06")) {
            if (m.has("id") && m.has("operation")) saveProgram(accountById(d.getInt("account")), m);
        } else if (t[1].contains("templog")) {
            JSONObject log = new JSONObject().put("channel", m.getInt("channel")).put("temp", m.getDouble("temp"))
                    .put("created", iso(secs(m.getString("date")))).put("degreetype", m.optInt("degreetype", 1));
            if (m.optInt("v") != 2) d.getJSONArray("templogs").put(log);
            else {   // an instant (spot) reading goes to the running session, as the app files it
                log.put("device_uuid", d.getString("uuid"));
                if (m.has("nfc")) log.put("nfcuid", m.getString("nfc"));
                for (JSONObject s : each(data.getJSONArray("sessions")))
                    if (s.getInt("account") == d.getInt("account") && s.isNull("end_time")) s.getJSONArray("instant_readings").put(log);
            }
        } else if (t[1].equals("drivelog")) {
            JSONObject log = new JSONObject(payload);
            for (String[] k : new String[][]{{"created", "c"}, {"setpoint", "sp"}, {"driveper", "d"}, {"tiedchannel", "tc"}, {"modetype", "mt"}})
                if (!log.has(k[0])) log.put(k[0], m.opt(k[1]));
            d.getJSONArray("drivelogs").put(log.put("created", iso(secs(log.getString("created")))));
        }
    }

    // ---- helpers

    static long now() {
        return Instant.now().getEpochSecond();
    }

    static String iso(long secs) {
        return Instant.ofEpochSecond(secs).toString();
    }

    /** Epoch seconds of the app's date forms: ISO, "2024-05-01 9:05:00 -0500", "...T9:05:00+0000", "... UTC". */
    static long secs(String s) {
        if (s == null) throw new Fail(400, "A date is missing.");
        String t = s.trim().replaceAll("(?<=\\d)T(?=\\d)", " ").replaceAll("\\.\\d+", "").replaceAll("\\s*(Z|UTC|GMT)$", " +0000")
                .replaceAll("(?<=:\\d\\d)\\s*([+-]\\d\\d):?(\\d\\d)$", " $1$2");
        return OffsetDateTime.parse(t.matches(".* [+-]\\d{4}$") ? t : t + " +0000", DATE).toEpochSecond();
    }

    private static void only(String verb, String... allowed) {
        for (String a : allowed) if (a.equals(verb)) return;
        throw new Fail(405, "Method \"" + verb + "\" not allowed.");
    }

    private static JSONObject field(String name, String message) throws JSONException {
        return new JSONObject().put(name, new JSONArray().put(message));
    }

    private static String random(int bytes) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < bytes; i++) b.append(String.format("%02x", RANDOM.nextInt(256)));
        return b.toString();
    }

    /** A copy without the store's private fields. */
    private static JSONObject view(JSONObject o) throws JSONException {
        JSONObject v = new JSONObject(o.toString());
        for (String k : HIDDEN) v.remove(k);
        return v;
    }

    /** Adds or replaces the entry whose key matches, or removes it; returns the body. */
    private static JSONObject upsert(JSONArray list, String key, JSONObject body, boolean remove) throws JSONException {
        int at = indexOf(list, key, body.get(key));
        if (remove) {
            if (at >= 0) list.remove(at);
        } else list.put(at >= 0 ? at : list.length(), body);
        return body;
    }

    private static int indexOf(JSONArray list, String key, Object value) throws JSONException {
        for (int i = 0; i < list.length(); i++) if (String.valueOf(list.getJSONObject(i).opt(key)).equals(String.valueOf(value))) return i;
        return -1;
    }

    private static int nextId(JSONArray list, String key) throws JSONException {
        int id = 0;
        for (JSONObject o : each(list)) id = Math.max(id, o.optInt(key));
        return id + 1;
    }

    private JSONObject byEmail(String email) throws JSONException {
        for (JSONObject a : each(data.getJSONArray("accounts"))) if (a.getString("email").equalsIgnoreCase(email.trim())) return a;
        return null;
    }

    private JSONObject accountById(int id) throws JSONException {
        return data.getJSONArray("accounts").getJSONObject(indexOf(data.getJSONArray("accounts"), "id", id));
    }

    /** By uuid, else by hardware id (serial number). */
    private JSONObject deviceById(String id) throws JSONException {
        JSONArray devices = data.getJSONArray("devices");
        int at = indexOf(devices, "uuid", id);
        if (at < 0) at = indexOf(devices, "hardware_id", id);
        return at < 0 ? null : devices.getJSONObject(at);
    }

    private static Iterable<JSONObject> each(JSONArray list) throws JSONException {
        java.util.List<JSONObject> out = new java.util.ArrayList<>();
        for (int i = 0; i < list.length(); i++) out.add(list.getJSONObject(i));
        return out;
    }
}
