package com.solrilor.salarie

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The app's start here: Robolectric, standing for the phone, launches MainActivity as the launcher
 * would, and the screen's views are printed. Run by the README's start command; `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        printTree(activity.findViewById(android.R.id.content), "")
    }

    private fun printTree(v: View, indent: String) {
        val id = if (v.id != View.NO_ID) " #" + v.resources.getResourceEntryName(v.id) else ""
        val text = (v as? TextView)?.text?.let { " \"$it\"" } ?: ""
        val shown = if (v.visibility == View.VISIBLE) "" else " (hidden)"
        println("$indent${v.javaClass.simpleName}$id$text$shown")
        if (v is ViewGroup) for (i in 0 until v.childCount) printTree(v.getChildAt(i), "$indent  ")
    }
}
