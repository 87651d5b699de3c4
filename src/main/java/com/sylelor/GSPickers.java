/*
 * Runs the image-picking flows for native code and one image upload to a web page. showPhotoPicker
 * launches the camera or gallery on the UI thread. onActivityResult receives each result, sends
 * gallery picks and camera files through the square cropper, and turns a thumbnail or cropped
 * image into a JPEG that sendToCallback base64-encodes for nativeImageCallback on the GL thread.
 * The static fields s_inputImageUri and s_outImageUri hold the temporary camera and crop files
 * between those steps, and clearAllImageUri deletes both once a flow ends. The two web request
 * codes hand results to GSWebViewLayout, the JS one after downscaling the picked image and posting
 * it from a background thread.
 */
package com.sylelor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import com.soundcloud.android.crop.Crop;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;


/**
 * Connects native code to the camera, gallery and cropper, and uploads gallery images to a web
 * page. Results reach native code through nativeImageCallback on the GL thread: type 0 carries a
 * base64 JPEG, 1 means the camera could not start, 2 means handling a gallery, camera or crop result
 * failed, and 3 means cancelled or no image.
 */
public class GSPickers
{

	/**
	 * Sent for a non-OK result, a gallery result without data, or a crop output that decodes to no
	 * bitmap.
	 */
	private static final int CALLBACK_IMAGE_PICKER_CANCEL = 3;
	
	/**
	 * Side in pixels of the square a camera thumbnail is forced to, and the cropper's maximum
	 * output size.
	 */
	private static final int PHOTO_BITMAP_WIDTH = 512;
	/**
	 * Side of the bounding box for images posted to the web page; decoding samples toward it and
	 * the final scale fits inside it.
	 */
	private static final int WEB_UPLOAD_BITMAP_WIDTH = 1024;
	
	/**
	 * Request codes that onActivityResult dispatches on; each must differ from every other request
	 * code the host activity uses, or results would be routed here wrongly.
	 */
	public static final int ACTIVITY_PHOTO_ALBUM_CODE = 271654912;
	public static final int ACTIVITY_PHOTO_CAMERA_CODE = 271654913;
	public static final int ACTIVITY_PHOTO_CROP_CODE = 271654914;
	public static final int ACTIVITY_IMAGE_TO_WEB_BASIC = 271654928;
	public static final int ACTIVITY_IMAGE_TO_WEB_JS = 271654929;

	/**
	 * Camera output file, set only by the camera branch of showPhotoPicker and kept until the flow
	 * ends so the camera result can hand it to the cropper.
	 */
	private static Uri s_inputImageUri = null;
	/**
	 * Cropper output file, created by showImageCrop and read back when the crop result arrives.
	 */
	private static Uri s_outImageUri = null;
	
	/**
	 * Target of the POST made by startUploadImageToWebView.
	 */
	private static String s_ImageUploadToWebViewUrl = "https://uploads.example/personalpage/upload_pic_bug.php";
	
	/**
	 * Set by each showPhotoPicker call and read later by sendToCallback, so the most recent call
	 * decides the encoding of every image sent after it.
	 */
	private static boolean useBase64URLSafe = false;
	
	private static native void nativeImageCallback(int callbackType, String base64);
	
