/*
 * Covers the in-game web view overlay, the photo pickers, page-driven image upload and sharing,
 * each test starting a fresh AppActivity through Host.start. Activities started for result are
 * taken from the Robolectric shadow with started() and answered with result(), both of which call
 * Host.settle. Picked images reach the game as base64 text in the last
 * GSPickers.nativeImageCallback call, which picked() decodes; uploads go to a loopback HTTP
 * server; and the Media provider answers media-store inserts, queries, file opens and deletes
 * while an image is shared.
 */
package com.sylelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.soundcloud.android.crop.CropImageActivity;
import com.sun.net.httpserver.HttpServer;
import com.sylelor.android.allchess.AppActivity;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import pub.devrel.easypermissions.AppSettingsDialogHolderActivity;
import stubs.Natives;

@RunWith(RobolectricTestRunner.class)
public class WebAndPickersTest {
    private AppActivity activity;

    private File image(int width, int height) throws Exception {
        // Only the size of the image matters: a blank ARGB bitmap of the given size is written as
        // JPEG at quality 90 to a new temp file.
        File file = File.createTempFile("img", ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private ShadowActivity.IntentForResult started() {
        // Settles first so a pending start request has been made before the shadow is asked for
        // it.
        Host.settle();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private void result(ShadowActivity.IntentForResult started, int resultCode, Intent data) {
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
        Host.settle();
    }

    private WebView webView() {
        // Relies on the page being the overlay's first child.
        return (WebView) GSWebViewLayout.getSharedInstance().getChildAt(0);
    }

    @Test
    public void webViewOverlayShowsLinksAndBackKey() {
        activity = Host.start();
        GSWebViewLayout.showWebView("http://127.0.0.1:9/page", 10, 20, 0, 0);
        Host.settle();
        WebView page = webView();
        assertEquals("http://127.0.0.1:9/page", shadowOf(page).getLastLoadedUrl());
        // showWebView at x 10, y 20 gives a top margin of 20, and the overlay stays GONE until
        // webViewSetVisibility(1).
        assertEquals(20, ((android.view.ViewGroup.MarginLayoutParams) page.getLayoutParams()).topMargin);
        assertEquals(View.GONE, GSWebViewLayout.getSharedInstance().getVisibility());
        GSWebViewLayout.webViewSetVisibility(1);
        Host.settle();
        assertEquals(View.VISIBLE, GSWebViewLayout.getSharedInstance().getVisibility());

        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "sylelor://lobby?x=1"));
        assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://127.0.0.1:9/next"));
        Host.settle();
        assertEquals("[GS.dispatchCustomEvent('NotifyGSWebViewLayoutLobbyBannerExecuted', 'sylelor://lobby?x=1');]",
                Cocos2dxJavascriptJavaBridge.evaluated.toString());

        List<Uri[]> chosen = new ArrayList<>();
        // The chooser callback collects each Uri[] answer; an OK result returns the picked URI and
        // a cancel must still call the callback, making two answers.
        shadowOf(page).getWebChromeClient().onShowFileChooser(page, chosen::add, null);
        ShadowActivity.IntentForResult chooser = started();
        assertEquals(GSPickers.ACTIVITY_IMAGE_TO_WEB_BASIC, chooser.requestCode);
        result(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///tmp/a.png")));
        assertEquals("file:///tmp/a.png", chosen.get(0)[0].toString());
        shadowOf(page).getWebChromeClient().onShowFileChooser(page, chosen::add, null);
        result(started(), Activity.RESULT_CANCELED, null);
        assertEquals("a cancel answers the page", 2, chosen.size());

        List<Integer> keys = new ArrayList<>();
        GLSurfaceView game = GSGameInstance.getSharedInstance().getGLSurfaceView();
        // The game view is swapped for one that records key codes and restored right after the key
        // event, so later steps use the real view; the recorded 4 is KEYCODE_BACK.
        GSGameInstance.getSharedInstance().setGLSurfaceView(new GLSurfaceView(activity) {
            @Override
            public boolean onKeyUp(int keyCode, KeyEvent event) {
                // ArrayList.add returns true, so the key counts as handled.
                return keys.add(keyCode);
            }
        });
        page.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        GSGameInstance.getSharedInstance().setGLSurfaceView(game);
        assertEquals("[4]", keys.toString());

        GSWebViewLayout.webViewSetVisibility(0);
        Host.settle();
        assertEquals(View.GONE, GSWebViewLayout.getSharedInstance().getVisibility());
    }

    private byte[] picked(boolean urlSafe) {
        String call = Natives.calls.get(Natives.calls.size() - 1);
        assertTrue(call, call.startsWith("GSPickers.nativeImageCallback(0, \""));
        // For a call text like GSPickers.nativeImageCallback(0, "abc") this takes the text after
        // the first quote and drops the closing quote and parenthesis, leaving abc, then turns
        // escaped \n sequences back into line breaks.
        String base64 = call.substring(call.indexOf('"') + 1, call.length() - 2).replace("\\n", "\n");
        // URL-safe base64 never contains '/', so the default encoding is expected to show at least
        // one.
        assertEquals(urlSafe, !base64.contains("/"));
        return Base64.decode(base64, urlSafe ? Base64.URL_SAFE : Base64.DEFAULT);
    }

    @Test
    public void galleryPhotoIsCroppedAndSent() throws Exception {
        activity = Host.start();
        GSPickers.showPhotoPicker(1, false);
        ShadowActivity.IntentForResult gallery = started();
        assertEquals(GSPickers.ACTIVITY_PHOTO_ALBUM_CODE, gallery.requestCode);
        // A 30x20 gallery image leads to the crop activity with max_x 512 and an EXTRA_OUTPUT file
        // for the result.
        result(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image(30, 20))));
        ShadowActivity.IntentForResult crop = started();
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        assertEquals(512, crop.intent.getIntExtra("max_x", 0));
        File output = new File(((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        File cropped = image(40, 20);
        ExifInterface exif = new ExifInterface(cropped.getPath());
        // The cropped 40x20 image is tagged as rotated 90 degrees, so the image sent to the game
        // is expected at 20x40, and the crop output file is deleted afterwards.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        java.nio.file.Files.copy(cropped.toPath(), output.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        result(crop, Activity.RESULT_OK, null);
        byte[] jpeg = picked(false);
        Bitmap sent = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(20, sent.getWidth());
        assertEquals(40, sent.getHeight());
        assertFalse(output.exists());
    }

    @Test
    public void cameraPhotoOrThumbnailOrCancel() throws Exception {
        activity = Host.start();
        // Camera mode hands the camera an output file that already exists; an OK without data
        // crops that file, and cancelling the crop reports code 3 and deletes the file.
        GSPickers.showPhotoPicker(0, true);
        ShadowActivity.IntentForResult camera = started();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        File input = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        assertTrue(input.exists());
        result(camera, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult crop = started();
        assertEquals(Uri.fromFile(input), crop.intent.getData());
        result(crop, Activity.RESULT_CANCELED, null);
        assertEquals("GSPickers.nativeImageCallback(3, \"\")", Natives.calls.get(0));
        assertFalse(input.exists());

        GSPickers.showPhotoPicker(0, true);
        camera = started();
        // A 64x48 thumbnail in the data extra skips cropping and is sent URL-safe, scaled to a
        // height of 512.
        result(camera, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)));
        byte[] jpeg = picked(true);
        assertEquals(512, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getHeight());

        GSPickers.showPhotoPicker(0, true);
        // An OK intent without a data extra still goes on to cropping.
        result(started(), Activity.RESULT_OK, new Intent().putExtra("orientation", 0));
        assertEquals("a saved photo without a thumbnail is cropped", CropImageActivity.class.getName(),
                started().intent.getComponent().getClassName());

        GSPickers.showPhotoPicker(0, true);
        result(started(), Activity.RESULT_CANCELED, null);
        assertEquals("GSPickers.nativeImageCallback(3, \"\")", Natives.calls.get(Natives.calls.size() - 1));
    }

    @Test
    public void pageUploadPostsTheScaledImage() throws Exception {
        activity = Host.start();
        List<String> posted = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/up", exchange -> {
            posted.add(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
            // The length 6 is the byte length of "img-42".
            exchange.sendResponseHeaders(200, 6);
            exchange.getResponseBody().write("img-42".getBytes());
            exchange.close();
        });
        server.start();
        // The upload URL is a static field, set by reflection to this server's /up path.
        Host.setStatic(GSPickers.class, "s_ImageUploadToWebViewUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/up");
        GSWebViewLayout.showWebView("http://127.0.0.1:9/page", 0, 0, 0, 0);
        Host.settle();
        Host.pageSays(webView(), "{\"cmd\":\"uploadImg\"}");
        ShadowActivity.IntentForResult gallery = started();
        assertEquals(GSPickers.ACTIVITY_IMAGE_TO_WEB_JS, gallery.requestCode);
        // The 2048x1024 pick is expected to be halved to 1024x512 and posted as imageData with a
        // URL-safe base64 JPEG data URI.
        result(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image(2048, 1024))));
        // The server's reply is expected to reach the page as a javascript:uploadImage call, so
        // waiting for it also means the post has been handled before the server stops.
        Host.waitFor(() -> "javascript:uploadImage('img-42')".equals(shadowOf(webView()).getLastLoadedUrl()));
        server.stop(0);
        assertTrue(posted.get(0).startsWith("imageData=data:image/jpeg;base64,"));
        byte[] jpeg = Base64.decode(posted.get(0).substring(posted.get(0).indexOf(',') + 1), Base64.URL_SAFE);
        Bitmap sent = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(1024, sent.getWidth());
        assertEquals(512, sent.getHeight());
    }

    /** The host's media store: rows titled by their display name, as the platform's provider does. */
    public static class Media extends ContentProvider {
        /**
         * Maps each row id to its display name in insertion order; ids count from 1, so the first
         * insert yields id 1 and a URI ending in /1.
         */
        final Map<Long, String> titles = new LinkedHashMap<>();

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        /**
         * Every update reports one changed row.
         */
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 1; }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            long id = titles.size() + 1;
            titles.put(id, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            return ContentUris.withAppendedId(uri, id);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.ImageColumns._ID});
            for (Map.Entry<Long, String> row : titles.entrySet()) {
                // Only a selection of exactly title='<name>' matches; any other selection gives an
                // empty cursor holding only the _ID column.
                if (selection.equals("title='" + row.getValue() + "'")) {
                    cursor.addRow(new Object[] {row.getKey()});
                }
            }
            return cursor;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Returns 1 if a row with the URI's id was removed, 0 otherwise.
            return titles.remove(ContentUris.parseId(uri)) == null ? 0 : 1;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Each row's content lives in a cache file named media plus its id, created on first
            // open and opened read-write.
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), "media" + ContentUris.parseId(uri)),
                    ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
        }
    }

    @Test
    public void shareImageAsksForStorageThenSharesAndCleansUp() throws Exception {
        activity = Host.start();
        // Registers the provider under the authority "media".
        Media media = Robolectric.setupContentProvider(Media.class, "media");
        String png = image(16, 16).getPath();
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

        GSOpenApp.shareImage(png);
        Host.settle();
        // Sharing without the storage permission first requests it with request code 7.
        assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(storage[0], true);
        // A denial while a rationale should be shown gives the denied toast; a denial with no
        // rationale to show opens the app-settings dialog activity instead.
        activity.onRequestPermissionsResult(7, storage, new int[] {-1});
        assertEquals(activity.getString(R.string.permission_share_photo_denied), ShadowToast.getTextOfLatestToast());
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(storage[0], false);
        activity.onRequestPermissionsResult(7, storage, new int[] {-1});
        assertEquals(AppSettingsDialogHolderActivity.class.getName(), started().intent.getComponent().getClassName());

        shadowOf(activity.getApplication()).grantPermissions(storage);
        // Once granted, the share goes through a chooser wrapping an image/png send with a stream
        // URI; one media row is inserted and an OK result deletes it.
        activity.onRequestPermissionsResult(7, storage, new int[] {0});
        ShadowActivity.IntentForResult chooser = started();
        assertEquals(GSOpenApp.SHARE_IMAGE_REQUEST_CODE, chooser.requestCode);
        Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(1, media.titles.size());
        result(chooser, Activity.RESULT_OK, null);
        assertTrue(media.titles.isEmpty());

        GSOpenApp.shareImage(png);
        // With the permission already held, a second share goes straight to the chooser.
        assertEquals(GSOpenApp.SHARE_IMAGE_REQUEST_CODE, started().requestCode);
    }

    @Test
    public void sharingTextMailAndLinksStartTheirActivities() {
        activity = Host.start();
        GSOpenApp.shareMessage("Play with me");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("Play with me", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        GSWebView.openUrl("https://example.com/");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/", view.getDataString());
        // The mailto URL is split into address, subject, body and cc extras on a message/rfc822
        // intent.
        GSWebView.mailTo("mailto:a@example.com?subject=S&body=B&cc=c@example.com");
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals("message/rfc822", mail.getType());
        assertEquals("a@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("S", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("B", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("c@example.com", mail.getStringArrayExtra(Intent.EXTRA_CC)[0]);
    }
}
