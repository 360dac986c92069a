/*
 * Each test starts the plugin with feature points shown and a unitScale of 2 and creates a 100 by
 * 100 surface. It then calls onDrawFrame directly, as the render thread would, and reads the JSON
 * events collected for the start callback. Camera, planes and points are set on the Session class
 * before a frame, so a test changes them between draws to steer what the next frame sees.
 */
package de.rennevio.cordova.plugin.CNSAR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;

import android.opengl.GLSurfaceView;

import com.google.ar.core.ArCoreApk;
import com.google.ar.core.Plane;
import com.google.ar.core.PointCloud;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.google.ar.core.TrackingState;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The frame, plane and feature point events that onDrawFrame streams on the start callback. */
@RunWith(RobolectricTestRunner.class)
public class CNSAREventsTest {
    private static final float[] NO_ROTATION = {0, 0, 0, 1};

    private CordovaHost host;
    private GLSurfaceView.Renderer renderer;
    private String startId;

    @Before
    public void setUp() throws Exception {
        ArCoreApk.getInstance().setAvailability(ArCoreApk.Availability.SUPPORTED_INSTALLED);
        // Camera at (1, 2, 3) with light intensity 0.7; with unitScale 2 the frame event reports
        // (2, 4, 6).
        Session.setCamera(TrackingState.TRACKING, new Pose(new float[] {1, 2, 3}, new float[] {0, 0.6f, 0, 0.8f}), 0.7f);
        Session.setPlanes();
        Session.setPoints();
        host = new CordovaHost();
        startId = host.exec("start", "[{\"showFeaturePoints\":true,\"rect\":{\"x\":0,\"y\":0,\"w\":100,\"h\":100},\"unitScale\":2}]");
        renderer = host.renderer();
        // Created, then sized, in the order GLSurfaceView calls them before the first onDrawFrame.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 100, 100);
    }

    private JSONObject lastEvent(String type) throws Exception {
        List<JSONObject> events = host.events(startId, type);
        // The newest event of that type; throws when none was sent.
        return events.get(events.size() - 1);
    }

    private static List<Double> values(JSONArray array) throws Exception {
        List<Double> values = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // JSON keeps a double; narrowing to float and widening again turns a value like 0.6f
            // back into exactly (double) 0.6f, so the lists equal float-built expectations.
            values.add((double) (float) array.getDouble(i));
        }
        return values;
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void frameUpdatedCarriesTheScaledPoseAndStopsWhileTrackingIsPaused() throws Exception {
        renderer.onDrawFrame(null);
        JSONObject frame = lastEvent("frameUpdated");
        assertEquals(List.of(2.0, 4.0, 6.0), values(frame.getJSONArray("position")));
        assertEquals(List.of(0.0, (double) 0.6f, 0.0, (double) 0.8f), values(frame.getJSONArray("orientation")));
        assertEquals(0.7f, (float) frame.getDouble("ambientIntensity"), 0);
        // Near and far planes of a perspective matrix: unitScale times 0.001 and 100.
        List<Double> projection = values(frame.getJSONArray("projectionMatrix"));
        // In a GL perspective matrix m[10] = -(f+n)/(f-n) and m[14] = -2fn/(f-n), so
        // m[14]/(m[10]-1) equals n and m[14]/(m[10]+1) equals f; the far check allows 1 for float
        // rounding.
        assertEquals(0.002, projection.get(14) / (projection.get(10) - 1), 1e-6);
        assertEquals(200, projection.get(14) / (projection.get(10) + 1), 1);

        Session.setCamera(TrackingState.PAUSED, new Pose(new float[3], NO_ROTATION), 0.7f);
        renderer.onDrawFrame(null);
        // A paused camera adds no frame event, so the count stays at the one from the first draw.
        assertEquals(1, host.events(startId, "frameUpdated").size());
    }

    @Test
    public void planesAreAddedUpdatedAndRemoved() throws Exception {
        Plane floor = new Plane(Plane.Type.HORIZONTAL_UPWARD_FACING, new Pose(new float[] {1, 0, 2}, NO_ROTATION), 2, 1);
        Plane wall = new Plane(Plane.Type.VERTICAL, new Pose(new float[] {0, 1, 0}, NO_ROTATION), 3, 4);
        Session.setPlanes(floor, wall);
        renderer.onDrawFrame(null);
        JSONArray added = lastEvent("addPlanes").getJSONArray("planes");
        assertEquals(2, added.length());
        for (int i = 0; i < 2; i++) {
            JSONObject plane = added.getJSONObject(i);
            // Identifiers are the planes' hash codes and the array order isn't fixed, so each
            // entry is matched by identifier.
            if (plane.getInt("identifier") == floor.hashCode()) {
                assertEquals("horizontal", plane.getString("alignment"));
                // The translation column, indices 12 to 15, holds the centre (1, 0, 2) doubled by
                // unitScale; the extent is asserted unscaled as 2 by 1.
                assertEquals(List.of(2.0, 0.0, 4.0, 1.0), values(plane.getJSONArray("modelMatrix")).subList(12, 16));
                assertEquals(List.of(2.0, 1.0), values(plane.getJSONArray("extent")));
                assertEquals(List.of(2.0, 0.0, 1.0), values(plane.getJSONArray("vertices")).subList(0, 3));
            } else {
                assertEquals(wall.hashCode(), plane.getInt("identifier"));
                assertEquals("vertical", plane.getString("alignment"));
            }
        }

        // Planes already reported come back as updates on the next frame, not as adds.
        renderer.onDrawFrame(null);
        assertEquals(2, lastEvent("updatePlanes").getJSONArray("planes").length());

        Session.setPlanes(floor);
        renderer.onDrawFrame(null);
        assertEquals("[{\"identifier\":" + wall.hashCode() + "}]", lastEvent("removePlanes").getJSONArray("planes").toString());

        // A frame that replaces a plane sends both changes.
        Session.setPlanes(wall);
        renderer.onDrawFrame(null);
        JSONArray readded = lastEvent("addPlanes").getJSONArray("planes");
        assertEquals(List.of(1, wall.hashCode()), List.of(readded.length(), readded.getJSONObject(0).getInt("identifier")));
        assertEquals("[{\"identifier\":" + floor.hashCode() + "}]", lastEvent("removePlanes").getJSONArray("planes").toString());
    }

    @Test
    public void eachFramesPointCloudIsDrawnThenReleased() throws Exception {
        Object pointCloudRenderer = field(host.pluginManager.getPlugin("CNSAR"), "mPointCloudRenderer");
        // Eight floats are two points of x, y, z and confidence; the next call sets one.
        Session.setPoints(0.1f, 0.2f, 0.3f, 0.9f, 1, 2, 3, 0.5f);
        renderer.onDrawFrame(null);
        PointCloud first = (PointCloud) field(pointCloudRenderer, "lastPointCloud");
        assertEquals(2, field(pointCloudRenderer, "numPoints"));
        // The cloud the renderer keeps has been released by the end of the frame, shown by
        // getPoints throwing.
        assertThrows(IllegalStateException.class, first::getPoints);

        Session.setPoints(1, 1, 1, 1);
        renderer.onDrawFrame(null);
        assertNotSame(first, field(pointCloudRenderer, "lastPointCloud"));
        assertEquals(1, field(pointCloudRenderer, "numPoints"));
    }
}
