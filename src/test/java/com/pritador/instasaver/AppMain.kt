/*
 * Walks the app from its launcher as a user would and prints what the sign-in and main screens
 * show, rather than asserting. The splash's started intent is replayed to build the sign-in
 * screen. After the credentials are submitted, the run waits until that screen either finishes or
 * shows an error. It then starts the splash again, which now shows the main screen.
 */
package com.pritador.instasaver

import agency.ratin.ratinads.Robo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import xyz.foxinia.igdownloader.R

/**
 * Starts the app at its launcher under Robolectric against the photo service named by
 * -Dinstasaver.url, signs in as -Dinstasaver.user / -Dinstasaver.password and prints what the
 * screens show. Run: see README.
 */
@RunWith(RobolectricTestRunner::class)
class AppMain {
    @Test
    fun run() {
        Robo.asDevice()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val login = Robolectric.buildActivity(LoginActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
        println("launcher opened: sign-in (${login.findViewById<EditText>(R.id.edt_username).hint}, ${login.findViewById<EditText>(R.id.edt_password).hint})")
        login.findViewById<EditText>(R.id.edt_username).setText(System.getProperty("instasaver.user", "alice"))
        login.findViewById<EditText>(R.id.edt_password).setText(System.getProperty("instasaver.password", "alice-pass"))
        login.findViewById<Button>(R.id.btn_login).performClick()
        val error = login.findViewById<TextView>(R.id.txt_error)
        Robo.waitFor { login.isFinishing || error.text.isNotEmpty() }
        // A refused sign-in prints the service's message and ends the run.
        if (!login.isFinishing) return println("sign-in refused: ${error.text}")

        val main = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val list = main.findViewById<RecyclerView>(R.id.userListRecyclerView)
        Robo.waitFor { list.adapter != null }
        // Robolectric lays out nothing by itself; a layout 2000 pixels high makes every row bind,
        // so each position has a view holder.
        list.measure(0, 0)
        list.layout(0, 0, 320, 2000)
        val accounts = (0 until list.adapter!!.itemCount).map {
            // Each row prints as its text1 followed by its text2 in parentheses.
            val item = list.findViewHolderForAdapterPosition(it)!!.itemView
            "${item.findViewById<TextView>(android.R.id.text1).text} (${item.findViewById<TextView>(android.R.id.text2).text})"
        }
        println("main screen: ${main.findViewById<TextView>(R.id.tv_main_tool_fullname).text} @${main.findViewById<TextView>(R.id.tv_main_tool_username).text}")
        println("accounts: ${accounts.joinToString()}")
    }
}
