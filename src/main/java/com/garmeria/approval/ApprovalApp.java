/*
 * Checks at application start whether a newer build is published and, if so, downloads it and
 * offers to install it. onCreate starts checkVersion, which on a background thread reads the first
 * line of the repository listing and compares its version number with the installed versionCode. A
 * higher number calls update with the listed version name. update downloads the matching APK into
 * the external download directory, accepts it only if hasSameSignature confirms the same package
 * name and signing certificates, and then launches the system installer. The string constants are
 * keys passed to AppUtil.getConfig by this and other activities.
 */
package com.garmeria.approval;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import com.garmeria.common.AppUtil;
import com.garmeria.common.HttpUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Locale;

public class ApprovalApp extends Application 
{
	public final static String SETTING_MAP_INIT_ZOOM = "setting.map.init.zoom";
	public final static String SETTING_MAP_INIT_KEY = "setting.map.init.key";
	public final static String LATLNG_MOJOD = "latlng";
	public final static String CONFIG_ARCHIVE_PROVIDER = "config.archive.provider";
	public final static String COMISION="comision";
	
	public final static String CONFIG_ARCHIVE_SERVICE= "config.archive.service";
	public final static String CONFIG_SRVSCJSON_SERVICE= "config.srvsc_json.service";
	public final static String CONFIG_URBAN_SERVICE= "";
	public final static String CONFIG_ARCHIVECOM_SERVICE= "config.archiveCom.service";
	public final static String CONFIG_URBAN_SERVICE1= "config.urban.service1";
	public final static String CONFIG_URBAN_SERVICE2= "config.urban.service2";
	public final static String CONFIG_URBAN_SERVICE3= "config.urban.service3";
	public final static String CONFIG_URBAN_SERVICE4= "config.urban.service4";
	public final static String CONFIG_URBAN_SERVICE5= "config.urban.service5";
	public final static String CONFIG_URBAN_SERVICE6= "config.urban.service6";
	public final static String CONFIG_URBAN_SERVICE7= "config.urban.service7";
	public final static String CONFIG_URBAN_SERVICE8= "config.urban.service8";
	public final static String CONFIG_URBAN_SERVICE9= "config.urban.service9";
	public final static String CONFIG_URBAN_SERVICE10= "config.urban.service10";
	public final static String CONFIG_BIZCODCOM_SERVICE= "config.bizcodcom.service";
	  public final static String CONFIG_MAP_ADDRESS = "config.map.address";
	  public final static String CONFIG_MAP_TILEENGINE= "config.map.tileengine";
	public final static String CONFIG_SRVSA_SERVICE= "config.srvsa.service";
	  /**
	   * Base address for both the version listing and the APK. The file name is appended directly,
	   * so the configured value must end with its own separator.
	   */
	  public final static String CONFIG_REPOSITORY_ADDRESS = "config.repository.address";
	public final static String SETTING_ROOT_MAP_TILE2 = "setting.root.map.tile2";
	public final static String SETTING_TASK_SERVICE= "setting.task.service";
	  
	  /** The Constant REPOSITORY_FILE. */
	  protected final String REPOSITORY_FILE = "Approval.txt";

