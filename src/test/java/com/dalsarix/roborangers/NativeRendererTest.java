/*
 * Drives the renderer the way the page does, through the object registered as NativeRenderer,
 * against a RecordingGL that logs every GL call with its arguments. Each test sends a render
 * string to draw. It then checks the logged calls, the vertex data handed to glBufferData, the
 * bound texture or the sound pool's playbacks. Numbers in render strings are thousandths, so
 * B1000=500=250=1000 reaches glColor4f(1.0, 0.5, 0.25, 1.0). Sound entries after '|' are an id and
 * a volume in hundredths, each closed by '-'.
 */
package com.dalsarix.roborangers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.dalsarix.roborangers.gpu.RecordingGL;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** Drawing, textures, atlases, animations, sprite maps and the world, through the page's renderer. */
@RunWith(RobolectricTestRunner.class)
public class NativeRendererTest {

    /**
     * 5 is GL_TRIANGLE_STRIP; each quad checked here is drawn as one four-vertex strip.
     */
    private static final String TRIANGLE_STRIP = "glDrawArrays(5, 0, 4)";

    private RoborangersActivity activity;
    private ShadowWebView page;
    private NativeRenderer renderer;
    private RecordingGL gpu = new RecordingGL();
    private int frameStart;

    /**
     * Scene keeps the world size and the view flag in static fields, so each test sets them again.
     * An 800x400 screen over a 40x20 world gives 20 pixels per world unit.
     */
    @Before
    public void startAndBringUpTheSurface() {
        activity = Robolectric.buildActivity(RoborangersActivity.class).setup().get();
        page = shadowOf(activity.cwv);
        renderer = (NativeRenderer) page.getJavascriptInterface("NativeRenderer");
        renderer.onSurfaceCreated(gpu.gl, null);
        renderer.onSurfaceChanged(gpu.gl, 800, 400);
        renderer.resizeWorld(40, 20);
        renderer.invertView(0);
        renderer.addTextureAtlas("robots.json", "atlasReady");
        renderer.addTexture(1, "sheet.png");
        renderer.loadTextures(null);
    }

    /** Draws one frame from the page's render string; gives the GL calls it made. */
    private List<String> draw(String renderString) {
        // Recorded before the frame so that only this frame's calls are returned.
        frameStart = gpu.calls.size();
        renderer.setRenderString(renderString);
        renderer.onDrawFrame(gpu.gl);
        return callsSince(frameStart);
    }

    private List<String> callsSince(int from) {
        List<String> calls = new ArrayList<String>();
        for (RecordingGL.Call call : gpu.calls.subList(from, gpu.calls.size())) {
            calls.add(call.toString());
        }
        return calls;
    }

    /**
     * Each expected call is searched for only after the previous match, so other calls may lie
     * between them but the order must hold; found is relative to the sublist, hence at += found +
     * 1.
     */
    private static void assertInOrder(List<String> calls, String... expected) {
        int at = 0;
        for (String call : expected) {
            int found = calls.subList(at, calls.size()).indexOf(call);
            if (found < 0) {
                fail(call + " not in order in " + calls);
            }
            at += found + 1;
        }
    }

    /** The 16 floats (x, y, u, v for each corner) of a quad in the last frame's vertex buffer. */
    private float[] quad(int index) {
        // Walks back to the newest glBufferData, whose third argument is the FloatBuffer. The
        // buffer is positioned at index * 16 before reading, so quad(1) reads floats 16 to 31.
        for (int i = gpu.calls.size() - 1; ; i--) {
            if (gpu.calls.get(i).name.equals("glBufferData")) {
                float[] floats = new float[16];
                ((FloatBuffer) gpu.calls.get(i).args[2]).position(index * 16);
                ((FloatBuffer) gpu.calls.get(i).args[2]).get(floats);
                return floats;
            }
        }
    }

    /** The texture bound when the last frame made its first call of the given kind. */
    private int boundTextureAt(String call, List<String> calls) {
        // Starts at the call's absolute index in gpu.calls and walks back to the nearest
        // glBindTexture, whose second argument is the GL name.
        for (int i = frameStart + calls.indexOf(call); ; i--) {
            if (gpu.calls.get(i).name.equals("glBindTexture")) {
                return (Integer) gpu.calls.get(i).args[1];
            }
        }
    }

