/*
 * Exercises the map screen: photo markers, each supported layer format, mapping a layer field into
 * a form value, receiver registration, and surviving recreation and process death. Settings
 * statics are loaded and licensed before each test and cleared after, since they outlive any
 * activity. Tests open the map from the drawer and capture the map through getMapAsync. A layer is
 * opened by feeding a file path result to the Open layer menu, and features are acted on through
 * their info-window popup. Results are counted with the map's markers, polylines and polygons.
 */
package com.midato.GeoJotPlus.MapLayers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.midato.GeoJotPlus.Camera.CameraFragment;
import com.midato.GeoJotPlus.Data.Attribute;
import com.midato.GeoJotPlus.Data.AttributeList;
import com.midato.GeoJotPlus.Data.PhotoInfo;
import com.midato.GeoJotPlus.Data.PhotoList;
import com.midato.GeoJotPlus.Home.MainActivity;
import com.midato.GeoJotPlus.R;
import com.midato.GeoJotPlus.TestData;
import com.midato.GeoJotPlus.Tools.Settings;
import com.midato.GeoJotPlus.Tools.Utilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapLayersTest {
	/**
	 * A point, a line, a polygon and a feature with null geometry, so assertDrawn(1, 1, 1) also
	 * shows that the null one is skipped without error.
	 */
	private static final String GEOJSON = "{\"type\":\"FeatureCollection\",\"features\":["
			+ "{\"type\":\"Feature\",\"properties\":{\"Name\":\"Oak\",\"Height\":\"12\"},\"geometry\":{\"type\":\"Point\",\"coordinates\":[7.1,46.1]}},"
			+ "{\"type\":\"Feature\",\"properties\":{\"Name\":\"Path\"},\"geometry\":{\"type\":\"LineString\",\"coordinates\":[[7.1,46.1],[7.2,46.2]]}},"
			+ "{\"type\":\"Feature\",\"properties\":{\"Name\":\"Field\"},\"geometry\":{\"type\":\"Polygon\",\"coordinates\":[[[7.1,46.1],[7.2,46.1],[7.2,46.2],[7.1,46.1]]]}},"
			// GeoJSON allows a feature without a location
			+ "{\"type\":\"Feature\",\"properties\":{\"Name\":\"Lost\"},\"geometry\":null}]}";
	/**
	 * Esri JSON with two point features whose coordinates are given as x and y.
	 */
	private static final String ESRI = "{\"geometryType\":\"esriGeometryPoint\",\"features\":["
			+ "{\"geometry\":{\"x\":7.1,\"y\":46.1},\"attributes\":{\"Name\":\"Oak\"}},"
			+ "{\"geometry\":{\"x\":7.3,\"y\":46.3},\"attributes\":{\"Name\":\"Elm\"}}]}";
	/**
	 * One point, one line and one polygon inside a Folder, drawn as 1, 1, 1.
	 */
	private static final String KML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><Folder>"
			+ "<Placemark><name>Hut</name><Point><coordinates>7.1,46.1</coordinates></Point></Placemark>"
			+ "<Placemark><name>Trail</name><LineString><coordinates>7.1,46.1 7.2,46.2</coordinates></LineString></Placemark>"
			+ "<Placemark><name>Lake</name><Polygon><outerBoundaryIs><LinearRing><coordinates>7.1,46.1 7.2,46.1 7.2,46.2 7.1,46.1</coordinates></LinearRing></outerBoundaryIs></Polygon></Placemark>"
			+ "</Folder></Document></kml>";
	/**
	 * One waypoint gives a marker and one track a polyline; GPX here has nothing drawn as a
	 * polygon.
	 */
	private static final String GPX = "<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"t\" xmlns=\"http://www.topografix.com/GPX/1/1\">"
			+ "<wpt lat=\"46.1\" lon=\"7.1\"><name>Hut</name></wpt>"
			+ "<trk><name>Ridge</name><trkseg><trkpt lat=\"46.1\" lon=\"7.1\"/><trkpt lat=\"46.2\" lon=\"7.2\"/></trkseg></trk></gpx>";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private ActivityController<MainActivity> mainController;
	private MainActivity main;
	private GoogleMap map;

	@Before
	public void licensed() {
		Settings.context = RuntimeEnvironment.getApplication();
		// LoadSettings runs first so that TestData.licensed and the lines after it override what
		// it loaded.
		Settings.LoadSettings();
		TestData.licensed();
		Settings.photoList = new PhotoList();
		Settings.groupByPhotosList = new HashSet<>(0);
		Settings.settingsLoaded = true;
	}

	@After
	public void reset() {
		// Clears every static a test here may set, so the next test starts without a layer, photo
		// or licence.
		Settings.settingsLoaded = false;
		Settings.licenseStatus = Settings.LicenseStatus.NOT_LICENSED;
		Settings.licenseExpire = null;
		Settings.photoList = new PhotoList();
		Settings.NewPhotoData.rawPhoto = null;
		Settings.mapLayer = null;
		Settings.layerName = "";
		Settings.layerJSON = null;
		Settings.layerKML = null;
		Settings.layerGpx = null;
		Settings.photoMarker = null;
		Settings.photoType = 0;
	}

	@Test
	public void twoPhotosGiveTwoMarkers() {
		// Each photo gets its own location and a time one second apart.
		takePhoto(46.1, 7.1, 1);
		takePhoto(46.2, 7.2, 2);
		openMap();
		List<Marker> markers = map.getMarkers();
		assertEquals(2, markers.size());
		for (Marker marker : markers) {
			assertEquals("GeoJot+ Photo", marker.getTitle());
			// Each marker's snippet is expected to be a photo's file name in the photo directory.
			assertTrue(new File(Utilities.GetPhotoDir(), marker.getSnippet()).exists());
		}
	}

	@Test
	public void geoJsonLayerDrawsItsFeatures() throws Exception {
		openLayer("trees.json", GEOJSON);
		assertDrawn(1, 1, 1);
	}

	@Test
	public void esriJsonLayerDrawsItsFeatures() throws Exception {
		openLayer("trees.json", ESRI);
		// Both Esri features are points, so there are two markers and no lines or polygons.
		assertDrawn(2, 0, 0);
		// x is the longitude, y the latitude
		List<LatLng> positions = new ArrayList<>();
		for (Marker marker : map.getMarkers()) positions.add(marker.getPosition());
		assertTrue(positions.contains(new LatLng(46.3, 7.3)));
	}

	@Test
	public void kmlLayerDrawsItsFeatures() throws Exception {
		openLayer("walk.kml", KML);
		assertDrawn(1, 1, 1);
	}

	@Test
	public void gpxLayerDrawsTracksAndWaypoints() throws Exception {
		openLayer("walk.gpx", GPX);
		assertDrawn(1, 1, 0);
	}

	@Test
	public void mappedFieldFillsFormValueForPhotoTakenAtFeature() throws Exception {
		// Map Fields: the form's Species takes the feature's Name
		FieldMapping fieldMapping = openMappingDialog().get();
		// The GeoJSON layer draws only one marker, the Oak point.
		Marker oak = map.getMarkers().get(0);
		tapItem(((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView(), "Name");
		fieldMapping.finish();

		tapPopupItem(oak, main.getString(R.string.take_new_photo_with_values));
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof CameraFragment);
		// Taking a photo with values from that feature must open the camera with Species preset to
		// the feature's Name.
		assertEquals("Oak", Settings.curAttrList.getAttributes().get(0).getUserValue());
	}

	@Test
	public void mapHandlesEachBroadcastOnceAndTheFieldMappingResultOpensTheCamera() throws Exception {
		openLayer("trees.json", GEOJSON);
		// Pause and resume must not leave a second receiver registered; counting receivers for the
		// UPDATE_PHOTO action catches a duplicate.
		mainController.pause().resume();
		int receivers = 0;
		for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			if (wrapper.getIntentFilter().hasAction(main.getPackageName() + ".UPDATE_PHOTO")) receivers++;
		}
		assertEquals(1, receivers);

		// No field mapping yet: it opens first, and its result, handled before the map resumes,
		// is broadcast to open the camera
		tapPopupItem(map.getMarkers().get(0), main.getString(R.string.take_new_photo_with_values));
		Intent mapping = shadowOf(main).getNextStartedActivity();
		// The result is delivered while main is paused, which is when a returning activity's
		// result arrives, and the camera must still open after resume.
		mainController.pause();
		shadowOf(main).receiveResult(mapping, Activity.RESULT_OK, null);
		mainController.resume();
		idle();
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof CameraFragment);
	}

	@Test
	public void layerPickedWhileTheMapScreenWasRecreatedIsDrawn() throws Exception {
		File file = tmp.newFile("trees.json");
		Files.write(file.toPath(), GEOJSON.getBytes(StandardCharsets.UTF_8));
		openMap();
		// Menu.FIRST + 2 is the Open layer item id.
		shadowOf(main).clickMenuItem(Menu.FIRST + 2); // Open layer
		Intent browse = shadowOf(main).getNextStartedActivity();
		// The main screen is destroyed behind the file browser, then made again for its result
		Bundle state = new Bundle();
		// State is saved before destroy, and the new controller is created from it and started.
		mainController.pause().stop().saveInstanceState(state).destroy();
		mainController = Robolectric.buildActivity(MainActivity.class).create(state).start();
		main = mainController.get();
		// The browser result arrives after start but before postCreate and resume, as it does for
		// a recreated activity.
		shadowOf(main).receiveResult(browse, Activity.RESULT_OK, new Intent().putExtra("geojotFile", file.getPath()));
		mainController.postCreate(state).resume().visible();
		idle();
		// The map fragment is a new instance after recreation, so its map is captured again before
		// counting.
		takeMap((SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.container)
				.getChildFragmentManager().findFragmentById(R.id.mapview));
		assertDrawn(1, 1, 1);
	}

	@Test
	public void mappingDialogComesBackAfterTheProcessWasKilled() throws Exception {
		ActivityController<FieldMapping> controller = openMappingDialog();
		Intent mapping = controller.getIntent();
		Bundle state = new Bundle();
		controller.pause().stop().saveInstanceState(state).destroy();
		// A new process starts with the app's statics empty
		Settings.settingsLoaded = false;
		Settings.context = null;
		Settings.fieldMapping = null;
		Settings.layerJSON = null;
		Field fieldsList = FieldMapping.FieldMappingFragment.localDialogFragment.class.getDeclaredField("fieldsList");
		fieldsList.setAccessible(true);
		fieldsList.set(null, null);

		// Rebuilt from the saved state with the original intent, the dialog must come back showing
		// and hold its entries again.
		Robolectric.buildActivity(FieldMapping.class, mapping).setup(state);
		idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// none, then the feature's Name and Height
		assertEquals(3, dialog.getListView().getCount());
	}

	/** With a one-field form, opens Map Fields for the GeoJSON point and the dialog of that field. */
	private ActivityController<FieldMapping> openMappingDialog() throws Exception {
		AttributeList form = new AttributeList("Trees");
		form.getAttributes().add(new Attribute("Species", "Memo01", 0, 1, "", "", false, false, false, true));
		form.saveList(Settings.context);
		Settings.DefaultList = "Trees";
		openLayer("trees.json", GEOJSON);
		tapPopupItem(map.getMarkers().get(0), main.getString(R.string.map_fields));
		ActivityController<FieldMapping> controller = Robolectric.buildActivity(FieldMapping.class,
				shadowOf(main).getNextStartedActivity()).setup();
		// Row 0 is the form's only field, Species, so this opens its mapping dialog.
		shadowOf((ListView) controller.get().findViewById(android.R.id.list)).performItemClick(0);
		idle();
		return controller;
	}

	/** Saves a photo taken at lat/lon the way the camera does. */
	private static void takePhoto(double lat, double lon, int second) {
		Location location = new Location("gps");
		location.setLatitude(lat);
		location.setLongitude(lon);
		Settings.NewPhotoData.curLocation = location;
		// The seconds value gives each photo its own time.
		Settings.NewPhotoData.localTime = new GregorianCalendar(2017, 6, 14, 10, 0, second);
		Settings.NewPhotoData.rawPhoto = TestData.jpeg();
		PhotoInfo.savePhotoData(Robolectric.buildActivity(Activity.class).get());
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the map from the drawer and takes the map its fragment is given. */
	private void openMap() {
		mainController = Robolectric.buildActivity(MainActivity.class).setup();
		main = mainController.get();
		ListView drawer = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
		shadowOf(drawer).performItemClick(MainActivity.MAP_FRAGMENT);
		idle();
		SupportMapFragment mapView = (SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.container)
				.getChildFragmentManager().findFragmentById(R.id.mapview);
		takeMap(mapView);
	}

	private void takeMap(SupportMapFragment mapView) {
		// The callback runs on the main looper, so idle makes map set before takeMap returns.
		mapView.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				map = googleMap;
			}
		});
		idle();
	}

	/** Writes the layer file, opens the map and picks the file through Open layer. */
	private void openLayer(String name, String text) throws Exception {
		File file = tmp.newFile(name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		openMap();
		shadowOf(main).clickMenuItem(Menu.FIRST + 2); // Open layer
		Intent browse = shadowOf(main).getNextStartedActivity();
		// The picked path is passed in the geojotFile extra, the key the map screen reads its file
		// from.
		shadowOf(main).receiveResult(browse, Activity.RESULT_OK, new Intent().putExtra("geojotFile", file.getPath()));
		idle();
	}

	private void assertDrawn(int markers, int lines, int polygons) {
		assertEquals(markers, map.getMarkers().size());
		assertEquals(lines, map.getPolylines().size());
		assertEquals(polygons, map.getPolygons().size());
	}

	/** Taps the feature's info window, then the popup menu entry with this title. */
	private void tapPopupItem(Marker marker, String title) {
		// The info-window click listener is called directly. The popup opens in its own window,
		// taken as the last view the window manager holds.
		map.getOnInfoWindowClickListener().onInfoWindowClick(marker);
		idle();
		List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(main.getWindowManager())).getViews();
		tapItem(findList(windows.get(windows.size() - 1)), title);
	}

	/**
	 * Items are matched by toString. If no item has the title, an AssertionError naming it is
	 * thrown, so a missing popup entry fails the test.
	 */
	private static void tapItem(ListView list, String title) {
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i).toString().equals(title)) {
				shadowOf(list).performItemClick(i);
				idle();
				return;
			}
		}
		throw new AssertionError("no item " + title);
	}

	/**
	 * Depth-first search in child order, returning the first ListView found or null.
	 */
	private static ListView findList(View view) {
		if (view instanceof ListView) return (ListView) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView list = findList(((ViewGroup) view).getChildAt(i));
				if (list != null) return list;
			}
		}
		return null;
	}
}
