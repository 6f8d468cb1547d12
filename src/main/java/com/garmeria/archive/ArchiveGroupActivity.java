/*
 * Shows the document groups of one archive record as a grid of folder titles. onCreate reads
 * service URLs, identifiers, a cookie and a print flag from the intent extras. When the device is
 * online it starts a chain of two background requests: the first turns the business code into an
 * archive code, and its onPostExecute starts the second, which fetches the file list as a JSON
 * array. That list becomes a title grid, and tapping a title opens ArchiveActivity with the
 * matching file names. The task field holds the request started last so onDestroy can cancel it,
 * and both tasks share the one progressDialog field.
 */
package com.garmeria.archive;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.garmeria.common.HttpUtil;
import com.garmeria.common.NetUtil;

import java.util.ArrayList;
import java.util.HashSet;

import org.apache.http.cookie.Cookie;
import org.json.JSONArray;
import org.json.JSONObject;

public class ArchiveGroupActivity extends Activity {

    protected GridView grid;

    /**
     * Keys of the incoming intent extras; they differ from ArchiveActivity's keys, so the click
     * handler re-keys each value when it forwards it.
     */
    public static final String ARG_ARCHIVE_SERVICE = "archive_service";
    public static final String ARG_ARCHIVE_BIZ_CODE_SERVICE = "get_archive_bizcode";
    public static final String ARG_IMAGE_PROVIDER = "image_provider";
    public static final String ARG_DOMAIN_NAME = "domain";
    public static final String ARG_PROFILE_ID = "arg.profile.id";
    public static final String ARG_BIZ_CODE = "BizCode";
    public static final String ARG_COOKIE = "Cookie";
    public static final String ARG_PRINT_CONFIG = "print";

    /**
     * Stays "0" unless a non-empty print extra replaces it, and is forwarded as is to
     * ArchiveActivity.
     */
    private String print = "0";