    private static int glName(int jsTextureId) {
        // Maps the page id to the registry id and reads its GL name; this also changes Scene's
        // current texture.
        Scene.setCurrentTexture(Scene.getTextureIdFromJS(jsTextureId));
        return Scene.currentTexture().getTextureId();
    }

    private List<ShadowSoundPool.Playback> playedSounds() {
        // Runs the main looper's pending tasks first so playbacks posted there are counted, then
        // reads AudioControl's private pool and its shadow's record.
        shadowOf(Looper.getMainLooper()).idle();
        JavaSoundPool pool = ReflectionHelpers.getField(activity.audioControl, "currentPool");
        return ReflectionHelpers.getField(shadowOf(pool.pool), "playedSounds");
    }

    @Test
    public void frameWithEveryOperationReachesGLAndPlaysItsSounds() {
        renderer.loadAnimation(3, "animations/robot.json");
        // The string sets colour, alpha, translation, rotation, a pushed scale, additive blending,
        // two quads, a scissor rectangle and two animation layers. After '|' it asks for sound 5
        // at volume 80 and sound 6 at volume 0.
        List<String> calls = draw("B1000=500=250=1000A500C1500=-250D90000EG2000=3000FH1000I1000"
            + "K0=0=2000=1000=1000L2000=1000=1000=1000=500=0=500=1000N0=0=20000=10000O"
            + "Q3000=0=30000P3000=0=5000=5000=1000=0=1000=1000=1000=1000E|5-80-6-0-");

        // Both quads share one buffer with a 16-byte stride, positions at offset 0 and texture
        // coordinates at 8, and the second quad's vertex pointer starts at 64, four vertices of 16
        // bytes on. The scissor N0=0=20000=10000 at 20 pixels a unit is 400x200 pixels, its bottom
        // edge at 400 - 200 = 200 since GL counts y from the bottom.
        assertInOrder(calls, "glClear(16384)", "glLoadIdentity()",
            "glColor4f(1.0, 0.5, 0.25, 1.0)", "glColor4f(1.0, 1.0, 1.0, 0.5)",
            "glTranslatef(1.5, -0.25, 0.0)", "glRotatef(90.0, 0.0, 0.0, 1.0)", "glPushMatrix()",
            "glScalef(2.0, 3.0, 1.0)", "glPopMatrix()", "glBlendFunc(1, 1)",
            "glVertexPointer(2, 5126, 16, 0)", "glTexCoordPointer(2, 5126, 16, 8)", TRIANGLE_STRIP,
            "glVertexPointer(2, 5126, 16, 64)", TRIANGLE_STRIP,
            "glEnable(3089)", "glScissor(0, 200, 400, 200)", "glDisable(3089)",
            "glTranslatef(0.0, 2.5, 0.0)", "glRotatef(0.0, 0.0, 0.0, 1.0)", TRIANGLE_STRIP,
            "glTranslatef(0.5, 3.5, 0.0)", "glRotatef(30.0, 0.0, 0.0, 1.0)", TRIANGLE_STRIP,
            "glPushMatrix()");
        assertEquals(glName(1), boundTextureAt("glVertexPointer(2, 5126, 16, 0)", calls));
        // sheet.png is 6x4 pixels, so its texture is 8x4 and the image covers u 0 to 0.75.
        assertArrayEquals(new float[] {0, 0, 0, 0, 2, 0, 0.75f, 0, 0, 1, 0, 1, 2, 1, 0.75f, 1},
            quad(0), 1e-6f);
        // L's crop of 0.5 to 1 across is scaled by the image's 0.75 of the texture width, giving u
        // 0.375 to 0.75.
        assertArrayEquals(new float[] {2, 1, 0.375f, 0, 3, 1, 0.75f, 0, 2, 2, 0.375f, 1, 3, 2, 0.75f, 1},
            quad(1), 1e-6f);

        // Only sound 5 plays, since sound 6 was asked for at volume 0; volume 80 arrives as 0.8.
        List<ShadowSoundPool.Playback> played = playedSounds();
        assertEquals(1, played.size());
        assertEquals(5, played.get(0).soundId);
        assertEquals(0.8f, played.get(0).leftVolume, 1e-6f);
    }

