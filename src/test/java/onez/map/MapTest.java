/*
 * Drives the map plug-in through the entry points the app itself uses: OnezPage.Event with the
 * "map" token, MapActivity's handler and callbacks, the listener GPS.Get installs, and a plain
 * OnezPage whose reply uses the "far" record format. Each test gets a new Backend, a header colour
 * config, a position of 0,0 and a host activity, and tearDown clears uid and stops the backend.
 * Markers cannot be listed through the map's public API here, so markers() walks private fields by
 * reflection, as field() does for GPS's static listener. fix() builds location fixes in which
 * error code 0 is the only one the code acts on.
 */
package onez.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;
import com.autonavi.amap.mapcore.interfaces.IMarker;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import onez.Backend;
import onez.app.R;
import onez.common.Onez;
import onez.gps.GPS;
import onez.widget.OnezPage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The map plug-in ("map" page, GPS fixes, the "far" record format), through its registered events. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {
    private Backend b;
    private Activity host;

    @Before
    public void setUp() throws Exception {
        b = new Backend();
        // The header colours are set before any page or map activity is built in these tests.
        Onez.config = new JSONObject("{\"info\":{\"header_bgcolor\":\"#336699\",\"header_color\":\"#ffffff\"}}");
        // The position starts at 0,0, so a stored fix shows up as a change; the far test sets its
        // own.
        Onez.lat = 0;
        Onez.lng = 0;
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Onez keeps uid in a static field, and the track test sets it to 1, so it is cleared for
        // the next test.
        Onez.uid = "";
        b.stop();
    }

    /** A row's "map" event opens MapActivity; its reload asks with the intent's lat/lng and marks each positioned record; a tapped marker fires its item; a fix reaches Onez and the backend. */
    @Test
    public void mapEventOpensMapWithRecordMarkers() throws Exception {
        // Four records: A has a position and a tip token, the second has no position, B has marker
        // "name" and C has marker "user". Three carry lat and lng, so three markers are expected.
        b.put("near.json", "{\"title\":\"Nearby\",\"record\":["
                + "{\"lat\":30.1,\"lng\":120.1,\"subject\":\"A\",\"token\":\"tip\",\"tip\":\"hello A\"},"
                + "{\"subject\":\"no position\"},"
                + "{\"lat\":30.2,\"lng\":120.2,\"marker\":\"name\",\"name\":\"B\"},"
                + "{\"lat\":30.3,\"lng\":120.3,\"marker\":\"user\",\"name\":\"C\"}]}");
        // The event's lat and lng travel in the intent and are sent with the map's first request.
        OnezPage.Event(host, new JSONObject("{\"token\":\"map\",\"action\":\"near\",\"lat\":30.5,\"lng\":120.5,\"subject\":\"S\"}"));
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), intent.getComponent().getClassName());
        MapActivity map = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
        AMap aMap = ((MapView) map.findViewById(R.id.map)).getMap();

        // The map asks the backend for its action once set up, and the test waits for that
        // request.
        assertTrue(Backend.until(() -> !b.requests("action=near").isEmpty()));
        String ask = b.requests("action=near").get(0);
        assertTrue(ask, ask.contains("lng=120.5") && ask.contains("lat=30.5"));
        assertTrue(Backend.until(() -> markers(aMap).size() == 3)); // the reply's "record" clears the thispos marker
        List<Marker> ms = markers(aMap);
        // The markers keep the order of the positioned records, with A first and C last.
        assertEquals(30.1, ms.get(0).getPosition().latitude, 1e-9);
        assertEquals(120.3, ms.get(2).getPosition().longitude, 1e-9);
        assertEquals("A", ms.get(0).getTitle());
        // Each marker carries its record as its object; here B's record is found through its name
        // field.
        assertEquals("B", ((JSONObject) ms.get(1).getObject()).getString("name"));

        // Tapping A fires its own token "tip", which toasts the record's tip text.
        map.onMarkerClick(ms.get(0));
        assertEquals("hello A", ShadowToast.getTextOfLatestToast());

        // A fix with error code 0 in the map updates Onez's position and is reported with
        // action=gps and gpstype 1.
        map.onLocationChanged(fix(31.25, 121.5, 0));
        assertEquals(31.25, Onez.lat, 1e-9);
        assertEquals(121.5, Onez.lng, 1e-9);
        assertTrue(Backend.until(() -> !b.requests("action=gps&lng=121.5&lat=31.25&gpstype=1&").isEmpty()));
    }

    /** A track point without a colour, an empty history, an east-west step of a history: none stops the page; the mover and the reload tick end with it. */
    @Test
    public void tracksAndHistoriesOfPlainRepliesDrawAndStopWithThePage() throws Exception {
        // A non-empty uid is set for this test only, and tearDown clears it.
        Onez.uid = "1";
        // First reply: no records and one gpsTypes track of two points, the second without a
        // colour.
        b.put("track.json", "{\"record\":[],\"gpsTypes\":[[{\"lat\":30,\"lng\":120,\"color\":\"#ff0000\"},{\"lat\":30.1,\"lng\":120}]]}");
        ActivityController<MapActivity> c = Robolectric.buildActivity(MapActivity.class,
                new Intent(host, MapActivity.class).putExtra("json", "{\"action\":\"track\"}")).setup();
        MapActivity map = c.get();
        // Creation makes one request, and each reload below must add exactly one more.
        assertTrue(Backend.until(() -> b.requests("action=track").size() == 1));
        // Second reply: an empty history list.
        reload(map, 2, "{\"record\":[],\"historys\":[]}");
        // Third reply: a two-point history stepping 0.001 degrees east, with autoReload on every 1
        // second.
        reload(map, 3, "{\"record\":[],\"autoReload\":\"1\",\"updatesec\":1,\"historys\":["
                + "{\"lat\":30,\"lng\":120},{\"lat\":30,\"lng\":120.001}]}");
        AMap aMap = ((MapView) map.findViewById(R.id.map)).getMap();
        // A marker strictly between the two history points shows that the mover animates along the
        // step rather than jumping to its end.
        assertTrue("the marker moves along the east-west step", Backend.until(() ->
                markers(aMap).stream().anyMatch(m -> m.getPosition().longitude > 120.00001 && m.getPosition().longitude < 120.001)));
        // Two requests beyond the three so far can only come from the page's own reload tick.
        assertTrue("the page reloads itself", Backend.until(() -> b.requests("action=track").size() >= 5));

        // Taking the activity through pause, stop and destroy must end both the mover thread and
        // the reload tick.
        c.pause().stop().destroy();
        Backend.step();
        int asked = b.requests("action=track").size();
        // The mover is recognised as a running thread whose class is nested in MapActivity.
        assertTrue("the mover ends", Backend.until(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getName().startsWith(MapActivity.class.getName() + "$"))));
        // After 40 more steps the request count must still equal the one taken right after
        // destroy.
        for (int i = 0; i < 40; i++) Backend.step();
        assertEquals("no reload after the page is gone", asked, b.requests("action=track").size());
    }

    /**
     * Swaps the track reply, sends a reload message to the map's handler and waits for the n-th
     * request. The extra steps let the reply be drawn before the next swap.
     */
    private void reload(MapActivity map, int n, String reply) throws Exception {
        b.put("track.json", reply);
        map.handler.sendMessage(map.handler.obtainMessage(0, new JSONObject("{\"token\":\"reload\"}")));
        assertTrue(Backend.until(() -> b.requests("action=track").size() == n));
        for (int i = 0; i < 5; i++) Backend.step();
    }

    /** GPS.Get: a fix goes into Onez.lat/lng and the preferences, is sent by UploadPos and told to the handler; a failed fix does nothing. */
    @Test
    public void gpsFixIsStoredSentAndTold() throws Exception {
        List<Message> told = new ArrayList<>();
        // Each message is copied because the looper recycles the original after dispatch.
        GPS.Get(host, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                told.add(Message.obtain(msg));
            }
        });
        // GPS keeps its listener in a static field. It is read with a null object and GPS.class so
        // fixes can be fed in directly.
        AMapLocationListener listener = (AMapLocationListener) field(null, GPS.class, "listener");

        // With a non-zero error code, the position stays at 0 and the handler hears nothing.
        listener.onLocationChanged(fix(22.5, 114.0625, 12));
        Backend.step();
        assertEquals(0, Onez.lat, 0);
        assertEquals(0, told.size());

        listener.onLocationChanged(fix(22.5, 114.0625, 0));
        // A good fix is both told to the handler and uploaded before the wait ends.
        assertTrue(Backend.until(() -> told.size() == 1 && !b.requests("action=gps").isEmpty()));
        assertEquals(22.5, Onez.lat, 1e-9);
        assertEquals(114.0625, Onez.lng, 1e-9);
        // The preferences store floats, and 22.5 and 114.0625 (114 plus 1/16) are exact as floats,
        // so zero tolerance works.
        assertEquals(22.5f, Onez.mSharedPreferences.getFloat("lat", 0), 0);
        assertEquals(114.0625f, Onez.mSharedPreferences.getFloat("lng", 0), 0);
        assertEquals(1, told.get(0).what);
        assertEquals(22.5, ((JSONObject) told.get(0).obj).getDouble("lat"), 0);
        assertEquals(1, b.requests("action=gps").size());
        // The upload url gives lng before lat, then gpstype and the udid.
        assertTrue(b.requests("action=gps").get(0).contains("action=gps&lng=114.0625&lat=22.5&gpstype=1&udid=" + Onez.udid));
    }

    /** "far" format from a page reply: distances into each farField, nearest first; farsort "0" keeps the order; the reply's lat/lng beat Onez's. */
    @Test
    public void farFormatWritesDistancesAndSorts() throws Exception {
        // Onez's own position is 30,120. The sorted reply has no lat or lng, so its distances are
        // measured from here.
        Onez.lat = 30;
        Onez.lng = 120;
        // far lies 0.01 degrees north (about 1112 m) and near 0.001 degrees north (about 111 m).
        // none has no position and keeps its placeholder.
        String records = "[{\"id\":\"far\",\"lat\":30.01,\"lng\":120,\"info\":\"--- m\",\"dist\":\"---\"},"
                + "{\"id\":\"none\",\"info\":\"--- m\"},"
                + "{\"id\":\"near\",\"lat\":30.001,\"lng\":120,\"info\":\"about --- m\",\"dist\":\"---\"}]";
        // farField names two fields, info and dist, and the "---" in each is replaced by the
        // distance.
        b.put("sorted.json", "{\"recordformat\":\"far\",\"farField\":\"info,dist\",\"record\":" + records + "}");
        // kept gives its own position, equal to near's, keeps the reply order with farsort "0" and
        // names only info as a farField.
        b.put("kept.json", "{\"recordformat\":\"far\",\"farField\":\"info\",\"farsort\":\"0\",\"lat\":30.001,\"lng\":120,\"record\":" + records + "}");

        JSONArray sorted = load("sorted");
        List<String> ids = new ArrayList<>();
        // Only records with a position are compared for order; where none ends up is not checked.
        for (int i = 0; i < sorted.length(); i++) if (sorted.getJSONObject(i).has("lat")) ids.add(sorted.getJSONObject(i).getString("id"));
        assertEquals("[near, far]", ids.toString());
        JSONObject near = byId(sorted, "near"), far = byId(sorted, "far");
        // dist holds whole metres as a string.
        long d = Long.parseLong(near.getString("dist"));
        assertTrue(near.toString(), d >= 108 && d <= 114); // 0.001° of latitude ≈ 111 m
        // Only the "---" in info is replaced, and the surrounding text stays.
        assertEquals("about " + d + " m", near.getString("info"));
        // 0.01 degrees of latitude, about 1112 m, allowed within 10 m.
        assertTrue(far.toString(), Math.abs(Long.parseLong(far.getString("dist")) - 1112) <= 10);
        assertEquals("--- m", byId(sorted, "none").getString("info"));

        JSONArray kept = load("kept");
        // The order stays as in the reply: far first and near third.
        assertEquals("far", kept.getJSONObject(0).getString("id"));
        assertEquals("near", kept.getJSONObject(2).getString("id"));
        assertEquals("about 0 m", kept.getJSONObject(2).getString("info")); // measured from the reply's own position
        assertEquals("---", kept.getJSONObject(2).getString("dist")); // not a farField here
    }

    /**
     * Builds a hidden line page for the action and returns its record array once set, that is,
     * after the far format has rewritten it.
     */
    private JSONArray load(String action) {
        OnezPage page = new OnezPage(host);
        page.init(host, OnezPage.GetPageType("line"), "hidden", action);
        assertTrue(action, Backend.until(() -> page.record != null));
        return page.record;
    }

    private static JSONObject byId(JSONArray records, String id) throws Exception {
        for (int i = 0; i < records.length(); i++) if (records.getJSONObject(i).getString("id").equals(id)) return records.getJSONObject(i);
        throw new AssertionError("no record " + id + " in " + records);
    }

    /**
     * Fixes always use location type 1, so only the coordinates and the error code vary.
     */
    private static AMapLocation fix(double lat, double lng, int error) {
        AMapLocation fix = new AMapLocation("gps");
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setLocationType(1);
        fix.setErrorCode(error);
        return fix;
    }

    /** The markers on the map: AMap 6.9.4 keeps its overlays in AMap.a (the map) → b (overlay view) → f (list); getMapScreenMarkers needs the native engine. */
    private static List<Marker> markers(AMap aMap) {
        List<Marker> found = new ArrayList<>();
        try {
            // Three reflective hops: AMap's field a, then field b of that object, then its list f.
            // Each hop after the first looks the field up on the runtime class of the object
            // found.
            Object overlays = field(field(field(aMap, aMap.getClass(), "a"), null, "b"), null, "f");
            // The list is copied so the loop works on a snapshot, and only IMarker overlays are
            // wrapped as Marker objects.
            for (Object o : new ArrayList<>((List<?>) overlays)) if (o instanceof IMarker) found.add(new Marker((IMarker) o));
        } catch (Exception e) {
            // Any reflective failure becomes a test failure that carries its cause.
            throw new AssertionError(e);
        }
        return found;
    }

    /**
     * Reads a field declared on c, or on o's runtime class when c is null, and a null o reads a
     * static field. Inherited fields are not found, because only the class's own declarations are
     * searched.
     */
    private static Object field(Object o, Class<?> c, String name) throws Exception {
        Field f = (c != null ? c : o.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