    /**
     * Stays null when the cookie extra is empty, and that null is what both HttpUtil.getData calls
     * receive.
     */
    private Cookie cookie;
    /**
     * Base URL to which the archive code, domain, profile id and SIM serial are appended as path
     * segments.
     */
    private String archiveService;
    /**
     * Base URL onto which the business code is appended directly, followed by more &-joined query
     * parameters, so it must end where that code value belongs.
     */
    private String getArchiveBizcode;
    private String imageProvider;
    private String domain;
    private String profileId;
    private String code;
    /** The running request, cancelled when the screen is destroyed. */
    private AsyncTask<Void, Void, String> task;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_archive_group);
        grid = findViewById(R.id.grid1);
        Bundle extras = getIntent().getExtras();
        if(extras != null){
            archiveService = extras.getString(ARG_ARCHIVE_SERVICE);
            getArchiveBizcode = extras.getString(ARG_ARCHIVE_BIZ_CODE_SERVICE);
            imageProvider = extras.getString(ARG_IMAGE_PROVIDER);
            domain = extras.getString(ARG_DOMAIN_NAME);
            profileId = extras.getString(ARG_PROFILE_ID);
            code = extras.getString(ARG_BIZ_CODE);

            if (!TextUtils.isEmpty(extras.getString(ARG_COOKIE))){
                cookie = HttpUtil.deserializeCookie(extras.getString(ARG_COOKIE));
            }

            if (!TextUtils.isEmpty(extras.getString(ARG_PRINT_CONFIG))){
                print = extras.getString(ARG_PRINT_CONFIG);
            }
            // When offline no request starts, so the grid stays empty and no message is shown.
            if(NetUtil.isDeviceOnline(ArchiveGroupActivity.this)){
                task = new GetArchiveBizCodeTask(code).execute();
            }
        }else{
            // Without extras none of the fields are set, so the screen closes at once.
            Toast.makeText(this, "Params Error", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling means AsyncTask calls onCancelled instead of onPostExecute, so no follow-up
        // request, Toast or finish happens after destroy.
        if (task != null) {
            task.cancel(true);
        }
        // Dismissing here keeps a showing dialog from outliving the activity's window.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @SuppressLint("StaticFieldLeak")
    private class GetArchiveBizCodeTask extends AsyncTask<Void, Void, String> {

        String bizCode;

        GetArchiveBizCodeTask(String bizCode) {
            this.bizCode = bizCode;
        }

        @Override
        protected void onPreExecute() {
            // show is called with cancelable true, but the next line turns that off, so Back
            // cannot dismiss the dialog while the request runs.
            progressDialog = ProgressDialog.show(ArchiveGroupActivity.this, domain + " " + bizCode, "دریافت کد آرشیو", true, true);
            progressDialog.setCancelable(false);
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                // For this domain the business code is used as the archive code directly
                if (domain.equals("BuildingPolice")){
                    // Returns before any network call, so for this domain no device id or cookie
                    // is sent in this step.
                    return bizCode;
                }
                // getSimSerialNumber returns null without the phone-state permission, and string
                // concatenation then puts the text null into the DeviceId parameter.
                String data = HttpUtil.getData(getArchiveBizcode + bizCode + "&pCI_ArchiveGroup=1" + "&DeviceId=" + getSimSerialNumber()+"&ProfileId="+profileId, 20, cookie);
                JSONObject jsonResponse = new JSONObject(data);
                return jsonResponse.getJSONObject("GetArchiveBizCodeResult").getString("ArchiveBizCode");
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // A null or empty code closes the screen; otherwise the second request starts and
            // replaces task, so onDestroy cancels whichever one is running.
            progressDialog.dismiss();
            if (!TextUtils.isEmpty(result)) {
                task = new GetFilesTask(result).execute();
            } else {
                Toast.makeText(ArchiveGroupActivity.this, "خطای دریافت کد آرشیو", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    @SuppressLint("HardwareIds")
    public String getSimSerialNumber() {
        // Returns null when the permission is not granted or no telephony service is found.
        if (ActivityCompat.checkSelfPermission(ArchiveGroupActivity.this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED){
            TelephonyManager telephonyManager = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            return (telephonyManager != null) ? telephonyManager.getSimSerialNumber() : null;
        }else{
            return null;
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class GetFilesTask extends AsyncTask<Void, Void, String> {

        String archiveBizCode;

        GetFilesTask(String archiveBizCode){
            this.archiveBizCode = archiveBizCode;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(ArchiveGroupActivity.this, domain + " " + archiveBizCode, "در حال دریافت لیست اسناد", true, true);
            progressDialog.setCancelable(false);
        }

        @Override
        protected String doInBackground(Void... params) {
            // Example: with archiveService "S/", archive code A1, domain D, profile P and no
            // permission, the URL is S/A1/D/P/null.
            String url = archiveService + archiveBizCode + "/" + domain + "/" + profileId + "/" + getSimSerialNumber();
            Log.v("GetFilesTask", url);
            return HttpUtil.getData(url, 20, cookie);
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void onPostExecute(String result) {
            progressDialog.dismiss();
            try {
                if (!TextUtils.isEmpty(result)) {
                    // Three lists are built in one pass: fileNames keeps every NidFile in response
                    // order, details pairs each NidFile with its title, and titles collects the
                    // group labels.
                    final ArrayList fileNames = new ArrayList();
                    final ArrayList<ImageDetails> details = new ArrayList<>();
                    ArrayList titles = new ArrayList();
                    JSONArray files = new JSONArray(result);
                    for(int i=0; i < files.length(); i++){
                        String nidFile = files.getJSONObject(i).getString("NidFile");
                        String title = files.getJSONObject(i).getString("Title");
                        fileNames.add(nidFile);
                        titles.add(title);
                        ImageDetails imageDetail = new ImageDetails();
                        imageDetail.setNidFile(nidFile);
                        imageDetail.setTitle(title);
                        details.add(imageDetail);
                    }
                    // The catch-all title is added after the loop so it shows as one more group;
                    // if a file already carries that title, the set below merges the two.
                    titles.add("همه اسناد");
                    // Passing titles through a HashSet drops duplicates, so each group shows once,
                    // but the grid then follows the set's unspecified iteration order, not the
                    // response order.
                    final ArchiveGroupAdapter adapter = new ArchiveGroupAdapter(ArchiveGroupActivity.this, new ArrayList<>(new HashSet(titles)), details);
                    grid.setAdapter(adapter);
                    grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // The title is read back from the adapter, so the position maps to the
                            // deduplicated list that is shown.
                            String title = ((ArchiveGroupAdapter)parent.getAdapter()).getItem(position);
                            Intent i = new Intent(ArchiveGroupActivity.this, ArchiveActivity.class);
                            i.putExtra(ArchiveActivity.ARG_IMAGE_PROVIDER, imageProvider);
                            i.putExtra(ArchiveActivity.ARG_DOMAIN_NAME, domain);
                            i.putExtra(ArchiveActivity.ARG_BIZ_CODE, code);
                            i.putExtra(ArchiveActivity.PRINT_CONFIG, print);
                            ArrayList newFileNames = null;
                            // The catch-all passes the full list. Any other title, an empty one
                            // too, passes only the files with that exact title, in response order.
                            if (title.equals("همه اسناد")){
                                newFileNames = fileNames;
                            }else{
                                newFileNames = new ArrayList();
                                for (int j = 0; j < details.size(); j++){
                                    if (title.equals(details.get(j).getTitle())){
                                        newFileNames.add(details.get(j).getNidFile());
                                    }
                                }
                            }
                            i.putStringArrayListExtra(ArchiveActivity.ARG_IMAGE_NAMES, newFileNames);
                            startActivity(i);
                        }
                    });
                } else {
                    Toast.makeText(ArchiveGroupActivity.this, "خطای دریافت لیست اسناد", Toast.LENGTH_SHORT).show();
                    finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(ArchiveGroupActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }
}