    @Test
    public void texturesLoadThenCallThePageAndReloadAfterRelease() {
        renderer.addTexture(2, "sheet.png");
        draw("E");
        renderer.releaseTexture(2);
        draw("E");
        renderer.addTexture(2, "sheet.png");
        renderer.loadTextures("texturesLoaded");
        assertEquals(View.VISIBLE, renderer.glView.getVisibility());

        // The upload runs on the next draw: a new GL name is generated, bound and given GL_LINEAR
        // (9729) as its minifying filter, and the page hears the callback passed to loadTextures.
        List<String> calls = draw("H2000E");
        int name = glName(2);
        assertInOrder(calls, "glGenTextures(1, [" + name + "], 0)", "glBindTexture(3553, " + name + ")",
            "glTexParameterf(3553, 10241, 9729.0)");
        assertEquals("javascript:window.texturesLoaded();", page.getLastLoadedUrl());

        // Release deletes the GL name at the next draw, and reloading gives the same page id a
        // new, live name.
        renderer.releaseTexture(2);
        assertTrue(draw("E").contains("glDeleteTextures(1, [" + name + "], 0)"));
        renderer.addTexture(2, "sheet.png");
        renderer.loadTextures(null);
        draw("E");
        assertNotEquals(name, glName(2));
        assertTrue(gpu.gl.glIsTexture(glName(2)));
    }

    @Test
    public void atlasFramesDrawFromTheAtlasImage() {
        // atlasReady is the callback that setup passed with robots.json.
        assertEquals("javascript:window.atlasReady();", page.getLastLoadedUrl());
        // arm.png is a region of the loaded atlas, so page texture 4 resolves to a GL name that
        // differs from sheet.png's and is the one the strip draws with.
        renderer.addTexture(4, "arm.png");
        draw("E");

        List<String> calls = draw("H4000K0=0=1000=1000=1000E");
        int atlasName = glName(4);
        assertNotEquals(glName(1), atlasName);
        assertTrue(gpu.gl.glIsTexture(atlasName));
        assertEquals(atlasName, boundTextureAt(TRIANGLE_STRIP, calls));
        // arm.png stands at x 3, y 0, 3x4 pixels of the 6x4 atlas.
        assertArrayEquals(new float[] {0, 0, 0.5f, 0, 1, 0, 1, 0, 0, 1, 0.5f, 1, 1, 1, 1, 1},
            quad(0), 1e-6f);
    }

    @Test
    public void animationLoadsAnswersDrawsHidesLayersAndRotatesThem() {
        // The layer named "ARM" answers with id 1, an unknown name gives -1, and the size comes
        // back as a JSON string.
        renderer.loadAnimation(3, "animations/robot.json");
        assertEquals(3, renderer.getTotalFramesForAnimation(3));
        assertEquals(1, renderer.getAnimationLayerIdByName(3, "ARM"));
        assertEquals(-1, renderer.getAnimationLayerIdByName(3, "leg"));
        assertEquals("{ \"width\": 10.0, \"height\": 5.0 }", renderer.getAnimationSize(3));
        // Frame 1 is not listed, so the head's frame 0 stands there; frame 2 has its own.
        assertEquals("{ \"x\": -1.0, \"y\": 0.0, \"width\": 3.0, \"height\": 2.0 }",
            renderer.getLayerDimensions(3, 0, 1, 1f));
        assertEquals("{ \"x\": -2.5, \"y\": -0.5, \"width\": 6.0, \"height\": 4.0 }",
            renderer.getLayerDimensions(3, 0, 2, 1f));

        String p = "P3000=2000=5000=5000=1000=0=1000=1000=1000=1000E";
        List<String> calls = draw(p);
        assertInOrder(calls, "glColor4f(1.0, 1.0, 1.0, 1.0)", "glTranslatef(0.0, 2.5, 0.0)",
            TRIANGLE_STRIP, "glColor4f(1.0, 1.0, 1.0, 0.5)", "glTranslatef(0.5, 4.0, 0.0)",
            "glRotatef(45.0, 0.0, 0.0, 1.0)", TRIANGLE_STRIP);
        // The head's quad: pivot (30, 20) and size 60x40 at scale 2 * 0.05, from head.png's region.
        assertArrayEquals(new float[] {-3, -2, 0, 0, 3, -2, 0.5f, 0, -3, 2, 0, 0.5f, 3, 2, 0.5f, 0.5f},
            quad(1), 1e-6f);

        // Hiding layer 1 leaves one strip and removes the placement at (0, 2.5), so that strip
        // belonged to layer 1 and is drawn before the head.
        renderer.hideAnimationLayer(3, 1, true);
        calls = draw(p);
        assertEquals(1, calls.stream().filter(TRIANGLE_STRIP::equals).count());
        assertFalse(calls.contains("glTranslatef(0.0, 2.5, 0.0)"));
        renderer.hideAnimationLayer(3, 1, false);
        assertEquals(2, draw(p).stream().filter(TRIANGLE_STRIP::equals).count());

        // Q gives layer 0 of animation 3 the rotation -20 in place of its frames' own; later
        // frames without Q keep it, as the layer stays code-controlled.
        assertInOrder(draw("Q3000=0=-20000" + p), "glTranslatef(0.5, 4.0, 0.0)",
            "glRotatef(-20.0, 0.0, 0.0, 1.0)");
        assertTrue(draw(p).contains("glRotatef(-20.0, 0.0, 0.0, 1.0)"));
    }

