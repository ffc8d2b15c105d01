/*
 * Gives each Robolectric test a PhotoServer, read from a JSON data file, that is started before
 * the test and stopped after it, plus helpers that drive the app through its own screens.
 * startServer also clears FileProvider's cached folders and sets the instasaver.url system
 * property, so activities are built only after it runs. signIn, mainScreen and tapItem then log
 * in, open the launcher and click list rows.
 */
package com.pritador.instasaver

import agency.ratin.ratinads.Robo
import android.app.Application
import android.os.Environment
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import androidx.room.Room
import com.pritador.instasaver.database.AppDatabase
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import photoservice.PhotoServer
import xyz.foxinia.igdownloader.R
import java.io.File

/**
 * The app against the photo-service stand-in and its data file, signed in through its own screens.
 */
open class AppTestBase {
    val server = PhotoServer(File("stubs/photoservice/data/data.json"))
    val app: Application get() = RuntimeEnvironment.getApplication()
    val downloads: File get() = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!

    /**
     * Builds a new database object on each call, opened by the name instasaver.
     * allowMainThreadQueries lets the test's own thread query it, which Room otherwise refuses.
     */
    fun db(): AppDatabase = Room.databaseBuilder(app, AppDatabase::class.java, "instasaver").allowMainThreadQueries().build()

    @Before
    fun startServer() {
        Robo.asDevice()
        // FileProvider keeps the folders of the first test's app: each test has new ones
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        server.start(0)
        // Set only after start(0), so the url carries the port that the running server reports.
        System.setProperty("instasaver.url", server.url())
    }

    @After
    fun stopServer() = server.stop()

    fun signIn(username: String, password: String): LoginActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.edt_username).setText(username)
        login.findViewById<EditText>(R.id.edt_password).setText(password)
        login.findViewById<Button>(R.id.btn_login).performClick()
        // The wait ends on either outcome, a finished screen or a shown error, so callers must
        // check which one happened.
        Robo.waitFor { login.isFinishing || login.findViewById<TextView>(R.id.txt_error).text.isNotEmpty() }
        return login
    }

    /** The launcher, once the account list has arrived. */
    fun mainScreen(): SplashActivity {
        val main = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        Robo.waitFor { main.findViewById<RecyclerView>(R.id.userListRecyclerView)?.adapter != null }
        return main
    }

    fun text(activity: android.app.Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    fun destination(main: SplashActivity) = Navigation.findNavController(main, R.id.nav_host_fragment).currentDestination?.id

    /** Lays out and taps the list item at this position. */
    fun tapItem(list: RecyclerView, position: Int) {
        // measure(0, 0) passes unspecified sizes, and a 320 by 2000 layout creates holders only
        // for rows that fit. A row past that height gives null, and the !! below throws.
        list.measure(0, 0)
        list.layout(0, 0, 320, 2000)
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        Robo.pause(50)
    }
}
