/*
 * Robolectric tests drive MainActivity through its Compose UI and the osmdroid MapView inside it.
 * They cover the splash, parking, finding the car, navigating, the location permission request and
 * the help dialog. launch() turns on the location providers, starts the activity and runs the
 * clock past the splash. feedFix() pushes a GPS fix through the shadow location manager, and
 * press() and parkHere() click nodes by content description or text. Saved positions are seeded
 * with saveCarLocation and read back with getCarLocation, while toasts and started intents are
 * read from Robolectric shadows.
 */
package com.example.findmycarapp

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.core.view.children
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * An empty rule launches nothing itself; each test starts the activity through
     * ActivityScenario and the rule attaches to the Compose content it shows.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The toast expected when no car position is stored, shared by the find and navigate tests.
     */
    private val noCar = "Δεν έχει αποθηκευτεί θέση αυτοκινήτου!"

    private fun grantLocation() = shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

    /** Launches the app as the launcher does and waits out the splash. */
    private fun launch(): ActivityScenario<MainActivity> {
        // Both providers are enabled before the activity starts, so any provider checks it makes
        // at startup see them on.
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        // Advancing the Compose clock by 2500 ms moves it past the splash, and waitForIdle then
        // lets the map screen settle.
        compose.mainClock.advanceTimeBy(2500)
        compose.waitForIdle()
        return scenario
    }

    /** A fix from the GPS, as Robolectric's location manager delivers it. */
    private fun feedFix(lat: Double, lng: Double) {
        // The fix carries accuracy and both the wall-clock and elapsed-realtime stamps taken now,
        // so it is a complete, current fix.
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; accuracy = 5f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        // Idling the main looper for 2 simulated seconds runs the posted location callbacks before
        // the test goes on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    }

    /**
     * A depth-first search of the view tree that returns the first MapView found, or null if there
     * is none.
     */
    private fun findMap(view: View): MapView? =
        view as? MapView ?: (view as? ViewGroup)?.children?.firstNotNullOfOrNull { findMap(it) }

    private fun ActivityScenario<MainActivity>.map(): MapView {
        var map: MapView? = null
        // onActivity runs on the main thread, so the search sees the live hierarchy, and the `!!`
        // below fails the test if no map was found.
        onActivity { map = findMap(it.window.decorView) }
        return map!!
    }

    /**
     * Fails unless exactly one node has this content description.
     */
    private fun press(button: String) = compose.onNodeWithContentDescription(button).performClick()

    private fun parkHere(answer: String) {
        press("Park Here")
        // The dialog title must be on screen before the answer is clicked, so a missing dialog
        // fails here rather than at the click.
        compose.onNodeWithText("Παρκάρισμα Οχήματος").assertIsDisplayed()
        compose.onNodeWithText(answer).performClick()
        compose.waitForIdle()
    }

    @Test fun startShowsSplashThenMapScreen() {
        // With auto-advance off, the splash logo stays visible until the clock is moved by hand.
        // This is why the test launches directly instead of calling launch(), which would skip
        // past the splash.
        compose.mainClock.autoAdvance = false
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithContentDescription("Find My Car Logo").assertIsDisplayed()
        compose.mainClock.advanceTimeBy(2500)
        compose.waitForIdle()
        compose.onNodeWithContentDescription("Find My Car Logo").assertDoesNotExist()
        for (button in listOf("Help", "Park Here", "Find My Car", "Navigate"))
            compose.onNodeWithContentDescription(button).assertIsDisplayed()
        val map = scenario.map()
        // The initial camera is asserted: zoom exactly 15 and a center within 1e-4 degrees.
        assertEquals(15.0, map.zoomLevelDouble, 0.0)
        assertEquals(40.6401, map.mapCenter.latitude, 1e-4)
        assertEquals(22.9444, map.mapCenter.longitude, 1e-4)
    }

    @Test fun parkHereSavesTheCurrentFix() {
        grantLocation()
        launch()
        feedFix(40.63, 22.95)
        parkHere("ΝΑΙ")
        assertEquals("Θέση αυτοκινήτου αποθηκεύτηκε!", ShadowToast.getTextOfLatestToast())
        val car = getCarLocation(app)!!
        // A delta of 0.0 demands the exact coordinates of the fed fix.
        assertEquals(40.63, car.latitude, 0.0)
        assertEquals(22.95, car.longitude, 0.0)
    }

    @Test fun parkHereSavesNothingWithoutAFixOrOnNo() {
        grantLocation()
        launch()
        // No fix has been fed yet, so answering yes gives the no-location toast and stores
        // nothing.
        parkHere("ΝΑΙ")
        assertEquals("Δεν εντοπίστηκε τρέχουσα τοποθεσία!", ShadowToast.getTextOfLatestToast())
        assertNull(getCarLocation(app))
        feedFix(40.63, 22.95)
        // With a fix present, the other answer still leaves nothing stored.
        parkHere("ΟΧΙ")
        assertNull(getCarLocation(app))
    }

    @Test fun permissionGrantedAfterTheAskGivesTheMapItsLocation() {
        // Permission is not granted beforehand, so the activity asks for it at launch.
        val scenario = launch()
        scenario.onActivity { activity ->
            val asked = shadowOf(activity).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), asked.requestedPermissions.toList())
            grantLocation()
            // Robolectric only records the request, so the test grants the permission and delivers
            // the result itself. The later fix and park then prove that the map picked up location
            // after the grant.
            activity.onRequestPermissionsResult(
                asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED)
            )
        }
        compose.waitForIdle()
        feedFix(40.61, 22.97)
        parkHere("ΝΑΙ")
        assertEquals(40.61, getCarLocation(app)!!.latitude, 0.0)
    }

    @Test fun findMyCarShowsOneMarkerAtTheCarAndStaysThere() {
        grantLocation()
        saveCarLocation(app, 40.60, 22.90)
        val scenario = launch()
        press("Find My Car")
        // Pressing twice with different saved positions checks that the old marker is replaced,
        // leaving one marker at the newer position.
        saveCarLocation(app, 40.65, 22.96)
        press("Find My Car")
        compose.waitForIdle()
        val map = scenario.map()
        val markers = map.overlays.filterIsInstance<Marker>()
        assertEquals(1, markers.size)
        assertEquals("Το αυτοκίνητό μου", markers[0].title)
        assertEquals(40.65, markers[0].position.latitude, 0.0)
        assertEquals(22.96, markers[0].position.longitude, 0.0)
        assertEquals(18.0, map.zoomLevelDouble, 0.0)
        // After a new fix, the my-location overlay moves to it while the map center stays on the
        // car, so finding the car stops the map from following the user.
        feedFix(40.50, 22.80)
        assertEquals(40.50, map.overlays.filterIsInstance<MyLocationNewOverlay>()[0].myLocation.latitude, 0.0)
        assertEquals(40.65, map.mapCenter.latitude, 1e-4)
        assertEquals(22.96, map.mapCenter.longitude, 1e-4)
    }

    @Test fun findMyCarWithNothingSavedToasts() {
        val scenario = launch()
        press("Find My Car")
        assertEquals(noCar, ShadowToast.getTextOfLatestToast())
        assertEquals(0, scenario.map().overlays.filterIsInstance<Marker>().size)
    }

    @Test fun savedPositionReadsBackExactlyAndHalfAPairAsNone() {
        // Raw bits are compared because assertEquals with a delta treats -0.0 and 0.0 as equal.
        // 0.1 + 0.2 gives 0.30000000000000004, and the long latitude uses all 17 significant
        // digits, so any rounding in storage would change the bits.
        for ((lat, lng) in listOf(-0.0 to 0.1 + 0.2, 40.123456789012345 to -0.0)) {
            saveCarLocation(app, lat, lng)
            val car = getCarLocation(app)!!
            assertEquals(lat.toRawBits(), car.latitude.toRawBits())
            assertEquals(lng.toRawBits(), car.longitude.toRawBits())
        }
        // Only the longitude key is removed from the store getCarLocation reads, leaving a
        // latitude without its pair, which must read back as null.
        app.getSharedPreferences("CarPrefs", Context.MODE_PRIVATE).edit().remove("car_lng").commit()
        assertNull(getCarLocation(app))
    }

    @Test fun navigateFallsBackFromNavigationToGeoToBrowser() {
        grantLocation()
        launch()
        press("Navigate")
        // With nothing saved, Navigate toasts and starts no activity.
        assertEquals(noCar, ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedActivity)

        saveCarLocation(app, 40.6, 22.9)
        val uris = listOf(
            "https://www.google.com/maps/dir/?api=1&destination=40.6,22.9",
            "geo:40.6,22.9?q=40.6,22.9",
            "google.navigation:q=40.6,22.9"
        )
        // Handlers registered in earlier rounds stay registered. The first round has none and gets
        // the browser link, the second has only a geo handler, and the third prefers the
        // navigation scheme over geo.
        for (uri in uris) {
            // Each round makes one more maps app available: the newest one is taken.
            if (!uri.startsWith("https")) {
                val handler = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "maps"; name = "maps.A" } }
                shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(uri)), handler)
            }
            press("Navigate")
            val started = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals(uri, started.dataString)
        }
    }

    /**
     * Native graphics mode gives text layout real glyph metrics, which the bounding-box click on
     * the link depends on.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun helpShowsInstructionsOpensTheLinkAndCloses() {
        launch()
        press("Help")
        compose.onNodeWithText("Οδηγίες Χρήσης").assertIsDisplayed()
        val instructions = compose.onNode(hasText("ΕΔΩ", substring = true))
        val layouts = mutableListOf<TextLayoutResult>()
        // GetTextLayoutResult fills the list with the node's layout, which gives both the full
        // text and the character bounds.
        instructions.fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
        val text = layouts[0].layoutInput.text.text
        for (step in 1..4) assertTrue(text.contains("$step) "))
        // Using the box of the second character of the link word puts the tap inside the link
        // rather than on its edge.
        val link = layouts[0].getBoundingBox(text.indexOf("ΕΔΩ") + 1)
        instructions.performTouchInput { click(link.center) }
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://maker.example/findcar/findmycar.html", started.dataString)
        // Clicking OK must close the dialog, so its title no longer exists.
        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithText("Οδηγίες Χρήσης").assertDoesNotExist()
    }
}