    @Test
    public void animationAtlasLoadsEveryAnimationWithItsId() {
        // Each animation in the binary atlas is kept under the id stored with it; id 7 has two
        // frames and a layer "arm" at id 0.
        renderer.loadAnimationAtlas("animations/robots.bin", "animationsReady");
        assertEquals("javascript:window.animationsReady();", page.getLastLoadedUrl());
        assertEquals(2, renderer.getTotalFramesForAnimation(7));
        assertEquals(0, renderer.getAnimationLayerIdByName(7, "arm"));
        assertEquals("{ \"width\": 5.0, \"height\": 4.0 }", renderer.getAnimationSize(7));

        // A single-layer frame whose quad runs from x -0.5 to 0.5 and y 0 to 4, so the pivot sits
        // at the middle of the top edge.
        List<String> calls = draw("P7000=1000=0=0=1000=0=0=1000=1000=1000E");
        assertInOrder(calls, "glTranslatef(-2.3, -1.6, 0.0)", "glRotatef(30.0, 0.0, 0.0, 1.0)",
            TRIANGLE_STRIP);
        assertArrayEquals(new float[] {-0.5f, 0, 0.5f, 0, 0.5f, 0, 1, 0, -0.5f, 4, 0.5f, 1, 0.5f, 4, 1, 1},
            quad(0), 1e-6f);
    }

    @Test
    public void spriteMapsDrawTheMappedSpriteUntilCleared() {
        renderer.loadAnimation(3, "animations/robot.json");
        // Sprite map ids are handed out in order, one more each call.
        int map = renderer.reserveSpriteMapId();
        assertEquals(map + 1, renderer.reserveSpriteMapId());
        // Scene registers the target sprite if new, so loadTextures runs before the draw to upload
        // it.
        renderer.putSpriteMapping(map, "head.png", "sheet.png");
        renderer.loadTextures(null);
        // The seventh slot carries (map + 2) * 1000, where the unmapped draws elsewhere pass 1000.
        String p = "P3000=0=5000=5000=1000=0=" + (map + 2) + "000=1000=1000=1000E";

        draw(p);
        // The head now draws from all of sheet.png, the arm still from its atlas region.
        assertEquals(0.75f, quad(1)[6], 1e-6f);
        assertEquals(0.5f, quad(0)[2], 1e-6f);

        // Once cleared, the head's u returns to 0.5, the edge of its atlas region.
        renderer.clearSpriteMap(map);
        draw(p);
        assertEquals(0.5f, quad(1)[6], 1e-6f);
    }

    @Test
    public void worldScreenInvertedViewAndScissor() {
        // A new surface size reapplies the whole GL setup: viewport, alpha blending, both client
        // arrays and the projection over the 40x20 world.
        int from = gpu.calls.size();
        renderer.onSurfaceChanged(gpu.gl, 400, 300);
        assertInOrder(callsSince(from), "glViewport(0, 0, 400, 300)", "glEnable(3042)", "glBlendFunc(770, 771)",
            "glEnableClientState(32884)", "glEnableClientState(32888)", "glMatrixMode(5889)",
            "glLoadIdentity()", "glOrthof(0.0, 40.0, 20.0, 0.0, -1.0, 1.0)", "glMatrixMode(5888)");

        renderer.resizeWorld(80, 60);
        assertTrue(draw("E").contains("glOrthof(0.0, 80.0, 60.0, 0.0, -1.0, 1.0)"));
        // At 400x300 over 80x60 a unit is 5 pixels. x 10 and width 40 give 50 and 200, height 10
        // gives 50, and the bottom edge is 300 - 20 * 5 - 50 = 150.
        assertTrue(draw("N10000=20000=40000=10000O").contains("glScissor(50, 150, 200, 50)"));

        renderer.invertView(1);
        // The inverted projection swaps left and right. A touch at (100, 150) is 20 units across,
        // mirrored to 80 - 20 = 60, and 150 / 5 = 30 down.
        assertTrue(draw("E").contains("glOrthof(80.0, 0.0, 60.0, 0.0, -1.0, 1.0)"));
        long now = SystemClock.uptimeMillis();
        renderer.glView.dispatchTouchEvent(
            MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 150, 0));
        assertEquals("javascript:bwInputHandler.down(60.0, 30.0, 0)", page.getLastLoadedUrl());

