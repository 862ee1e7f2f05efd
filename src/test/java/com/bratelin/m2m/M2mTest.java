/*
 * Drives MainActivity and ResultsActivity under Robolectric the way a user would. The setup
 * launches MainActivity from the manifest's launcher intent. pick() feeds an image back through
 * the gallery result, and MediaProvider answers that image's type and file path for the "media"
 * authority. AsyncTasks go into the pending list instead of running, so each test chooses when
 * parsing runs and can cancel or press back first. runTasks() then runs them, and the asserts
 * check the Movies folder, the dialogs and the intents that were started.
 */
package com.bratelin.m2m;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.common.io.BaseEncoding;
import com.google.common.io.Files;
import com.google.common.primitives.Bytes;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Runs each job of the app from MainActivity as the manifest launches it. The test plays the
 * device's part: a "media" provider that answers for the picked image, and external storage with
 * Movies inside it.
 */
@RunWith(RobolectricTestRunner.class)
public class M2mTest {

    // One folder for every test: FileProvider keeps the roots it found in a static map.
    private static final File STORAGE = new File("target/storage").getAbsoluteFile();
    /**
     * Saved videos are expected here; the setup empties it before each test so file names and
     * counts start from nothing.
     */
    private static final File MOVIES = new File(STORAGE, "Movies");
    /**
     * Bytes put in front of the video part of every picked image; the tests expect none of them in
     * the saved file.
     */
    private static final byte[] JPEG = BaseEncoding.base16().decode("FFD8FFE000104A46494600");
    /**
     * Marker the app looks for: each saved file is compared with the bytes from FIRST to the end
     * of the image, so FIRST itself is kept.
     */
    private static final byte[] FIRST = BaseEncoding.base16().decode("00000018667479706D70343200000000");
    /**
     * Used only when FIRST is absent; when both occur, output still starts at FIRST even if SECOND
     * comes earlier in the image.
     */
    private static final byte[] SECOND = BaseEncoding.base16().decode("000000206674797069736F36000000016D703432");
    /**
     * Order matters: requestedPermissions is compared by position, and the grant arrays passed to
     * onRequestPermissionsResult match these entries by index.
     */
    private static final String[] STORAGE_PERMISSIONS = {
        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /** The device's media provider: the picked image's type and its file, or an empty answer. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Set by pick() or a test before each pick; the provider itself never changes them.
         */
        String type;
        File file;
        boolean empty;

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return type; }
        /**
         * Ignores every argument and returns one row holding the file path in the DATA column;
         * with empty set, the column is there but there are no rows, which the app reports as "No
         * video section".
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            if (!empty) {
                cursor.addRow(new Object[] {file.getPath()});
            }
            return cursor;
        }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Filled by the overridden AsyncTask executor; nothing parses until runTasks() takes tasks
     * from here.
     */
    private final List<Runnable> pending = new ArrayList<>();
    private MediaProvider media;
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void launchFromTheManifest() {
        ShadowEnvironment.setExternalStorageDirectory(STORAGE.toPath());
        // Both the plain and public storage roots resolve to STORAGE, so the app's Movies folder
        // is MOVIES.
        ShadowEnvironment.setExternalStoragePublicDirectory(STORAGE.toPath());
        MOVIES.mkdirs();
        // Old outputs would trigger the "_1" name suffix and break the MOVIES.list() check.
        for (File old : MOVIES.listFiles()) {
            old.delete();
        }
        media = Robolectric.setupContentProvider(MediaProvider.class, "media");
        // Tasks are queued, not run, so a test can check the busy screen or cancel before any work
        // happens.
        ShadowPausedAsyncTask.overrideExecutor(pending::add);

        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.bratelin.m2m");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so its views are ready.
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        main = controller.get();
    }

    @Test
    public void startShowsTheInitialScreen() {
        assertInitial();
        assertEquals(R.drawable.emptyimage, drawableOf(main, R.id.imageView));
    }

    @Test
    public void loadImageAsksForPermissionOpensThePickerOnlyWhenGranted() {
        main.findViewById(R.id.loadImageBtn).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // Request code 1 is also the picker's request code, checked in assertPickerOpened().
        assertEquals(1, request.requestCode);
        assertArrayEquals(STORAGE_PERMISSIONS, request.requestedPermissions);
        // Clears leftovers, so the next check sees only what the permission results start.
        shadowOf(main).clearNextStartedActivities();

        int granted = PackageManager.PERMISSION_GRANTED;
        // One denied entry out of two is enough to keep the picker closed.
        main.onRequestPermissionsResult(1, STORAGE_PERMISSIONS, new int[] {granted, PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(main).getNextStartedActivity());
        main.onRequestPermissionsResult(1, STORAGE_PERMISSIONS, new int[] {granted, granted});
        assertPickerOpened();

        // With the permissions already held, a click goes straight to the picker without a new
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE_PERMISSIONS);
        main.findViewById(R.id.loadImageBtn).performClick();
        assertPickerOpened();
    }

