/*
 * Tests the app's flows against the stub photo service: start and sign-in, the main screen's
 * refresh and back, the stored list when offline, the drawer's links, the account popup, logout
 * and search. The tests sign in through signIn, rebuild the main screen with mainScreen, and read
 * or tap views with text and tapItem. prefs and users read what the app stored, so the checks go
 * beyond what the screen shows.
 */
package com.pritador.instasaver

import agency.ratin.ratinads.Robo
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.pritador.instasaver.models.UserAccount
import com.pritador.instasaver.utils.PreferenceStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import xyz.foxinia.igdownloader.R

@RunWith(RobolectricTestRunner::class)
class AppStartTest : AppTestBase() {
    /**
     * Makes a new store on every read, over the same preferences file the app writes.
     */
    private val prefs get() = PreferenceStore(app)

    private fun users() = db().userDao().getAll()

    /**
     * Measures the list and lays it out 2000 pixels high so every row gets a view holder, then
     * returns each row's text1.
     */
    private fun accounts(main: SplashActivity): List<String> {
        val list = main.findViewById<RecyclerView>(R.id.userListRecyclerView)
        list.measure(0, 0)
        list.layout(0, 0, 320, 2000)
        return (0 until list.adapter!!.itemCount).map {
            list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(android.R.id.text1).text.toString()
        }
    }

    @Test
    fun startsAtSignInWhichStoresTheAccountAndOpensTheMainScreen() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // With no stored account, the splash sends the user to sign-in and closes itself.
        assertEquals(LoginActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)

        val wrong = signIn("alice", "nope")
        // A refused password keeps the sign-in screen open and shows the service's message.
        assertEquals("The password you entered is incorrect.", text(wrong, R.id.txt_error))
        assertTrue(!wrong.isFinishing)

        val login = signIn("alice", "alice-pass")
        assertEquals(SplashActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        // The Int default makes load parse the stored id as an Int, so it equals 101.
        assertEquals(101, prefs.load("CurrentUserId", 0))
        assertEquals("alice", prefs.loadString("CurrentUserName", ""))
        assertTrue(prefs.loadString("InstaCookies", "").startsWith("sessionid="))
        assertEquals(listOf("alice" to true), users().map { it.username to it.isActive })

        val main = mainScreen()
        Robo.waitFor { text(main, R.id.tv_main_tool_username) == "alice" }
        assertEquals("Alice Archer", text(main, R.id.tv_main_tool_fullname))
        assertEquals("Alice Archer", text(main, R.id.txt_drawer_name))
        // The list shows the accounts the signed-in user follows, not the stored accounts.
        assertEquals(listOf("bob", "carol"), accounts(main))
    }

    @Test
    fun mainScreenRefreshesOnSwipeAndBackLeavesTheApp() {
        signIn("alice", "alice-pass")
        val main = mainScreen()
        val list = main.findViewById<RecyclerView>(R.id.userListRecyclerView)
        val before = list.adapter
        val swipe = main.findViewById<SwipeRefreshLayout>(R.id.swiperefresh)
        // The refresh listener is private to SwipeRefreshLayout, so it is read by reflection and
        // called as a swipe would call it.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        swipe.isRefreshing = true
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // A refresh installs a new adapter, which is what ends the wait; the spinner must be off
        // by then.
        Robo.waitFor { list.adapter !== before }
        assertTrue(!swipe.isRefreshing)

        main.onBackPressedDispatcher.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun theStoredListIsShownWhenTheServiceCannotBeReached() {
        signIn("alice", "alice-pass")
        // The main screen falls back to the list saved under CurrentUserList once the server is
        // stopped.
        prefs.save("CurrentUserList", listOf(UserAccount().apply { username = "stored" }))
        server.stop()
        assertEquals(listOf("stored"), accounts(mainScreen()))
    }

    @Test
    fun drawerOpensInstagramsAppElseItsSite() {
        signIn("alice", "alice-pass")
        val main = mainScreen()
        val drawer = main.findViewById<RecyclerView>(R.id.menu_recycler_view)
        tapItem(drawer, 2)
        // Drawer item 2 first targets Instagram's own app by its package.
        assertEquals("com.instagram.android", shadowOf(main).nextStartedActivity.`package`)

        val site = Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com"))
        shadowOf(app.packageManager).addResolveInfoForIntent(site, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" }
        })
        // With activity checks on, an intent that no activity can take fails to start. Only the
        // browser is registered, so the package intent has no match and the site intent is the one
        // started.
        shadowOf(app).checkActivities(true)
        tapItem(drawer, 2)
        assertEquals("http://instagram.com", shadowOf(main).nextStartedActivity.dataString)
    }

