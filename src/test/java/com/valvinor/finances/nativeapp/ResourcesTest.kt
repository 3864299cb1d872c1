/*
 * Checks under Robolectric that the resource ids the app relies on resolve to shipped resources.
 * It also checks that the quick time widget's layout inflates with the views that the widget looks
 * up by id.
 */
package com.valvinor.finances.nativeapp

import android.view.LayoutInflater
import android.widget.Chronometer
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    private val app: CopperApp = ApplicationProvider.getApplicationContext()

    @Test
    fun committedIdsResolveToShippedResources() {
        assertEquals("Copper", app.getString(R.string.app_name))
        assertEquals("Quick time", app.getString(R.string.quick_time_widget_label))
        assertEquals(0xFFC87941.toInt(), app.getColor(R.color.copper_accent))
        assertNotNull(app.getDrawable(R.drawable.widget_btn_primary))
        assertNotNull(app.getDrawable(R.mipmap.ic_launcher))
        // Skips ahead to the first start tag, then reads the root element's name, which must be
        // appwidget-provider.
        assertEquals("appwidget-provider", app.resources.getXml(R.xml.quick_time_widget_info).let { p ->
            while (p.next() != org.xmlpull.v1.XmlPullParser.START_TAG) Unit
            p.name
        })
    }

    @Test
    fun widgetLayoutInflatesWithTheViewsTheWidgetUses() {
        val root = LayoutInflater.from(app).inflate(R.layout.quick_time_widget, null)
        assertEquals(R.id.widget_root, root.id)
        assertTrue(root.findViewById<TextView>(R.id.entity_label) != null)
        // The timer must inflate as a Chronometer, not just any view.
        assertTrue(root.findViewById<android.view.View>(R.id.timer) is Chronometer)
        // The toggle and stop buttons must sit inside the active controls group, while start is
        // found from the root.
        val controls = root.findViewById<android.view.ViewGroup>(R.id.controls_active)!!
        assertNotNull(controls.findViewById<android.view.View>(R.id.btn_toggle))
        assertNotNull(controls.findViewById<android.view.View>(R.id.btn_stop))
        assertNotNull(root.findViewById<android.view.View>(R.id.btn_start))
    }
}
