/*
 * Tabbed screen for one approval case, with a documents tab backed by ArchiveActivity and a map
 * tab backed by Map. onCreate reads the plain result, bizCode and provider extras and a second
 * "Com" set, falling back to the plain set when resultCom is absent. It adds the archive tab when
 * the plain result is non-empty and always adds the map tab with the district and business code.
 * When the comision setting equals "is", an options menu is shown, and choosing its archiveCom
 * item adds a second archive tab built from the Com set.
 */
package com.garmeria.approval;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TabHost;
import android.widget.Toast;

import com.garmeria.archive.ArchiveActivity;
import com.garmeria.common.AppUtil;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class main_visit extends TabActivity {
	protected TabHost tabHost;
	String resultCom;
	String bizCodeCom;
	String providerCom;
	String district;
	/**
	 * Starts false and is read by onCreate before anything else can change it, so the first tab is
	 * built from the plain result.
	 */
	boolean archiveCom = false;
	/**
	 * Cleared after the first menu selection of any item, so the Com archive tab is added at most
	 * once.
	 */
	boolean enableComMenu = true;
	public String comision;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		comision = AppUtil.getConfig(this, ApprovalApp.COMISION);
		resultCom=getIntent().getStringExtra("resultCom");
		bizCodeCom=getIntent().getStringExtra("bizCodeCom");
		providerCom=getIntent().getStringExtra("providerCom");

		String result = this.getIntent().getStringExtra("result");
		String bizCode = this.getIntent().getStringExtra("bizCode");
		String provider = this.getIntent().getStringExtra("provider");
		
		district=this.getIntent().getStringExtra("district");
		
		// Without Com extras the Com fields mirror the plain ones, so the menu item would add the
		// same archive content again.
		if (resultCom == null) {

			resultCom = result;
			bizCodeCom = bizCode;
			providerCom = provider;
		}

		tabHost = getTabHost();
		
		//First tab active
		if(archiveCom==true){
			if (!resultCom.equals("")) {
				setArchiveTab(bizCodeCom, resultCom, providerCom);
			}
		}
		else{
			if (!TextUtils.isEmpty(result))
			{
				setArchiveTab(bizCode, result, provider);
			}			
		}

		//2nd tab active
		setMapTab(district,bizCode);

	}

	protected void setArchiveTab(String bizCode, String result, String provider) 
	{
		TabHost.TabSpec spec = tabHost.newTabSpec("1");
		spec.setIndicator("اسناد");
		Intent intent = new Intent(this, ArchiveActivity.class);
	
			// If result is not valid JSON, the array stays empty, the no-files toast shows, and
			// the tab is still added with an empty list.
			JSONArray files = new JSONArray();
			try {
				files = new JSONArray(result);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			ArrayList<String> list = new ArrayList<String>();

			int length = files.length();
			if (length == 0) {
				Toast.makeText(this, getResources().getString(R.string.message_error_no_files), Toast.LENGTH_SHORT).show();
			}
			for (int i = 0; i < length; i++) {
				try {
					JSONObject file = files.getJSONObject(i);
					// Entries without NidFile are logged and skipped.
					list.add(file.getString("NidFile"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
	
		
		String gisaddress=AppUtil.getConfig(this,ApprovalApp.CONFIG_SRVSCJSON_SERVICE);
		if(gisaddress.contains("#")){
			// district must parse as an integer whenever the configured address holds several '#'
			// entries.
			gisaddress=getDistrictAddress(gisaddress, Integer.parseInt(district));
		}
		// The URL ends at "pNosaziCode=" with no code value.
		String url=String.format(Locale.US, "%s/GetArchiveBizCode?pNosaziCode=",gisaddress);
		
		intent.putStringArrayListExtra("arg_image_names", list);
		String propertyValue = AppUtil.getConfig(this, ApprovalApp.CONFIG_ARCHIVE_PROVIDER);
		intent.putExtra("arg_domain_name", "ApprovalCertificate");
		intent.putExtra("arg_biz_code",bizCode) ;
		intent.putExtra("arg_image_provider", propertyValue);
		intent.putExtra("arg_sc_json", url);
		spec.setContent(intent);
		tabHost.addTab(spec);
	}


	private void setMapTab(String district,String bizCode)
	{
		TabHost.TabSpec spec = tabHost.newTabSpec("2");
		spec.setIndicator("نقشه");
		// DISTRICT1 and bizCode are the extras Map.onCreate reads. DISTRICT1 must hold an integer
		// there.
		Intent intent = getMapIntent();
		intent.putExtra("bizCode",bizCode);
		intent.putExtra("DISTRICT1",district);
		spec.setContent(intent);
		tabHost.addTab(spec);
	}

	/**
	 * Overridable so a subclass can supply a different map activity.
	 */
	protected Intent getMapIntent() {
		return new Intent(this, Map.class);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// Only with the setting "is" does the menu get items. Otherwise it stays empty but is
		// still reported as shown.
		if (comision.equals("is")) {
			inflater.inflate(R.menu.menu_approval_com, menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The literal text "null" in resultCom is treated as having no Com result.
		if (item.getItemId() == R.id.archiveCom && comision.equals("is") && enableComMenu == true && !resultCom.equals("null")) {
			setArchiveTab(bizCodeCom, resultCom, providerCom);
		}
		enableComMenu = false;
		return super.onOptionsItemSelected(item);
	}
	/**
	 * Same lookup as Map.getDistrictAddress: entry number dis (from 1) of space-separated
	 * "x#n#address" entries. Returns null when no entry matches.
	 */
	public String getDistrictAddress(String data,int dis){
		String[]  parts= data.split(" ");
		int i=0;
		String address = null;			
		while (i<parts.length && TextUtils.isEmpty(parts[i])==false) {
			String[] district=parts[i].split("#");
			i=i+1;
			if(i==dis && Integer.valueOf(district[1])==dis){
				address = district[2];
				break;
			}
		}
		return address;
	}
}