    @Test
    public void extractAndSaveWritesTheVideoAndOpensTheResults() throws IOException {
        // Image = JPEG + FIRST + "moov"; the saved file must equal FIRST + "moov", byte for byte.
        byte[] video = Bytes.concat(FIRST, "moov".getBytes());
        pick("IMG.1.jpg", "image/jpeg", Bytes.concat(JPEG, video));
        // The task is only queued at this point, so the screen is still in its parsing state.
        assertEquals("Parsing file...", textOf(main, R.id.message2));
        assertEquals(View.VISIBLE, main.findViewById(R.id.cancel).getVisibility());
        runTasks();

        // The name comes from the picked URI, not the file "picked": "IMG.1.jpg" loses only its
        // last extension, giving "IMG.1" + "_m2m.mp4".
        File saved = new File(MOVIES, "IMG.1_m2m.mp4");
        assertArrayEquals(video, Files.toByteArray(saved));
        assertEquals(Collections.singleton(saved.getPath()), ShadowMediaScannerConnection.getSavedPaths());
        Intent results = shadowOf(main).getNextStartedActivity();
        assertEquals(ResultsActivity.class.getName(), results.getComponent().getClassName());
        assertTrue(results.getBooleanExtra("success", false));
        assertEquals(Uri.fromFile(saved), results.getParcelableExtra("path"));

        // Same name again: the existing file is kept and the new one gets "_1" before ".mp4".
        pick("IMG.1.jpg", "image/jpeg", Bytes.concat(JPEG, video));
        runTasks();
        assertArrayEquals(video, Files.toByteArray(new File(MOVIES, "IMG.1_m2m_1.mp4")));
    }

    @Test
    public void secondHeaderIsUsedOnlyWhenTheFirstIsMissing() throws IOException {
        byte[] second = Bytes.concat(SECOND, "b".getBytes());
        pick("a.jpg", "image/jpeg", Bytes.concat(JPEG, second));
        runTasks();
        assertArrayEquals(second, Files.toByteArray(new File(MOVIES, "a_m2m.mp4")));

        byte[] first = Bytes.concat(FIRST, "c".getBytes());
        // Image = JPEG + SECOND + FIRST + "c"; output is FIRST + "c", so FIRST wins even though
        // SECOND comes first.
        pick("b.jpg", "image/jpeg", Bytes.concat(JPEG, SECOND, first));
        runTasks();
        assertArrayEquals(first, Files.toByteArray(new File(MOVIES, "b_m2m.mp4")));
    }

