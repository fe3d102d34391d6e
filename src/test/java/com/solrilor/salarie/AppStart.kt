package com.solrilor.salarie

import android.Manifest
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.solrilor.salarie.stubs.CompanyServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's start here: the stand-in company server (stubs/) runs on a loopback port and is set as the
 * server URL, Robolectric, standing for the phone, launches MainActivity as the launcher would, and the
 * screen is printed, then Start is pressed and the screen printed again. Run by the README's start
 * command; `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        CompanyServer().use { server ->
            val app = RuntimeEnvironment.getApplication()
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
            val prefs = Prefs(app)
            prefs.baseUrl = server.url
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val screen = activity.findViewById<View>(android.R.id.content)!!
            printTree(screen, "")
            println("-- Start pressed (server ${server.url}) --")
            activity.findViewById<View>(R.id.btnPointageToggle).performClick()
            for (i in 0 until 100) {
                shadowOf(Looper.getMainLooper()).idle()
                if (prefs.sessionId != null) break
                Thread.sleep(50)
            }
            printTree(screen, "")
        }
    }

    private fun printTree(v: View, indent: String) {
        val id = if (v.id != View.NO_ID) " #" + v.resources.getResourceEntryName(v.id) else ""
        val text = (v as? TextView)?.text?.let { " \"$it\"" } ?: ""
        val shown = if (v.visibility == View.VISIBLE) "" else " (hidden)"
        println("$indent${v.javaClass.simpleName}$id$text$shown")
        if (v is ViewGroup) for (i in 0 until v.childCount) printTree(v.getChildAt(i)!!, "$indent  ")
    }
}