	/**
	 * type 0 opens the camera and 1 the gallery; any other value launches nothing and sends no
	 * callback.
	 */
	public static void showPhotoPicker(final int type, boolean useBase64URLSafe)
	{
		GSPickers.useBase64URLSafe = useBase64URLSafe;
		GSGameInstance.getSharedInstance().runOnUIThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Cleared first so a gallery flow carries no camera file from an earlier call into
				// later steps.
				s_inputImageUri = null;
				Activity gsActivity = GSGameInstance.getSharedInstance().getActivity();
				
				switch(type)
				{
					case 0:
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						s_inputImageUri = GSFileUtility.createTemporaryImageUri("inPicture", ".jpg");
						
						// If no temporary file could be made, the camera starts without
						// EXTRA_OUTPUT and can return only a thumbnail in the result's extras.
						if(s_inputImageUri != null)
						{
							intent.putExtra(MediaStore.EXTRA_OUTPUT, s_inputImageUri);
						}
						
						// A launch failure, such as no app handling the capture intent, is
						// reported as callback type 1.
						try
						{
							gsActivity.startActivityForResult(intent, ACTIVITY_PHOTO_CAMERA_CODE);
						}
						catch(Exception e)
						{
							Log.d("GSPickers", e.getLocalizedMessage());
							runImageCallbackOnGLThread(1, "");
						}
						
						break;
					case 1:
						gsActivity.startActivityForResult( new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), ACTIVITY_PHOTO_ALBUM_CODE);
						break;
					default:
						break;
				}
			}
		});
	}
	
	/**
	 * Request codes not handled below are ignored, so this can be given every result the activity
	 * receives.
	 */
	public static void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
        Activity gsActivity = GSGameInstance.getSharedInstance().getActivity();

		switch(requestCode)
		{
		case ACTIVITY_PHOTO_ALBUM_CODE:
            // A gallery pick goes to the cropper rather than straight to native code;
            // showImageCrop reports its own failures as type 2.
            if(data != null && resultCode == Activity.RESULT_OK)
            {
                try
                {
                    showImageCrop(data.getData());
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    runImageCallbackOnGLThread(2, "");
                }

            }
            else
            {
                runImageCallbackOnGLThread(CALLBACK_IMAGE_PICKER_CANCEL, "");
            }
            break;
		case ACTIVITY_PHOTO_CAMERA_CODE:
			if(resultCode == Activity.RESULT_OK)
			{
				// When EXTRA_OUTPUT was given, the camera writes the file and may return no intent
				// or no thumbnail. In that case the saved file goes to the cropper, and the
				// temporary files stay until the crop result.
				if (data != null)
				{
					Bundle bundle = data.getExtras();
					// A thumbnail in the data extra is encoded directly and the crop step is
					// skipped.
					if (bundle != null && bundle.get("data") != null)
					{
						Bitmap bitmap = (Bitmap) bundle.get("data");
						if(bitmap != null)
						{
							final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
							// Forced to 512 by 512 whatever the thumbnail's shape, then compressed
							// as JPEG at quality 80.
							scaledPhotoBitmapByteArray(bitmap, buffer, PHOTO_BITMAP_WIDTH, PHOTO_BITMAP_WIDTH);
				            bitmap.recycle();
			                
			                sendToCallback(buffer);
			                
			                try
			                {
			                	buffer.close();
			                }
			                catch(IOException error){}
						}
						// Nothing follows this path, so the temporary files are deleted now.
						clearAllImageUri();
					}
					else
					{
						if(s_inputImageUri != null)
						{
							showImageCrop(s_inputImageUri);
						}
					}
						
				}
				else
				{
                    if(s_inputImageUri != null)
                    {
                    	showImageCrop(s_inputImageUri);
                    }
				}
			}
			else
			{
				// A cancelled camera also deletes the temporary file created for it.
				runImageCallbackOnGLThread(CALLBACK_IMAGE_PICKER_CANCEL, "");
				clearAllImageUri();
			}
			
			break;
		case ACTIVITY_PHOTO_CROP_CODE:
			if(resultCode == Activity.RESULT_OK)
			{
				try
				{
					// The crop output is decoded from its file path first, and through the content
					// resolver only if that decode yields nothing.
					String bitmapPath = s_outImageUri.getPath();
					Bitmap bitmap = BitmapFactory.decodeFile(bitmapPath);
		            if(bitmap == null)
		            {
		            	try (InputStream stream = gsActivity.getContentResolver().openInputStream(s_outImageUri))
		            	{
		            		bitmap = BitmapFactory.decodeStream(stream);
		            	}
		            }
		            
		            if(bitmap != null)
		            {
			            // Applies the rotation named in the crop output file's EXIF orientation
			            // tag before encoding.
			            bitmap = imageOrientationValidator(bitmap,bitmapPath);
			            
			            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			            // No rescale here: the cropper already capped the image at 512 by 512.
			            bitmap.compress(CompressFormat.JPEG, 80, buffer);
			            bitmap.recycle();

			            sendToCallback(buffer);

			            try 
			            {
			            	buffer.close();
			            } 
			            catch (IOException e) {}
		            }
		            else 
		            {	
		            	runImageCallbackOnGLThread(CALLBACK_IMAGE_PICKER_CANCEL, "");
		            }

				}catch (Exception e)
				{
					e.printStackTrace();
					runImageCallbackOnGLThread(2, "");
				}
			}
			else
			{
				runImageCallbackOnGLThread(CALLBACK_IMAGE_PICKER_CANCEL, "");
			}
			// Runs after every crop result, OK or not, deleting both the camera file, if any, and
			// the crop output.
			clearAllImageUri();
			break;
		case ACTIVITY_IMAGE_TO_WEB_BASIC:
			// A cancel is handed on too, with no data, so that the page's file chooser is answered.
			if(GSWebViewLayout.getSharedInstance() != null)
			{
				GSWebViewLayout.getSharedInstance().uploadImageToWebViewCallbackBasic(requestCode, resultCode, resultCode == Activity.RESULT_OK ? data : null);
			}
			break;
		case ACTIVITY_IMAGE_TO_WEB_JS:
            if(data != null && resultCode == Activity.RESULT_OK)
            {
            	try
            	{
                	// Resolves a filesystem path through the MediaStore DATA column; when the
                	// query gives nothing, the URI's own path is tried.
                	Uri uri = data.getData();
                	String filePath = null;
                	
                	String[] filePathColumn = { MediaStore.Images.Media.DATA };
                	Cursor cursor = gsActivity.getContentResolver().query(uri, filePathColumn, null, null, null);
                	
                	if(cursor != null )
                	{
                		try
                		{
                			int columnIndex = cursor.getColumnIndexOrThrow(filePathColumn[0]);
                			cursor.moveToFirst();
                			
                			filePath = cursor.getString(columnIndex);
                		}
                		finally
                		{
                			cursor.close();
                		}
                	}
                	
                	if(filePath == null)
                	{
                		filePath = uri.getPath();
                	}
                	
                	BitmapFactory.Options options = new BitmapFactory.Options();
                	// The first pass reads only the dimensions, so inSampleSize can be chosen
                	// before any pixels are allocated.
                	options.inJustDecodeBounds = true;
                	BitmapFactory.decodeFile(filePath, options);
                	options.inJustDecodeBounds = false;
                	// Example: a 4000x3000 image gets sample size 2 and decodes at 2000x1500.
                	options.inSampleSize = getBitmapInSampleSize(options.outWidth, options.outHeight, WEB_UPLOAD_BITMAP_WIDTH, WEB_UPLOAD_BITMAP_WIDTH);
                	
                	Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
                	
                	if(bitmap == null)
                	{
                		// Fallback for a path that cannot be decoded, such as a content URI with
                		// no file behind it; this decode uses no sampling.
                		try (InputStream stream = gsActivity.getContentResolver().openInputStream(uri))
                		{
                			bitmap = BitmapFactory.decodeStream(stream);
                		}
                	}
                	
                	if(bitmap == null)
                	{
                		// With no decodable image the method returns without notifying
                		// GSWebViewLayout.
                		return;
                	}
                	
                	int bitmapWidth = bitmap.getWidth();
                	int bitmapHeight = bitmap.getHeight();
                	float widthRatio = WEB_UPLOAD_BITMAP_WIDTH/(float)bitmapWidth;
                	float heightRatio = WEB_UPLOAD_BITMAP_WIDTH/(float)bitmapHeight;
                	
                	// Fits the image inside the 1024 box while keeping its aspect ratio: 2000x1500
                	// gives ratios 0.512 and 0.683, so it becomes 1024x768. Smaller images are
                	// scaled up the same way, so 500x400 becomes 1024x819.
                	float scaleRatio = Math.min(widthRatio, heightRatio);
                	int toWidth = Math.round(bitmapWidth * scaleRatio);
                	int toHeight = Math.round(bitmapHeight * scaleRatio);
                	
                	ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                	getScaledPhotoBitmapByteArray(bitmap, buffer, toWidth, toHeight);  
                	bitmap.recycle();
	                
	                // Encodes synchronously, then returns once the upload thread is started.
	                startUploadImageToWebView(buffer);
		                
	                try
	                {
	                	buffer.close();
	                }
	                catch (IOException ignored) {}

            	}
            	catch(Exception e)
                {
                    e.printStackTrace();
                }

            }
			break;
		}
	}


	/**
	 * Square crop capped at 512x512. The result arrives as ACTIVITY_PHOTO_CROP_CODE. Returns false,
	 * after callback type 2, if the temporary file or the launch fails.
	 */
	private static boolean showImageCrop(Uri resource)
	{
		try
		{
			s_outImageUri = GSFileUtility.createTemporaryImageUri("outPicture", ".jpg");
			Crop.of(resource, s_outImageUri).asSquare().withMaxSize(PHOTO_BITMAP_WIDTH, PHOTO_BITMAP_WIDTH).start(GSGameInstance.getSharedInstance().getActivity(), ACTIVITY_PHOTO_CROP_CODE);
			return true;
		}
		catch(Exception e)
		{
        	Log.d("GSPickers", e.getLocalizedMessage());
			runImageCallbackOnGLThread(2, "");
			return false;
		}
	}
	
	/**
	 * Scales to exactly width by height without filtering or keeping the aspect ratio, writes a
	 * quality-80 JPEG into buffer, and recycles the scaled bitmap.
	 */
	private static void scaledPhotoBitmapByteArray(Bitmap bitmap, ByteArrayOutputStream buffer, int width, int height)
	{
		if(bitmap!=null && buffer!=null)
		{
			Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
			scaledBitmap.compress(CompressFormat.JPEG, 80 , buffer);
			scaledBitmap.recycle();
		}
	}
	
	/**
	 * Deletes each temporary file still held and nulls its field, so a repeated call does nothing.
	 */
	private static void clearAllImageUri()
	{
		if(s_inputImageUri != null)
		{
			GSFileUtility.deleteFileByUri(s_inputImageUri);
			s_inputImageUri = null;
		}
		
		if(s_outImageUri != null)
		{
			GSFileUtility.deleteFileByUri(s_outImageUri);
			s_outImageUri = null;
		}
	}
	
	/**
	 * Only the three pure rotations are applied; other orientation values and an unreadable file
	 * return the bitmap unchanged.
	 */
	private static Bitmap imageOrientationValidator(Bitmap bitmap, String path)
	{
		
		ExifInterface ei;
		try
		{
			ei = new ExifInterface(path);
			int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			
			switch(orientation)
			{
				case ExifInterface.ORIENTATION_ROTATE_90:
					bitmap = rotateImage(bitmap, 90);
					break;
				
				case ExifInterface.ORIENTATION_ROTATE_180:
					bitmap = rotateImage(bitmap, 180);
					break;
					
				case ExifInterface.ORIENTATION_ROTATE_270:
					bitmap = rotateImage(bitmap, 270);
					break;
				
			}
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		
		return bitmap;
	}
	
	/**
	 * Returns a new filtered bitmap rotated by angle degrees, or null if it cannot be allocated;
	 * the source bitmap is not recycled here.
	 */
	private static Bitmap rotateImage(Bitmap source, float angle)
	{
		Bitmap rotatedBitmap = null;
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		try
		{
			rotatedBitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
		}
		catch(OutOfMemoryError e)
		{
			e.printStackTrace();
		}
		
		return rotatedBitmap;
	}
	
	/**
	 * Same scaling and quality-80 JPEG as scaledPhotoBitmapByteArray, given the aspect-preserving
	 * size that the web-upload branch computes.
	 */
	private static void getScaledPhotoBitmapByteArray(Bitmap bitmap, ByteArrayOutputStream buffer, int toWidth, int toHeight)
	{
		if(bitmap!=null && buffer!=null)
		{
			Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, toWidth, toHeight, false);
			scaledBitmap.compress(CompressFormat.JPEG, 80 , buffer);
			scaledBitmap.recycle();
		}
	}

	/**
	 * Every result reaches native code through here, so native callbacks always run on the GL
	 * thread.
	 */
	private static void runImageCallbackOnGLThread(final int callbackType, final String base64)
	{
		GSGameInstance.getSharedInstance().runOnGLThread(new Runnable()
		{
	        @Override
	        public void run() 
	        {
	        	nativeImageCallback(callbackType, base64);
	        }
	    });
	}
	
	private static void sendToCallback(ByteArrayOutputStream buffer)
	{
		// Option 0 is Base64.DEFAULT, which pads and wraps lines; URL_SAFE swaps '+' and '/' for
		// '-' and '_' but still wraps.
		int option = useBase64URLSafe ?  Base64.URL_SAFE : 0;
		runImageCallbackOnGLThread(0, Base64.encodeToString(buffer.toByteArray(), option));
	}
	
	private static void startUploadImageToWebView(ByteArrayOutputStream buffer)
	{
		// No wrapping, no padding and the URL-safe alphabet keep the string free of newlines and
		// of '+', '/' and '='. This matters because the string goes into the form body below
		// without URL-encoding, where a '+' would be read as a space.
		final String base64EncodedData = Base64.encodeToString(buffer.toByteArray(), Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE);
		
		Context context = GSGameInstance.getSharedInstance().getContext();
        // Shown on the calling thread and dismissed by the upload thread once the request ends,
        // whether it succeeded or failed.
        final ProgressDialog progressDialog = new ProgressDialog(context); 
        progressDialog.show();
        
		new Thread(new Runnable() {	
			@Override
			public void run() 
			{
				HttpURLConnection postConnection = null;
				try
	    		{
				    String urlParams = "imageData=data:image/jpeg;base64," + base64EncodedData;
					URL url = new URL(s_ImageUploadToWebViewUrl);
					
					postConnection = (HttpURLConnection) url.openConnection();
					postConnection.setRequestMethod("POST");
					postConnection.setConnectTimeout(10000);
					postConnection.setUseCaches(false);
					postConnection.setDoOutput(true);
					
					try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(postConnection.getOutputStream(), "UTF-8")))
					{
						writer.write(urlParams);
						writer.flush();
					}
					
					int responseCode = postConnection.getResponseCode();
					// Only an HTTP 200 response is read; its lines are joined without separators
					// and passed to GSWebViewLayout, while other codes and exceptions pass nothing
					// on.
					if(responseCode == HttpURLConnection.HTTP_OK)
					{
						String textLine;
						StringBuilder stringBuilder = new StringBuilder();
						try (BufferedReader reader = new BufferedReader(new InputStreamReader(postConnection.getInputStream())))
						{
					        while((textLine = reader.readLine()) != null)
					        {
					        	stringBuilder.append(textLine);
					        }
						}
				        
				        String responseString = stringBuilder.toString();
				        if(GSWebViewLayout.getSharedInstance() != null)
				        {
				        	GSWebViewLayout.getSharedInstance().uploadImageToWebViewCallbackJS(responseString);
				        }
					}
					
	    		}
	    		catch(Exception e)
	    		{
	    			e.printStackTrace();
	    		}
				finally
				{
					if(postConnection != null)
					{
						postConnection.disconnect();
					}
				}
				
				progressDialog.dismiss();
			}
		}).start();
	}
	
	// Largest power-of-two sample size that keeps the decoded image at least the requested size
	private static int getBitmapInSampleSize(int width, int height, final int reqWidth, final int reqHeight) 
	{
		int inSampleSizePow2 = 1;

		// Example: 4000x3000 with 1024 requested halves to 2000x1500, both still at least 1024, so
		// the size becomes 2. The next halving gives 1000, below 1024, so 2 is returned. An image
		// already under the requested size returns 1.
		while((width >>= 1) >= reqWidth && (height >>= 1) >= reqHeight)
		{
			inSampleSizePow2 <<= 1;
		}
		
		return inSampleSizePow2;
	}
}