	  /* (non-Javadoc)
	   * @see android.app.Application#onCreate()
	   */
	  @Override
	  public void onCreate() 
	  {
	    super.onCreate();
	    // Runs on every process start. The check itself is asynchronous, so onCreate returns at
	    // once.
	    checkVersion();
	  }

	  
	  /**
	   * Called from checkVersion's background thread with the second field of the listing line.
	   * For example, "1.4" becomes the file name "Approval-1.4.apk".
	   */
	  protected void update(final String versionName) 
	  {
		  new AsyncTask<Void, Void, Void>() 
		  {
			  @Override
		      protected Void doInBackground(Void... aVoid) 
	          {
				  String fileName = String.format(Locale.US, "Approval-%s.apk",versionName) ;
				  File apkFile = new File(Environment.getExternalStorageDirectory()+"/download/", fileName);
				  
			    //download the update file in background
			    try 
			    {
			      File downloadDir = new File(Environment.getExternalStorageDirectory()+"/download/");
			      // The version name comes from the remote listing, so a name containing segments
			      // such as "../" could resolve outside the download directory. Comparing
			      // canonical paths stops the method before anything is requested or written.
			      if (!apkFile.getCanonicalPath().startsWith(downloadDir.getCanonicalPath() + File.separator))
			      {
			        return null;
			      }

			      URL url = new URL(AppUtil.getConfig(ApprovalApp.this, CONFIG_REPOSITORY_ADDRESS) +
			          fileName);
		
			      HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			      conn.setRequestMethod("GET");
			      conn.connect();
		
			      String out = Environment.getExternalStorageDirectory()+"/download/";
			      File dir = new File(out);
			      // Creates the download directory on first use. If it already exists, mkdirs
			      // returns false and writing continues.
			      dir.mkdirs();
		
			      FileOutputStream fos = new FileOutputStream(apkFile);
		
			      InputStream is = conn.getInputStream();
			      byte[] buffer = new byte[1024];
			      int len;
			      // Copies the response body in 1 KB chunks until read returns -1 at end of
			      // stream.
			      while((len = is.read(buffer)) != -1) 
			      {
				    fos.write(buffer, 0, len);
			      }
			      fos.close();
			      is.close();
		
			    } 
			    catch (Exception e) 
			    {
			      e.printStackTrace();
			    }
		
			    // Nothing is installed unless the archive parses and is signed exactly like the
			    // running app.
			    if (!hasSameSignature(apkFile))
			    {
			      return null;
			    }

			    // start an intent to install the file
				    Intent intent = new Intent(Intent.ACTION_VIEW);
				    intent.setDataAndType(Uri.fromFile(apkFile),"application/vnd.android.package-archive");
				    // The activity is started from an Application context rather than an activity,
				    // which requires FLAG_ACTIVITY_NEW_TASK.
				    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				    startActivity(intent);
				    return null;
			    }
	      }.execute((Void) null);
	  }
	  
	  protected void checkVersion() 
	  {
		  new AsyncTask<Void, Void, Void>()
		  {
		    @Override
		    protected Void doInBackground(Void... aVoid)
		    {
		      String result = HttpUtil.requestString(AppUtil.getConfig(ApprovalApp.this, CONFIG_REPOSITORY_ADDRESS) + REPOSITORY_FILE, 
		          HttpUtil.HttpMethod.Get);
		      
		      if (result != null)
		      {
		        // The listing's first line has the form "<versionCode> <versionName>", and lines
		        // are separated by CRLF, for example "12 1.4".
		        String line = result.split("\r\n")[0]; // read first line
		        if (line != null && line.length() > 0) 
		        {
		          String[] fields = line.split(" "); // split the whole line by space
		          int remoteVersion = Integer.parseInt(fields[0]);
		          int appVersion = getVersion(); // current version
		          // With installed versionCode 11 and the line "12 1.4", 12 > 11, so update("1.4")
		          // runs. If getVersion failed it returns -1, so any non-negative remote number
		          // triggers an update.
		          if (remoteVersion > appVersion) // exe new version
		          {
		            update(fields[1]);
		          }
		        }
		      }
		      return null;
		    }
		  }.execute((Void) null);
	  }

	  /**
	   * Returns true only when the archive's package name equals this app's, both signature arrays
	   * are present, and they are equal element by element in the same order. Any lookup failure
	   * yields false.
	   */
	  private boolean hasSameSignature(File apkFile)
	  {
		  try {
		    PackageManager pm = getPackageManager();
		    PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkFile.getPath(), PackageManager.GET_SIGNATURES);
		    PackageInfo installedInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
		    if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0
		        || installedInfo.signatures == null || !getPackageName().equals(archiveInfo.packageName)) {
		      return false;
		    }
		    return Arrays.equals(archiveInfo.signatures, installedInfo.signatures);
		  } catch (Exception e) {
		    e.printStackTrace();
		    return false;
		  }
	  }

	  /**
	   * Returns the installed versionCode, or -1 when the package lookup throws.
	   */
	  protected int getVersion() 
	  {
		  int version = -1;
		  try {
		    PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		    version = packageInfo.versionCode;// exe current version
		  } catch (Exception e) {
		    e.printStackTrace();
		  }
	
	  return version;
	}

}
