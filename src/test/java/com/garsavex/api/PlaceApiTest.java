/*
 * Exercises the place detail screen as a freshly signed-up, logged-in user and checks the server's
 * database after each action. The actions are liking and unliking, writing a review, uploading a
 * camera photo and following a reviewer, plus a like and an upload after the session is cleared.
 * openPlace prepares every test and records the new user's id in userId, which the photo and
 * follow queries use. takePhoto feeds a generated JPEG through the camera result path.
 */
package com.garsavex.api;

import static com.garsavex.api.ApiHost.http;
import static com.garsavex.api.ApiHost.ok;
import static com.garsavex.api.ApiHost.server;
import static com.garsavex.api.ApiHost.string;
import static com.garsavex.api.ApiHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Gallery;

import com.garsavex.AppHost;
import com.garsavex.DataController;
import com.garsavex.TestGuides;
import com.garsavex.activities.POIDetailActivity;
import com.garsavex.android.bestofberlin.R;
import com.garsavex.database.or.SelectionArguments;
import com.garsavex.helpers.StorageHelper;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.image.PhotoManager;
import com.garsavex.models.Guide;
import com.garsavex.models.Location;
import com.garsavex.models.Review;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.api.ImageFormat;
import com.garsavex.network.api.LoginRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.net.URL;

import javax.imageio.ImageIO;

/** Like, unlike, review, photo and follow from the POI detail screen as a logged-in user; an expired session. */
@RunWith(RobolectricTestRunner.class)
public class PlaceApiTest {

    /**
     * Id of the place openPlace opens, also used to filter the server's likes and photos queries.
     */
    private static final int PLACE = 2001101;
    /**
     * Set by openPlace for the user it signs up, so each test can query that user's rows.
     */
    static String userId;

    /** Starts the app, installs Brennholm, logs a new user in and opens the Town Hall's detail screen. */
    public static POIDetailActivity openPlace() throws Exception {
        Activity host = ApiHost.start();
        AppHost.services();
        Guide guide = TestGuides.install(2001);
        String name = ApiHost.unique("poi");
        // Sign-up goes over HTTP as test setup, not through the app. The new user's id is then
        // read from the server's users table.
        http("/en/signup?username=" + name + "&password=pw&email=" + name + "@example.org", null);
        userId = server("SELECT id FROM users WHERE name = ?", name);
        // Logs in through the app's own request and stores the returned user data as the app's
        // current user.
        DataController.getInstance().setUserData(NetworkManager.getInstance(TestGuides.context())
                .execute(new LoginRequest(TestGuides.context(), TestGuides.language(), name, "pw", false)).getUserData());
        // as the chapter screen does before it opens a place
        DataController.getInstance().setCurrentGuide(TestGuides.context(), guide);
        DataController.getInstance().getDayPlannerManager(TestGuides.context()).setGuide(guide);
        // Opens PLACE from the start screen through the app's helper, then waits up to 30000 ms
        // for the detail screen.
        ViewHelper.showPoiActivity(host, guide, -1, null, PLACE);
        return AppHost.next(POIDetailActivity.class, 30000);
    }

    private static void tap(View view) {
        // Dispatches a single ACTION_UP at (0, 0) instead of calling performClick, then idles the
        // main looper so posted work runs.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View inPage(Activity poi, int id) {
        // The review, photo and follow buttons sit in the gallery's selected page, so they are
        // looked up there instead of in the whole screen.
        return ((Gallery) poi.findViewById(R.id.poi_gallery)).getSelectedView().findViewById(id);
    }

    private static String likes() {
        return server("SELECT COUNT(*) FROM likes WHERE location_id = ?", PLACE);
    }

    @Test
    public void likeThenUnlikeChangesTheCountOnTheServer() throws Exception {
        POIDetailActivity poi = openPlace();
        // Counts are compared against the value read here, because server state can already hold
        // likes for this place.
        int before = Integer.parseInt(likes());
        tap(poi.findViewById(R.id.POIDetailActivity__i_like_btn));
        // ok waits for the confirmation dialog and presses OK, so the count is read only after
        // that dialog appeared.
        ok(string(R.string.favorites_poi_added));
        assertEquals(String.valueOf(before + 1), likes());
        assertTrue(DataController.getInstance().getUserData().isFavoritePlace(PLACE));

        tap(poi.findViewById(R.id.POIDetailActivity__i_like_btn));
        ok(string(R.string.favorites_poi_removed));
        assertEquals(String.valueOf(before), likes());
    }