        // In the inverted view a quad whose crop flag is not 1 keeps its texture the right way
        // round; one with the flag, and L, are mirrored with the view.
        draw("H1000K0=0=1000=1000=0K0=0=1000=1000=1000L0=0=1000=1000=0=0=1000=1000E");
        assertEquals(0.75f, quad(0)[2], 1e-6f);
        assertEquals(0f, quad(1)[2], 1e-6f);
        assertEquals(0f, quad(2)[2], 1e-6f);
        renderer.invertView(0);
        assertTrue(draw("E").contains("glOrthof(0.0, 80.0, 60.0, 0.0, -1.0, 1.0)"));
    }

    @Test
    public void parserRules() {
        // Slots the page leaves out are 1, whatever an earlier operation left there.
        draw("B250=250=250=250E");
        assertTrue(draw("B500E").contains("glColor4f(0.5, 1.0, 1.0, 1.0)"));
        // An operation given no arguments gets 1 in every slot.
        assertTrue(draw("GE").contains("glScalef(1.0, 1.0, 1.0)"));
        // Volume 0 plays nothing, a number with no closing '-' is dropped, and a frame plays at
        // most 16 sounds.
        StringBuilder sounds = new StringBuilder("E|1-0-");
        for (int i = 2; i < 20; i++) {
            sounds.append(i).append("-100-");
        }
        draw(sounds.append("30-100").toString());
        List<ShadowSoundPool.Playback> played = playedSounds();
        // Sounds 1 to 16 fill the 16 places and sound 1 is silent, so 2 to 16 play as 15
        // playbacks; 17 to 19 are over the limit, and 30-100 has no closing '-'.
        assertEquals(15, played.size());
        assertEquals(2, played.get(0).soundId);
        assertEquals(16, played.get(14).soundId);
        assertEquals(1f, played.get(0).leftVolume, 0f);
    }

    @Test
    public void flushQueueDropsTheWaitingRenderStringAndTheFrameDrawsNothing() throws InterruptedException {
        renderer.setRenderString("B500E");
        renderer.flushQueue();
        int from = gpu.calls.size();
        // The frame runs on its own thread and is joined with a 5-second limit, so a draw that
        // waits for a render string fails the check below instead of hanging the test.
        Thread glThread = new Thread(() -> renderer.onDrawFrame(gpu.gl));
        glThread.start();
        glThread.join(5000);
        assertFalse("the GL thread does not wait for a render string", glThread.isAlive());
        // The frame still clears and resets the matrix; only the colour from the dropped string is
        // missing.
        assertInOrder(callsSince(from), "glClear(16384)", "glLoadIdentity()");
        assertFalse(callsSince(from).contains("glColor4f(0.5, 1.0, 1.0, 1.0)"));
    }

    @Test
    public void aFullRegistryTakesNoMoreTexturesOrAtlasFrames() {
        // A fresh registry, apart from Scene's static one, is filled to NUM_OF_TEXTURES with
        // animation sprites. After that neither a page texture nor an atlas region gets an id, and
        // releasing id 1 leaves no room for the atlas.
        TextureRegistry registry = new TextureRegistry();
        for (int i = 0; i < TextureRegistry.NUM_OF_TEXTURES; i++) {
            registry.loadTextureFromAnimation("frame" + i + ".png");
        }
        registry.loadTextureFromJS(1, "sheet.png");
        assertEquals(-1, registry.getTextureIdFromJS(1));
        registry.releaseTextures(gpu.gl, Set.of(1));
        registry.loadTextureAtlas("robots.json", activity);
        assertEquals(-1, registry.getTextureId("arm.png"));
    }
}
