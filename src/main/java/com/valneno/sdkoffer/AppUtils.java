/*
 * Static helpers for the ad wall. They check whether packages are installed, send best-effort
 * stats reports, show toasts and test whether an APK exists. They also pick the next eligible app
 * from a JSON list and download images into a qumi cache directory. The file-based helpers share
 * one storage rule: use external storage when it is mounted, otherwise the app's files directory.
 * The report and cache methods do network I/O on the calling thread.
 */
package com.valneno.sdkoffer;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.renriria.download.PrefStore;

public final class AppUtils {
	/**
	 * Checks if given package installed
	 * @param c android context 
	 * @param packageName name of the package
	 * @return whether the package is installed
	 */
	public static boolean isPackageInstalled(Context c, String packageName) {
		// getPackageInfo throws NameNotFoundException for an absent package, and that is mapped to
		// false. Flags 0 request no extra details.
		PackageInfo packageInfo = null;
		 try {
			 packageInfo = c.getPackageManager().getPackageInfo(packageName, 0);
		 } catch (PackageManager.NameNotFoundException e) {
			 packageInfo = null;
		 }
		 if (packageInfo == null) {
		     return false;
		 } else {
		     return true;
		 }
	}
	
	/**
	 * Report banner stats to server
	 * @param adid advertisement id
	 * @param trackid track id
	 */
	public static void reportBannerStat(final String adid, final String trackid)
	{
		// Bota.buildQuery supplies the shared query prefix; the ad and track ids are appended as
		// given, without encoding.
		final String dq = Bota.buildQuery();
		String result = null;
		try {
			String rUrl = "http://apt.adwall.example/api/sdk" + ApiPaths.reportPath;
			String r = dq + "&ad_id="+adid+"&track_id="+trackid+"&from=banner" + "&";
			// A null result skips parsing. Any exception, including malformed JSON or a missing
			// state key, is printed and not rethrown, so callers never see a failure.
			if(((result = HttpUtils.get(rUrl,r)) != null)) {
				JSONObject json = new JSONObject(result);
				json.getString("state");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Report install stats to server
	 * @param adid advertisement id
	 * @param trackid track id on the server
	 */
	public static void reportInstallStat(final String adid, final String trackid) {
		final String dq = Bota.buildQuery();
				// The empty catch swallows every exception, so this report always returns
				// normally, whatever the network does.
				try {
					String rUrl = "http://cut.adwall.example/api/sdk/intercut/stat/installed?";
					String r = dq + "&ad_id="+adid+"&track_id="+trackid+"&from=intercut";
					HttpUtils.get(rUrl,r);
				} catch (Exception e) {
				}
	}
	
	/**
	 * Show a toast notification
	 * @param c android context
	 * @param txt content to show
	 */
	public static void showToast(Context c, String txt) {
		// Toast must be shown from a thread with a Looper, normally the main thread.
		Toast.makeText(c, txt, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Check if an APK file already exists in external storage, or in the app's files directory when none is mounted
	 * @param c android context
	 * @param apkName name of the APK
	 * @return whether the APK exists
	 */
	public static boolean apkExists(Context c, String apkName) {
		String path;
		File file;
		// Example: when storage is mounted, apkName "game" checks the file game.apk in the
		// external storage root.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			file = new File(Environment.getExternalStorageDirectory(), "/" + apkName+".apk");
        } else {
        	path = c.getFilesDir().getPath();
        	file = new File(path, File.separator + apkName+".apk");
        }

		if(file.exists()) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Select the next app that is marked in the preferences and has not yet been installed
	 * @param c android context
	 * @param apps apps to search through
	 * @param currentIndex the index of the the app since which the search should begin
	 * @return index of the next selected app, -1 if not found
	 */
	public static int findNextUninstalledIndex(Context c, JSONArray apps, int currentIndex) throws JSONException {
		int nextIndex = currentIndex;
		
		// Only an index strictly greater than the length is reset to 0. An index equal to the
		// length is wrapped by the loop instead: with length 4 and currentIndex 4, the scan visits
		// 0, 1, 2, 3.
		if(nextIndex > apps.length()) {
			nextIndex = 0;
		}
		
		for(int i = 0; i < apps.length(); i++) {
			// Each entry is visited exactly once in circular order from nextIndex. With length 5
			// and a start of 3, the order is 3, 4, 0, 1, 2.
			int tempIndex = nextIndex+i;
			if(tempIndex >= apps.length()) {
				tempIndex = tempIndex - apps.length();
			}

			JSONObject jo = apps.getJSONObject(tempIndex);
			String packageName  = jo.getString("package_name");
			
			// Every iteration opens the same "qumibanneractan" store; the key embeds the package
			// name, so each app has its own entry.
			PrefStore pp = new PrefStore(c, "qumibanneractan");
			
			long actTime = pp.getLong("acts"+packageName+"acttime");
			boolean installStatus = isPackageInstalled(c, packageName);
			// An app qualifies only when its stored acttime equals exactly 1111111111 and the
			// package is not installed. The first match in scan order is returned.
			if((actTime == 1111111111) && !installStatus) {
				return tempIndex;
			}
		}
		
		return -1;
	}
	
	/**
	 * Cache image file
	 * @param context android context
	 * @param url image url
	 */
	public static void cacheImage(final Context context, String url){
		try {
			String dirPath = "/qumi/";
				// The connect timeout is 6000 ms; a slow connect surfaces as an exception handled
				// by the catch.
				HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
				con.setConnectTimeout(6000);
				con.setDoInput(true);
				con.connect();
				InputStream is = con.getInputStream();
				// The file name is the last '/' segment of the URL. Any query string stays in the
				// name, and URLs ending in the same segment share one cache file.
				String[] urlParts = new URL(url).toString().split("/");
				String fileName = urlParts[urlParts.length-1];
				String relativePath = dirPath+fileName;
				// getContentLength returns -1 when the server sends no length; -1 never equals a
				// real local size, so the image is saved again.
				long remoteSize = con.getContentLength();
				File file = null;
				if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					file = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+relativePath);
				}
				else {
					String path = context.getFilesDir().getPath();
					file = new File(path+relativePath);
				}
				boolean needToSave = false;
				if(!file.exists()) {
					if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
						new File(Environment.getExternalStorageDirectory().getAbsolutePath()+dirPath).mkdirs();
					}
					else {
						new File(context.getFilesDir().getPath(), "/qumi").mkdirs();
					}
					needToSave = true;
				}
				else {
					// An existing file is kept only when its available() count equals the server's
					// length. For example, 2048 against 2048 skips the write.
					FileInputStream fin = new FileInputStream(file);
					long localSize = fin.available();
					fin.close();
					if(remoteSize==localSize) {
						needToSave = false;
					} else {
						needToSave = true;
					}
				}
				if(needToSave) {
					// The stream is decoded to a Bitmap and re-encoded as PNG before writing. Data
					// that is not an image throws IOException, which lands in the catch.
					Bitmap bitmap = BitmapFactory.decodeStream(is);
					if(bitmap == null) {
						throw new IOException("not an image: " + url);
					}
					file.createNewFile();
					FileOutputStream fout = new FileOutputStream(file);
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					bitmap.compress(Bitmap.CompressFormat.PNG, 100,baos);
					byte[] byteArray = baos.toByteArray();
					ByteArrayInputStream bufin = new ByteArrayInputStream(byteArray);
					// The buffer is sized to the whole PNG, so the loop normally writes it in a
					// single pass.
					byte[] buffer = new byte[bufin.available()];
					int len;
					while ((len = bufin.read(buffer)) != -1) {
						fout.write(buffer, 0, len);
					}
					bufin.close();
					fout.close();
				}
				if(file.exists()) {
					FileInputStream fin = new FileInputStream(file);
					BitmapFactory.decodeStream(fin);
					fin.close();
				}
				else {
					BitmapFactory.decodeStream(is);
				}
				con.disconnect();
				is.close();
		} catch(Exception e){
			// Every failure (network, storage or decode) ends here with a fixed tag and code, and
			// the caller gets no signal.
			Log.i("adwall", "qmmt1001");
		}
		
	}
	
	/**
	 * Cache image file fallback solutions
	 * @param context android context
	 * @param url image url
	 */
	public static void cacheImageFallback(final Context context, String url){
		// Follows the same download, size check and PNG re-encode as cacheImage; only the logged
		// code on failure differs.
		try {
			String dirPath = "/qumi/";
				HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
				con.setConnectTimeout(6000);
				con.setDoInput(true);
				con.connect();
				InputStream is = con.getInputStream();
				String[] urlParts = new URL(url).toString().split("/");
				String fileName = urlParts[urlParts.length-1];
				String relativePath = dirPath+fileName;
				long remoteSize = con.getContentLength();
				File file = null;
				if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					file = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+relativePath);
				}
				else {
					String path = context.getFilesDir().getPath();
					file = new File(path+relativePath);
				}
				boolean needToSave = false;
				if(!file.exists()) {
					if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
						new File(Environment.getExternalStorageDirectory().getAbsolutePath()+dirPath).mkdirs();
					}
					else {
						new File(context.getFilesDir().getPath(), "/qumi").mkdirs();
					}
					needToSave = true;
				}
				else {
					FileInputStream fin = new FileInputStream(file);
					long localSize = fin.available();
					fin.close();
					if(remoteSize==localSize) {
						needToSave = false;
					} else {
						needToSave = true;
					}
				}
				if(needToSave) {
					Bitmap bitmap = BitmapFactory.decodeStream(is);
					if(bitmap == null) {
						throw new IOException("not an image: " + url);
					}
					file.createNewFile();
					FileOutputStream fout = new FileOutputStream(file);
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					bitmap.compress(Bitmap.CompressFormat.PNG, 100,baos);
					byte[] byteArray = baos.toByteArray();
					ByteArrayInputStream bufin = new ByteArrayInputStream(byteArray);
					byte[] buffer = new byte[bufin.available()];
					int len;
					while ((len = bufin.read(buffer)) != -1) {
						fout.write(buffer, 0, len);
					}
					bufin.close();
					fout.close();
				}
				if(file.exists()) {
					FileInputStream fin = new FileInputStream(file);
					BitmapFactory.decodeStream(fin);
					fin.close();
				}
				else {
					BitmapFactory.decodeStream(is);
				}
				con.disconnect();
				is.close();
		} catch(Exception e){
			Log.i("adwall", "100001");
		}
		
	}
	
	
	/**
	 * check if an app is installed 
	 * @param uri package name
	 * @return whether the app is installed
	 */
	public static boolean isAppInstalled(Context context, String uri) {  
	    	// Uses the same test as isPackageInstalled: a missing package maps to false, any other
	    	// result to true.
	    	PackageInfo packageInfo = null;  
	        try {  
		        	packageInfo = context.getPackageManager().getPackageInfo(uri, 0);  
	        } catch (PackageManager.NameNotFoundException e) {  
		        	packageInfo = null;
	        }  
	        if (packageInfo == null) {
		        	return false;  
	        } else {
		        	return true;  
	        }
	    }
	
}
