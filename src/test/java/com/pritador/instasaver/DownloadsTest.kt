/*
 * Checks the downloaded-files screen: its list fills and refreshes as saved posts complete, share
 * and repost send wrapped intents, delete removes both files and rows, and the viewer shows image,
 * video and two-page posts. Each test signs in and opens the screen through open, which keeps the
 * controller so that a test can later pause, restart or recreate it. Posts are then saved with
 * save. The list puts later saves first: after B1, B2 and B3 are saved, position 0 is B3 and
 * position 2 is B1.
 */
package com.pritador.instasaver

import agency.ratin.ratinads.Robo
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.exoplayer2.ui.PlayerView
import com.pritador.instasaver.fragments.DownloadedFilesFragment
import com.pritador.instasaver.fragments.ShowEntryNewFragment
import com.pritador.instasaver.repository.PostRepository
import com.pritador.instasaver.utils.PreferenceStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import xyz.foxinia.igdownloader.R
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DownloadsTest : AppTestBase() {
    /**
     * Builds a new database object on each call. The tests compare the row order it returns, B3
     * before B2 once B1 is deleted.
     */
    private fun rows() = db().downloadDao().getAll()

    /** Saves these posts of the stand-in as the app does, and waits for their files. */
    private fun save(activity: BaseActivity, vararg shortcodes: String) {
        val repository = PostRepository(PreferenceStore(app).loadString("InstaCookies", ""))
        // Runs the calls on a separate thread and joins it, so every downloadPost has returned
        // before the wait for files starts. The !! throws if the server has no such post.
        Thread { shortcodes.forEach { activity.downloadPost(repository.getPostDetail(it)!!) } }.apply { start(); join() }
        Robo.waitFor { shortcodes.all { File(downloads, repository.getPostDetail(it)!!.fileName!!).exists() } }
    }

    private lateinit var controller: ActivityController<DownloadedFilesActivity>

    private fun open(): Pair<DownloadedFilesActivity, RecyclerView> {
        // Drops intents left queued by earlier screens, such as the login, so the next one read
        // comes from this screen.
        shadowOf(app).clearNextStartedActivities()
        controller = Robolectric.buildActivity(DownloadedFilesActivity::class.java).setup()
        val screen = controller.get()
        return screen to screen.findViewById(R.id.userListRecyclerView)
    }

    private fun entry(list: RecyclerView, position: Int): View {
        list.measure(0, 0)
        list.layout(0, 0, 320, 2000)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Takes the next started intent off Robolectric's queue, so each call consumes one. It then
     * unwraps the intent carried in EXTRA_INTENT, the way a chooser carries it.
     */
    private fun sent(activity: android.app.Activity): Intent =
        shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT)!!

    private fun viewer(screen: DownloadedFilesActivity, list: RecyclerView, position: Int): ShowEntryNewFragment {
        val fragment = screen.supportFragmentManager.fragments.first { it is DownloadedFilesFragment }
        entry(list, position).performClick()
        // The viewer is a child of the downloads fragment and is found by its tag once its view
        // exists.
        Robo.waitFor { fragment.childFragmentManager.findFragmentByTag("showItem")?.view != null }
        return fragment.childFragmentManager.findFragmentByTag("showItem") as ShowEntryNewFragment
    }

    /** The saved 64x64 picture is read back from its content uri and shown. */
    private fun assertShowsSavedImage(view: ImageView) {
        assertEquals(View.VISIBLE, view.visibility)
        Robo.waitFor { view.drawable != null }
        // Matching the saved file's 64 by 64 size shows that the file itself was decoded, not just
        // that some drawable was set.
        assertEquals(64, view.drawable.intrinsicWidth)
        assertEquals(64, view.drawable.intrinsicHeight)
    }

    @Test
    fun listsSavedPostsSharesRepostsDeletesAndReloadsWhenADownloadCompletes() {
        signIn("bob", "bob-pass")
        val (screen, list) = open()
        Robo.waitFor { screen.findViewById<View>(R.id.lyt_empty).visibility == View.VISIBLE }

        save(screen, "B1", "B3")
        // The open list grows to two without being reopened, so it reloads when downloads
        // complete.
        Robo.waitFor { list.adapter!!.itemCount == 2 }
        assertEquals(View.VISIBLE, list.visibility)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.lyt_empty).visibility)
        // Position 0 is B3: deleting it below removes the b3 files.
        assertEquals("Market day", entry(list, 0).findViewById<TextView>(R.id.txt_caption).text.toString())

        entry(list, 1).findViewById<View>(R.id.btn_share).performClick()
        // peek waits without consuming the intent, which sent then takes.
        Robo.waitFor { shadowOf(screen).peekNextStartedActivity() != null }
        val shared = sent(screen)
        assertEquals(Intent.ACTION_SEND, shared.action)
        assertEquals("image/*", shared.type)
        assertEquals(Uri.parse("content://xyz.foxinia.igdownloader.files/downloads/b1.png"), shared.getParcelableExtra(Intent.EXTRA_STREAM))
        // A plain share names no app, while the repost below targets the com.instagram.android
        // package.
        assertNull(shared.`package`)
        entry(list, 1).findViewById<View>(R.id.btn_repost).performClick()
        Robo.waitFor { shadowOf(screen).peekNextStartedActivity() != null }
        assertEquals("com.instagram.android", sent(screen).`package`)

        entry(list, 0).findViewById<View>(R.id.btn_delete).performClick()
        Robo.waitFor { list.adapter!!.itemCount == 1 }
        assertFalse(File(downloads, "b3a.png").exists() || File(downloads, "b3b.mp4").exists())
        assertEquals(listOf("B1"), rows().map { it.shortcode })

        // B4 is saved while the screen stays open, which brings the count back to two.
        save(screen, "B4")
        Robo.waitFor { list.adapter!!.itemCount == 2 }
    }

    @Test
    fun viewerShowsImageVideoAndSidecarPagesAndDeletes() {
        signIn("bob", "bob-pass")
        val (screen, list) = open()
        save(screen, "B1", "B2", "B3")
        Robo.waitFor { list.adapter!!.itemCount == 3 }

        // Position 0 is B3, with an image page and a video page.
        val sidecar = viewer(screen, list, 0)
        val pager = sidecar.view!!.findViewById<ViewPager>(R.id.viewpager)
        assertEquals(View.VISIBLE, pager.visibility)
        assertEquals("1/2", sidecar.view!!.findViewById<TextView>(R.id.txt_pager_count).text.toString())
        Robo.waitFor { sidecar.pageFragments.size() == 2 && sidecar.pageFragments[1].view != null }
        assertShowsSavedImage(sidecar.pageFragments[0].view as ImageView)
        assertTrue(sidecar.pageFragments[1].view is PlayerView)
        sidecar.view!!.findViewById<View>(R.id.btn_repost).performClick()
        // Read at once, with no wait: the repost click starts its activity before it returns.
        assertEquals("com.instagram.android", sent(screen).`package`)
        sidecar.dismiss()
        Robo.pause(100)

        val video = viewer(screen, list, 1)
        val playerView = video.view!!.findViewById<PlayerView>(R.id.playerView)
        assertEquals(View.VISIBLE, playerView.visibility)
        video.view!!.findViewById<View>(R.id.btn_share).performClick()
        assertEquals("video/*", sent(screen).type)
        // to the background and back: the released player is replaced
        val first = playerView.player
        // Runs pause, stop, start and resume in that order. The view is then expected to hold a
        // new player that is set to play.
        controller.pause().stop().start().resume()
        assertNotSame(first, playerView.player)
        assertTrue(playerView.player!!.playWhenReady)
        video.dismiss()
        Robo.pause(100)
        // dismissing leaves no timer thread behind
        assertTrue(Thread.getAllStackTraces().keys.none { it.name == "SettingUp" })

        // Position 2 is B1, a single picture saved as b1.png.
        val image = viewer(screen, list, 2)
        assertShowsSavedImage(image.view!!.findViewById(R.id.imgview))
        image.view!!.findViewById<View>(R.id.btn_delete).performClick()
        Robo.waitFor { list.adapter!!.itemCount == 2 }
        assertFalse(File(downloads, "b1.png").exists())
        // Only the deleted post's row goes; B3 and B2 keep their order.
        assertEquals(listOf("B3", "B2"), rows().map { it.shortcode })
        Robo.pause(100)

        // the system recreates the screen with a viewer open: the viewer, which has lost its entry, closes
        viewer(screen, list, 0)
        // recreate builds a new activity through the same controller, so the downloads fragment is
        // looked up again in the new one.
        val restored = controller.recreate().get().supportFragmentManager.fragments.first { it is DownloadedFilesFragment }
        Robo.pause(100)
        assertNull(restored.childFragmentManager.findFragmentByTag("showItem"))
    }

    @Test
    fun drawerOpensTheCurrentUsersTimelineAndTheDownloads() {
        signIn("alice", "alice-pass")
        val main = mainScreen()
        Robo.waitFor { text(main, R.id.tv_main_tool_username) == "alice" }
        // Drawer row 0 opens the signed-in user's page, and row 1 opens the downloads.
        tapItem(main.findViewById(R.id.menu_recycler_view), 0)
        assertEquals(R.id.userDetailFragment, destination(main))
        assertEquals("alice", text(main, R.id.txt_username))
        main.onBackPressedDispatcher.onBackPressed()
        Robo.pause(50)
        tapItem(main.findViewById(R.id.menu_recycler_view), 1)
        assertEquals(R.id.downloadedFilesFragment, destination(main))
    }
}
