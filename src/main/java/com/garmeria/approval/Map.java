/*
 * Map tab that locates one property and marks it. onCreate reads the "lat,lng,layer" setting and
 * the district and bizCode extras, then starts getNoSaziCodeFromBizCod, whose result in turn
 * starts getLatAndLongFromNosaziCode. The business code is exchanged for a nosazi code, that code
 * for a polygon in WKT, and the centre of the polygon's bounding box becomes the map centre and
 * the marker position. Separately, onResume calls init, which waits for the first layout and then
 * lets setConfig pick a tile source and overlay. Both tasks and replaceMarker share the
 * nosaziCode, mojodm and district fields.
 */
package com.garmeria.approval;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.garmeria.common.AppUtil;
import com.garmeria.common.HttpUtil;
import com.garmeria.map.CustomTilesOverlay;
import com.garmeria.map.MapActivity;
import com.garmeria.map.MapConfig;
import com.garmeria.map.providers.SafaTileProvider;
import com.garmeria.map.providers.SafaTileProvider2;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.TilesOverlay;

/**
 * Map.java file.
 */
public class Map extends MapActivity 
{
  
  /**
   * Only read in setConfig, where its overlay is detached if present.
   */
  private MapConfig mMapConfig = null;
  
  /** user's new tiles overlay for mojodiat **/
  private TilesOverlay tilesOverlay = null;

  /**
   * lat, lng and mojodm are filled from the "lat,lng,layer" setting in onCreate and stay 0 when
   * that setting is empty. mojodm is the layer id sent to the tile providers and to
   * GetCodeMapInfo.
   */
  double lat;
  double lng;
  int mojodm;
  int zoom;
  int dist;
  Marker tmpMarker;
  /**
   * Last nosazi code returned by the first lookup. It is also used as the marker title.
   */
  String nosaziCode=null;
  /**
   * Lets init add rootView to the container only once, although onResume calls init on every
   * resume.
   */
  private boolean addRootView=true;
  /**
   * Config key that getNoSaziCodeFromBizCod reads for the service address.
   */
  public static String  CONFIG_URBAN_SERVICE="config.urban.service";
  /**
   * Parsed from the DISTRICT1 extra and used by getLatAndLongFromNosaziCode to choose a service
   * address.
   */
  private int district;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) 
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_map);
    String zoomin=AppUtil.getConfig(Map.this,ApprovalApp.SETTING_MAP_INIT_ZOOM);
    String latlong=AppUtil.getConfig(Map.this,ApprovalApp.LATLNG_MOJOD);
    if(!TextUtils.isEmpty(latlong))
    {
      // For example, "35.7,51.4,3" gives lat 35.7, lng 51.4 and layer 3. All three fields are
      // required.
      String[] latlng=latlong.split(",");
      lat= Double.parseDouble(latlng[0]);
      lng=Double.parseDouble(latlng[1]);
      mojodm=Integer.parseInt(latlng[2]);
      }
    String dist= this.getIntent().getStringExtra("DISTRICT1");
    String bizcode = this.getIntent().getStringExtra("bizCode");
    // DISTRICT1 is set by main_visit.setMapTab and picks the district entry when a service address
    // holds several.
    district = Integer.parseInt(dist);
    new getNoSaziCodeFromBizCod(district).execute(bizcode);
		
    mapView.invalidate();

    

  }
  
  @Override
  protected void onResume() 
  {
    super.onResume();
    
    init();
    
    
  } 
  /**
   * Keeps the first four dash-separated parts of a seven-part code and zeroes the rest, so
   * "1-2-3-4-5-6-7" becomes "1-2-3-4-0-0-0". Any other shape yields an empty string.
   */
  private String nosaziCode(String fullCode){
	  String code="";
	  try
	  {
		  if(fullCode.contains("-"))
		  {
			  String[] parts=fullCode.split("-");
			  if(parts.length==7)
				  code=parts[0]+"-"+parts[1]+"-"+parts[2]+"-"+parts[3]+"-0-0-0";
		  }
	  }
	  catch(Exception ex){
		  ex.printStackTrace();
	  }
	  return code;
  }
  
  
  public void init() 
  {


    if(this.addRootView==true){
		((FrameLayout) findViewById(R.id.container_content)).addView(rootView);
		}
		this.addRootView=false;

    //Delay set default parameter for show map center in lat&lng location in get query code
    this.mapView.getViewTreeObserver().addOnGlobalLayoutListener(
        new ViewTreeObserver.OnGlobalLayoutListener() 
        {

          @Override
          public void onGlobalLayout() 
          {
            // Removing the listener first makes setConfig run once per init, after the map view
            // has been laid out.
            mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            setConfig(lng,lat, 17);
          }
    });
	    
  } 
  
  
  /**
   * set map's default parameter
   */
  @SuppressWarnings("deprecation")
