package io.privora.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.SearchView;

import androidx.viewpager.widget.ViewPager;

import cloud.CloudServer;
import io.privora.android.models.FBCombinedChartView;
import io.privora.android.models.Session;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Sessions and their notes (issue 10), each from the app's start after login. */
@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest {

    @BeforeClass
    public static void broker() throws Exception {
        MqttBroker.start();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.reset();
    }

    static ListView sessions(Activity main) throws Exception {
        main.findViewById(R.id.nav_sessions).performClick();
        ListView[] list = {null};
        assertTrue(AppHost.runUntil(() -> (list[0] = main.findViewById(R.id.sessionsList)) != null && list[0].getCount() > 0, 10));
        return list[0];
    }

    static SessionDetailActivity open(Activity main, String title) throws Exception {
        ListView list = sessions(main);
        int at = 0;
        while (!title.equals(((Session) list.getItemAtPosition(at)).getTitle())) at++;
        list.performItemClick(list.getChildAt(at), at, at);
        return (SessionDetailActivity) AppHost.next();
    }

    static JSONObject stored(int id) throws Exception {
        JSONArray all = CloudServer.store().getJSONArray("sessions");
        for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).getInt("id") == id) return all.getJSONObject(i);
        return null;
    }

    @Test
    public void sessionsTabListsSearchesInformsAndAddsASession() throws Exception {
        ShadowLog.stream = System.out;
        MqttBroker.joinCloud();
        Activity main = AppHost.login();
        ListView list = sessions(main);
        System.out.println("LIST " + AppHost.texts(main));
        SearchView search = main.findViewById(R.id.sessionSearch);
        search.setQuery("brisket", false);
        AppHost.runUntil(() -> false, 1);
        System.out.println("SEARCH " + AppHost.texts(main));
        search.setQuery("", false);
        AppHost.runUntil(() -> false, 1);
        System.out.println("CLEARED " + AppHost.texts(main));
        shadowOf(main).clickMenuItem(R.id.sessions_info);
        System.out.println("INFO " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle() + " / " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        System.out.println("MQTT " + AppHost.runUntil(() -> io.privora.android.core.PrivoRaMQTT.mInstance != null && io.privora.android.core.PrivoRaMQTT.mInstance.mqttAndroidClient.isConnected(), 20));
        AppHost.runUntil(() -> false, 2);
        shadowOf(main).clickMenuItem(R.id.action_add_session);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.runUntil(() -> false, 5);
        System.out.println("ADDED " + stored(3) + " " + AppHost.texts(main));
        org.eclipse.paho.client.mqttv3.MqttClient device = MqttBroker.client("smoker");
        device.publish("7d3c1a52-6f0e-4b8e-9c21-5a8f0e2b7c11/templog", new JSONObject().put("date", java.time.Instant.now().plusSeconds(1).toString()).put("temp", 231.5).put("channel", 1).put("degreetype", 2).toString().getBytes(), 1, false);
        AppHost.runUntil(() -> false, 2);
        SessionDetailActivity detail = open(main, "Session 3");
        FBCombinedChartView chart = detail.findViewById(R.id.chartWidget);
        AppHost.runUntil(() -> chart.getData() != null && chart.getData().getDataSetCount() > 0, 10);
        System.out.println("NEW " + AppHost.texts(detail) + " sets " + (chart.getData() == null ? 0 : chart.getData().getDataSetCount()));
        if (chart.getData() != null) for (com.github.mikephil.charting.interfaces.datasets.IDataSet<?> d : chart.getData().getDataSets()) System.out.println("SET " + d.getLabel() + " " + d.getEntryCount());
    }

    @Test
    public void detailShowsHeaderChartReadingsNotesAndItsMenuEditsSharesDeletes() throws Exception {
        ShadowLog.stream = System.out;
        Activity main = AppHost.login();
        SessionDetailActivity detail = open(main, "Sunday Roast");
        FBCombinedChartView chart = detail.findViewById(R.id.chartWidget);
        AppHost.runUntil(() -> chart.getData() != null && chart.getData().getDataSetCount() > 0, 10);
        System.out.println("DETAIL " + AppHost.texts(detail) + " sets " + (chart.getData() == null ? 0 : chart.getData().getDataSetCount()));
        ViewPager pager = detail.findViewById(R.id.view_pager);
        System.out.println("PAGES " + pager.getAdapter().getCount());
        for (com.github.mikephil.charting.interfaces.datasets.IDataSet<?> d : chart.getData().getDataSets()) System.out.println("SET " + d.getLabel() + " " + d.getEntryCount());
        System.out.println("ICON " + shadowOf(((android.widget.ImageView) detail.findViewById(R.id.img_drive_button)).getDrawable()).getCreatedFromResId() + " " + R.drawable.drive_off_2020);
        for (int k = 0; k < 3; k++) {
        detail.findViewById(R.id.img_drive_button).performClick();
        AppHost.runUntil(() -> false, 3);
        System.out.println("DRIVE " + chart.getData().getDataSetCount() + " " + shadowOf(((android.widget.ImageView) detail.findViewById(R.id.img_drive_button)).getDrawable()).getCreatedFromResId());
        for (com.github.mikephil.charting.interfaces.datasets.IDataSet<?> d : chart.getData().getDataSets()) System.out.println("SET " + d.getLabel() + " " + d.getEntryCount());
        }

        Intent stale;
        while ((stale = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) System.out.println("STALE " + stale);
        shadowOf(detail).clickMenuItem(R.id.shareSession);
        Intent[] chooser = {null};
        AppHost.runUntil(() -> (chooser[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 10);
        System.out.println("SHARE " + chooser[0] + " " + (chooser[0] == null ? "" : ((Intent) chooser[0].getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT)) + " " + stored(2));

        shadowOf(detail).clickMenuItem(R.id.edit_session);
        System.out.println("EDIT " + shadowOf(detail).getNextStartedActivity());

        shadowOf(detail).clickMenuItem(R.id.delete_session);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.runUntil(() -> false, 3);
        System.out.println("DELETED " + stored(2) + " finishing " + detail.isFinishing());
        ListView list = sessions(main);
        AppHost.runUntil(() -> false, 3);
        System.out.println("LIST " + AppHost.texts(main));
    }

    @Test
    public void deletingAnInstantReadingRemovesItFromTheSession() throws Exception {
        ShadowLog.stream = System.out;
        Activity main = AppHost.login();
        SessionDetailActivity detail = open(main, "Sunday Roast");
        ViewPager pager = detail.findViewById(R.id.view_pager);
        pager.setCurrentItem(1);
        ListView readings = detail.findViewById(R.id.sparkReadings);
        AppHost.runUntil(() -> readings.getChildCount() == 2, 10);
        System.out.println("READINGS " + readings.getChildCount() + " " + AppHost.texts(detail));
        readings.getChildAt(0).findViewById(R.id.btnInstantReadOptions).performClick();
        android.widget.PopupMenu popup = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.mnuDeleteInstantReading));
        AppHost.runUntil(() -> false, 3);
        System.out.println("AFTER " + readings.getChildCount() + " " + stored(2).getJSONArray("instant_readings") + " " + AppHost.texts(detail) + " pages " + pager.getAdapter().getCount());
        readings.getChildAt(0).findViewById(R.id.btnInstantReadOptions).performClick();
        popup = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.mnuDeleteInstantReading));
        AppHost.runUntil(() -> false, 7);
        System.out.println("AFTER2 " + stored(2).getJSONArray("instant_readings") + " " + AppHost.texts(detail) + " pages " + pager.getAdapter().getCount());
    }

    static byte[] jpeg(int w, int h, int color) {
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(w, h, android.graphics.Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        b.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void noteWithTwoPhotosSavesAndReadsBack() throws Exception {
        ShadowLog.stream = System.out;
        Activity main = AppHost.login();
        SessionDetailActivity detail = open(main, "Sunday Roast");
        ViewPager pager = detail.findViewById(R.id.view_pager);
        AppHost.runUntil(() -> pager.getAdapter().getCount() == 3, 5);
        pager.setCurrentItem(2);
        AppHost.runUntil(() -> false, 1);
        detail.findViewById(R.id.add_note).performClick();
        Activity edit = AppHost.next();
        System.out.println("EDIT " + edit + " " + AppHost.texts(edit));
        ((android.widget.EditText) edit.findViewById(R.id.txt_note_text)).setText("Spritzed with apple juice");
        edit.findViewById(R.id.txt_note_channel).performClick();
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        System.out.println("CHANNELS " + d + " " + AppHost.texts(edit));
        if (d instanceof com.afollestad.materialdialogs.MaterialDialog) {
            com.afollestad.materialdialogs.MaterialDialog md = (com.afollestad.materialdialogs.MaterialDialog) d;
            System.out.println("ITEMS " + md.getItems());
            md.setSelectedIndex(1);
            md.getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE).performClick();
        }
        edit.findViewById(R.id.txt_note_time).performClick();
        android.app.Dialog t = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        System.out.println("TIME " + t);
        if (t instanceof android.app.TimePickerDialog) {
            ((android.app.TimePickerDialog) t).updateTime(14, 5);
            ((android.app.TimePickerDialog) t).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        AppHost.runUntil(() -> false, 1);
        System.out.println("FIELDS " + AppHost.texts(edit));

        android.net.Uri picked = android.net.Uri.parse("content://media/external/images/media/7");
        byte[] red = jpeg(400, 300, 0xFFCC2200);
        shadowOf(edit.getContentResolver()).registerInputStreamSupplier(picked, () -> new java.io.ByteArrayInputStream(red));
        edit.findViewById(R.id.btn_image).performClick();
        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        System.out.println("PICK " + pick);
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        AppHost.runUntil(() -> false, 1);

        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA, true);
        edit.findViewById(R.id.btn_camera).performClick();
        AppHost.runUntil(() -> false, 1);
        System.out.println("ENV " + android.os.Environment.getExternalStorageDirectory() + " " + android.os.Environment.getExternalStoragePublicDirectory("Pictures") + " " + androidx.core.content.ContextCompat.getExternalFilesDirs(edit, null)[0]);
        System.out.println("PERM " + shadowOf(edit).getLastRequestedPermission());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (shadowOf(edit).getLastRequestedPermission() != null)
            edit.onRequestPermissionsResult(shadowOf(edit).getLastRequestedPermission().requestCode, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        org.robolectric.shadows.ShadowActivity.IntentForResult cam = shadowOf(edit).getNextStartedActivityForResult();
        System.out.println("CAMERA " + (cam == null ? null : cam.intent));
        if (cam != null) {
            android.net.Uri out = cam.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
            try (java.io.OutputStream o = edit.getContentResolver().openOutputStream(out)) { o.write(jpeg(300, 400, 0xFF0044CC)); }
            shadowOf(edit).receiveResult(cam.intent, Activity.RESULT_OK, null);
        }
        AppHost.runUntil(() -> false, 1);
        System.out.println("PHOTOS " + AppHost.texts(edit));
        androidx.recyclerview.widget.RecyclerView grid = edit.findViewById(R.id.fb_media_recycler);
        System.out.println("GRID " + grid.getChildCount() + " " + grid.getWidth());
        if (grid.getChildCount() > 0) {
            grid.getChildAt(1).performLongClick();
            com.afollestad.materialdialogs.MaterialDialog md = (com.afollestad.materialdialogs.MaterialDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
            System.out.println("OPTIONS " + md.getItems());
            md.setSelectedIndex(0);
            md.getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE).performClick();
        }
        shadowOf(edit).clickMenuItem(R.id.update_note);
        AppHost.runUntil(edit::isFinishing, 10);
        System.out.println("SAVED finishing=" + edit.isFinishing() + " " + stored(2).getJSONArray("notes"));
        System.out.println("MEDIA " + CloudServer.store().getJSONObject("media").keySet());
        AppHost.runUntil(() -> false, 3);
        System.out.println("NOTES " + AppHost.texts(detail));
        androidx.recyclerview.widget.RecyclerView rows = detail.findViewById(R.id.note_rows_recycler_view);
        System.out.println("ROWS " + rows.getChildCount());
        rows.getChildAt(rows.getChildCount() - 1).performClick();
        Activity pages = AppHost.next();
        AppHost.runUntil(() -> false, 3);
        System.out.println("COLLECTION " + pages + " " + AppHost.texts(pages));
    }
}
