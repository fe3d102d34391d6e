/*
 * Drives MainActivity's main screen and its settings dialog under Robolectric. Each test launches
 * a fresh activity and reads its views by id. For the dialog, a test writes Prefs first, checks
 * that the fields show those values, edits the fields and presses a dialog button, then reads
 * Prefs back. Prefs live in the shared test application, so what is written before launch() is
 * what the activity sees.
 */
package com.solrilor.salarie

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.TextInputEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * setup() takes the activity through create, start and resume, so views and their first texts
     * are in place when it returns.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun mainScreenShowsIdleStateAndStableDeviceId() {
        val a = launch()
        val shown = a.text(R.id.textDeviceId)
        // The label must be followed by exactly 16 uppercase hex digits; the shown text is the
        // assertion message, so a mismatch prints it.
        assertTrue(shown, Regex("ID de l'appareil: [0-9A-F]{16}").matches(shown))
        assertEquals("Prêt", a.text(R.id.textStatus))
        assertEquals("0:00:00", a.text(R.id.textTimer))
        assertEquals("Start", a.text(R.id.btnPointageToggle))
        assertEquals(View.GONE, a.findViewById<View>(R.id.fabSync).visibility)
        // A second activity must show the same text, so the ID must not be made anew for each
        // activity.
        assertEquals(shown, launch().text(R.id.textDeviceId))
    }

    private fun openSettings(a: MainActivity): AlertDialog {
        a.findViewById<View>(R.id.btnOpenSettings).performClick()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun AlertDialog.field(id: Int) = findViewById<TextInputEditText>(id)!!

    private fun AlertDialog.press(which: Int) {
        getButton(which).performClick()
        // Runs what the click posted to the main looper before the caller checks Prefs.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun settingsDialogFillsFromPrefsAndSavesOrCancels() {
        val prefs = Prefs(RuntimeEnvironment.getApplication())
        prefs.baseUrl = "http://example.test"
        prefs.employeeId = "E1"
        prefs.siteId = "S1"
        prefs.reminderAfterMinutes = 30
        val a = launch()

        var d = openSettings(a)
        assertEquals("http://example.test", d.field(R.id.dlgInputUrl).text.toString())
        assertEquals("E1", d.field(R.id.dlgInputEmployeeId).text.toString())
        assertEquals("S1", d.field(R.id.dlgInputSiteId).text.toString())
        assertEquals("30", d.field(R.id.dlgInputReminder).text.toString())
        d.field(R.id.dlgInputUrl).setText("http://other.test")
        // The spaces around E2 are expected to be trimmed before saving.
        d.field(R.id.dlgInputEmployeeId).setText(" E2 ")
        d.field(R.id.dlgInputSiteId).setText("S2")
        d.field(R.id.dlgInputReminder).setText("900")
        d.press(DialogInterface.BUTTON_POSITIVE)
        assertEquals("http://other.test", prefs.baseUrl)
        assertEquals("E2", prefs.employeeId)
        assertEquals("S2", prefs.siteId)
        // The test expects 900 minutes to be stored as 720, which holds the reminder delay to at
        // most 720.
        assertEquals(720, prefs.reminderAfterMinutes)

        d = openSettings(a)
        d.field(R.id.dlgInputReminder).setText("abc")
        d.press(DialogInterface.BUTTON_POSITIVE)
        // Text that is not a number leaves the stored 720 as it was.
        assertEquals(720, prefs.reminderAfterMinutes)

        d = openSettings(a)
        d.field(R.id.dlgInputUrl).setText("http://ignored.test")
        d.field(R.id.dlgInputReminder).setText("5")
        // The negative button drops every edit: the URL and the reminder stay as last saved.
        d.press(DialogInterface.BUTTON_NEGATIVE)
        assertEquals("http://other.test", prefs.baseUrl)
        assertEquals(720, prefs.reminderAfterMinutes)
    }
}
