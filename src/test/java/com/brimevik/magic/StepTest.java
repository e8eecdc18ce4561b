/*
 * Robolectric tests for the Step activity, which shows one step of an item with a frame animation.
 * open stores the speed preference and starts Step with an item ident and a flag for bundled
 * resources versus downloaded files, then tests click its buttons and read its views. play sleeps
 * in real time so the frame timer can run, then drains the UI thread, and stop lets a running
 * timer finish after each test. Interstitials are counted through the stub's log lines, and the
 * rate dialog through ShadowAlertDialog.
 */
package com.brimevik.magic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StepTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by open and read by stop and the music test; null when a test never opened a Step.
     */
    private ActivityController<Step> controller;

    @After
    public void stop() {
        // Lets the running animation reach its end, where the timer cancels itself.
        if (controller != null && ReflectionHelpers.getField(controller.get(), "timer") != null) {
            // Runs only when a Step was opened and its timer field is still set.
            play(300);
        }
    }

    private Step open(int ident, boolean isBase, String speed) {
        // commit, not apply, so the speed is written before the activity reads it; the tests pass
        // "1000" for frames about a second apart and "10" for fast ones.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("speed", speed).commit();
        // is_base true loads the bundled item from resources (drawables such as i_1_1_1); false
        // loads the item's JSON and jpeg files from storage.
        Intent intent = new Intent(app, Step.class).putExtra("ident", ident).putExtra("is_base", isBase);
        // setup takes the activity through create, start and resume, so its views are filled in
        // when this returns.
        controller = Robolectric.buildActivity(Step.class, intent).setup();
        return controller.get();
    }

    /** Lets the frame timer run for the given time, then runs what it posted to the UI thread. */
    private static void play(long millis) {
        try {
            // A real sleep, because the timer counts real time; idle then runs the frame changes
            // it posted.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Step step, int id) {
        return ((TextView) step.findViewById(id)).getText().toString();
    }

    private static int shownResource(Step step, int id) {
        // getCreatedFromResId works only for resource drawables; images loaded from files are
        // checked with instanceof BitmapDrawable instead.
        return shadowOf(((ImageView) step.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static int interstitialsShown() {
        // Each show of the stub InterstitialAd writes one log line under this tag.
        return ShadowLog.getLogsForTag("InterstitialAd").size();
    }

    private void writeJpeg(String name, int color) throws Exception {
        // An 8x8 single-colour bitmap; only that the file decodes as a jpeg matters.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(new File(Utils.getStoragePath(app), name))) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
    }

    private void writeItem(String name, String title) throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(Utils.getStoragePath(app), name))) {
            // One step with two frames, sort orders 1 and 2; the tests write a jpeg only for frame
            // 1, so frame 2 is the missing one.
            out.write(("{\"item\": {\"name\": \"" + title + "\", \"steps\": [{\"step_number\": 1,"
                    + " \"description\": \"Fold the card.\","
                    + " \"frames\": [{\"sort_order\": 1}, {\"sort_order\": 2}]}]}}").getBytes("UTF-8"));
        }
    }

    private AlertDialog passTheLastStep(Step step) {
        // Cleared first so that getLatestAlertDialog gives null when this pass shows no dialog.
        ShadowAlertDialog.reset();
        // From step 1 of the two-step bundled item: the first click goes to step 2, the second
        // wraps past the last step.
        step.findViewById(R.id.next).performClick();
        step.findViewById(R.id.next).performClick();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The dialog's buttons reach their listeners through the UI thread's queue. */
    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bundledItemShowsItsFirstStepAndPlaysItsFramesInOrder() {
        Step step = open(1, true, "1000");
        // With speed 1000, 100 ms in the first frame is still showing; after another 1000 ms the
        // second one is.
        play(100);

        assertEquals("Vanishing coin", text(step, R.id.title));
        assertEquals("1 of 2", text(step, R.id.steps_counter));
        assertEquals(View.VISIBLE, step.findViewById(R.id.description).getVisibility());
        // tech_img holds the step's overlay image, here the bundled i_1_1_ti.
        assertEquals(R.drawable.i_1_1_ti, shownResource(step, R.id.tech_img));
        assertEquals(R.drawable.i_1_1_1, shownResource(step, R.id.img));
        play(1000);
        assertEquals(R.drawable.i_1_1_2, shownResource(step, R.id.img));
    }

    @Test
    public void nextMovesOnAndWrapsPastTheLastStepWithTheInterstitialAndRateDialog() {
        Step step = open(1, true, "10");

        step.findViewById(R.id.next).performClick();
        play(100);
        assertEquals("2 of 2", text(step, R.id.steps_counter));
        assertEquals(View.INVISIBLE, step.findViewById(R.id.description).getVisibility());
        assertEquals(R.drawable.i_1_2_2, shownResource(step, R.id.img));
        // Plain moves between steps show no interstitial; only wrapping past the last step does.
        assertEquals(0, interstitialsShown());

        step.findViewById(R.id.next).performClick();
        assertEquals("1 of 2", text(step, R.id.steps_counter));
        assertEquals(1, interstitialsShown());
        // The rate dialog opens on the same wrap, right after the interstitial.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void interstitialIsSkippedForTheAppOfTheDayUser() {
        // An int of 1 under AppOfTheDayUser, in preferences of the same name, turns the
        // interstitial off.
        app.getSharedPreferences("AppOfTheDayUser", 0).edit().putInt("AppOfTheDayUser", 1).commit();
        Step step = open(1, true, "10");

        passTheLastStep(step);
        assertEquals("1 of 2", text(step, R.id.steps_counter));
        assertEquals(0, interstitialsShown());
    }

    @Test
    public void previousGoesBackAndLeavesFromTheFirstStep() {
        Step step = open(1, true, "10");

        step.findViewById(R.id.next).performClick();
        // The preview button is the back control.
        step.findViewById(R.id.preview).performClick();
        assertEquals("1 of 2", text(step, R.id.steps_counter));
        assertFalse(step.isFinishing());
        step.findViewById(R.id.preview).performClick();
        // Back from the first step finishes the activity instead of wrapping.
        assertTrue(step.isFinishing());
    }

    @Test
    public void replayStartsTheCurrentStepAgainFromItsFirstFrame() {
        Step step = open(1, true, "1000");
        // 1100 ms is past the first 1000 ms frame, so the second frame shows before replay.
        play(1100);
        assertEquals(R.drawable.i_1_1_2, shownResource(step, R.id.img));

        step.findViewById(R.id.replay).performClick();
        play(100);
        assertEquals("1 of 2", text(step, R.id.steps_counter));
        assertEquals(R.drawable.i_1_1_1, shownResource(step, R.id.img));
    }

    @Test
    public void musicLoopsWhileStepIsResumedAndIsReleasedOnPause() throws Exception {
        // Registers the music resource with ShadowMediaPlayer, which rejects data sources it has
        // no MediaInfo for.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                + app.getPackageName() + "/" + R.raw.music), new ShadowMediaPlayer.MediaInfo());
        List<Runnable> background = new ArrayList<>();
        // Queues AsyncTask work instead of running it, so the test decides when the music starts.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("sound", true).commit();
        Step step = open(1, true, "10");

        Step.BackgroundSound sound = ReflectionHelpers.getField(step, "bgSound");
        MediaPlayer player = sound.mMediaPlayer;
        // Runs the start task queued by the first resume.
        background.remove(0).run();
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());

        controller.pause();
        // END is the state after release.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());

        // Paused again before the background task of the next resume has started the music. A
        // released player throws on use, as on a device.
        controller.resume();
        sound = ReflectionHelpers.getField(step, "bgSound");
        // Set on the player of the second resume, whose start task is still queued.
        shadowOf(sound.mMediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        controller.pause();
        // The late task runs after pause released its player; the test passes only if this does
        // not throw.
        background.remove(0).run();
    }

    @Test
    public void stepWithoutItsItemStaysOpenOnReplay() {
        // No 99 item exists in storage, so the title stays empty and replay must not close the
        // activity.
        Step step = open(99, false, "10");
        step.findViewById(R.id.replay).performClick();
        assertEquals("", text(step, R.id.title));
        assertFalse(step.isFinishing());
    }

    @Test
    public void downloadedItemShowsItsOverlayAndSkipsMissingFrames() throws Exception {
        writeItem("7_en.json", "Card trick");
        writeJpeg("i_7_1_1.jpeg", Color.RED);
        writeJpeg("i_7_1_ti.jpeg", Color.BLUE);
        Step step = open(7, false, "10");
        play(100);

        assertEquals("Card trick", text(step, R.id.title));
        assertEquals("1 of 1", text(step, R.id.steps_counter));
        assertTrue(((ImageView) step.findViewById(R.id.tech_img)).getDrawable() instanceof BitmapDrawable);
        assertTrue(((ImageView) step.findViewById(R.id.img)).getDrawable() instanceof BitmapDrawable);
        // allFrameFiles keeps only frames whose jpeg exists: frame 2 has none, so one path is
        // left.
        List<String> frames = ReflectionHelpers.getField(step, "allFrameFiles");
        assertEquals(Arrays.asList(new File(Utils.getStoragePath(app), "i_7_1_1.jpeg").getAbsolutePath()), frames);
    }

    @Test
    public void downloadedItemPrefersTheDeviceLanguageAndFallsBackToEnglish() throws Exception {
        Locale before = Locale.getDefault();
        // Set before each open, since the language file is chosen when the activity loads the
        // item.
        Locale.setDefault(Locale.GERMAN);
        try {
            writeItem("7_en.json", "Card trick");
            writeItem("7_de.json", "Kartentrick");
            assertEquals("Kartentrick", text(open(7, false, "10"), R.id.title));

            // With the German file gone, the same ident falls back to 7_en.json.
            new File(Utils.getStoragePath(app), "7_de.json").delete();
            assertEquals("Card trick", text(open(7, false, "10"), R.id.title));
        } finally {
            // Restored so later tests see the JVM's own locale.
            Locale.setDefault(before);
        }
    }

    @Test
    public void rateDialogComesBackAfterLaterAndNotAfterNoThanks() {
        Step step = open(1, true, "10");
        // Later leaves the flag unset, so the next wrap shows the dialog again; No thanks then
        // sets it.
        press(passTheLastStep(step), DialogInterface.BUTTON_NEUTRAL);
        press(passTheLastStep(step), DialogInterface.BUTTON_NEGATIVE);
        assertNull(passTheLastStep(step));
        // Neither Later nor No thanks starts an activity.
        assertNull(shadowOf(step).getNextStartedActivity());
    }

    @Test
    public void rateOpensTheStorePageOnce() {
        Step step = open(1, true, "10");
        press(passTheLastStep(step), DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(step).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store URI ends with this app's package name.
        assertEquals("market://details?id=com.brimevik.magic", store.getDataString());
        // Rate also stores the flag, so the dialog does not return.
        assertNull(passTheLastStep(step));
    }
}