protected void setConfig(double lng, double lat, int zoom) {
    // Detaches any overlay held by mMapConfig before new tiles are added.
    if (mMapConfig != null && mMapConfig.tileOverlay != null
        && this.mapView.getOverlays().contains(mMapConfig.tileOverlay)) {
      this.mapView.getOverlays().remove(mMapConfig.tileOverlay);
      mMapConfig.tileOverlay = null;
    }
    
    //user's new declaration for tiles add
    String mapkey =AppUtil.getConfig(this,ApprovalApp.SETTING_MAP_INIT_KEY);
    // Three tile sources are tried in order. A configured map key gives SafaTileProvider2 with
    // that key and the tile2 root. Otherwise the tile engine URL gives SafaTileProvider2 with the
    // layer list. Otherwise SafaTileProvider uses the map address. The key must parse as an
    // integer.
    if(!TextUtils.isEmpty(mapkey)){
    		 	SafaTileProvider2 tileSource = new SafaTileProvider2(Map.this, Integer.parseInt(mapkey)) {
			 			
			  			@Override
			  			public String getBaseUrl() {
			  				return AppUtil.getConfig(Map.this,ApprovalApp.SETTING_ROOT_MAP_TILE2);
			  			}
			  		};
				MapTileProviderBasic tileProvider = new MapTileProviderBasic(Map.this);
				tileProvider.setTileSource(tileSource);
		        CustomTilesOverlay overlay = new CustomTilesOverlay(tileProvider,Map.this);
		        // 0 is a fully transparent colour, so tiles that are still loading do not cover
		        // what lies beneath.
		        overlay.setLoadingBackgroundColor(0);
		        if (tilesOverlay != null) {
		        	this.removeOverlay(tilesOverlay);
		        }
		        tilesOverlay = overlay;
		        mapView.getOverlays().add(overlay);
		        mapView.invalidate();
		        mapView.setMaxZoomLevel(22);
    }else{
    
   	// The providers take an array of layer ids. Here it holds the single configured layer.
   	int[] mojhodlist={mojodm};
	    if (tilesOverlay != null) {
	    	this.removeOverlay(tilesOverlay);
      }
	    
	    String tileEngineURL = AppUtil.getConfig(this,ApprovalApp.CONFIG_MAP_TILEENGINE);   
        if (!TextUtils.isEmpty(tileEngineURL)) {
        	SafaTileProvider2 tileSource=new SafaTileProvider2(Map.this,mojhodlist) {
        		@Override
            	public String getBaseUrl() {
            		return tileEngineURL;
            	}
        	};
            tilesOverlay = addSqlOverlay(tileSource);
        } else{
        	
		    SafaTileProvider tileSource = new SafaTileProvider(mojhodlist) {
					
					@Override
					public String getBaseUrl() {
						return AppUtil.getConfig(Map.this,ApprovalApp.CONFIG_MAP_ADDRESS);
					}
				};
				tilesOverlay = addSqlOverlay(tileSource);
                
        }

      

    }
  }
  
  /**
   * Add tiles overlay to base map.
   * 
   * @return the tiles overlay
   */
  public TilesOverlay addSqlOverlay(SafaTileProvider tileSource) {
    
    
    // Wraps the source in its own provider and overlay, appends it above the existing overlays,
    // and returns it so setConfig can remove it on its next call.
    MapTileProviderBasic mapProvider = new MapTileProviderBasic(Map.this);
    mapProvider.setTileSource(tileSource);
    CustomTilesOverlay newTileSqlOverlay = new CustomTilesOverlay(mapProvider,
        Map.this);
    
    newTileSqlOverlay.setLoadingBackgroundColor(0);
        
    mapView.getOverlays().add(newTileSqlOverlay);
    // postInvalidate only schedules a redraw, so it works from any thread.
    mapView.postInvalidate();
    return newTileSqlOverlay;
  }
  
  
  /**
   * Centres on the found point and keeps a single marker by removing the previous one first.
   */
  protected void replaceMarker(double lng,double lat){
	 
	    mapController.setCenter(new GeoPoint(lat,lng));
	    if (tmpMarker != null) {
	      this.removeMarker(tmpMarker);
	    }
	    tmpMarker = addMarker(lng,lat);
	    tmpMarker.setTitle(nosaziCode);
  }
  /**
   * Takes the first ring of a "POLYGON ((x y, x y, ...))" string and returns the centre of its
   * bounding box, not the area centroid. For "POLYGON ((51 35, 53 37, 51 37))" the box spans lng
   * 51–53 and lat 35–37, so the centre is lng 52, lat 36. x is treated as longitude and y as
   * latitude.
   */
  public HashMap<String, Double> getCenterPolygon(String wkt){
	  
	    String[] splitWKT= wkt.split("POLYGON \\(\\(");
	    String ss= splitWKT[1];
	    String[] splitMax2 =ss.split("\\)\\)");
	    String[] splitMax = splitMax2[0].split(",");
	    
	    HashMap<String, Double> maxminCord = getMaxMin(splitMax);
	    
	    double maxLat = maxminCord.get("maxLat");
	    double minLat = maxminCord.get("minLat");
	    double maxLng = maxminCord.get("maxLng");
	    double minLng = maxminCord.get("minLng");
	    
	    double  centerLng= (maxLng + minLng) / 2;
	    double centerLat = (maxLat + minLat) / 2;
	    
	    HashMap<String, Double> centerCoord = new HashMap<String, Double>();
	    centerCoord.put("centerLat",centerLat);
	    centerCoord.put("centerLng",centerLng);
	    
	    return centerCoord;
  }
  /**
   * Seeds all four bounds from the first point, then widens them point by point.
   */
  public HashMap<String, Double> getMaxMin(String[] splitMax){
	    String[] cordinat=null;
	    
	    // The first point has no leading space, so its x and y are at indices 0 and 1.
	    double maxLat = Double.parseDouble(splitMax[0].split(" ")[1]);
	    double minLat = Double.parseDouble(splitMax[0].split(" ")[1]);
	    double maxLng =  Double.parseDouble(splitMax[0].split(" ")[0]);
	    double minLng =  Double.parseDouble(splitMax[0].split(" ")[0]);
	    
	    int countX;
	    int countY;
	    for(int i=1;i<splitMax.length;i++){
	      // Later points keep the space that followed the comma. " 53 37" splits to ["", "53",
	      // "37"], which is why y and x are read from indices 2 and 1.
	      cordinat=splitMax[i].split(" ");		      
	      countY = Double.parseDouble(cordinat[2])>maxLat?1:0;
	      countY += Double.parseDouble(cordinat[2])<minLat?1:0;
	      countX = Double.parseDouble(cordinat[1])>maxLng?1:0;
	      countX += Double.parseDouble(cordinat[1])<minLng?1:0;
	      
	      // A count of exactly 1 means the value lies outside the current range on one side, and
	      // the inner test decides which bound moves. Tracing " 53 37" after "51 35": 37 > 35 sets
	      // maxLat to 37, and 53 > 51 sets maxLng to 53.
	      if(countY==1){
	    	  if(Double.parseDouble(cordinat[2])>maxLat){
	    		  maxLat=Double.parseDouble(cordinat[2]);
	    	  }else{
	    		  minLat=Double.parseDouble(cordinat[2]);
	    	  }
	      }

	      if(countX==1){
	    	  if(Double.parseDouble(cordinat[1])>maxLng){
	    		  maxLng=Double.parseDouble(cordinat[1]);
	    	  }else{
	    		  minLng=Double.parseDouble(cordinat[1]);
	    	  }
	      }	      
	    }
	    
	    HashMap<String, Double> maxminCord = new HashMap<String, Double>();
	    maxminCord.put("maxLat",maxLat);
	    maxminCord.put("minLat",minLat);
	    maxminCord.put("maxLng",maxLng);
	    maxminCord.put("minLng",minLng);
	    
	    return maxminCord;
  }
  public String getDistrictAddress(String data,int dis){
		// The value is space-separated entries of the form "x#n#address". Entry number dis
		// (counting from 1) is used only when its n equals dis. For example, "a#1#u1 b#2#u2"
		// with dis 1 gives "u1".
		String[]  parts= data.split(" ");
		int i=0;
		String address = null;			
		// Returns null when no entry matches.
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
 
  public class getNoSaziCodeFromBizCod extends AsyncTask<String, String, String>
  {
	  
	  /**
	   * Shadows the activity's district field. It is set by the constructor and used only to
	   * choose the service address.
	   */
	  int district=0;
	  ProgressDialog progressDialog;
	  
	  public getNoSaziCodeFromBizCod(int district1) {
		  this.district=district1;
	  }
	  
	  @Override
	  protected void onPreExecute() {
		  super.onPreExecute();
	  }
	  @Override
	  protected String doInBackground(String... params) {
		  String gisaddress=AppUtil.getConfig(Map.this.getBaseContext(), CONFIG_URBAN_SERVICE);
		  // A value without '#' is used as the address as it stands. With '#', one district's
		  // entry is picked.
		  if(gisaddress.contains("#")){
		  gisaddress=getDistrictAddress(gisaddress,  district);}
		  
		  String url = String.format(Locale.US, "%s/GetNosaziCodeByArchiveBizCode?pArchiveBizCode=%s", gisaddress, params[0]);
		  String result= HttpUtil.getData(url);
		 
		  if(result!=null){
			  try
			  {   
				  JSONObject data = new JSONObject(result);
				  
				  // Writes the activity's nosaziCode field from the background thread.
				  // replaceMarker later reads it as the marker title.
				  nosaziCode= data.getString("GetNosaziCodeByArchiveBizCodeResult");
				  
			  } catch (JSONException e1) {
				  e1.printStackTrace();
			  }
		  }
		  // When the request fails or the JSON lacks the key, this returns whatever nosaziCode
		  // already held, initially null, and the chain stops.
		  return nosaziCode;
	  }
	  @Override
	  protected void onPostExecute(String result1) {
		  if(result1!=null){
			  // Starts the second lookup with the full code. That task shortens the code itself.
			  new getLatAndLongFromNosaziCode().execute(result1);
		  }
		  super.onPostExecute(result1);	
	  }
  }
  
  public class getLatAndLongFromNosaziCode extends AsyncTask<String, String, GeoPoint>{
	  
	  ProgressDialog progressDialog;
	  
	  @Override
	  protected void onPreExecute() {
		  // The dialog is dismissed in onPostExecute, which runs whether or not a point was found.
		  progressDialog = ProgressDialog.show(Map.this, "", "در حال یافتن مختصات ملک");
		  super.onPreExecute();
	  }
	  @Override
	  protected GeoPoint doInBackground(String... params) {
          String gisaddress=AppUtil.getConfig(Map.this, "config.srvsc_json.service");
		  if(gisaddress.contains("#")){
			  gisaddress=getDistrictAddress(gisaddress,  district);
		  }
		  // The query uses the shortened code and the configured layer, for example
		  // pCode=1-2-3-4-0-0-0&pLayerIDs=3.
		  String url = String.format(Locale.US, "%s/GetCodeMapInfo?pCode=", gisaddress)+ nosaziCode(params[0])+"&pLayerIDs=" + mojodm;
		  String result= HttpUtil.getData(url);
		  JSONArray data;
		  GeoPoint point =null;
		  try {
			  data=new JSONObject(result).getJSONArray("GetCodeMapInfoResult");
			  // Only the first returned feature is used.
			  if(data!=null && data.length()>0){
				  
				  JSONObject obj = data.getJSONObject(0);
				  double cLat,cLng;
				  cLat = getCenterPolygon(obj.getString("WKT")).get("centerLat");
				  cLng = getCenterPolygon(obj.getString("WKT")).get("centerLng");
				  point=new GeoPoint(cLat, cLng);
			  }
			  else
				  runOnUiThread(new Runnable() {
					  @Override
					  public void run() {
						  Toast.makeText(Map.this, "این ملک دارای موقعیت نمی باشد",Toast.LENGTH_LONG).show();
					  }
				  });

		  }catch (Exception e) {
			  e.getMessage();
		  }
		  return point;
	  }
	  @Override
	  protected void onPostExecute(GeoPoint result) {
		  progressDialog.dismiss();
		  if(result!=null){
		    replaceMarker(result.getLongitude(),result.getLatitude());
		  }
		  else{
			  Toast.makeText(getApplicationContext(), "کد درخواست صحیح نیست", Toast.LENGTH_SHORT).show();
		  }
		  super.onPostExecute(result);
	  }
  }
}
