/*
 * Checks how the running game hands touches, the back key, sharing, text input, outside links and
 * logging to its engine, whose calls ShadowMekorama records as arrays of name then arguments. Each
 * test starts the game through GameHost with GLES 2 and runs one GL frame at 800 by 480. It then
 * clears the record so only the test's own calls remain. log filters that record by call name into
 * one string, which the tests compare exactly. Dialogs, toasts and started activities are read
 * from Robolectric shadows, and idle runs posted main-thread work before each check.
 */
package com.lorvetra.mekoramagp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.*;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.EditText;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;

/** Touch, back key, share (and toast), input, outside pages, log. */
@RunWith(RobolectricTestRunner.class)
public class GameInputTest {

    /**
     * JUnit makes a new instance for each test method, so each test gets its own host and server.
     */
    private final GameHost host = new GameHost();
    private Mekorama game;

    @Before
    public void start() throws Exception {
        ShadowMekorama.calls.clear();
        game = host.start(true);
        host.runGlThread(800, 480, 1);
        // Start-up and the first frame make engine calls of their own; dropping them leaves only
        // what the test triggers.
        ShadowMekorama.calls.clear();
    }

    @After
    public void stop() {
        host.stop();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The engine calls of those names, in order, as text. */
    static String log(String... names) {
        StringBuilder sb = new StringBuilder();
        // The loop holds the list's monitor, so a call appended by another thread that also locks
        // it can't change the list mid-loop.
        synchronized (ShadowMekorama.calls) {
            for (Object[] call : ShadowMekorama.calls) {
                // Matches only call[0], the name: from [on_back] [on_pause], log("on_back") gives
                // "[on_back]".
                if (Arrays.asList(names).contains(call[0])) {
                    sb.append(Arrays.toString(call)).append(' ');
                }
            }
        }
        // trim drops the trailing space; with no match the result is an empty string.
        return sb.toString().trim();
    }

    /** pointers: {id, x, y} each; y below the action bar, on the GL view, which leaves touches to the activity */
    private void touch(int action, int... pointers) {
        // Three ints per pointer: {5,100,200,7,150,250} gives n = 2, ids {5,7} and coordinates
        // (100,200) and (150,250).
        int n = pointers.length / 3;
        int[] ids = new int[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            ids[i] = pointers[3 * i];
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = pointers[3 * i + 1];
            coords[i].y = pointers[3 * i + 2];
        }
        // Down and event time 0, meta state 0, precision 1 in x and y, and device, edge flags,
        // source and flags 0; sent through the activity, which handles touches on the GL view.
        game.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, ids, coords, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void twoPointerTouchesReachEngineById() {
        touch(MotionEvent.ACTION_DOWN, 5, 100, 200);
        // Pointer index 1 in the action's index bits marks the second pointer, id 7, as the one
        // going down.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 5, 100, 200, 7, 150, 250);
        touch(MotionEvent.ACTION_MOVE, 5, 101, 201, 7, 151, 251);
        // With no index bits the pointer going up is index 0, so id 5 lifts first and id 7 stays
        // for the final UP.
        touch(MotionEvent.ACTION_POINTER_UP, 5, 101, 201, 7, 151, 251);
        touch(MotionEvent.ACTION_UP, 7, 151, 251);
        touch(MotionEvent.ACTION_DOWN, 5, 100, 200);
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 5, 100, 200, 6, 150, 250);
        // CANCEL while two pointers are down removes both, giving the last two entries of the
        // expected log.
        touch(MotionEvent.ACTION_CANCEL, 5, 100, 200, 6, 150, 250);
        // Each new pointer gives add_touch then update_touch with its position, and a move updates
        // every pointer in index order.
        assertEquals("[add_touch, 5] [update_touch, 5, 100.0, 200.0] [add_touch, 7] [update_touch, 7, 150.0, 250.0]"
                + " [update_touch, 5, 101.0, 201.0] [update_touch, 7, 151.0, 251.0] [remove_touch, 5] [remove_touch, 7]"
                + " [add_touch, 5] [update_touch, 5, 100.0, 200.0] [add_touch, 6] [update_touch, 6, 150.0, 250.0]"
                + " [remove_touch, 5] [remove_touch, 6]", log("add_touch", "update_touch", "remove_touch"));
    }

    private AlertDialog back() {
        game.onBackPressed();
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void backAsksToQuitInTheLocaleLanguage() {
        Locale locale = Locale.getDefault();
        try {
            AlertDialog quit = back();
            assertEquals("Are you sure you want to exit?", shadowOf(quit).getMessage().toString());
            quit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            idle();
            assertFalse(quit.isShowing());
            // A second press shows the dialog again and a third hides it while the activity keeps
            // running; every press reaches the engine as on_back, hence three calls.
            assertTrue(back().isShowing());
            assertFalse(back().isShowing());
            assertFalse(game.isFinishing());
            assertEquals(3, ShadowMekorama.callsOf("on_back").size());

            Locale.setDefault(Locale.TRADITIONAL_CHINESE);
            // Clearing alert_quit makes the next back build a new dialog, whose message follows
            // the locale just set.
            game.alert_quit = null;
            assertEquals("你確定要退出遊戲？", shadowOf(back()).getMessage().toString());
            Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
            game.alert_quit = null;
            quit = back();
            assertEquals("你确定要退出游戏？", shadowOf(quit).getMessage().toString());
            quit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertTrue(game.isFinishing());
        } finally {
            // The default locale is JVM-wide, so it is put back even when an assertion fails.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void shareCopiesTheCardAndReportsTheResult() throws Exception {
        byte[] card = {1, 2, 3, 4};
        // The shared content must match these bytes when read back through the content resolver
        // below.
        Files.write(new File(game.getFilesDir(), "card.png").toPath(), card);
        game.asset_share("card.png");
        Intent chooser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri stream = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared stream is a content URI under the game's FileProvider authority rather than a
        // file path.
        assertEquals(ProviderUtil.getFileProviderName(game), stream.getAuthority());
        assertArrayEquals(card, game.getContentResolver().openInputStream(stream).readAllBytes());
        // The chooser result is fed back as an activity result; RESULT_OK reaches the engine as
        // asset_share_finished true.
        shadowOf(game).receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals("[asset_share_finished, true]", log("asset_share_finished"));

        // A file that doesn't exist starts no activity and shows an error toast instead.
        game.asset_share("missing.png");
        idle();
        assertNull(shadowOf(game).getNextStartedActivity());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error\n\n"));
    }

    @Test
    public void inputDialogGivesTextOnlyWhileEngineAcceptsIt() {
        game.alert_input("Level name", "", "My level");
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText field = (EditText) shadowOf(dialog).getView();
        // Empty text disables the positive button, so an empty name can't be accepted.
        field.setText("");
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        field.setText("Tower");
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("[alert_input_finished, true, Tower]", log("alert_input_finished"));

        ShadowMekorama.calls.clear();
        game.alert_input("Level name", "", "");
        idle();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Cancel reports false together with an empty string.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals("[alert_input_finished, false, ]", log("alert_input_finished"));

        // flurry_log is checked only through the Android log under the mekorama tag, by its joined
        // arguments.
        game.flurry_log(true, false, "level_shared", "id", "7", null, null);
        assertTrue(ShadowLog.getLogsForTag("mekorama").stream().anyMatch(l -> l.msg.contains("level_shared, id, 7")));
    }

    /**
     * Runs the link method and returns the data URI of the activity it started.
     */
    private String opened(Runnable page) {
        page.run();
        return shadowOf(game).getNextStartedActivity().getData().toString();
    }

    @Test
    public void outsidePagesOpenAppOrWeb() throws Exception {
        assertTrue(opened(game::rate_app).startsWith("market://details?id=" + game.getPackageName()));
        assertTrue(opened(game::facebook_page).startsWith("https://www.facebook.com/"));
        assertTrue(opened(game::twitter_page).startsWith("twitter://user?screen_name="));
        PackageManager pm = game.getPackageManager();
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        // With 3002850 the page opens through facewebmodal, while one below that gives the profile
        // link, per the two checks below.
        facebook.versionCode = 3002850;
        shadowOf(pm).installPackage(facebook);
        assertTrue(opened(game::facebook_page).startsWith("fb://facewebmodal/f?href=https://www.facebook.com/"));
        facebook.versionCode = 3002849;
        shadowOf(pm).installPackage(facebook);
        assertTrue(opened(game::facebook_page).startsWith("fb://profile/"));

        // no store or twitter app: only a browser takes the web pages
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        shadowOf(pm).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        web.addDataScheme("https");
        shadowOf(pm).addIntentFilterForActivity(browser, web);
        assertTrue(opened(game::rate_app).startsWith("http://play.google.com/store/apps/details?id=" + game.getPackageName()));
        assertTrue(opened(game::twitter_page).startsWith("https://twitter.com/"));
    }
}
