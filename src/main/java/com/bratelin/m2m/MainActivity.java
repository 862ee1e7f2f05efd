/*
 * Pulls an embedded MP4 out of a picked JPEG and saves it under the public Movies folder. A tap on
 * the load button checks storage permission and opens the gallery picker. A JPEG result is
 * resolved to a filesystem path and read whole by ProcessLivePhoto, which keeps every byte from
 * the first of two header patterns to the end of the file. On a match it hands that buffer through
 * cachedFile to SaveMP4Task, which writes it to a new file and opens ResultsActivity with the
 * outcome. currState, set through showState, decides which views are shown and what Back does.
 */
package com.bratelin.m2m;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.io.Files;
import com.google.common.primitives.Bytes;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class MainActivity extends AppCompatActivity {

    /**
     * Request code passed to requestPermissions for the storage prompt.
     */
    private static final int REQUEST_EXT_STORAGE = 1;
    /**
     * Request code for the gallery picker, checked in onActivityResult.
     */
    private static final int RESULT_LOAD_IMAGE = 1;
    // file-type box headers that mark the start of the embedded MP4
    private static final String MP4_START_HUAWEI = "00000018667479706D70343200000000";
    /**
     * Second header pattern, searched only when MP4_START_HUAWEI is not found in the file.
     */
    private static final String MP4_START_GOOGLE = "000000206674797069736F36000000016D703432";
    /**
     * Both permissions are requested together, though checkPermissions tests only the write one.
     */
    private static final String[] PERMISSIONS_STORAGE = {
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Screen states for showState; onBackPressed treats any currState greater than STATE_INITIAL
     * as busy, so the busy states must stay above it.
     */
    private final int STATE_INITIAL = 1;
    private final int STATE_PARSING_IN_PROGRESS = 2;
    private final int STATE_SAVING = 5;

    /**
     * Set from the picker result; SaveMP4Task derives the output file name from its path.
     */
    private Uri imgURI = null;

    private Button button;
    private Button cancel;
    private Button convertMP4;
    private ImageView imageView;
    private LinearLayout linearLayout;
    private TextView message2;
    private LinearLayout progress;
    /**
     * Extracted video bytes, passed from ProcessLivePhoto to SaveMP4Task; saveMP4 empties and
     * closes it after writing.
     */
    private ByteArrayOutputStream cachedFile;
    /**
     * File URI of the last saved MP4, passed to ResultsActivity as the "path" extra.
     */
    private Uri pathResult;
    /**
     * Running tasks are kept so the cancel button can stop them.
     */
    private AsyncTask saveTask;
    private AsyncTask parseTask;
    private int currState = STATE_INITIAL;

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the views for the stored state; after SaveMP4Task sets currState back to
        // STATE_INITIAL and ResultsActivity closes, this clears the busy screen.
        showState(currState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // save current instance state
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        // Back while busy does what the cancel button does: it cancels the running task and
        // resets the views, so a task left running cannot share cachedFile with the next pick.
        if (currState > STATE_INITIAL) {
            cancel.callOnClick();
        } else {
            finish();
        }
    }

    /**
     * On API 22 and up, reports whether write access is granted; below that level permissions are
     * granted at install, so it returns true.
     */
    private boolean checkPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            return permission == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    /**
     * Shows the system prompt for both storage permissions; the answer arrives in
     * onRequestPermissionsResult.
     */
    private void requestPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            ActivityCompat.requestPermissions(
                    this,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXT_STORAGE
            );
        }
    }

    /**
     * Opens the gallery picker for images on external storage; the choice comes back to
     * onActivityResult under RESULT_LOAD_IMAGE.
     */
    private void pickImage() {
        Intent i = new Intent(
                Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        startActivityForResult(i, RESULT_LOAD_IMAGE);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {

        // Any denial stops here without a message; the picker opens only when none is denied,
        // which includes an empty result array.
        for (int grantResult: grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return;
            }
        }
        pickImage();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);


        button = findViewById(R.id.loadImageBtn);
        cancel = findViewById(R.id.cancel);
        convertMP4 = findViewById(R.id.button2);
        imageView = findViewById(R.id.imageView);
        linearLayout = findViewById(R.id.linearLayout);
        message2 = findViewById(R.id.message2);
        progress = findViewById(R.id.progressBar);

        showState(STATE_INITIAL);

        // Opens the picker at once when write access is already held; otherwise it asks first and
        // lets onRequestPermissionsResult open the picker.
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (checkPermissions()) {
                    pickImage();
                } else {
                    requestPermission();
                }
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Only one task is cancelled: the parse task when it is running, else the save
                // task; cancel(true) also interrupts the worker thread.
                if (parseTask != null && parseTask.getStatus() == AsyncTask.Status.RUNNING) {
                    parseTask.cancel(true);
                } else if (saveTask != null && saveTask.getStatus() == AsyncTask.Status.RUNNING) {
                    saveTask.cancel(true);
                }
                showState(STATE_INITIAL);
            }
        });

        convertMP4.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Saves whatever cachedFile holds at this moment; the saving state hides the
                // cancel button.
                showState(STATE_SAVING);
                saveTask = new SaveMP4Task().execute();
            }
        });

    }

    /**
     * Writes cachedFile to a new MP4 in the public Movies directory on a worker thread, then opens
     * ResultsActivity with the outcome.
     */
    @SuppressLint("StaticFieldLeak")
    private class SaveMP4Task extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            return saveMP4();
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // Both extras are read back in ResultsActivity.onCreate under these same keys.
            Intent intent = new Intent(MainActivity.this, ResultsActivity.class);

            Bundle b = new Bundle();
            b.putBoolean("success", result);
            b.putParcelable("path", pathResult);
            intent.putExtras(b);

            startActivity(intent);
            // Only currState is reset here; the views are redrawn by onResume when this activity
            // comes back to the front.
            currState = STATE_INITIAL;
        }

        /**
         * Returns true only after the bytes are written and the path recorded; any exception along
         * the way gives false.
         */
        private boolean saveMP4() {
            String currPath = imgURI.getPath();
            if (null == currPath) {
                return false;
            }

            // Keeps the last path segment and drops the text after its last dot when the first dot
            // is not at index 0, e.g. "IMG.1.jpg" becomes "IMG.1", while ".jpg" and "42" stay as
            // they are.
            String fileName = currPath.substring(currPath.lastIndexOf("/") + 1);
            if (fileName.indexOf(".") > 0) {
                fileName = fileName.substring(0, fileName.lastIndexOf("."));
            }
            File moviesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
            try
            {
                boolean fileCreated;
                File file;
                int i = 0;
                // pick the first file name that does not exist yet
                do {
                    String suffix = "";
                    if (i > 0) {
                        suffix = "_" + i;
                    }
                    // createNewFile succeeds only for a free name, so for base "42" the tries run
                    // "42_m2m.mp4", "42_m2m_1.mp4", "42_m2m_2.mp4" and so on.
                    file = new File(moviesDir, fileName + "_m2m" + suffix + ".mp4");
                    i++;
                    fileCreated = file.createNewFile();
                } while(!fileCreated);

                FileOutputStream fd = null;
                try {
                    fd = new FileOutputStream(file, false);

                    // The buffer goes to disk in one write, then is reset and closed so its bytes
                    // are not kept.
                    cachedFile.writeTo(fd);
                    cachedFile.reset();
                    cachedFile.close();
                    fd.close();
                    pathResult = Uri.fromFile(file);

                    // Asks the media scanner to index the new file so gallery and video apps can
                    // list it.
                    MediaScannerConnection.scanFile(MainActivity.this, new String[] { file.getAbsolutePath() }, null, null);

                    return true;
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // A failed write still closes the stream; a second close does nothing.
                    if (null != fd) {
                        fd.close();
                    }
                }

            }
            catch (Exception e)
            {
                // Covers failures outside the write, such as createNewFile throwing when the
                // directory cannot be written.
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Sets the visibility of each control for the given state and records it in currState; an
     * unknown value changes nothing.
     */
    private void showState(int state) {
        switch (state) {
            case STATE_INITIAL:
                // Only the initial state puts the placeholder back; the busy states keep the
                // picked image on screen.
                imageView.setImageResource(R.drawable.emptyimage);
                convertMP4.setVisibility(View.GONE);
                cancel.setVisibility(View.GONE);
                progress.setVisibility(View.GONE);
                button.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.VISIBLE);
                linearLayout.setVisibility(View.VISIBLE);
                currState = STATE_INITIAL;
                break;
            case STATE_PARSING_IN_PROGRESS:
                convertMP4.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);
                cancel.setVisibility(View.VISIBLE);
                message2.setText("Parsing file...");
                button.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);
                linearLayout.setVisibility(View.VISIBLE);
                currState = STATE_PARSING_IN_PROGRESS;
                break;
            case STATE_SAVING:
                convertMP4.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);
                cancel.setVisibility(View.GONE);
                message2.setText("Saving mp4...");
                button.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);
                linearLayout.setVisibility(View.VISIBLE);
                currState = STATE_SAVING;
                break;

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Acts only on a successful result from this activity's own picker request that carries an
        // intent.
        if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK && null != data) {
            showState(STATE_PARSING_IN_PROGRESS);
            imgURI = data.getData();

            String mimeType = getContentResolver().getType(imgURI);

            // Only JPEG content goes on to parsing; any other type, or no resolved type, resets
            // the screen and shows the incompatible dialog.
            if (null != imgURI && null != mimeType && mimeType.equals("image/jpeg")) {
                imageView.setImageURI(imgURI);
                // Parsing is given the filesystem path from the media store, not the content URI,
                // because the whole file is read through Files.toByteArray.
                parseTask = new ProcessLivePhoto().execute(getPath(imgURI));
            } else {
                showState(STATE_INITIAL);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Incompatible");
                builder.setMessage("This file is not a Huawei moving picture. Please try again with another file");
                builder.setPositiveButton("OK", null);
                builder.create().show();
            }
        }
    }

    /**
     * Looks up the on-disk path of a media item through its DATA column, or returns null when the
     * query gives no cursor.
     */
    private String getPath(Uri uri) {
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
        if(null == cursor) return null;
        // An empty cursor or one without the DATA column gives null, as a missing cursor does.
        int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        String s = column_index > -1 && cursor.moveToFirst() ? cursor.getString(column_index) : null;
        cursor.close();
        return s;
    }

    /**
     * Reads the whole image on a worker thread and returns the bytes from the first video header
     * onward, or null when none is found or the read fails.
     */
    private class ProcessLivePhoto extends AsyncTask<String, Void, ByteArrayOutputStream> {

        @Override
        protected ByteArrayOutputStream doInBackground(String... params) {
            return getMP4Section(params[0]);
        }

        @Override
        protected void onPostExecute(ByteArrayOutputStream result) {

            cachedFile = result;
            if (null != cachedFile) {
                // Saving starts straight away while the parsing screen stays up. Once this
                // returns, parseTask is finished, so the cancel button cancels this save instead.
                saveTask = new SaveMP4Task().execute();
            } else {
                showState(STATE_INITIAL);

                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle("No video section");
                builder.setMessage("This file is not a Huawei moving picture. Please try again with another file");
                builder.setPositiveButton("OK", null);
                builder.create().show();
            }
        }

        /**
         * Turns each pair of hex digits into one byte, e.g. "0A1F" gives {0x0A, 0x1F}; an odd
         * trailing digit is dropped because the length is halved.
         */
        byte[] hexStringToByteArray(String s) {
            int len = s.length();
            byte[] data = new byte[len / 2];
            for(int i = 0; i < data.length; i++){
                data[i] = (byte) Integer.parseInt(s.substring(2*i, 2*i + 2), 16);
            }
            return data;
        }

        /**
         * Finds the first occurrence of startM in data and copies from there to the end, e.g. a
         * match at 1000 in a 5000-byte file gives 4000 bytes; no match gives null.
         */
        ByteArrayOutputStream findMarkerInFile ( byte[] startM, byte[] data) throws IOException {
            int index = Bytes.indexOf(data, startM);
            if (index > -1) {
                byte[] sectionData = Arrays.copyOfRange(data, index, data.length);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                baos.write( sectionData );
                return baos;
            }
            return null;
        }

        private ByteArrayOutputStream getMP4Section(String filePath) {

            ByteArrayOutputStream result;
            // An image without a filesystem path has no section to read.
            if (null == filePath) {
                return null;
            }
            File f = new File(filePath);

            byte[] startMarker = hexStringToByteArray(MP4_START_HUAWEI);
            byte[] startMarker2 = hexStringToByteArray(MP4_START_GOOGLE);

            try
            {
                // The whole file is held in memory, and copying from the match can nearly double
                // that.
                byte[] data = Files.toByteArray(f);

                // The MP4_START_HUAWEI pattern wins when both occur, since the second is searched
                // only when the first is missing.
                result = findMarkerInFile(startMarker, data);
                if (null == result) {
                    result = findMarkerInFile(startMarker2, data);
                }
            }
            catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            return result;
        }
    }
}
