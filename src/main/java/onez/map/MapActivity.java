/*
 * Shows a map page that reads a starting point and options from the intent's "json" extra, can
 * track the device position, and fetches a JSON description of markers and lines from the server.
 * onCreate sets up the map, the header and a one-second main-thread timer that can call Reload
 * again. Reload's response handler clears the map and draws coloured segments, icon markers,
 * record markers and a red history line. Each device fix is written to Onez's shared fields and
 * preferences and sent through GPS.UploadPos. Once a history line exists, one background thread
 * moves a marker along it, reading mVirtureRoad and mMoveMarker, which later reloads replace.
 */
package onez.map;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.List;

import onez.app.R;
import onez.common.Onez;
import onez.common.RemoteData;
import onez.gps.GPS;
import onez.widget.Header;
import onez.widget.OnezPage;
import onez.widget.RoundAngleImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the map's own location source and location listener, and sends marker clicks to
 * OnezPage; the two camera callbacks do nothing.
 */
public class MapActivity extends Activity implements LocationSource,
		AMapLocationListener, AMap.OnCameraChangeListener, AMap.OnMarkerClickListener {
	private Header header;
	private ViewGroup main;
	
	
	/**
	 * Set by activate and cleared by deactivate; onLocationChanged passes fixes on only while it
	 * is non-null.
	 */
	private OnLocationChangedListener mListener;
	/**
	 * Created lazily in activate and destroyed and nulled in deactivate, so each activate after a
	 * pause builds a new client.
	 */
	private AMapLocationClient mlocationClient;
	private AMapLocationClientOption mLocationOption;
	 /**
	  * The red history line from the latest reload that had "historys"; getAngle(int) and the
	  * mover thread read its points.
	  */
	 private Polyline mVirtureRoad;
	  /**
	   * The marker that the mover thread places step by step along mVirtureRoad.
	   */
	  private Marker mMoveMarker;
	  /**
	   * Milliseconds the mover thread sleeps between two marker steps.
	   */
	  private static final int TIME_INTERVAL = 80;
	  /**
	   * Length of one animation step, in degrees of latitude or longitude.
	   */
	  private static final double DISTANCE = 0.0001;

	private MapView mapView;
	private AMap aMap;
	private LayoutInflater inflater;
	/**
	 * Point taken from the intent; a zero lng counts as not given, and both values go into every
	 * reload request.
	 */
	private double lat = 0;
	private double lng = 0;
	/**
	 * The intent extra, which supplies "subject", "action", "id" and "gps"; the response handler
	 * in Reload declares a local json of its own and never changes this field.
	 */
	private JSONObject json = new JSONObject();
	/**
	 * Counts eligible timer ticks; when sec reaches maxsec it resets to 0 and Reload runs, so with
	 * the default of 10 the page refetches every ten eligible seconds.
	 */
	private int sec = 0;
	private int maxsec = 10;
	/**
	 * Overwritten by each new response: true only when its "autoReload" is "1".
	 */
	private boolean autoReload = false;
	/**
	 * Receives header events: msg.obj must be a JSONObject whose "token" chooses between closing
	 * the page, refetching, or passing the event on to OnezPage.Event.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			JSONObject json = (JSONObject) msg.obj;
			String token = Onez.getStr(json, "token");

			if (token.equals("back")) {
				MapActivity.this.finish();
			} else if (token.equals("reload")) {
				Reload();
			} else {
				OnezPage.Event(MapActivity.this, json);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A window feature must be requested before setContentView, so this call comes first.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		inflater = getLayoutInflater();
		main = (ViewGroup) inflater.inflate(R.layout.page_map, null);
		this.setContentView(main);
		mapView = (MapView) findViewById(R.id.map);
		// The MapView needs the activity's lifecycle forwarded to it; onResume, onPause,
		// onSaveInstanceState and onDestroy below do the rest.
		mapView.onCreate(savedInstanceState);
		aMap = mapView.getMap();
		// Location tracking stays on unless the extra's "gps" is exactly "0".
		boolean gps = true;
		if (getIntent().hasExtra("json")) {
			// If the extra cannot be parsed, json stays empty and the coordinates stay 0; if lat
			// or lng is not a number, the reads after it are skipped.
			try {
				json = new JSONObject(getIntent().getStringExtra("json"));
				if (json.has("lat"))
					lat = json.getDouble("lat");
				if (json.has("lng"))
					lng = json.getDouble("lng");
				if (Onez.getStr(json, "gps").equals("0"))
					gps = false;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// With this class set as location source, the map drives activate and deactivate.
		if (gps) {
			MyLocationStyle myLocationStyle = new MyLocationStyle();
			myLocationStyle
					.myLocationIcon(BitmapDescriptorFactory
							.fromResource(R.drawable.marker));
								myLocationStyle.strokeColor(Color.GRAY);
								// A zero stroke width draws no outline around the accuracy circle.
								myLocationStyle.strokeWidth(0);
			aMap.setMyLocationStyle(myLocationStyle);
			aMap.setLocationSource(this);
			aMap.getUiSettings().setMyLocationButtonEnabled(true);
			aMap.setMyLocationEnabled(true);
			aMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);
		}

		// Centre choice: the intent point when its lng is non-zero, else the last stored device
		// fix when its lng is non-zero, else the map's default; an intent lat 30 with lng 0 counts
		// as no point.
		if (lng == 0) {
			if (Onez.lng != 0)
				aMap.moveCamera(CameraUpdateFactory.changeLatLng(new LatLng(
						Onez.lat, Onez.lng)));

		} else {
			aMap.moveCamera(CameraUpdateFactory
					.changeLatLng(new LatLng(lat, lng)));
		}

		// Zoom is a separate camera update, applied after centring.
		aMap.moveCamera(CameraUpdateFactory.zoomTo(16)); // 设置地图级别
		aMap.setOnCameraChangeListener(this);
		aMap.setOnMarkerClickListener(this);
		LinearLayout pageBox = (LinearLayout) findViewById(R.id.pageBox);
		// Header clicks come back through handler, whose token field decides the action.
		header = new Header(pageBox, this.handler);
		header.SetTitle(Onez.getStr(json, "subject"));
		try {
			// Local object that shadows the field; the left button sends token "back", which
			// closes the page.
			JSONObject json = new JSONObject();
			json.put("type", "back");
			json.put("token", "back");
			json.put("subject", "返回");
			header.SetLeft(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The first fetch runs at once; the timer below takes care of later ones.
		Reload();

		// Declared locally, shadowing the field; it is created on the main thread, so Reload and
		// sec are only touched there.
		final Handler handler = new Handler();

		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {
					// Reposting before any check keeps the one-second tick alive through the early
					// returns and through exceptions swallowed below, until the page is destroyed.
					if (isDestroyed())
						return;
					handler.postDelayed(this, 1000);

					// No ticks are counted while there is no uid, while the app is in the
					// background, while the screen is off or while the keyguard is up; sec is not
					// reset then, so counting picks up where it left off.
					if (Onez.uid.equals(""))
						return;
					if (Onez.isBackground(MapActivity.this)) {
						return;
					} else {
						PowerManager pm;

						pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
						boolean isScreenOn = pm.isScreenOn();
						if (isScreenOn) {
							KeyguardManager mKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
							boolean locked = mKeyguardManager
									.inKeyguardRestrictedInputMode();
							// Example: with maxsec 10 and autoReload true, the tenth eligible tick
							// brings sec to 10, resets it and calls Reload.
							if (!locked && autoReload) {
								sec++;
								if (sec >= maxsec) {
									sec = 0;
									Reload();
								}
							}
						}
					}

				} catch (Exception e) {

				}
			}
		};

		// The first tick comes one second after onCreate.
		handler.postDelayed(runnable, 1 * 1000);// 打开定时器，执行操作
	}

	/**
	 * Reuses a live client and only creates one when needed; with once-location set, each
	 * startLocation yields a single fix.
	 */
	@Override
	public void activate(OnLocationChangedListener listener) {
		mListener = listener;
		if (mlocationClient == null) {
			mlocationClient = new AMapLocationClient(this);
			mLocationOption = new AMapLocationClientOption();

			// 获取一次定位结果
			mLocationOption.setOnceLocation(true);
			// 设置定位监听
			mlocationClient.setLocationListener(this);
			// 设置为高精度定位模式
			mLocationOption
					.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
			// 设置定位参数
			mlocationClient.setLocationOption(mLocationOption);

		}
		mlocationClient.startLocation();
	}

	/**
	 * Also called from onPause; it drops the client so that the next activate builds a fresh one.
	 */
	@Override
	public void deactivate() {
		mListener = null;
		if (mlocationClient != null) {
			mlocationClient.stopLocation();
			mlocationClient.onDestroy();
		}
		mlocationClient = null;
	}

	private String getContent(JSONObject item) {
		return Onez.getStr(item, "info");
	}

	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		// Fixes with a non-zero error code, or those that come while inactive, are dropped without
		// notice.
		if (mListener != null && amapLocation != null) {
			if (amapLocation != null && amapLocation.getErrorCode() == 0) {
				mListener.onLocationChanged(amapLocation);
				// The stored fix feeds the next camera centre and the default position marker; it
				// is saved as floats, so precision beyond float is lost when it is read back.
				Onez.lng = amapLocation.getLongitude();
				Onez.lat = amapLocation.getLatitude();
				Onez.editor.putFloat("lng", (float) Onez.lng);
				Onez.editor.putFloat("lat", (float) Onez.lat);
				Onez.editor.commit();
				// Each accepted fix is uploaded with its coordinates and the location type the
				// library reports.
				try {
					JSONObject item = new JSONObject();
					item.put("lng", Onez.lng);
					item.put("lat", Onez.lat);
					item.put("gpstype", amapLocation.getLocationType());
					GPS.UploadPos(item);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			} 
		}
	}

	/**
	 * GPS.Get runs on every reload; the server is only asked when the extra has a non-empty
	 * "action". The query sends the intent's lat and lng, not the device fix.
	 */
	private void Reload() {
		GPS.Get(MapActivity.this, null);
		String action = Onez.getStr(json, "action");
		if (!action.equals("")) {
			RemoteData remote = new RemoteData();
			remote.load(Onez.homepage + "/onez.php?action=" + action + "&lng="
					+ lng + "&id=" + Onez.getStr(json, "id") + "&lat=" + lat
					+ "&version=" + Onez.info("version") + "&udid="
					+ Onez.udid, new Handler() {
				public void handleMessage(Message msg) {
					// Only what 2, with the response bytes under "data", is handled; 3 and any
					// other code do nothing.
					switch (msg.what) {
					case 3:
						break;
					case 2:
						String data = new String(msg.getData().getByteArray(
								"data"));
						// A response identical to the previous one is skipped entirely, so nothing
						// is redrawn and autoReload keeps its value; lastData starts empty.
						if (lastData.equals(data))
							return;
						lastData = data;
						try {
							JSONObject json = new JSONObject(data);
							autoReload = Onez.getStr(json, "autoReload")
									.equals("1");
							// When both are present, "subject" wins because its SetTitle runs
							// last.
							if (json.has("title"))
								header.SetTitle(Onez.getStr(json, "title"));
							if (json.has("subject"))
								header.SetTitle(Onez.getStr(json, "subject"));
							if (json.has("left"))
								header.SetLeft(json.getJSONObject("left"));
							if (json.has("right"))
								header.SetRight(json.getJSONObject("right"));

							// The position marker uses the last device fix unless the response
							// gives its own lat and lng.
							LatLng mypos = new LatLng(Onez.lat, Onez.lng);
							if (json.has("lng") && json.has("lat"))
								mypos = new LatLng(json.getDouble("lat"), json
										.getDouble("lng"));

							BitmapDescriptor bitmap = BitmapDescriptorFactory
									.fromResource(R.drawable.thispos);
							aMap.addMarker(new MarkerOptions()
											.anchor(0.5f, 0.5f).position(mypos)
											.icon(bitmap).draggable(false)
											.period(180));
							

							// "moveto" recentres the camera without changing the zoom.
							if (json.has("moveto")) {
								JSONObject moveto = json.getJSONObject("moveto");
								LatLng pos = new LatLng(moveto.getDouble("lat"),
										moveto.getDouble("lng"));
								aMap.moveCamera(CameraUpdateFactory
										.changeLatLng(pos));
							}

							// Drawing happens only when "record" is present; aMap.clear first
							// removes every marker and line from earlier reloads.
							if (json.has("record")) {
								aMap.clear();
								JSONArray record = json.getJSONArray("record");
								// RecordFormat may rewrite json's "record", so the array is read
								// again afterwards.
								if (json.has("recordformat")) {
									Onez.RecordFormat(
											Onez.getStr(json, "recordformat"),
											MapActivity.this, json);
									record = json.getJSONArray("record");
								}

								// "updatesec" sets the timer threshold; for example 5 makes the
								// page refetch every five eligible seconds.
								if (json.has("updatesec")) {
									maxsec = json.getInt("updatesec");
								}

								// Each inner array of "gpsTypes" is its own chain; lastPos is
								// reset for each chain, so chains are never joined to one another.
								if (json.has("gpsTypes")) {
									JSONArray gpsTypes = json
											.getJSONArray("gpsTypes");
									for (int n = 0; n < gpsTypes.length(); n++) {
										LatLng lastPos = null;
										JSONArray recordT = gpsTypes
												.getJSONArray(n);
										for (int i = 0; i < recordT.length(); i++) {
											JSONObject item = recordT
													.getJSONObject(i);
											if (item.has("lng")
													&& item.has("lat")) {
												LatLng pos = new LatLng(item
														.getDouble("lat"), item
														.getDouble("lng"));
												if (lastPos != null) {
													// A segment takes the colour of its later point.
													// Color.parseColor throws on an empty or malformed
													// "color", which ends the drawing like bad JSON.
													aMap.addPolyline(new PolylineOptions()
															.add(lastPos, pos)
															.geodesic(true)
															.color(Color.parseColor(Onez.getStr(item,"color"))));

												}
												lastPos = pos;
												// The item's "icon" is looked up as a drawable name
												// in Onez.packageName; an unknown name gives 0 and
												// no marker, but the segment is still drawn.
												int r = getResources()
														.getIdentifier(
																Onez.packageName
																		+ ":drawable/"
																		+ Onez.getStr(
																				item,
																				"icon"),
																null, null);
												if (r != 0) {
													bitmap = BitmapDescriptorFactory
															.fromResource(r);
													aMap.addMarker(new MarkerOptions()
															.anchor(0.5f, 0.5f)
															.position(pos)
															.icon(bitmap)
															.draggable(false)
															.period(180));
												}

											}
										}
									}

								}

								// Each positioned record item gets a marker; several items with
								// "follow" set to "1" recentre one after another, so the last one
								// wins.
								for (int i = 0; i < record.length(); i++) {
									JSONObject item = record.getJSONObject(i);
									if (item.has("lng") && item.has("lat")) {
										LatLng pos = new LatLng(item
												.getDouble("lat"), item
												.getDouble("lng"));
										if (Onez.getStr(item, "follow").equals(
												"1"))
											aMap.moveCamera(CameraUpdateFactory
													.changeLatLng(pos));

										String marker = Onez.getStr(item,
												"marker");
										// The plain gps drawable is the default; "user" draws the
										// item_mapuser view with name and avatar into a bitmap,
										// and "name" uses the same layout with the box hidden.
										bitmap = BitmapDescriptorFactory
												.fromResource(R.drawable.gps);
										if (marker.equals("user")) {
											ViewGroup convertView = (ViewGroup) inflater
													.inflate(
															R.layout.item_mapuser,
															null);
											convertView
													.setLayoutParams(new ViewGroup.LayoutParams(
															ViewGroup.LayoutParams.WRAP_CONTENT,
															ViewGroup.LayoutParams.WRAP_CONTENT));
											TextView subject = (TextView) convertView
													.findViewById(R.id.subject);
											subject.setText(Onez.getStr(item,
													"name"));
											RoundAngleImageView pic = (RoundAngleImageView) convertView
													.findViewById(R.id.icon);
											String avatar = Onez.getStr(item,
													"icon");
											if (!avatar.equals(""))
												Onez.SetImageUrl(pic, avatar,
														0, 0);
											else
												pic.setImageResource(R.drawable.default_avatar);

											bitmap = BitmapDescriptorFactory
													.fromBitmap(Onez
															.getViewBitmap(convertView));
										} else if (marker.equals("name")) {
											ViewGroup convertView = (ViewGroup) inflater
													.inflate(
															R.layout.item_mapuser,
															null);
											convertView
													.setLayoutParams(new ViewGroup.LayoutParams(
															ViewGroup.LayoutParams.WRAP_CONTENT,
															ViewGroup.LayoutParams.WRAP_CONTENT));
											TextView subject = (TextView) convertView
													.findViewById(R.id.subject);
											subject.setText(Onez.getStr(item,
													"name"));
											RelativeLayout box = (RelativeLayout) convertView
													.findViewById(R.id.box);
											box.setVisibility(View.GONE);

											bitmap = BitmapDescriptorFactory
													.fromBitmap(Onez
															.getViewBitmap(convertView));
										}
                                        // The item is attached with setObject so that
                                        // onMarkerClick can pass it on.
                                        Marker m = aMap.addMarker(new MarkerOptions()
												.anchor(0.5f, 0.5f)
												.position(pos).icon(bitmap).perspective(true)
												.draggable(false).period(180));
						
										if(!Onez.getStr(item, "subject").equals("")) m.setTitle(Onez.getStr(item, "subject"));
										if(!Onez.getStr(item, "info").equals("")) m.setSnippet(Onez.getStr(item,"info"));
										m.setObject(item);
									}
								}
								
								
								// All positioned "historys" points become one red line at z 998,
								// with the moving marker drawn above it at z 999.
								if (json.has("historys")) {
									JSONArray historys = json
											.getJSONArray("historys");
									
	
	                                PolylineOptions polylineOptions = new PolylineOptions();
									for (int i = 0; i < historys.length(); i++) {
										JSONObject item = historys.getJSONObject(i);
										if (item.has("lng") && item.has("lat")) {
											LatLng pos = new LatLng(item
													.getDouble("lat"), item
													.getDouble("lng"));
											
							                polylineOptions.add(pos);
										}
									}
									
									// A history without a positioned item draws nothing.
									if (polylineOptions.getPoints().isEmpty())
										return;
									polylineOptions.width(10);
					                polylineOptions.color(Color.RED);
					                mVirtureRoad = aMap.addPolyline(polylineOptions);
					                mVirtureRoad.setZIndex(998);
					                
					             // 用移动位置来模拟小车运动轨迹
					                MarkerOptions markerOptions = new MarkerOptions();
					                markerOptions.setFlat(true);
					                markerOptions.anchor(0.5f, 0.5f);
					                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker));

					                // The line has at least one point (see above).
					                markerOptions.position(polylineOptions.getPoints().get(
					                        0));
					                mMoveMarker = aMap.addMarker(markerOptions);
					                // With a one-point line getAngle(0) returns 0, so the marker
					                // starts unrotated.
					                mMoveMarker.setRotateAngle((float) getAngle(0));
					                mMoveMarker.setZIndex(999);
					                // Only one mover thread is ever started. Later reloads replace
					                // mVirtureRoad and mMoveMarker, and the thread reads the line on
					                // each pass and the marker on each step.
					                if(isFrist) {
					                	isFrist = false;
					                	moveLooper();
					                }
								}

							}

						} catch (JSONException | IllegalArgumentException | StringIndexOutOfBoundsException e) {
							e.printStackTrace();
						}
						break;
					}

				}
			});
		}
	}
	/**
	 * Raw text of the last handled response, used to skip unchanged data.
	 */
	private String lastData = "";

	/**
	 * True until the first history line starts the mover thread.
	 */
	private boolean isFrist = true;
	@Override
	public void onCameraChange(CameraPosition arg0) {

	}

	@Override
	public void onCameraChangeFinish(CameraPosition arg0) {
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	/**
	 * Stopping location here means no fixes arrive while the page is paused.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
		deactivate();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	/**
	 * After this isDestroyed returns true, which ends both the timer and the mover thread.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
		if (null != mlocationClient) {
			mlocationClient.onDestroy();
		}
	}

	/**
	 * Markers added without setObject give null here. Returning false leaves the map's own click
	 * handling in place.
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		OnezPage.Event(this, (JSONObject)marker.getObject());
		return false;
	}
	
	
	
	
	  /**
	   * Heading of the segment that starts at startIndex; 0 when no point follows it.
	   */
	  private double getAngle(int startIndex) {
	        if ((startIndex + 1) >= mVirtureRoad.getPoints().size()) {
	            return 0;
	        }
	        LatLng startPoint = mVirtureRoad.getPoints().get(startIndex);
	        LatLng endPoint = mVirtureRoad.getPoints().get(startIndex + 1);
	        return getAngle(startPoint, endPoint);
	    }

	  /**
	     * 根据两点算取图标转的角度
	     */
	    private double getAngle(LatLng fromPoint, LatLng toPoint) {
	        // The angle comes from atan of dlat/dlng, minus 90, plus 180 when dlat and the slope
	        // differ in sign; for example (0,0) to (1,1) gives slope 1, 45−90 = −45. Vertical
	        // segments give 0 going north and 180 going south.
	        double slope = getSlope(fromPoint, toPoint);
	        double d;
	        if (slope == Double.MAX_VALUE) {
	            if (toPoint.latitude > fromPoint.latitude) {
	                d = 0;
	            } else {
	                d = 180;
	            }
	            return d;
	        }
	        float deltAngle = 0;
	        if ((toPoint.latitude - fromPoint.latitude) * slope < 0) {
	            deltAngle = 180;
	        }
	        d = Math.atan(slope);
	        d = 180 * (d / Math.PI) + deltAngle - 90;
	        return d;
	    }
	    
	    /**
	     * 根据点和斜率算取截距
	     */
	    private double getInterception(double slope, LatLng point) {

	        // Solves lat = slope·lng + b for b, so the mover can turn a latitude back into a
	        // longitude.
	        double interception = point.latitude - slope * point.longitude;
	        return interception;
	    }

	    /**
	     * 算取图标移动的斜率
	     */
	    private double getSlope(int startIndex) {

	        // Needs a following point; the last index has no segment.
	        if ((startIndex + 1) >= mVirtureRoad.getPoints().size()) {
	            throw new RuntimeException("index out of bonds");
	        }
	        LatLng startPoint = mVirtureRoad.getPoints().get(startIndex);
	        LatLng endPoint = mVirtureRoad.getPoints().get(startIndex + 1);
	        return getSlope(startPoint, endPoint);
	    }

	    private double getSlope(LatLng fromPoint, LatLng toPoint) {
	        // Equal longitudes give Double.MAX_VALUE as the vertical marker value, and callers
	        // compare against that exact value.
	        if (toPoint.longitude == fromPoint.longitude) {
	            return Double.MAX_VALUE;
	        }
	        double slope = ((toPoint.latitude - fromPoint.latitude) / (toPoint.longitude - fromPoint.longitude));
	        return slope;

	    }
	    
	    /**
	     * 计算每次移动的距离
	     */
	    private double getXMoveDistance(double slope) {
	        if (slope == Double.MAX_VALUE) {
	            return DISTANCE;
	        }
	        // Latitude step DISTANCE·|m|/√(1+m²) keeps each step along the line at DISTANCE; for m
	        // = 1 that is 0.0001/√2 ≈ 0.0000707.
	        return Math.abs((DISTANCE * slope) / Math.sqrt(1 + slope * slope));
	    }
	    
	    /**
	     * Started once, from the first reload that draws a history line.
	     */
	    public void moveLooper() {
	        new Thread() {

	            public void run() {
	                // This thread runs until the page is destroyed and restarts from the first point
	                // after the last segment. It calls setPosition from a background thread, along the
	                // line as it was when the pass began (a reload may replace it meanwhile).
	                while (!isDestroyed()) {
	                    List<LatLng> points = mVirtureRoad.getPoints();
	                    // With fewer than two points, each pass just sleeps and draws no segment.
	                    if (points.size() < 2)
	                        SystemClock.sleep(TIME_INTERVAL);
	                    for (int i = 0; i < points.size() - 1; i++) {

	                        LatLng startPoint = points.get(i);
	                        LatLng endPoint = points
	                                .get(i + 1);
	                        mMoveMarker.setPosition(startPoint);

	                        mMoveMarker.setRotateAngle((float) getAngle(startPoint, endPoint));
	                        double slope = getSlope(startPoint, endPoint);
	                       
	                        // Going south makes xMoveDistance positive, so j = j − xMoveDistance
	                        // decreases; going north makes it negative, so j increases.
	                        boolean isReverse = (startPoint.latitude > endPoint.latitude);
	           
	                        double intercept = getInterception(slope, startPoint);
	                        double xMoveDistance = isReverse ? getXMoveDistance(slope) :
	                                -1 * getXMoveDistance(slope);
	                        // An east-west segment (slope 0) steps its longitude DISTANCE degrees every 80 ms.
	                        boolean isWest = (startPoint.longitude > endPoint.longitude);
	                        for (double k = startPoint.longitude; slope == 0 && !isDestroyed() && !((k > endPoint.longitude) ^ isWest); k = isWest ? k - DISTANCE : k + DISTANCE) {
	                            mMoveMarker.setPosition(new LatLng(startPoint.latitude, k));
	                            SystemClock.sleep(TIME_INTERVAL);
	                        }
	                        // Stops once j passes endPoint.latitude in the direction of travel, or once
	                        // the page is destroyed. An east-west segment was stepped above.
	                        // Each step sleeps 80 ms, so a vertical segment advances 0.0001
	                        // degrees every 80 ms.
	                        for (double j = startPoint.latitude; slope != 0 && !isDestroyed() && !((j > endPoint.latitude) ^ isReverse); j = j - xMoveDistance) {
	                            LatLng latLng = null;
	                            if (slope != Double.MAX_VALUE) {
	                                // Longitude comes from the line equation, lng = (lat −
	                                // b)/slope.
	                                latLng = new LatLng(j, (j - intercept)
	                                        / slope);
	                            } else {
	                                latLng = new LatLng(j, startPoint.longitude);
	                            }
	                            mMoveMarker.setPosition(latLng);

	                            try {
	                                Thread.sleep(TIME_INTERVAL);
	                            } catch (InterruptedException e) {
	                                e.printStackTrace();
	                            }

	                        }
	                    }
	                }
	            }

	        }.start();
	    }

}