    @Test
    public void rejectsOtherTypesAndImagesWithoutVideoAndIgnoresACancelledPick() throws IOException {
        // A type other than image/jpeg is rejected before any task is queued, which the empty
        // pending list shows.
        pick("a.png", "image/png", Bytes.concat(JPEG, FIRST));
        assertEquals("Incompatible", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertInitial();
        assertTrue(pending.isEmpty());

        // A JPEG with neither marker parses to "No video section" and starts no results screen.
        pick("b.jpg", "image/jpeg", JPEG);
        runTasks();
        AlertDialog noVideo = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No video section", shadowOf(noVideo).getTitle());
        assertInitial();
        assertNull(shadowOf(main).getNextStartedActivity());

        // With no path from the provider, a new dialog with the same title appears, a separate
        // instance from the first.
        media.empty = true;
        pick("c.jpg", "image/jpeg", Bytes.concat(JPEG, FIRST));
        runTasks();
        AlertDialog noPath = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(noVideo, noPath);
        assertEquals("No video section", shadowOf(noPath).getTitle());
        assertInitial();
        assertNull(shadowOf(main).getNextStartedActivity());

        main.findViewById(R.id.loadImageBtn).performClick();
        // A cancelled pick shows no new dialog and queues no task.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertSame(noPath, ShadowAlertDialog.getLatestAlertDialog());
        assertInitial();
        assertTrue(pending.isEmpty());
    }

    @Test
    public void cancelWhileParsingStopsTheTaskAndShowsTheInitialScreen() throws IOException {
        pick("a.jpg", "image/jpeg", Bytes.concat(JPEG, FIRST));
        // Cancel comes before the queued task runs; running it afterwards still writes nothing and
        // starts no screen.
        main.findViewById(R.id.cancel).performClick();
        assertInitial();
        runTasks();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(0, MOVIES.listFiles().length);
    }

    @Test
    public void backWhileBusyCancelsTheTaskAndBackWhenIdleFinishes() throws IOException {
        pick("a.jpg", "image/jpeg", Bytes.concat(JPEG, FIRST));
        main.onBackPressed();
        assertInitial();
        // Back while busy only cancels; the activity stays open.
        assertFalse(main.isFinishing());
        byte[] video = Bytes.concat(FIRST, "b".getBytes());
        pick("b.jpg", "image/jpeg", Bytes.concat(JPEG, video));
        runTasks();
        // Only b's file exists, so the cancelled task for "a.jpg" wrote nothing even though
        // runTasks() ran it.
        assertArrayEquals(new String[] {"b_m2m.mp4"}, MOVIES.list());
        assertArrayEquals(video, Files.toByteArray(new File(MOVIES, "b_m2m.mp4")));
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void resultsScreenShowsSuccessAndFailure() throws IOException {
        // Built straight from an intent, without running the pick flow.
        ResultsActivity ok = results(true).get();
        assertEquals(R.drawable.ok, drawableOf(ok, R.id.successImg));
        assertEquals("The MP4 has been saved in your Movies", textOf(ok, R.id.message));
        assertEquals(View.VISIBLE, ok.findViewById(R.id.videoView).getVisibility());
        assertEquals("Start over", textOf(ok, R.id.loadAgain));
        assertEquals(View.VISIBLE, ok.findViewById(R.id.share).getVisibility());

        ResultsActivity failed = results(false).get();
        assertEquals(R.drawable.error, drawableOf(failed, R.id.successImg));
        assertEquals("An issue occurred whilst processing your file", textOf(failed, R.id.message));
        assertEquals("Try with another file", textOf(failed, R.id.loadAgain));
        assertEquals(View.GONE, failed.findViewById(R.id.share).getVisibility());
    }

    @Test
    public void shareSendsTheSavedFileThroughTheProvider() throws IOException {
        ResultsActivity ok = results(true).get();
        ok.findViewById(R.id.share).performClick();
        Intent share = shadowOf(ok).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("video/mp4", share.getType());
        // The "movies" path in the provider URI maps to MOVIES; the roots are found once, hence
        // the shared STORAGE folder.
        assertEquals(Uri.parse("content://com.bratelin.m2m.provider/movies/a_m2m.mp4"), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void startOverFinishesTheResultsAndMainShowsTheInitialScreen() throws IOException {
        pick("a.jpg", "image/jpeg", Bytes.concat(JPEG, FIRST));
        runTasks();
        // Stops main as if ResultsActivity covered it, so the restart below acts as a return to
        // it.
        controller.pause().stop();
        ResultsActivity results = Robolectric.buildActivity(ResultsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        results.findViewById(R.id.loadAgain).performClick();
        assertTrue(results.isFinishing());
        controller.restart().start().resume();
        assertInitial();
    }

    @Test
    public void savingStatePausesThePreviewAndResumeStartsIt() throws IOException {
        ActivityController<ResultsActivity> results = results(true);
        VideoView video = results.get().findViewById(R.id.videoView);
        Bundle state = new Bundle();
        // Saving happens after stop, as the framework does; the preview's place is kept under
        // "position".
        results.pause().stop().saveInstanceState(state);
        assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());
        assertTrue(state.containsKey("position"));
        results.restart().start().resume();
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
    }

    private void pick(String name, String type, byte[] image) throws IOException {
        // Each pick overwrites the same file; only the URI name changes the output name.
        File file = new File(STORAGE, "picked");
        Files.write(image, file);
        media.type = type;
        media.file = file;
        // Granted first, so the click opens the picker at once and getNextStartedActivity()
        // returns it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE_PERMISSIONS);
        main.findViewById(R.id.loadImageBtn).performClick();
        Uri picked = Uri.parse("content://media/external/images/media/" + name);
        // Delivered as the picker's RESULT_OK, with the content URI as the data.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picked));
    }

    /** Runs each queued task's background part, then what it posts to the main thread. */
    private void runTasks() {
        // Loops until the queue is empty, so tasks queued while another one runs are run too.
        while (!pending.isEmpty()) {
            pending.remove(0).run();
            // Runs what the task posted to the main thread, such as its result handling, before
            // the next task starts.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private ActivityController<ResultsActivity> results(boolean success) throws IOException {
        File saved = new File(MOVIES, "a_m2m.mp4");
        // Creates an empty file if none is there; ResultsActivity only gets a URI that points to
        // it.
        saved.createNewFile();
        Intent intent = new Intent().putExtra("success", success).putExtra("path", Uri.fromFile(saved));
        return Robolectric.buildActivity(ResultsActivity.class, intent).setup();
    }

    private void assertPickerOpened() {
        // Takes the started intent off the queue, so a second call checks a new one.
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picker.intent.getData());
        assertEquals(1, picker.requestCode);
    }

    private void assertInitial() {
        assertEquals(View.VISIBLE, main.findViewById(R.id.loadImageBtn).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.imageView).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.cancel).getVisibility());
        // The initial screen hides everything that shows while parsing; main must be on it after a
        // cancel, back, error or start over.
        assertEquals(View.GONE, main.findViewById(R.id.button2).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.progressBar).getVisibility());
    }

    private static String textOf(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int drawableOf(Activity activity, int id) {
        // Gives the resource id the drawable was loaded from, so the check is by resource rather
        // than by pixels.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
