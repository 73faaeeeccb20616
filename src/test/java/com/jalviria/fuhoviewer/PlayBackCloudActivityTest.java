/*
 * Tests PlayBackCloudActivity against Host.cloud, signed in as account "fleet", with clips for
 * DEVICE placed around the two-hour slot that holds the current hour. The @Before computes slot,
 * first and second from the clock, and the tests expect the screen to open on that same slot and
 * list its two clips in time order. They also check that the hour and date spinner rows with clips
 * are coloured, that each video tile points at its channel's clip URL, that a chosen channel is
 * saved through the media store, and that a wrong password shows the 401 message.
 */
package com.jalviria.fuhoviewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.jalviria.fuhoviewer.cloud_recode.CustomVideoView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Cloud;
import standin.Host;
import standin.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class PlayBackCloudActivityTest {
    private static final String DEVICE = "CLOUD0001";
    /** The start of the two-hour slot the screen opens on, and two clips in it. */
    private LocalDateTime slot, first, second;

    @Before
    public void clips() throws InterruptedException {
        Host.launch();
        Host.cloud.reset();
        Host.cloud.accounts.put("fleet", "secret");
        // the screen picks the slot of the current hour: keep clear of a slot's end
        while (LocalTime.now().getHour() % 2 == 1 && LocalTime.now().getMinute() == 59 && LocalTime.now().getSecond() >= 30) {
            // Worked: at 13:59:40 the hour is odd, the minute 59 and the second past 30, so this
            // sleeps until 14:00 and the slot cannot change between here and the screen's own
            // choice.
            Thread.sleep(1000);
        }
        LocalDateTime now = LocalDateTime.now().truncatedTo(ChronoUnit.HOURS);
        // Worked: 15:20 truncates to 15:00, and 15 / 2 * 2 gives a 14:00 slot.
        slot = now.withHour(now.getHour() / 2 * 2);
        first = slot.plusMinutes(5).plusSeconds(7);
        second = slot.plusMinutes(65);
        // Clips are added out of time order while row 0 is expected to be first, so the listing
        // order must come from the clip times.
        Host.cloud.addClip(DEVICE, second, "1", 2);
        Host.cloud.addClip(DEVICE, first, "0", 2);
        // A third clip four hours away on the same day: back from slots at 12 or later, forward
        // from earlier ones, so slot 14 gives 10:00 and slot 10 gives 14:00, never leaving the
        // date; it is outside the slot, so it is not listed, but it colours another hour.
        Host.cloud.addClip(DEVICE, slot.getHour() >= 12 ? slot.minusHours(4) : slot.plusHours(4), "0", 2);
    }

    private static PlayBackCloudActivity open(String pwd) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayBackCloudActivity.class).putExtra("ACC", "fleet").putExtra("PWD", pwd)
                .putExtra("IP", DEVICE).putExtra("Name", "Truck").putExtra("allCH", "2");
        return Robolectric.buildActivity(PlayBackCloudActivity.class, intent).setup().get();
    }

    private static String uri(PlayBackCloudActivity a, int id) {
        CustomVideoView vv = a.findViewById(id);
        return Shadows.shadowOf(vv).getVideoURIString();
    }

    private static String url(LocalDateTime clip, String type, int ch) {
        return "http://" + Host.cloud.hostPort() + "/cloud/video/" + Cloud.fileName(DEVICE, clip, type, ch);
    }

    /** The text colour of a row of the hours (spnTime) or dates (spnDate) spinner. */
    private static int colour(PlayBackCloudActivity a, int spinner, int position) {
        Spinner s = a.findViewById(spinner);
        View row = s.getAdapter().getView(position, null, s);
        return ((TextView) row.findViewById(R.id.text_time)).getCurrentTextColor();
    }

    private static View row(PlayBackCloudActivity a, int position) {
        ListView list = a.findViewById(R.id.lvList);
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void openingListsTheSlotsClipsAndColoursHoursWithClips() {
        PlayBackCloudActivity a = open("secret");
        ListView list = a.findViewById(R.id.lvList);
        Idle.until("the clip list", 20000, () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertEquals(first.toLocalDate().toString(), ((TextView) row(a, 0).findViewById(R.id.tvName)).getText().toString());
        assertEquals(first.toLocalTime().toString(), ((TextView) row(a, 0).findViewById(R.id.tvTypeName)).getText().toString());
        // second sits on a whole minute, so LocalTime.toString drops the seconds and ":00" is
        // added to match the row, while first at 5 min 7 s keeps them.
        assertEquals(second.toLocalTime() + ":00", ((TextView) row(a, 1).findViewById(R.id.tvTypeName)).getText().toString());

        int selected = ContextCompat.getColor(a, R.color.selectDate_color);
        // Spinner rows are two-hour slots, so an hour's row is hour / 2; e.g. slot 14 puts the
        // third clip at 10:00 on row 5 and the slot itself on row 7.
        int other = (slot.getHour() >= 12 ? slot.getHour() - 4 : slot.getHour() + 4) / 2;
        Idle.until("the hours with clips", 20000, () -> colour(a, R.id.spnTime, other) == selected);
        assertEquals(selected, colour(a, R.id.spnTime, slot.getHour() / 2));
        int empty = 0;
        while (empty == other || empty == slot.getHour() / 2) {
            // First row holding neither clip, e.g. slot 0 with the third clip on row 2 gives row
            // 1.
            empty++;
        }
        assertEquals(ContextCompat.getColor(a, R.color.black), colour(a, R.id.spnTime, empty));
    }

    @Test
    public void openingColoursTheDatesWithClips() {
        // A clip three days back; date row 3 must take the selected colour, row 0 (today) too,
        // while row 1 stays black, so date rows count back one day each from today.
        Host.cloud.addClip(DEVICE, slot.minusDays(3), "0", 2);
        PlayBackCloudActivity a = open("secret");
        int selected = ContextCompat.getColor(a, R.color.selectDate_color);
        Idle.until("the dates with clips", 20000, () -> colour(a, R.id.spnDate, 3) == selected);
        assertEquals(selected, colour(a, R.id.spnDate, 0));
        assertEquals(ContextCompat.getColor(a, R.color.black), colour(a, R.id.spnDate, 1));
    }

    @Test
    public void tappingAClipSetsEachTilesVideoToItsChannel() {
        PlayBackCloudActivity a = open("secret");
        Idle.until("the first clip playing", 20000, () -> url(first, "0", 1).equals(uri(a, R.id.vv01)));

        // Tapping row 1 plays second on each channel: vv01 gets channel 1, vv02 channel 2, and
        // vv03 nothing, since allCH is "2".
        row(a, 1).findViewById(R.id.tvName).performClick();
        Idle.until("the tapped clip playing", 20000, () -> url(second, "1", 1).equals(uri(a, R.id.vv01)));
        assertEquals(url(second, "1", 2), uri(a, R.id.vv02));
        assertNull(uri(a, R.id.vv03));
    }

    @Test
    public void aPasswordWithAnAmpersandPlaysTheClipAndTheMapButtonKeepsTheScreen() {
        // The account's password is set to the same string, so the list loads and the clip plays
        // only if & and + reach the cloud intact.
        Host.cloud.accounts.put("fleet", "se&cret+1");
        PlayBackCloudActivity a = open("se&cret+1");
        Idle.until("the first clip playing", 20000, () -> url(first, "0", 1).equals(uri(a, R.id.vv01)));
        a.findViewById(R.id.ibChangeView).performClick();
        a.findViewById(R.id.ibChangeView).performClick();
        // Pressing ibChangeView twice must come back with the clip still set on vv01.
        assertEquals(url(first, "0", 1), uri(a, R.id.vv01));
    }

    @Test
    public void downloadingAChannelWritesItsFile() throws Exception {
        PlayBackCloudActivity a = open("secret");
        ListView list = a.findViewById(R.id.lvList);
        Idle.until("the clip list", 20000, () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

        row(a, 0).findViewById(R.id.ibtnDownLoad).performClick();
        // Item 2 of the download choices is expected to save the channel-2 file of first.
        Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        String done = a.getString(R.string.VC_setting_Alert_22);
        Idle.until("the download", 20000, () -> done.equals(ShadowToast.getTextOfLatestToast()));
        File saved = MediaStoreProvider.file("DCIM/CloudDVR/videos", Cloud.fileName(DEVICE, first, "0", 2));
        // The saved bytes must equal the fixture clip the cloud serves, read from the working
        // directory.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs", "peers", "standin", "cloud-clip.mp4")), Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void wrongFleetPasswordGivesTheSignInMessage() {
        PlayBackCloudActivity a = open("wrong");
        String msg = a.getString(R.string.relay_getip_err_401);
        Idle.until("the sign-in message", 20000, () -> msg.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, ((ListView) a.findViewById(R.id.lvList)).getCount());
    }
}
