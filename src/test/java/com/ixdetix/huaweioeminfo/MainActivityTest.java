/*
 * Robolectric tests of the main screen covering its start state, the banner hidden once ads are
 * removed, the GET LOCATION tap and the menu items. The tap tests lay out a partition file at a
 * fixed absolute path and check either the shown name or the not-supported dialog, plus the
 * removal of the partition copy. The result of a tap is awaited with idleUntil rather than
 * asserted at once. Folders that the tests create are recorded in made and deleted after each test
 * by removeMade.
 */
package com.ixdetix.huaweioeminfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String PARTITION = "/dev/block/platform/hi_mci.1/by-name/oeminfo";
    /**
     * Topmost folders that makeDirs had to create during this test, which removeMade deletes
     * afterwards.
     */
    private final List<File> made = new ArrayList<>();

    private MainActivity start() {
        // setup drives the activity through create, start and resume, so its views are ready to
        // click.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void start_showsScreenAndBanner() {
        MainActivity activity = start();

        assertTrue(activity.getApplication() instanceof HInfoApp);
        // Compares the resource id the logo's drawable was created from.
        assertEquals(R.drawable.logo, shadowOf(activity.logo.getDrawable()).getCreatedFromResId());
        assertEquals("GET LOCATION", activity.start.getText().toString());
        assertEquals("PRESS GET LOCATION", activity.textView.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void adsRemoved_hidesBanner() {
        // setAdRemoved must store true under hi_ad_removed in the HInfoApp.set preferences, and an
        // activity started after that hides its banner.
        HInfoApp.app.setAdRemoved();
        assertTrue(HInfoApp.app.getSharedPreferences("HInfoApp.set", 0).getBoolean("hi_ad_removed", false));

        assertEquals(View.GONE, start().findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void getLocation_showsNameAndDeletesCopy() throws Exception {
        // 4 * 16384 = 65536 bytes, which holds the header at 32768 and the name at 33280.
        layOutPartition(4 * 16384);
        MainActivity activity = start();

        activity.start.performClick();
        // Both the result text and the closing of the progress dialog come after performClick
        // returns.
        idleUntil(() -> activity.textView.getText().toString().startsWith("YOUR") && !activity.dialog.isShowing());

        assertEquals("YOUR LOCATION: hw/eu", activity.textView.getText().toString());
        assertFalse(activity.dialog.isShowing());
        assertFalse(new File("/storage/emulated/0/OEM").exists());
        // No handle on the copy may stay open, even one on a file that has already been deleted.
        assertEquals(0, handlesOnCopy());
    }

    @Test
    public void getLocation_nameCutShort_showsDialogAndDeletesCopy() throws Exception {
        // 2 * 16384 + 512 = 33280 bytes ends exactly where the name would begin, so the header is
        // present but the name is missing.
        layOutPartition(2 * 16384 + 512);
        MainActivity activity = start();

        activity.start.performClick();

        assertNotSupportedShown(activity);
        assertEquals("PRESS GET LOCATION", activity.textView.getText().toString());
    }

    @Test
    public void getLocation_withoutPartition_showsDialog() throws Exception {
        // Only the storage folder exists and there is no partition file, so reading it fails.
        makeDirs("/storage/emulated/0");
        MainActivity activity = start();

        activity.start.performClick();

        assertNotSupportedShown(activity);
    }

    @Test
    public void menuAbout_opensAboutScreen() {
        MainActivity activity = start();

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(about.class.getName(), intent.getComponent().getClassName());

        // Starts about with the same intent and expects the root view of its layout to be a
        // TextView holding about_text.
        about screen = Robolectric.buildActivity(about.class, intent).setup().get();
        ViewGroup content = screen.findViewById(android.R.id.content);
        assertEquals(screen.getString(R.string.about_text), ((TextView) content.getChildAt(0)).getText().toString());
    }

    @Test
    public void menuExit_finishes() {
        MainActivity activity = start();

        shadowOf(activity).clickMenuItem(R.id.action_exit);

        assertTrue(activity.isFinishing());
    }

    /** Writes the partition with the header at 2 * 16384, the name "hw/eu" at header + 512, cut to length. */
    private void layOutPartition(int length) throws Exception {
        // The storage folder is needed as well, because the copy of the partition is checked for
        // under /storage/emulated/0/OEM.
        makeDirs("/storage/emulated/0");
        makeDirs(new File(PARTITION).getParent());
        try (RandomAccessFile partition = new RandomAccessFile(PARTITION, "rw")) {
            int header = 2 * 16384;
            partition.seek(header);
            partition.write(new byte[] {'O', 'E', 'M', '_', 'I', 'N', 'F', 'O', 3, 0, 0, 0, 0x12, 0, 0, 0});
            partition.seek(header + 24);
            partition.write(new byte[] {5, 0, 0, 0});
            partition.seek(header + 512);
            partition.write("hw/eu".getBytes());
            // Sets the file to exactly length bytes, so a short length cuts off the name.
            partition.setLength(length);
        }
    }

    private void assertNotSupportedShown(MainActivity activity) throws InterruptedException {
        // A ProgressDialog is also an AlertDialog, so the wait skips it until a different dialog
        // is the latest one and the progress dialog has closed.
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog) && !activity.dialog.isShowing());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.dialog_title_huawei), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.dialog_only_for_huawei), shadowOf(dialog).getMessage().toString());
        assertFalse(activity.dialog.isShowing());
        // The copy folder must be removed on failure too.
        assertFalse(new File("/storage/emulated/0/OEM").exists());
    }

    /** Counts this process's open file handles on the partition copy, deleted or not. */
    private long handlesOnCopy() {
        long count = 0;
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                // Each entry under /proc/self/fd is a link to the file that handle has open, so a
                // match means a handle on the copy is still open.
                if (Files.readSymbolicLink(fd.toPath()).toString().startsWith("/storage/emulated/0/OEM/oem")) count++;
            } catch (IOException closedMeanwhile) {
            }
        }
        return count;
    }

    private void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Polls at most 300 times at 50 ms, about 15 seconds. If done never holds, it returns
        // without failing and leaves the caller's asserts to report it.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            // Runs the tasks queued on the main looper, so posted screen updates take effect.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Makes the folder, noting the topmost one that was missing so that removeMade deletes it. */
    private void makeDirs(String path) {
        File top = new File(path);
        if (top.exists()) return;
        while (!top.getParentFile().exists()) top = top.getParentFile();
        made.add(top);
        new File(path).mkdirs();
    }

    @After
    public void removeMade() throws Exception {
        // The copy folder is always added, so it is removed even if the app left it behind.
        made.add(new File("/storage/emulated/0/OEM"));
        // waitFor makes each delete finish before the next test runs.
        for (File dir : made) new ProcessBuilder("rm", "-rf", dir.getPath()).start().waitFor();
    }
}