    @Test
    public void reviewIsStoredWithTheServersId() throws Exception {
        POIDetailActivity poi = openPlace();
        // nanoTime makes the review text unique, so the server lookup by text finds only this
        // review.
        String text = "Worth it " + System.nanoTime();
        tap(inPage(poi, R.id.POIDetailActivity__add_review_btn));
        // The latest alert dialog is the review prompt that the tap opened.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) prompt.findViewById(R.id.DialogReview__Text)).setText(text);
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ok("Thank you for your review.");
        String id = server("SELECT id FROM reviews WHERE text = ?", text);
        // The guide's local database must hold the review under the id the server assigned, with
        // its text and place intact.
        Review stored = TestGuides.connect().getResultSet(Review.class)
                .search(new SelectionArguments().add("reviewId", Integer.parseInt(id))).first();
        assertEquals(text, stored.getReviewText());
        assertEquals(PLACE, stored.getLocationId());
    }

    /** Adds a photo taken with the camera to the place shown. */
    private static void takePhoto(POIDetailActivity poi) throws Exception {
        tap(inPage(poi, R.id.POIDetailActivity_poiNewPictureButton));
        // The negative button of the how-to-add dialog leads to the camera intent read just below.
        ApiHost.message(string(R.string.poi_detail_add_photo_how)).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent camera = shadowOf(poi).getNextStartedActivity();
        // Writes a 64x48 JPEG at the temporary photo path the app prepares for this place, before
        // the camera result is delivered.
        FileOutputStream out = new FileOutputStream(StorageHelper.preparePhotoPath(poi, PLACE, ImageFormat.TEMPORARY));
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // Delivering RESULT_OK for the camera intent makes the screen handle the file just
        // written.
        shadowOf(poi).receiveResult(camera, Activity.RESULT_OK, new Intent());
    }

    @Test
    public void photoTakenWithTheCameraIsUploaded() throws Exception {
        POIDetailActivity poi = openPlace();
        takePhoto(poi);
        ok("Thank you for your photo.");
        // Exactly one photo from this user for this place must be stored.
        assertEquals("1", server("SELECT COUNT(*) FROM photos WHERE user_id = ? AND location_id = ?", userId, PLACE));
        // the server holds the picture: the cover-flow sized copy the app made of the photo
        BufferedImage uploaded = ImageIO.read(new URL("http://localhost/photos/"
                + server("SELECT id FROM photos WHERE user_id = ? AND location_id = ?", userId, PLACE)));
        ImageFormat cover = PhotoManager.getInstance().getCoverFlowFormat(poi);
        // The uploaded image must be at least the cover-flow format's expected width and height,
        // so the upload is the resized copy and not the 64x48 file.
        assertTrue(uploaded.getWidth() >= cover.getExpectedWidth() && uploaded.getHeight() >= cover.getExpectedHeight());
        Location place = TestGuides.connect().getResultSet(Location.class)
                .search(new SelectionArguments().add("locationId", PLACE)).first();
        // After the upload, the local place row must be marked as having an image.
        assertTrue(place.getHasImage());
    }

    @Test
    public void expiredSessionLogsInAgainAndRedoesTheRequest() throws Exception {
        POIDetailActivity poi = openPlace();
        int before = Integer.parseInt(likes());
        // Clearing the session before the like means the count can only rise by one if the app
        // logged in again and redid the request.
        NetworkManager.getInstance(poi).clearSession();
        tap(poi.findViewById(R.id.POIDetailActivity__i_like_btn));
        ok(string(R.string.favorites_poi_added));
        assertEquals(String.valueOf(before + 1), likes());
    }

    @Test
    public void uploadRefusedAfterAFailedReLoginIsReportedOnce() throws Exception {
        POIDetailActivity poi = openPlace();
        // A changed password makes the re-login after the cleared session fail.
        DataController.getInstance().getUserData().setPassword("changed-elsewhere");
        NetworkManager.getInstance(poi).clearSession();
        takePhoto(poi);
        String expired = "Your session has expired. Please log in again.";
        ApiHost.message(expired);
        // After the first expired-session message, waits 500 ms and idles again so that a
        // duplicate dialog would have time to show before the count.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        int shown = 0;
        for (android.app.Dialog d : ApiHost.messages()) {
            shown += expired.equals(ApiHost.text(d)) ? 1 : 0;
        }
        // Exactly one expired-session dialog may show, and no photo may be stored for the user.
        assertEquals(1, shown);
        assertEquals("0", server("SELECT COUNT(*) FROM photos WHERE user_id = ?", userId));
    }

    @Test
    public void followingAReviewerIsRecordedOnTheServer() throws Exception {
        POIDetailActivity poi = openPlace();
        tap(inPage(poi, R.id.ServerSideChapterContentView__FollowButton));
        // The follow request arrives asynchronously, so the test polls for a follows row from this
        // user to followed id 1.
        until("anna followed", () -> "1".equals(server("SELECT COUNT(*) FROM follows WHERE user_id = ? AND followed_id = 1", userId)));
    }
}
