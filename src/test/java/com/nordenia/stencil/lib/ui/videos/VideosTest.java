/*
 * Syncs the video content and stream data, opens Videos and then its Training category, and works
 * on the two-row list that results. One test opens each row in turn and checks the URI the
 * player's VideoView received. Another checks that the player's share badge stays hidden, and a
 * third checks that only the stream's row shows a download button. All three go through the
 * training helper, which asserts that both rows are laid out before it returns.
 */
package com.nordenia.stencil.lib.ui.videos;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.VideoView;

import com.nordenia.level.Flows;
import com.nordenia.level.Host;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.assets.entity.Asset;
import com.nordenia.stencil.lib.core.resources.entity.ResourceTreeItem;
import com.nordenia.stencil.lib.ui.resource.VideoStreamingActivity;
import com.nordenia.stencil.lib.ui.resource.VideoStreamingFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.nordenia.stencil.lib.ui.UiScreens.fragment;
import static com.nordenia.stencil.lib.ui.UiScreens.menu;
import static com.nordenia.stencil.lib.ui.UiScreens.synced;
import static com.nordenia.stencil.lib.ui.UiScreens.tapRow;
import static com.nordenia.stencil.lib.ui.UiScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Playing the training videos from the side menu's Videos: a downloaded one and a stream. */
@RunWith(RobolectricTestRunner.class)
public class VideosTest {

    @Test
    public void memberPlaysTheDownloadedVideoAndTheStream() {
        Host host = new Host();
        Activity main = Flows.toMainScreen(host, false);
        ListView list = training(host, main);
        // Covers both rows without assuming which one is the stream; the expected URI is chosen
        // from each asset's isStream.
        for (int i = 0; i < 2; i++) {
            Asset asset = ((ResourceTreeItem) list.getItemAtPosition(i)).resource.getContent();
            tapRow(host, list.getChildAt(i));
            Activity player = host.follow(10000);
            assertTrue("opened " + player, player instanceof VideoStreamingActivity);
            VideoView video = fragment(host, player, VideoStreamingFragment.class).getView()
                    .findViewById(R.id.stencil__streaming_videoView);
            // the stream plays from its URL (no cached copy yet), the downloaded video from its file
            assertEquals(asset.isStream ? asset.contentUrl : asset.contentPath, shadowOf(video).getVideoURIString());
            // Finishing the player and pumping returns to the list, so the next row's view is
            // tapped on the main screen again.
            player.finish();
            host.pump();
        }
    }

    /** With nothing saved for sharing, the player's share button carries no count badge. */
    @Test
    public void playerShowsNoShareCountWithNothingToShare() {
        Host host = new Host();
        Activity main = Flows.toMainScreen(host, false);
        ListView list = training(host, main);
        tapRow(host, list.getChildAt(0));
        Activity player = host.follow(10000);
        fragment(host, player, VideoStreamingFragment.class);
        // Only VISIBLE fails these checks, so a badge or text2 view that is GONE or INVISIBLE
        // passes.
        assertNotEquals(View.VISIBLE, player.findViewById(R.id.menu_badge).getVisibility());
        assertNotEquals(View.VISIBLE, player.findViewById(android.R.id.text2).getVisibility());
    }

    /** The downloaded video has no stream to download: its row offers no download, the stream's does. */
    @Test
    public void onlyTheStreamOffersADownload() {
        Host host = new Host();
        Activity main = Flows.toMainScreen(host, false);
        ListView list = training(host, main);
        for (int i = 0; i < 2; i++) {
            boolean stream = ((ResourceTreeItem) list.getItemAtPosition(i)).resource.getContent().isStream;
            // A row's download button must be visible exactly when its asset is a stream: VISIBLE
            // for true, any other visibility for false.
            assertEquals(stream, list.getChildAt(i).findViewById(R.id.img_resource_download).getVisibility() == View.VISIBLE);
        }
    }

    /** Once the videos are synced, opens Videos, then Training; returns its list showing both videos. */
    private static ListView training(Host host, Activity main) {
        synced(host, main, "Level_ContentVideos");
        synced(host, main, "Level_VideoStreams");
        menu(host, main, "VideoMenuItem");
        VideosFragment videos = fragment(host, main, VideosFragment.class);
        tapRow(host, text(host, videos.getView(), "Training"));
        // Tapping Training replaces the Videos fragment; waiting for a different instance makes
        // sure the list is read from Training, not from the category screen.
        assertTrue(host.waitFor(() -> fragment(host, main, VideosFragment.class) != videos, 10000));
        ListView list = fragment(host, main, VideosFragment.class).getView().findViewById(R.id.stencil__resource_main_list);
        // getChildCount counts laid-out rows, so 2 means getChildAt(0) and getChildAt(1) both
        // return row views for the tests to tap.
        assertTrue("videos not listed\n" + Host.screen(main), host.waitFor(() -> list.getChildCount() == 2, 30000));
        return list;
    }
}