    @Test
    fun popupSwitchesAccountAndAddsAnother() {
        signIn("alice", "alice-pass")
        signIn("bob", "bob-pass")
        val main = mainScreen()
        Robo.waitFor { text(main, R.id.tv_main_tool_username) == "bob" }
        main.findViewById<LinearLayout>(R.id.lyt_user_name).performClick()
        // Tapping the name area shows the account popup; the wait lasts until the popup is on
        // screen.
        Robo.waitFor { shadowOf(app).latestPopupWindow?.isShowing == true }
        // The popup's rows are the TextViews of its content; the row that reads "alice" is tapped.
        val menu = shadowOf(app).latestPopupWindow.contentView as LinearLayout
        (0 until menu.childCount).map { menu.getChildAt(it) as TextView }.first { it.text == "alice" }.performClick()
        Robo.waitFor { text(main, R.id.tv_main_tool_username) == "alice" }
        assertEquals("Alice Archer", text(main, R.id.txt_drawer_name))
        assertEquals("alice", prefs.loadString("CurrentUserName", ""))
        // After the switch, the list again shows the accounts alice follows.
        assertEquals(listOf("bob", "carol"), accounts(main))

        main.findViewById<LinearLayout>(R.id.lyt_user_name).performClick()
        // A new popup is built each time it opens, so the wait is for a content view other than
        // the first one.
        Robo.waitFor { shadowOf(app).latestPopupWindow?.contentView !== menu }
        val again = shadowOf(app).latestPopupWindow.contentView as LinearLayout
        // With two stored accounts, child 2 is the "Add account" row, which opens sign-in.
        again.getChildAt(2).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun logoutLeavesTheOtherAccountThenTheLastLeadsBackToSignIn() {
        signIn("alice", "alice-pass")
        signIn("bob", "bob-pass")
        val main = mainScreen()
        // Drawer item 3 logs out the active account: bob is removed, and alice becomes the active
        // account.
        tapItem(main.findViewById(R.id.menu_recycler_view), 3)
        Robo.waitFor { users().size == 1 }
        assertEquals(listOf("alice" to true), users().map { it.username to it.isActive })
        assertEquals("alice", prefs.loadString("CurrentUserName", ""))

        val last = mainScreen()
        Robo.waitFor { text(last, R.id.tv_main_tool_username) == "alice" }
        // Logging out the last account clears the database and the cookies, then goes back to the
        // splash.
        tapItem(last.findViewById(R.id.menu_recycler_view), 3)
        Robo.waitFor { last.isFinishing }
        assertTrue(users().isEmpty())
        assertEquals("", prefs.loadString("InstaCookies", ""))
        assertEquals(SplashActivity::class.java.name, shadowOf(last).nextStartedActivity.component!!.className)
    }

    @Test
    fun searchFindsAnAccountByPartOfItsName() {
        signIn("alice", "alice-pass")
        val main = mainScreen()
        main.findViewById<android.view.View>(R.id.img_main_tool_search).performClick()
        // Lets the navigation to the search screen settle before its destination is checked.
        Robo.pause(50)
        assertEquals(R.id.searchFragment, destination(main))
        val field = main.findViewById<EditText>(R.id.search_text)
        // Part of a name, "CRU", must give exactly one result; tapping that result opens the
        // account's detail screen.
        field.setText("CRU")
        field.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH)
        val results = main.findViewById<RecyclerView>(R.id.search_results)
        Robo.waitFor { results.adapter?.itemCount == 1 }
        tapItem(results, 0)
        assertEquals(R.id.userDetailFragment, destination(main))
    }
}
