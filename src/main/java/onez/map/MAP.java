/*
 * Registers three named callbacks with Onez. "map" opens MapActivity and passes the request JSON
 * as a string extra. "getAddress" reverse-geocodes a coordinate through the AMap search service
 * and passes the readable address on, either to a dialog or to a page event. The "far" record
 * format measures each record's distance from a reference point, writes it into the records and
 * optionally sorts them. Each callback receives the caller's JSON and either changes it in place
 * or passes parts of it on.
 */
package onez.map;

import android.content.Context;
import android.content.Intent;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import onez.api.OnezCallBack;
import onez.common.Onez;
import onez.widget.OnezPage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MAP {
	public static void Init(Context context){
		Onez.SetEvent("map",new OnezCallBack.CallBack() {
            @Override
            public void call(Context context,JSONObject json) {
                Intent intent = new Intent(context,MapActivity.class);
				intent.putExtra("json", json.toString());
				context.startActivity(intent);
            }
        });
		Onez.SetEvent("getAddress",new OnezCallBack.CallBack() {
            @Override
            public void call(final Context context,final JSONObject json) {
				// Search radius for the reverse geocode, 200 by default. A "far" value that cannot
				// be read as a number is logged and the default is kept.
				float far=200;
				if(json.has("far")){
					try {
						far=(float)json.getDouble("far");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// If lat or lng is missing, nothing happens and the caller receives no event.
				if(json.has("lng") && json.has("lat")){
					GeocodeSearch geocode=new GeocodeSearch(context);
					geocode.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener(){
							public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode){
								
							}
							public void onRegeocodeSearched(RegeocodeResult result, int rCode){
								// On a failed search or an empty result the listener just returns,
								// so the caller gets neither an event nor a message.
								if(rCode != AMapException.CODE_AMAP_SUCCESS || result == null || result.getRegeocodeAddress() == null)return;
								RegeocodeAddress address = result.getRegeocodeAddress();
								
								String info=Onez.getStr(json,"title");
								// The text has three lines: the request's title; then province,
								// city, district, street and number joined without separators;
								// then the neighborhood.
								info+="\n"+address.getProvince()+address.getCity()+address.getDistrict()+address.getStreetNumber().getStreet()+address.getStreetNumber().getNumber();
								info+="\n"+address.getNeighborhood();
								
								JSONObject event;
								try {
									event = json.getJSONObject("event");
									// If the event token is "alert", the text goes to Onez.alert.
									// Otherwise it is stored in the event under the name held in
									// the request's "key" field, and the event is fired.
									if(Onez.getStr(event,"token").equals("alert")){
										Onez.alert(info,context);
									}else{
										event.put(Onez.getStr(json,"key"),info);
										OnezPage.Event(context,event);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
					});
					try {
						LatLonPoint point=new LatLonPoint(json.getDouble("lat"),json.getDouble("lng"));
						RegeocodeQuery query=new RegeocodeQuery(point, far, GeocodeSearch.AMAP);
						// The lookup is asynchronous, and its result arrives in the listener
						// registered above.
						geocode.getFromLocationAsyn(query);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
            }
        });
		Onez.SetRecordFormat("far",new OnezCallBack.CallBack() {
            @Override
            public void call(Context context,JSONObject json) {
				// Any JSON error in this block is swallowed by the empty catch. In that case
				// "record" is not replaced, but records already processed have been changed in
				// place.
				try{
					String[] farField=Onez.getStr(json,"farField").split(",");
					JSONArray record=json.getJSONArray("record");
					// Distances are measured from Onez.lat and Onez.lng unless the request carries
					// its own lat and lng.
					LatLng mypos=new LatLng(Onez.lat, Onez.lng);
					if(json.has("lng") && json.has("lat")){
						mypos=new LatLng(json.getDouble("lat"),json.getDouble("lng"));
					}
					Onez.SortComparator comparator= new Onez.SortComparator();
					List<JSONObject>  new_record=new ArrayList<JSONObject>();
					long far=0;
					for(int i=0;i<record.length();i++){
						String value;
						JSONObject rec=record.getJSONObject(i);
						// far is reset for each record, so a record without coordinates gets a
						// step of 0 and keeps its fields unchanged.
						far=0;
						if(rec.has("lng") && rec.has("lat")){
							LatLng point=new LatLng(rec.getDouble("lat"),rec.getDouble("lng"));
							// The distance is truncated to a whole number, so 1234.7 becomes 1234.
							far=(long)AMapUtils.calculateLineDistance(mypos, point);
							
							if(farField.length>0){
								for(int j=0;j<farField.length;j++){
									// In each field named in the comma-separated farField, every
									// "---" is replaced by that number. For example, "--- m"
									// becomes "1234 m".
									value = Onez.getStr(rec, farField[j]).replace("---",far+"");
									rec.put(farField[j],value);
								}
							}
							
						}
						rec.put("step",far);
						new_record.add(rec);
					}
					// Records are sorted unless farsort is exactly "0". The ordering comes from
					// Onez.SortComparator.
					if(!Onez.getStr(json,"farsort").equals("0")){
						Collections.sort(new_record,comparator);
					}
					JSONArray record1 = new JSONArray();
					for (int i = 0; i < new_record.size(); i++) {
						record1.put(new_record.get(i));
					}
					// The rebuilt array replaces "record" in the caller's JSON, which is how the
					// result reaches the caller.
					json.put("record",record1);
				}catch(JSONException e){}
            }
        });
	}
	
}
