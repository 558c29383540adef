/*
 * Starts the real activity under Robolectric and reaches each bridge object through the shadow web
 * view, by the name the page uses. Effects are read from Robolectric shadows: the last URL loaded
 * into the web view, the state of the sound pool and media players, the dialogs shown and log
 * entries. Lifecycle steps go through the ActivityController.
 */
package com.dalsarix.roborangers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.dalsarix.roborangers.gpu.RecordingGL;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** The start and the jobs the page reaches through the objects the activity hands it. */
@RunWith(RobolectricTestRunner.class)
public class RoborangersActivityTest {

    private ActivityController<RoborangersActivity> controller;
    private RoborangersActivity activity;
    private ShadowWebView page;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(RoborangersActivity.class).setup();
        activity = controller.get();
        page = shadowOf(activity.cwv);
    }

    /**
     * Looks up an object by its bridge name, as the page would, and casts it, failing on a wrong
     * type.
     */
    private <T> T bridge(String name, Class<T> type) {
        return type.cast(page.getJavascriptInterface(name));
    }

    /**
     * Messages logged under one tag, in order; the analytics checks compare these lists.
     */
    private List<String> logs(String tag) {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void startOpensThePageAndHandsItTheBridgeObjects() {
        // The activity and the page hold the same AudioControl, so the page and onPause act on one
        // instance.
        assertEquals("file:///android_asset/www/index.html", page.getLastLoadedUrl());
        assertTrue(activity.cwv.getSettings().getJavaScriptEnabled());
        assertSame(activity.audioControl, bridge("AudioControl", AudioControl.class));
        assertNotNull(bridge("NativeUIControls", NativeUIControls.class));
        assertNotNull(bridge("Analytics", Analytics.class));

        NativeRenderer renderer = bridge("NativeRenderer", NativeRenderer.class);
        assertSame(activity, renderer.glView.getContext());
        // The GL view starts hidden, and a callback name becomes a javascript: URL calling that
        // function on window.
        assertEquals(View.INVISIBLE, renderer.glView.getVisibility());
        renderer.sendJavascriptCallback("ready");
        assertEquals("javascript:window.ready();", page.getLastLoadedUrl());
    }

    @Test
    public void touchesReachThePageInWorldCoordinates() {
        NativeRenderer renderer = bridge("NativeRenderer", NativeRenderer.class);
        // 800x400 pixels over a 40x20 world is 20 pixels per unit, so (200, 100) reaches the page
        // as (10, 5) and (220, 140) as (11, 7); the last argument is the finger.
        renderer.onSurfaceChanged(new RecordingGL().gl, 800, 400);
        renderer.resizeWorld(40, 20);
        long now = SystemClock.uptimeMillis();

        renderer.glView.dispatchTouchEvent(
            MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 100, 0));
        assertEquals("javascript:bwInputHandler.down(10.0, 5.0, 0)", page.getLastLoadedUrl());
        renderer.glView.dispatchTouchEvent(
            MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 220, 140, 0));
        assertEquals("javascript:bwInputHandler.move(11.0, 7.0, 0)", page.getLastLoadedUrl());
        renderer.glView.dispatchTouchEvent(
            MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 220, 140, 0));
        assertEquals("javascript:bwInputHandler.up(11.0, 7.0, 0)", page.getLastLoadedUrl());

        // A cancelled gesture ends each finger, the last one included.
        renderer.glView.dispatchTouchEvent(
            twoFingers(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
        assertEquals("javascript:bwInputHandler.down(20.0, 5.0, 1)", page.getLastLoadedUrl());
        renderer.glView.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_CANCEL));
        assertEquals("javascript:bwInputHandler.up(20.0, 5.0, 1)", page.getLastLoadedUrl());
    }

    /** Fingers 0 and 1 at (200, 100) and (400, 100). */
    private static MotionEvent twoFingers(int action) {
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] points = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            points[i] = new MotionEvent.PointerCoords();
            points[i].x = 200 + 200 * i;
            points[i].y = 100;
        }
        long now = SystemClock.uptimeMillis();
        // The long form of obtain sets two pointers; the trailing arguments are meta and button
        // state 0, precision 1, then device, edge flags, source and flags 0.
        return MotionEvent.obtain(now, now, action, 2, ids, points, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void soundEffectLoadsFromAnAssetAndPlays() {
        AudioControl audio = bridge("AudioControl", AudioControl.class);
        // loadFX returns the sound id that playSound takes; the check reads the private
        // currentPool and its shadow's record after the main looper runs.
        int id = audio.loadFX("beep", "sounds/beep.wav");
        audio.playSound(id, 0.5f);
        shadowOf(Looper.getMainLooper()).idle();

        JavaSoundPool pool = ReflectionHelpers.getField(audio, "currentPool");
        List<ShadowSoundPool.Playback> played =
            ReflectionHelpers.getField(shadowOf(pool.pool), "playedSounds");
        assertEquals(1, played.size());
        assertEquals(id, played.get(0).soundId);
        assertEquals(0.5f, played.get(0).leftVolume, 0f);
    }

    @Test
    public void musicTrackPlaysLoopingStopsAndPauses() {
        final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
        // Gives every source a 1000 ms duration with no preparation delay, and the create listener
        // collects each player the audio code makes.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        AudioControl audio = bridge("AudioControl", AudioControl.class);

        audio.loadMusicTrack("theme", "sounds/beep.wav");
        MediaPlayer player = players.get(0);
        audio.playMusicTrack("theme", true, 0.5f);
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());

        // Stopping rewinds to 0, and pauseAll later pauses a track started with the short form.
        audio.stopMusicTrack("theme");
        assertFalse(player.isPlaying());
        assertEquals(0, player.getCurrentPosition());

        audio.playMusicTrack("theme");
        audio.pauseAll();
        assertFalse(player.isPlaying());
    }

    @Test
    public void nativeDialogsShowAndCallThePageBack() {
        NativeUIControls controls = bridge("NativeUIControls", NativeUIControls.class);
        // The loading indicator is a dialog that hide dismisses. The update message is an
        // AlertDialog whose positive button calls back the page function named by its argument,
        // once the main looper runs the click's work.
        controls.showLoadingIndicator();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        controls.hideLoadingIndicator();
        assertFalse(loading.isShowing());

        controls.showUpdateAvailableMessage("onUpdateSeen");
        AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(update.isShowing());
        update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:window.onUpdateSeen();", page.getLastLoadedUrl());
    }

    @Test
    public void analyticsEventsReachTheSessionAndBadJsonIsOnlyLogged() {
        Analytics analytics = bridge("Analytics", Analytics.class);
        // Events with no parameters, with valid JSON and with invalid JSON: the invalid one is
        // logged under Botworld and does not reach the session, while {"score": 120} shows as
        // score=120.
        analytics.localyticsEvent("levelStarted");
        analytics.localyticsEvent("levelWon", "{\"score\": 120}");
        analytics.localyticsEvent("levelLost", "{score");
        assertTrue(logs("Botworld").contains("Analytics JSON invalid"));
        analytics.localyticsEvent("levelQuit", "{}");

        // Session entries are read after pause, which runs Analytics.onPause.
        controller.pause();
        assertEquals(List.of("levelStarted", "levelWon {score=120}", "levelQuit {}"),
            logs("LocalyticsSession"));
    }

    @Test
    public void pauseAndResumeReloadTexturesPauseMusicAndReopenTheSession() {
        // Music is playing before the pause, so pauseAll has a playing track to stop.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        activity.audioControl.loadMusicTrack("theme", "sounds/beep.wav");
        activity.audioControl.playMusicTrack("theme");
        NativeRenderer renderer = bridge("NativeRenderer", NativeRenderer.class);
        RecordingGL gpu = new RecordingGL();
        // The surface is created on a fresh RecordingGL, so the frame after pause and resume can
        // be read from its own log.
        renderer.onSurfaceCreated(gpu.gl, null);

        controller.pause();
        assertFalse(players.get(0).isPlaying());
        // Events sent while paused are not recorded; only the one sent after resume is, by the
        // time of the next pause.
        bridge("Analytics", Analytics.class).localyticsEvent("whilePaused");
        controller.resume();
        bridge("Analytics", Analytics.class).localyticsEvent("afterResume");
        controller.pause();
        assertEquals(List.of("afterResume"), logs("LocalyticsSession"));

        // After the pause, the next frame's first GL call enables GL_TEXTURE_2D (3553).
        int before = gpu.calls.size();
        renderer.setRenderString("E");
        renderer.onDrawFrame(gpu.gl);
        assertEquals("glEnable(3553)", gpu.calls.get(before).toString());
    }
}
