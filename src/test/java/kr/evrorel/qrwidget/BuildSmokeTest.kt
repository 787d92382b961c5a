package kr.evrorel.qrwidget

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The build's output runs: the app class from the manifest, and the linked resources behind R. */
@RunWith(RobolectricTestRunner::class)
class BuildSmokeTest {
    @Test
    fun applicationAndResourcesLoad() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app.javaClass.name, app is PhoenixApp)
        assertEquals("kr.evrorel.qrwidget", app.packageName)
        assertTrue(app.getString(R.string.app_name).isNotBlank())
    }
}
