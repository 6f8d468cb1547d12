/*
 * Runs the screen where a case is identified by an NFC tag, a scanned QR code, a typed request id
 * or a five-part electronic number, and then opens the main_visit activity with the case's archive
 * images. Every path first asks a task service for the case's nosazi code, whose first
 * dash-separated field sets dist, the district number. getFiles then loads the approval image
 * list; when the comision config equals "is", getBizCodeCom and getFilesCom also load a commission
 * image list before startTabActivity hands both lists on. onCreate starts register, which logs in
 * on a background thread and stores the .ASPXAUTH cookie in authCookie, and the task and archive
 * requests send that cookie. Any configured service address containing '#' is a list of
 * per-district entries, resolved through getDistrictAddress with the dist value current at the
 * time of the call.
 */
package com.garmeria.approval;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareUltralight;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.garmeria.common.AppUtil;
import com.garmeria.common.CryptoUtil;
import com.garmeria.common.HttpUtil;
import com.garmeria.common.NetUtil;
import com.garmeria.views.NosaziCodeView;

import dmax.dialog.SpotsDialog;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Main extends Activity {

    public static String CONFIG_URBAN_SERVICE = "config.urban.service";

    /**
     * USERNAME and PASSWORD are the config keys onCreate reads the login credentials from; the two
     * DOMAIN_NAME values fill the domain segment of the getimages URLs for the approval and
     * commission archives.
     */
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";
    public static final String DOMAIN_NAME = "ApprovalCertificate";
    public static final String DOMAIN_NAME_COM = "Commission";

    /**
     * The static login fields are written only in register's onPostExecute, and only when
     * username, userId, cookie and sessionId are all present.
     */
    public static UUID myUserId;

    public static UUID mysessionId;

    public static String myUsername;

    public static Cookie myCookie;
    /**
     * Copied into nosazicode by the nosazi view's search callback set up in onCreate.
     */
    static String NidNosaziCodeSara;
    /**
     * Request codes that let onRequestPermissionsResult tell the location answer apart, so that
     * the storage request follows it.
     */
    private static final int MY_PERMISSIONS_ACCESS_FINE_LOCATION = 1;
    private static final int MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE = 2;
    public static final String SETTING_AUTHENTICATION_SERVICE = "setting.authentication.service";
    /**
     * Config value read in onCreate; only the exact text "is" makes getFiles go on to the
     * commission lookup instead of opening the tab activity directly.
     */
    public String comision;
    /**
     * bizCodeAr holds the approval process id used for the archive, and bizCodeCo the commission
     * bizcode, which is set to the literal text "null" when the lookup fails; resultAr and
     * resultCo hold the raw image-list JSON returned by the two archives.
     */
    String bizCodeAr = null;
    String bizCodeCo = null;
    String resultAr = null;
    String resultCo = null;
    NosaziCodeView nosaziCodeView;
    Button sendElectronicNumber;
    EditText editElectronicNumber1, editElectronicNumber2, editElectronicNumber3, editElectronicNumber4, editElectronicNumber5;
    private String electronicNumber;
    /**
     * Set to true once an approval image list has been received in getFiles.
     */
    boolean listFileAr = false;
    /**
     * District parsed from the first field of the nosazi code. It picks the entry in every
     * per-district service list, and a value of 0 stops getFiles from being called.
     */
    private int dist = 0;
    /**
     * Written on the login background thread by getCookie and sent with every task and archive
     * request; it stays null until a login answers "true", so requests made before then carry no
     * cookie.
     */
    private Cookie authCookie;
    /**
     * Holds whatever getCookie returned. On a failed login getCookie returns this field's previous
     * value.
     */
    private Cookie cookie;

    String nosazicode;

    /**
     * While the activity is in the foreground, discovered tags are routed to it through
     * mNfcPendingIntent and arrive in onNewIntent.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Handle tags from NFC if discovered
        if (mNfcAdapter != null && mNfcAdapter.isEnabled()) {
            mNfcAdapter.enableForegroundDispatch(this, mNfcPendingIntent, null, null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Android requires foreground dispatch to be turned off before the activity finishes
        // pausing, which is why this mirrors the call in onResume.
        if (mNfcAdapter != null && mNfcAdapter.isEnabled()) {
            mNfcAdapter.disableForegroundDispatch(this);
        }

    }

    /**
     * The pending intent targets Main with FLAG_ACTIVITY_SINGLE_TOP, so a scanned tag reaches this
     * running instance here instead of starting a new one.
     */
    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);

        // Replace the temporary intent with the one passed to us from the
        // system
        setIntent(intent);

        // Handle a discovered tag
        if (intent.getAction().equals(NfcAdapter.ACTION_TAG_DISCOVERED)) {
            // Connecting to and reading the tag are blocking I/O, so they run off the UI thread;
            // the lookup starts in onPostExecute, back on the UI thread.
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    // Reorders the tag bytes into GUID text order
                    int[] values = new int[]{3, 2, 1, 0, 5, 4, 7, 6, 8, 9, 10, 11, 12, 13, 14, 15};
                    String result = null;
                    try {
                        Tag tagFromIntent = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                        // MifareUltralight.get returns null for other tag technologies. That null,
                        // like any read failure, ends in the catch below and leaves result null.
                        MifareUltralight mifare = MifareUltralight.get(tagFromIntent);
                        mifare.connect();
                        // Only Ultralight C tags produce a code; every other type returns null,
                        // and onPostExecute then starts no lookup.
                        if (mifare.getType() == MifareUltralight.TYPE_ULTRALIGHT_C) {
                            // readPages returns four 4-byte pages starting at page 4, which gives
                            // the 16 bytes indexed through values.
                            byte[] data = mifare.readPages(4);
                            StringBuilder code = new StringBuilder();
                            for (int i = 0; i < 16; i++) {
                                code.append(String.format(Locale.US, "%02X", data[values[i]]));
                                int length = code.length();
                                // A dash is added when the text reaches these lengths: 4 bytes
                                // give 8 characters plus a dash, then two more bytes reach 13,
                                // then 18, then 23. The 16 bytes end as 36 characters grouped
                                // 8-4-4-4-12, the length validateBizCode accepts.
                                if ((length == 8) || (length == 13) || (length == 18) || (length == 23)) {
                                    code.append("-");
                                }
                            }
                            result = code.toString();
                        }
                        mifare.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(String result) {

                    Toast.makeText(Main.this, result, Toast.LENGTH_SHORT).show();

                    if (!TextUtils.isEmpty(result)) {

                        // The tag code becomes the approval process id before the lookup, because
                        // startTabActivity reads bizCodeAr and not the value passed to getFiles.
                        bizCodeAr = result;

                        getNosaziCodeByNidProc nd = new getNosaziCodeByNidProc(result);
                        nd.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }.execute();
        }
    }

    private NfcAdapter mNfcAdapter;
    private PendingIntent mNfcPendingIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read before any lookup can run, because getFiles checks comision when its image list
        // arrives.
        this.comision = AppUtil.getConfig(this, "comision");

        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);

        // On devices without NFC the pending intent stays null; onResume and onPause check the
        // adapter first, so they never use it then.
        if (mNfcAdapter != null) {
            mNfcPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this,
                    Main.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        }

        setContentView(R.layout.activity_main);

        String password = AppUtil.getConfig(this, PASSWORD);

        String username = AppUtil.getConfig(this, USERNAME);


        // Login runs in the background and the screen stays usable meanwhile; lookups made before
        // it finishes send a null authCookie.
        register(username, password);


        // Only location is asked for here. Storage is asked for in onRequestPermissionsResult, so
        // the two prompts appear one after the other.
        requestLocationPermission();

        nosaziCodeView = findViewById(R.id.nosaziCodeView);
        nosaziCodeView.setTextBackgrounds(R.drawable.edittextcustom);
        nosaziCodeView.setNosaziListener(new NosaziCodeView.NosaziListener() {
            @Override
            public void OnSearch(String code) {
                // The code passed to the callback is not used; the static NidNosaziCodeSara is
                // copied instead.
                nosazicode = Main.NidNosaziCodeSara;
            }
        });

        findViewById(R.id.image_button_qr).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The nosazi code is read before scanning so that dist is already set when
                // onActivityResult starts a lookup.
                nosazicode = nosaziCodeView.getNosaziCode();

                //getdistric any id
                String[] splited = nosazicode.split("-");
                // Only a code with exactly seven dash-separated parts updates dist, for example
                // "12-..." with seven parts gives 12; any other shape keeps the previous dist.
                if(splited.length == 7)
                    dist = Integer.parseInt(splited[0]);

                new IntentIntegrator(Main.this).initiateScan();
            }
        });

        findViewById(R.id.button_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText editText = findViewById(R.id.edit_text_request_id);
               // The typed text is sent to the Responder endpoint as a work item id, not as a
               // process id.
               String id = editText.getText().toString();

               getNosaziCode ng = new getNosaziCode(id);
                ng.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        findViewById(R.id.button_send_elec_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText editText1 = findViewById(R.id.edit_elec_mumber1);
                String id1 = editText1.getText().toString();

                EditText editText2 = findViewById(R.id.edit_elec_mumber2);
                String id2 = editText2.getText().toString();

                EditText editText3 = findViewById(R.id.edit_elec_mumber3);
                String id3 = editText3.getText().toString();

                EditText editText4 = findViewById(R.id.edit_elec_mumber4);
                String id4 = editText4.getText().toString();

                EditText editText5 = findViewById(R.id.edit_elec_mumber5);
                String id5 = editText5.getText().toString();

                 // The five boxes are joined with dashes, so groups of 8, 4, 4, 4 and 12
                 // characters give a 36-character id that passes validateBizCode.
                 electronicNumber = id1 + "-" +id2 + "-" +id3 + "-" +id4 + "-" +id5;
                bizCodeAr = electronicNumber;

                getNosaziCodeByNidProc nd1 = new getNosaziCodeByNidProc(electronicNumber);
                nd1.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
            Intent intent) {

        if (requestCode == IntentIntegrator.REQUEST_CODE && resultCode == RESULT_OK
                && intent != null) {
            // Create an object that uses the response Intent from ZXing
            IntentResult result = IntentIntegrator.parseActivityResult(
                    requestCode, resultCode, intent);
            // Check if the response is valid
            if (result != null) {
                // Everything after the first "ID=" in the scanned text is used; content without
                // "ID=" shows a toast and stops.
                String bizCode = result.getContents();

                String[] splited = TextUtils.isEmpty(bizCode) ? new String[0] : bizCode.split("ID=");
                if (splited.length < 2) {
                    Toast.makeText(getApplicationContext(),"بیز کد شناخته نشد",Toast.LENGTH_LONG).show();
                    return;
                }
                bizCodeAr = splited[1];

                // A 36-character value is treated as a dashed process id: it fills the five
                // electronic-number boxes and is resolved with GetProcessInfo. Any other length is
                // treated as a work item id and sent to Responder.
                if(bizCodeAr.length() == 36) {
                    String[] electronicNumbers = bizCodeAr.split("-");
                    EditText editText1 = findViewById(R.id.edit_elec_mumber1);
                    editText1.setText(electronicNumbers[0]);

                    EditText editText2 = findViewById(R.id.edit_elec_mumber2);
                    editText2.setText(electronicNumbers[1]);

                    EditText editText3 = findViewById(R.id.edit_elec_mumber3);
                    editText3.setText(electronicNumbers[2]);

                    EditText editText4 = findViewById(R.id.edit_elec_mumber4);
                    editText4.setText(electronicNumbers[3]);

                    EditText editText5 = findViewById(R.id.edit_elec_mumber5);
                    editText5.setText(electronicNumbers[4]);

                    getNosaziCodeByNidProc nd2 = new getNosaziCodeByNidProc(bizCodeAr);
                    nd2.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }else{
                    getNosaziCode ng = new getNosaziCode(bizCodeAr);
                    ng.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }

                if (bizCodeAr == null) {
                    Toast.makeText(getApplicationContext(),"بیز کد شناخته نشد",Toast.LENGTH_LONG).show();
                    return;
                }

            }
        }
    }

    public void requestLocationPermission()
    {
        // The request is made without checking whether location is already granted; Android still
        // calls onRequestPermissionsResult, so the storage request follows either way.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                MY_PERMISSIONS_ACCESS_FINE_LOCATION);

    }
    public void requestStoragePermission()
    {
        // Storage is requested only when it is not already granted, so an already-granted storage
        // permission produces no prompt.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE);

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        // Ask for storage once the location request has been answered
        if (requestCode == MY_PERMISSIONS_ACCESS_FINE_LOCATION) {
            requestStoragePermission();
        }
    }

    /**
     * Resolves a work item id into a nosazi code and a process id by posting to the task service's
     * Responder endpoint, then starts getFiles with that process id.
     */
    private class getNosaziCode extends AsyncTask<String, String, String> {

        String result;
        String nidWorkItem;

        public getNosaziCode(String nidWorkItem) {
            this.nidWorkItem = nidWorkItem;
        }

        @Override
        protected String doInBackground(String... params) {
            try {

                String urbanService = AppUtil.getConfig(Main.this, "setting.task.service");
                // A '#' marks a per-district list; it is resolved with whatever dist holds when
                // the task runs, which may still be 0 or the district of an earlier lookup.
                if (urbanService.contains("#")) {
                    urbanService = getDistrictAddress(urbanService, dist);
                }
                JSONObject jo = new JSONObject();
                // Only the work item id is filled in; the bizcode and requester fields are sent
                // empty.
                jo.put("PnidWorkItem", this.nidWorkItem);
                jo.put("PBizcode", "");
                jo.put("PRequester", "");

                String path = urbanService + "/json/Responder";
                Log.d("/json/Responder", path);

                // Any exception here leaves result null, and onPostExecute then shows the
                // task-service error toast.
                this.result = HttpUtil.post(path, jo.toString(), authCookie);

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return this.result;
        }

        @Override
        protected void onPostExecute(String result1) {

            if (result1 != null) {
                try {

                    JSONArray rows = new JSONArray(result1);

                    // Only the first row is used; an empty array throws a JSONException, which is
                    // printed and leads to no navigation.
                    JSONObject row = rows.getJSONObject(0);

                    nosazicode = row.getString("BizCode");
                    //getdistric any id
                    String[] splited = nosazicode.split("-");
                    bizCodeAr = row.getString("NidProc");
                    // The district is the first dash field of BizCode, for example "5-..." gives
                    // 5.
                    dist = Integer.parseInt(splited[0]);

                    // A district of 0 shows a toast asking for the nosazi code instead of loading
                    // files.
                    if (dist != 0){

                        getFiles(bizCodeAr);
                    }
                    else
                        Toast.makeText(getApplicationContext(), "طفا کد نوسازی را وارد کنید", Toast.LENGTH_SHORT).show();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(getApplicationContext(), "سرویس تسک با مشکل مواجه شده است طفا کد نوسازی را وارد کنید", Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Same flow as getNosaziCode, but it starts from a process id: the task service's
     * GetProcessInfo returns a WorkflowInstance whose BizCode gives the nosazi code and the
     * district.
     */
    private class getNosaziCodeByNidProc extends AsyncTask<String, String, String> {

        String result;
        String nidProc;

        public getNosaziCodeByNidProc(String nidProc) {
            this.nidProc = nidProc;
        }

        @Override
        protected String doInBackground(String... params) {

        try {
            String urbanService = AppUtil.getConfig(Main.this, "setting.task.service");
            if (urbanService.contains("#")) {
                urbanService = getDistrictAddress(urbanService, dist);
            }

            JSONObject jo = new JSONObject();
            jo.put("PNidProc", this.nidProc);

            String path = urbanService + "/json/GetProcessInfo";
            Log.d("/json/GetProcessInfo", path);

            this.result = HttpUtil.post(path, jo.toString(), authCookie);

        }catch (Exception ex){
            ex.printStackTrace();
        }

            return this.result;
        }

        @Override
        protected void onPostExecute(String result1) {

            if (result1 != null) {
                try {
                    JSONObject processFileJdata =
                            new JSONObject(result1);

                    JSONObject workflow =
                            processFileJdata.getJSONObject("WorkflowInstance");
                    nosazicode = workflow.getString("BizCode");

                    //getdistric any id
                    String[] splited = nosazicode.split("-");
                    dist = Integer.parseInt(splited[0]);

                    if (dist != 0)
                        getFiles(this.nidProc);
                    else
                        Toast.makeText(getApplicationContext(), "لطفا کد نوسازی را وارد کنید", Toast.LENGTH_SHORT).show();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(getApplicationContext(), "سرویس تسک با مشکل مواجه شده است طفا کد نوسازی را وارد کنید", Toast.LENGTH_SHORT).show();
            }

        }
    }

    private boolean validateBizCode(String str_code)
    {
         // Only the length is checked, so any 36-character text passes, for example the 8-4-4-4-12
         // dashed form built from a tag.
         if(str_code.length()==36)
        {
            return true;
        }
        return false;
    }

    /**
     * Looks up the commission bizcode for a request id. getFiles calls it with the text of the
     * request-id box, and it always leads either to getFilesCom or to the tab activity, except
     * when the input is empty.
     */
    private void getBizCodeCom(final String str_code)
    {

        // Null or empty input shows a toast and returns, so in that case the tab activity is not
        // opened.
        if (str_code == null || str_code.length() == 0) {
            Toast.makeText(this, getResources().getString(R.string.message_error_code), Toast.LENGTH_SHORT).show();
            return;
        }

        AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {

            ProgressDialog progress;
            int district;
            String url;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progress = new ProgressDialog(Main.this);
                progress.setCancelable(false);
                progress.setMessage(getResources().getString(R.string.message_loading_code));
                progress.show();

                //getdistric any id
                district = dist;
            }

            @Override
            protected String doInBackground(String... params) {

                String bizCode = null;

                String urbanService = AppUtil.getConfig(Main.this, "config.bizcodcom.service");

                if (urbanService.contains("#")) {
                    urbanService = getDistrictAddress(urbanService, district);
                }

                boolean havInternet = NetUtil
                        .isDeviceOnline(getApplicationContext());

                // When the device is offline, the toast is posted to the UI thread because this
                // runs on a background thread; returning null sends onPostExecute to the failure
                // branch.
                if (havInternet) {
                    // With service S, request id 77 and district 3 this yields
                    // "S/GetBizCode?UrbanNidKartabl=77&District=3".
                    url = String.format(Locale.US,
                            "%s/GetBizCode?UrbanNidKartabl=%s&District=%s",
                            urbanService, params[0], district);

                    String result = HttpUtil.getData(url);

                    if (result != null) {
                        try {
                            JSONObject jObject = new JSONObject(result);
                            // A missing field or a body that is not JSON leaves bizCode null,
                            // which is treated the same as a failed request.
                            bizCode = jObject.getString("GetBizCodeByNidWorkItemResult");

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "خطا در اتصال به شبکه", Toast.LENGTH_SHORT).show();
                        }
                    });
                    return null;
                }

                return bizCode;
            }

            @Override
            protected void onPostExecute(String result) {

                // The dialog is not cancelable, so it stays up until this runs, whatever the
                // result.
                progress.dismiss();

                if (result != null) {

                    bizCodeCo = result;
                    // On success, the tab activity is opened by getFilesCom once the commission
                    // image list has loaded.
                    getFilesCom(bizCodeCo);

                } else
                  {

                          // On failure the tab activity still opens, with the literal text "null"
                          // as commission code and without a commission list.
                          bizCodeCo = "null";
                          Toast.makeText(getApplicationContext(), "کد درخواست کومیسیون معتبر نیست",
                                  Toast.LENGTH_SHORT).show();
                          startTabActivity(bizCodeAr, resultAr, bizCodeCo, resultCo);
                      }

            }
        };
        task.execute(str_code);

    }

    /**
     * Loads the approval image list for a 36-character process id, then either runs the commission
     * lookup or opens the tab activity directly.
     */
    private void getFiles(final String str_code) {

        if (str_code == null) {
            Toast.makeText(getApplicationContext(), "بیز کد شناخته نشد", Toast.LENGTH_LONG).show();
            return;
        }

        if(validateBizCode(str_code) == false)
        {
            Toast.makeText(this, getResources().getString(R.string.message_error_code), Toast.LENGTH_SHORT).show();
            return;
        }

        AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {

            ProgressDialog progress;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progress = new ProgressDialog(Main.this);
                progress.setCancelable(false);
                progress.setMessage(getResources().getString(R.string.message_loading_files));
                progress.show();

            }

            @Override
            protected String doInBackground(String... params) {

                String urbanService = AppUtil.getConfig(getBaseContext(), "config.archive.service");
                if (urbanService.contains("#")) {
                    urbanService = getDistrictAddress(urbanService, dist);
                }

                // With service S and process id P this builds
                // "S/json/getimages/P/ApprovalCertificate/0/0".
                String serverUrl = String.format(Locale.US,
                        "%s/json/getimages/%s/%s/0/0",
                        urbanService, params[0], DOMAIN_NAME);


                String result = HttpUtil.getData(serverUrl, 20, authCookie);

                return result;
            }

            @Override
            protected void onPostExecute(String result) {

                progress.dismiss();

                // A null or empty body shows an error toast and the flow stops there, without
                // navigating.
                if(result !=null && result.length() !=0
                        ){

                    try {
                        resultAr = result;
                        listFileAr = true;

                        // The comision config decides whether the commission list is fetched
                        // before the tab activity opens.
                        if(comision.equals("is")) {
                            getBizCodeCom(( (EditText) findViewById(R.id.edit_text_request_id) ).getText().toString());
                        }else{
                            startTabActivity(bizCodeAr, resultAr, bizCodeCo, resultCo);
                        }



                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }else {
                    Toast.makeText(Main.this, getResources().getString(R.string.message_error_loading_files), Toast.LENGTH_SHORT).show();
                }
            }
        };
        task.execute(str_code);

    }

    /**
     * Loads the commission image list for the bizcode found by getBizCodeCom and then opens the
     * tab activity with both lists.
     */
    private void getFilesCom(final String str_code) {

        if (str_code == null) {
            Toast.makeText(getApplicationContext(), "بیز کد  کمیسیون شناخته نشد", Toast.LENGTH_LONG).show();
            return;
        }

        if(validateBizCode(str_code) == false)
        {
            Toast.makeText(this, getResources().getString(R.string.message_error_code), Toast.LENGTH_SHORT).show();
            return;
        }

        AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {

            ProgressDialog progress;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progress = new ProgressDialog(Main.this);
                progress.setCancelable(false);
                progress.setMessage(getResources().getString(R.string.message_loading_files));
                progress.show();


            }

            @Override
            protected String doInBackground(String... params) {

                String urbanService = AppUtil.getConfig(getBaseContext(), "config.archiveCom.service");
                if (urbanService.contains("#")) {
                    urbanService = getDistrictAddress(urbanService, dist);
                }

                // Same URL shape as getFiles, but built on the archiveCom service with the
                // Commission domain.
                String serverUrl = String.format(Locale.US,
                        "%s/json/getimages/%s/%s/0/0",
                        urbanService, params[0], DOMAIN_NAME_COM);



                String result = HttpUtil.getData(serverUrl, 20, authCookie);

                return result;
            }

            @Override
            protected void onPostExecute(String result) {

                progress.dismiss();

                if(result !=null && result.length() !=0
                        ){

                    try {
                        resultCo = result;
                         // The tab activity opens only after a commission list was received; an
                         // empty reply shows the error toast and nothing opens.
                         startTabActivity(bizCodeAr, resultAr, bizCodeCo, resultCo);


                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }else {
                    Toast.makeText(Main.this, getResources().getString(R.string.message_error_loading_files), Toast.LENGTH_SHORT).show();
                }
            }
        };
        task.execute(str_code);

    }

    /**
     * Both helpers ignore their arguments and open the tab activity from the current fields.
     */
    private void setTabActivityCom(String str_code, String result) {

        startTabActivity(bizCodeAr, resultAr, bizCodeCo, resultCo);
    }

    private void setTabActivityAr(String str_code, String result) {

        startTabActivity(bizCodeAr, resultAr, bizCodeCo, resultCo);

    }

    /**
     * Builds the main_visit intent from the shared fields. The provider address is resolved once
     * and sent under both provider keys, and dist is sent as text.
     */
    private void startTabActivity(String nidProc, String strJson, String code, String strJsonCom){

        String strUrbanService = AppUtil.getConfig(getBaseContext(), "config.archive.provider");
        if (strUrbanService.contains("#")) {
            strUrbanService = getDistrictAddress(strUrbanService, dist);
        }


        Intent intent = new Intent(Main.this, main_visit.class);

        intent.putExtra("resultCom", strJsonCom);
        intent.putExtra("bizCodeCom", code);
        intent.putExtra("providerCom", strUrbanService);


        intent.putExtra("result", strJson);
        intent.putExtra("bizCode", nidProc);
        intent.putExtra("district", String.valueOf(dist));
        intent.putExtra("provider", strUrbanService);

        startActivity(intent);
    }



    /**
     * Logs in on the thread pool with the configured credentials; its only lasting effects are
     * authCookie, cookie and, when all values are present, the static login fields.
     */
    private void register(String username, String password) {

        AsyncTask<String, Void, Void> task =
                new AsyncTask<String, Void, Void>() {

            String username;
            String password;
            AlertDialog pd;
            UUID userId;
            UUID sessionId;


            Cookie getCookie(String username, String password) {

             // When either credential is empty no request is made and null is returned.
             if ( !TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {

                try {

                    JSONObject jo = new JSONObject();

                    // A new random UUID is made for each login; it is the third argument to both
                    // encrypt calls and also the first part of customCredential, written as
                    // "uid,Mobile" followed by the hardware token.
                    UUID uid = UUID.randomUUID();

                    String cred = uid.toString()+","+"Mobile" +getHardwareToken(Main.this);

                    jo.put("username", CryptoUtil.encrypt(username, "YOUR_ENCRYPTION_KEY", uid.toString()));
                    jo.put("password", CryptoUtil.encrypt(password, password, uid.toString()));
                    jo.put("customCredential", cred);
                    jo.put("isPersistent", false);
                    
                    String urbanService = AppUtil.getConfig(Main.this, SETTING_AUTHENTICATION_SERVICE);
                    if(urbanService.contains("#")) {
                        urbanService = getDistrictAddress(urbanService, dist);
                    }


                    HttpPost request = new HttpPost(urbanService + "/json/Login");
                    request.setHeader("Content-Type", "application/json; charset=utf-8");

                    StringEntity params = new StringEntity(jo.toString(), "utf-8");
                    request.setEntity(params);


                    DefaultHttpClient httpClient = new DefaultHttpClient();
                    HttpResponse response = httpClient.execute(request);
                    String responseString = EntityUtils.toString(response.getEntity());
                    // The body is compared case-insensitively with "true"; any other reply counts
                    // as a failed login.
                    boolean ret = responseString.toLowerCase(Locale.US).equals("true");

                    if (ret) {
                        List<Cookie> cookies = httpClient.getCookieStore().getCookies();
                        // If several cookies contain ".ASPXAUTH" in their names, the last one in
                        // the cookie store becomes authCookie.
                        for (Cookie cookie2 : cookies) {
                            if (cookie2.getName().contains(".ASPXAUTH")) {

                                authCookie = cookie2;
                            }
                        }
                        return authCookie;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // After a rejected login or an exception, the current value of the cookie field is
                // returned, which is null on the first login.
                return cookie;
             }
                return null;
            }

                    // Posts the toast to the UI thread because doInBackground calls it from a
                    // worker thread.
                    void toastError(final String message) {
                        Main.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(Main.this, message, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    protected void onPreExecute() {
                        pd = new SpotsDialog(Main.this, "به سامانه تصدیق گواهی خوش آمدید");
                        pd.show();
                    }

                    @Override
                    protected Void doInBackground(String... args) {

                        username = args[0];
                        password = args[1];
                        cookie = getCookie(username, password);

                        // Success is judged by authCookie, which only a login answered "true"
                        // sets, not by the value returned into cookie.
                        if (authCookie == null) {
                            toastError("     ");
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        pd.dismiss();
                        if(!TextUtils.isEmpty(username) && userId != null && cookie != null && sessionId != null){
                            myCookie = cookie;
                            mysessionId = sessionId;
                            myUsername = username;
                            myUserId = userId;
                            pd.dismiss();
                        }
                    }
                };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, username, password);
    }

    @SuppressLint("MissingPermission")
    private String getHardwareToken(Context context){
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        return "HARDWARE_TOKEN_PLACEHOLDER";
    }




    /**
     * The config value is split on spaces into entries of the form "name#district#address".
     * Entries are counted from 1, scanning stops at the first empty entry, and the address is
     * taken from an entry whose position and district field both equal dis. For example "a#1#S1
     * b#2#S2" with dis 2 returns S2, while dis 0 or no match returns null.
     */
    public String getDistrictAddress(String data, int dis) {
        String[] parts = data.split(" ");

        int i = 0;
        String address = null;

        while (i < parts.length && !TextUtils.isEmpty(parts[i])) {

            String[] district = parts[i].split("#");
            i++;

            if (i == dis && Integer.valueOf(district[1]) == dis) {
                address = district[2];
                break;
            }
        }

        return address;
    }
}
