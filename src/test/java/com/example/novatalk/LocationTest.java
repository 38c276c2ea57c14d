/*
 * Checks position sharing started from CallActivity's location button. A confirm dialog comes
 * first, then a fine-location permission request; the test feeds the answer back to the activity
 * by hand. When access is granted, the test builds LocationManagerService from the start the app
 * queued and feeds it a simulated GPS fix. It then checks the upload through a second peer's REST
 * call, and the rows, refresh and close of OnlineLocationsActivity. When access is denied, a toast
 * shows and no start of the service is queued.
 */
package com.example.novatalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.novatalk.service.LocationManagerService;
import com.example.novatalk.ui.CallActivity;
import com.example.novatalk.ui.OnlineLocationsActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** J8: sharing the position from CallActivity, and the list of online users' positions. */
public class LocationTest extends AppTest {

    /** Taps the location button, confirms, and answers the permission prompt as the user would. */
    private void startSharing(CallActivity activity, int answer) {
        activity.findViewById(R.id.btnLocation).performClick();
        assertTrue(dialogText(), dialogText().contains("启动定位服务"));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // The request may be raised only after the dialog's click is handled, so the test polls
        // for it instead of reading it at once.
        waitFor("the permission prompt", () -> shadowOf(activity).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        if (answer == PackageManager.PERMISSION_GRANTED) {
            // Granting in the shadow application makes a later permission check agree with the
            // result passed in below.
            shadowOf(app).grantPermissions(request.requestedPermissions);
        }
        // The result array holds the same answer twice; only the first requested permission is
        // checked to be fine location.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {answer, answer});
    }

    /** The location service that the app asked Android to start, or null. */
    private Intent locationServiceStarted() {
        // Takes queued service starts and keeps the first whose component is the location service.
        return startedService(next -> LocationManagerService.class.getName().equals(next.getComponent().getClassName()));
    }

    private static Location gpsFix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(5);
        // Stamped with the current wall-clock time, so the fix counts as fresh when the service
        // receives it.
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    /** The rows that the list shows: "callsign coordinates". */
    private static List<String> rows(Activity list) {
        RecyclerView view = list.findViewById(R.id.rvLocations);
        List<String> rows = new ArrayList<>();
        // Reads only the children the RecyclerView has laid out, not the adapter's count, so only
        // rows actually shown are compared.
        for (int i = 0; i < view.getChildCount(); i++) {
            rows.add(((TextView) view.getChildAt(i).findViewById(R.id.tvCallsign)).getText() + " "
                    + ((TextView) view.getChildAt(i).findViewById(R.id.tvLocation)).getText());
        }
        return rows;
    }

    @Test
    public void theServiceUploadsGpsFixesThatTheLocationListShows() {
        signIn("4600001");
        CallActivity activity = openGroup(1, "1001", "一组");
        startSharing(activity, PackageManager.PERMISSION_GRANTED);

        // Android starts the service; the GPS gives it a fix, which it uploads.
        ServiceController<LocationManagerService> service = Robolectric
                .buildService(LocationManagerService.class, locationServiceStarted()).create().startCommand(0, 1);
        LocationManager gps = app.getSystemService(LocationManager.class);
        // Delivers the fix to every listener registered with the shadow location manager, which
        // includes the service's once it has asked for updates.
        shadowOf(gps).simulateLocation(gpsFix(31.2304, 121.4737));
        waitFor("the upload toast", () -> "位置上传成功，点击定位按钮查看在线用户".equals(ShadowToast.getTextOfLatestToast()));
        Peer li = peer("4600002");
        // The second peer reads the online list, and its first entry must be the app's own upload.
        JsonObject mine = li.get("api/locations/online").getAsJsonArray("data").get(0).getAsJsonObject();
        assertEquals("4600001", mine.get("dmrId").getAsString());
        assertEquals(31.2304, mine.get("latitude").getAsDouble(), 1e-9);

        // Now the button opens the list, a while later, with the time of the fix; refresh shows a fix uploaded since.
        sleep(1100);
        activity.findViewById(R.id.btnLocation).performClick();
        OnlineLocationsActivity list = openNext(activity, OnlineLocationsActivity.class);
        // Coordinates are shown with six decimals: 31.2304 becomes "31.230400" and 121.4737
        // becomes "121.473700".
        waitFor("my fix listed", () -> rows(list).equals(List.of("巡逻一号 31.230400, 121.473700")));
        RecyclerView view = list.findViewById(R.id.rvLocations);
        // Keeps the server timestamp from index 11 on, the part after a ten-character date and one
        // separator; for "yyyy-MM-dd HH:mm:ss" that is "HH:mm:ss", the text the row's time shows.
        assertEquals(mine.get("locationTime").getAsString().substring(11),
                ((TextView) view.getChildAt(0).findViewById(R.id.tvTime)).getText().toString());
        JsonObject upload = new JsonObject();
        upload.addProperty("dmrId", li.dmrId);
        upload.addProperty("latitude", 22.5431);
        upload.addProperty("longitude", 114.0579);
        // The second peer uploads straight through REST, so only a new fetch on refresh can bring
        // its row in.
        li.post("api/locations/upload", upload);
        list.findViewById(R.id.btnRefresh).performClick();
        waitFor("both fixes listed", () -> rows(list).equals(
                List.of("巡逻一号 31.230400, 121.473700", "巡逻二号 22.543100, 114.057900")));

        list.findViewById(R.id.btnCloseLocation).performClick();
        // Closing the list asks Android to stop the service, which is recorded as a stop request.
        assertEquals(LocationManagerService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(list.isFinishing());
        // Robolectric does not tear the service down on a stop request, so the test destroys it
        // and then checks that the location updates were removed.
        service.destroy();
        assertTrue(shadowOf(gps).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void refusingTheLocationPromptStartsNoService() {
        signIn("4600001");
        CallActivity activity = openGroup(1, "1001", "一组");
        startSharing(activity, PackageManager.PERMISSION_DENIED);

        assertEquals("定位权限被拒绝", ShadowToast.getTextOfLatestToast());
        // A denied answer must leave no start of the location service in the queue, so the lookup
        // finds nothing.
        assertNull(locationServiceStarted());
    }
}
