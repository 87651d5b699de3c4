/*
 * Shares an image or a text message through the system app chooser. shareImage stores the file
 * path and either asks for storage permission or goes straight to goShareImage. The permission
 * outcome comes back through onPermissionsGranted or onPermissionsDenied. goShareImage copies the
 * file into MediaStore under a fixed title and opens the chooser for a result. onActivityResult
 * uses that title to find the copy and delete it once the chooser returns. Both sets of callbacks
 * depend on the host activity forwarding its permission and activity results here.
 */
package com.sylelor;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class GSOpenApp {
	public static String GS_OPEN_APP_SUCCESSFUL = "GS_OPEN_APP_SUCCESSFUL";
	public static String GS_OPEN_APP_IMAGE_NOT_FIND = "GS_OPEN_APP_IMAGE_NOT_FIND";
	public static String GS_OPEN_APP_CANCEL = "GS_OPEN_APP_CANCEL";
	public static String GS_OPEN_APP_ERROR = "GS_OPEN_APP_ERROR";
	/**
	 * Request code that onActivityResult matches to recognise the chooser's return.
	 */
	public static int SHARE_IMAGE_REQUEST_CODE = 22942814;
	/**
	 * Keeps the path between the permission request and the grant callback. A second shareImage
	 * call before the grant overwrites it.
	 */
	private static String mSavePath = "";
	private static String TAG = "GS_OPEN_APP_TAG";
	
	public static void shareImage(String savePath) {
		mSavePath = savePath;
		final Activity context = GSGameInstance.getSharedInstance().getActivity();
		final String perms[] = {Manifest.permission.WRITE_EXTERNAL_STORAGE };
		if (!EasyPermissions.hasPermissions(context, perms)) {
			// The permission request runs on the UI thread and shows the rationale string to the
			// user.
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					EasyPermissions.requestPermissions(context, context.getString(R.string.permission_write_external_storage_ask), GSPermissionEnum.WRITE_EXTERNAL_STORAGE.ordinal(), perms);
				}
			};
			GSGameInstance.getSharedInstance().runOnUIThread(runnable);
		} else {
			goShareImage();
		}		
	}

	public static void goShareImage() {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {
					Context context = GSGameInstance.getSharedInstance().getContext();
					Activity activity = GSGameInstance.getSharedInstance().getActivity();
					// insertImage copies the file into the gallery and returns a content URI
					// string, or null. On null nothing is shared and no error is raised.
					String path = MediaStore.Images.Media.insertImage(context.getContentResolver(), mSavePath, "SylelorSharedImage", null);
					Uri imageUri = path == null ? null : Uri.parse(path);
					if(imageUri!=null) {
						Intent share = new Intent(Intent.ACTION_SEND);
						share.setType("image/png");
						share.putExtra(Intent.EXTRA_STREAM, imageUri);
						share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						// Started for a result so the gallery copy can be removed when the chooser
						// returns.
						activity.startActivityForResult(Intent.createChooser(share, context.getResources().getString(R.string.gsopenapp_select_app)), SHARE_IMAGE_REQUEST_CODE);
					}
				} catch (Exception e) {
					Log.d(TAG, e.getLocalizedMessage());
				}
			}
		};
		GSGameInstance.getSharedInstance().runOnUIThread(runnable);
	}
	
	public static void shareMessage(String msg) {
		Context context = GSGameInstance.getSharedInstance().getContext();
		Intent share = new Intent(Intent.ACTION_SEND);
		share.putExtra(Intent.EXTRA_TEXT, msg);
		share.setType("text/plain");
		context.startActivity(Intent.createChooser(share, context.getResources().getString(R.string.gsopenapp_select_app)));
	}

	public static void onPermissionsGranted(int requestCode, List<String> perms) {
		GSGameInstance.getSharedInstance().getActivity().onWindowFocusChanged(true);
		goShareImage();
	}

	public static void onPermissionsDenied(int requestCode, List<String> perms) {
		Activity activity = GSGameInstance.getSharedInstance().getActivity();
		activity.onWindowFocusChanged(true);
		// A permanent denial opens the app settings dialog; an ordinary denial shows a short
		// toast.
		if (EasyPermissions.somePermissionPermanentlyDenied(activity, perms)) {
			new AppSettingsDialog.Builder(activity).build().show();
		} else {
			Toast.makeText(activity, activity.getString(R.string.permission_share_photo_denied), Toast.LENGTH_SHORT).show();
		}
	}
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		Context context = GSGameInstance.getSharedInstance().getContext();
		if(requestCode == SHARE_IMAGE_REQUEST_CODE) {
			try {
				String[] projection = {MediaStore.Images.ImageColumns._ID};
				Cursor imgquery = context.getContentResolver().query(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						projection, "title='SylelorSharedImage'", null, null);
				try {
					// Deletes only the first row with the fixed title. Any exception, including a
					// null cursor, is swallowed.
					if (imgquery.getCount() == 0) {
						return;
					}
					imgquery.moveToFirst();
					int id = imgquery.getInt(imgquery
							.getColumnIndex(MediaStore.Images.ImageColumns._ID));
					Uri uri = ContentUris.withAppendedId(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
					context.getContentResolver().delete(uri, null, null);
				} finally {
					imgquery.close();
				}
			} catch (Exception e) {
			}			
		}
	}

} // end class GSOpenApp
