/*
 * Shows an osmdroid map after a two-second logo screen, and lets the user store a parked car's
 * position, show it on the map and get directions to it. MainActivity asks for fine location at
 * startup and builds the Compose tree. MapScreen keeps the created MapView in state, so its button
 * handlers can read the location overlay's latest fix and add a car marker. Park Here writes that
 * fix through saveCarLocation into a private SharedPreferences file, and Find My Car and Navigate
 * read it back with getCarLocation, so a saved position survives restarts. Navigate passes the
 * position to openGoogleMapsNavigation, which tries a navigation intent, then a geo intent, then a
 * web URL.
 */
package com.example.findmycarapp

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Directions
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.Help
import androidx.compose.material.icons.filled.LocalParking
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.FloatingActionButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import kotlinx.coroutines.delay
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay

// -----------------------------------------
// 0) MAIN ACTIVITY
// -----------------------------------------
class MainActivity : ComponentActivity() {
    /**
     * Sets the tile user agent before any MapView exists, starts the permission request if it is
     * needed, and then sets the content, so the permission prompt comes up while the splash is
     * showing.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Οι tile servers του OSM απαιτούν user agent
        Configuration.getInstance().userAgentValue = packageName

        // The map makes its location overlay only if the permission is granted when it is created,
        // so a late grant re-creates the activity and with it the map.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
        ) {
            // Registering here is allowed because the activity has not yet reached STARTED. The
            // launcher is used at once, and a denial delivers false, which leaves the map without
            // a location overlay.
            registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
                if (granted) recreate()
            }.launch(Manifest.permission.ACCESS_FINE_LOCATION)
        }

        setContent {
            // rememberSaveable keeps this flag in saved instance state, so after the recreate()
            // above or a rotation the splash is not shown again once it has timed out.
            var showSplash by rememberSaveable { mutableStateOf(true) }
            if (showSplash) SplashScreen(onTimeout = { showSplash = false }) else MapScreen()
        }
    }
}

// -----------------------------------------
// 1) SPLASH SCREEN COMPOSE
// -----------------------------------------
@Composable
fun SplashScreen(onTimeout: () -> Unit) {

    // The constant key starts the effect once, when the splash enters composition. If the splash
    // leaves composition sooner, the coroutine is cancelled and onTimeout is never called.
    LaunchedEffect(true) {
        delay(2000)  // 2 δευτερόλεπτα
        onTimeout()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White),
        contentAlignment = Alignment.Center
    ) {
        // The Box centres this column, so the 160dp logo sits in the middle of a white screen.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(
                painter = painterResource(id = R.drawable.find_car_logo2),
                contentDescription = "Find My Car Logo",
                modifier = Modifier.size(160.dp),
                contentScale = ContentScale.Fit
            )
            Spacer(modifier = Modifier.height(16.dp))

        }
    }
}

// -----------------------------------------
// 2) MAP SCREEN COMPOSE
// -----------------------------------------
@Composable
fun MapScreen() {
    // Τοπικές μεταβλητές - χωρίς ViewModel
    val context = LocalContext.current
    // Holds the MapView built by the AndroidView factory, so click handlers outside the view can
    // reach its overlays and controller. It stays null until the factory has run, and in that case
    // Park Here and Find My Car do nothing.
    var mapView by remember { mutableStateOf<MapView?>(null) }

    // Για το Dialog “Οδηγίες”
    var showHelpDialog by remember { mutableStateOf(false) }

    Box(modifier = Modifier.fillMaxSize()) {

        // Χάρτης (OSMDroid)
        AndroidView(
            factory = { ctx ->
                MapView(ctx).also { map ->
                    map.setTileSource(TileSourceFactory.MAPNIK)
                    map.setMultiTouchControls(true)

                    // The factory runs once per AndroidView, so writing the state here hands the
                    // same map instance to every later click.
                    mapView = map

                    // Αρχικό σημείο κάμερας
                    val startPoint = GeoPoint(40.6401, 22.9444)
                    // Zoom 15 around the start point is only the first view; once a fix arrives,
                    // following moves it to the user.
                    map.controller.setZoom(15.0)
                    map.controller.setCenter(startPoint)

                    // Εμφάνιση τρέχουσας τοποθεσίας, αν δοθεί permission
                    if (ContextCompat.checkSelfPermission(
                            ctx, Manifest.permission.ACCESS_FINE_LOCATION
                        ) == PackageManager.PERMISSION_GRANTED
                    ) {
                        // enableFollowLocation recenters the map on every new fix, until "Find My
                        // Car" turns it off to keep the car marker in view.
                        val myLocOverlay = MyLocationNewOverlay(map).apply {
                            // Starts location updates. myLocation stays null until the first fix
                            // arrives, and Park Here reports that case with its second toast.
                            enableMyLocation()
                            enableFollowLocation()
                        }
                        // Park Here and Find My Car find this overlay again by type with
                        // filterIsInstance and use the first one they find.
                        map.overlays.add(myLocOverlay)
                    }
                }
            },
            modifier = Modifier.fillMaxSize()
        )

        // Floating Action Button στην επάνω αριστερή γωνία, που εμφανίζει το Dialog
        FloatingActionButton(
            onClick = { showHelpDialog = true },
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(16.dp),
            content = { Icon(Icons.Filled.Help, contentDescription = "Help") }
        )

        // Τρία Extended FABs στο κάτω δεξί μέρος
        Column(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start // Στοίχιση αριστερά
        ) {
            // 1) “Park Here” => αποθήκευση
            var showDialog by remember { mutableStateOf(false) }
            // Only opens the confirmation dialog; nothing is saved until ΝΑΙ is pressed.
            ExtendedFloatingActionButton(
                text = { Text(text = "Park Here") },
                icon = { Icon(Icons.Filled.LocalParking, contentDescription = "Park Here") },
                onClick = { showDialog = true },
                modifier = Modifier
                    .padding(8.dp)
                    .height(40.dp), // Π.χ. 40dp ύψος
                containerColor = Color(0xFF4CAF50),
                elevation = FloatingActionButtonDefaults.elevation(
                    defaultElevation = 4.dp
                )
            )

            if (showDialog) {
                AlertDialog(
                    onDismissRequest = { showDialog = false },
                    title = { Text("Παρκάρισμα Οχήματος") },
                    text = { Text("Θέλετε να αποθηκευτεί η τρέχουσα θέση του αυτοκινήτου;") },
                    confirmButton = {
                        TextButton(
                            onClick = {
                                showDialog = false
                                val map = mapView
                                if (map != null) {
                                    // Reads the overlay's most recent fix at the moment of
                                    // confirmation. Both a missing overlay (permission not granted
                                    // when the map was built) and a missing fix give null here.
                                    val currentLocation = map.overlays
                                        .filterIsInstance<MyLocationNewOverlay>()
                                        .firstOrNull()
                                        ?.myLocation
                                    if (currentLocation != null) {
                                        // Overwrites any earlier saved position, since there is a
                                        // single slot for the car.
                                        saveCarLocation(
                                            context,
                                            currentLocation.latitude,
                                            currentLocation.longitude
                                        )
                                        Toast.makeText(
                                            context,
                                            "Θέση αυτοκινήτου αποθηκεύτηκε!",
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    } else {
                                        Toast.makeText(
                                            context,
                                            "Δεν εντοπίστηκε τρέχουσα τοποθεσία!",
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    }
                                }
                            }
                        ) { Text("ΝΑΙ") }
                    },
                    dismissButton = {
                        TextButton(onClick = { showDialog = false }) { Text("ΟΧΙ") }
                    }
                )
            }

            // 2) “Find My Car” => φέρνει το αυτοκίνητο σε προβολή στον χάρτη
            ExtendedFloatingActionButton(
                text = { Text(text = "Find My Car") },
                icon = {
                    Icon(
                        Icons.Filled.DirectionsCar,
                        contentDescription = "Find My Car"
                    )
                },
                onClick = {
                    val carLocation = getCarLocation(context)
                    if (carLocation != null) {
                        // The marker is added only when the map exists. Only this handler adds
                        // markers, so the removeAll below drops just the previous car marker
                        // before the new one goes in.
                        val map = mapView
                        if (map != null) {
                            // Only one car marker: the one from an earlier press goes first.
                            map.overlays.removeAll { it is Marker }
                            // New fixes must not pull the view away from the car.
                            map.overlays.filterIsInstance<MyLocationNewOverlay>()
                                .firstOrNull()?.disableFollowLocation()
                            // Προσθέτουμε marker στο σωστό σημείο
                            Marker(map).also { m ->
                                m.position = carLocation
                                m.title = "Το αυτοκίνητό μου"
                                // Anchoring at bottom centre puts the pin's tip on the car
                                // position instead of the icon's middle.
                                m.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
                                map.overlays.add(m)
                            }
                            // Centring on the car and then zooming to 18, closer than the starting
                            // 15, makes the area around the marker fill the screen.
                            map.controller.setCenter(carLocation)
                            map.controller.setZoom(18.0)
                        }

                    } else {
                        // A null result means Park Here has never saved a position in this app's
                        // preferences.
                        Toast.makeText(
                            context,
                            "Δεν έχει αποθηκευτεί θέση αυτοκινήτου!",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                },
                modifier = Modifier
                    .padding(8.dp)
                    .height(40.dp), // Π.χ. 40dp ύψος
                containerColor = Color(0xFF2196F3),
                elevation = FloatingActionButtonDefaults.elevation(
                    defaultElevation = 4.dp
                )
            )

            // 3) “Navigate” => Ανοίγει το Google Maps για πλοήγηση
            ExtendedFloatingActionButton(
                text = { Text(text = "Navigate") },
                icon = {
                    Icon(
                        Icons.Filled.Directions,
                        contentDescription = "Navigate"
                    )
                },
                onClick = {
                    val carLocation = getCarLocation(context)
                    if (carLocation != null) {
                        // The position comes from preferences and not from the marker, so Navigate
                        // works even if Find My Car was never pressed.
                        openGoogleMapsNavigation(
                            context,
                            carLocation.latitude,
                            carLocation.longitude
                        )
                    } else {
                        Toast.makeText(
                            context,
                            "Δεν έχει αποθηκευτεί θέση αυτοκινήτου!",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                },
                modifier = Modifier
                    .padding(8.dp)
                    .height(40.dp), // Π.χ. 40dp ύψος
                containerColor = Color(0xFFFF9800),
                elevation = FloatingActionButtonDefaults.elevation(
                    defaultElevation = 4.dp
                )
            )
        }


        // Αν το showHelpDialog είναι true, εμφανίζουμε το Dialog με Οδηγίες
        if (showHelpDialog) {
            // Read inside the if, so it is taken only while the dialog is composed; it opens the
            // annotated address through the platform's URI handling.
            val uriHandler = LocalUriHandler.current  // Για να ανοίξουμε το link

            // Ορίζουμε ένα AnnotatedString με URL + ClickableText
            val annotatedText = buildAnnotatedString {
                withStyle(style = SpanStyle(color = Color.White)) {
                    append("1) Πατήστε 'Park Here' όταν σταθμεύσετε.\n")
                    append("2) Πατήστε 'Find My Car' για να εμφανίσετε τη θέση του αυτοκινήτου σας στον χάρτη.\n")
                    append("3) Πατήστε 'Navigate' για να ανοίξετε την εφαρμογή χαρτών με οδηγίες.\n")
                    append("4) Για περισσότερες πληροφορίες επισκεφτείτε την ιστοσελίδα μας πατώντας ")
                }
                // The annotation spans exactly the text appended before pop(), so only the word
                // ΕΔΩ carries the URL tag.
                pushStringAnnotation(tag = "URL", annotation = "https://maker.example/findcar/findmycar.html")
                withStyle(
                    style = SpanStyle(
                        color = Color.Blue,
                        fontWeight = FontWeight.Bold,
                        textDecoration = TextDecoration.Underline
                    )
                ) {
                    append("ΕΔΩ")
                }
                pop()

            }

            // The ClickableText handler looks up URL annotations at the tapped character offset. A
            // tap on the numbered steps finds none and does nothing, while a tap on ΕΔΩ opens the
            // annotated address.
            AlertDialog(
                onDismissRequest = { showHelpDialog = false },
                title = { Text("Οδηγίες Χρήσης") },
                text = {
                    // Χρησιμοποιούμε ClickableText για το link
                    ClickableText(
                        text = annotatedText,
                        onClick = { offset: Int ->
                            annotatedText.getStringAnnotations(tag = "URL", start = offset, end = offset)
                                .firstOrNull()?.let { annotation ->
                                    uriHandler.openUri(annotation.item)
                                }
                        }
                    )
                },
                confirmButton = {
                    TextButton(onClick = { showHelpDialog = false }) {
                        Text("OK")
                    }
                },
                containerColor = Color.DarkGray // Θέτουμε το φόντο του Dialog
            )
        }
    }
}

// Αποθήκευση θέσης αυτοκινήτου
fun saveCarLocation(context: Context, lat: Double, lng: Double) {
    // A private preferences file that only saveCarLocation and getCarLocation use; the file name
    // and keys must match in both functions.
    val sharedPrefs = context.getSharedPreferences("CarPrefs", Context.MODE_PRIVATE)
    // SharedPreferences has no Double type, and a Float would lose precision, so each coordinate
    // is stored as its exact 64-bit IEEE pattern; for example, 1.0 becomes 0x3FF0000000000000.
    // Both keys go through one editor, so they are committed together. apply() updates memory at
    // once and writes to disk in the background, so a read right after this sees the new values.
    sharedPrefs.edit()
        .putLong("car_lat", lat.toRawBits())
        .putLong("car_lng", lng.toRawBits())
        .apply()
}

// Ανάκτηση θέσης αυτοκινήτου
fun getCarLocation(context: Context): GeoPoint? {
    val sharedPrefs = context.getSharedPreferences("CarPrefs", Context.MODE_PRIVATE)
    // Long.MIN_VALUE is only getLong's fallback and is never decoded, because the contains check
    // below returns null unless both keys exist.
    val latBits = sharedPrefs.getLong("car_lat", Long.MIN_VALUE)
    val lngBits = sharedPrefs.getLong("car_lng", Long.MIN_VALUE)
    return if (sharedPrefs.contains("car_lat") && sharedPrefs.contains("car_lng")) {
        // fromBits reverses toRawBits exactly, so the coordinates come back bit for bit as they
        // were saved.
        val lat = Double.fromBits(latBits)
        val lng = Double.fromBits(lngBits)
        GeoPoint(lat, lng)
    } else null
}

// Άνοιγμα Google Maps για πλοήγηση
fun openGoogleMapsNavigation(context: Context, lat: Double, lng: Double) {
    // Πρώτα δοκιμάζουμε ως intent πλοήγησης google.navigation:
    val googleNavUri = Uri.parse("google.navigation:q=$lat,$lng")
    // The google.navigation:q=lat,lng form asks an app registered for that scheme to start routing
    // to the point.
    val googleNavIntent = Intent(Intent.ACTION_VIEW, googleNavUri)

    // resolveActivity returns null when no installed activity accepts the intent; the code then
    // moves on to the next form instead of calling startActivity.
    if (googleNavIntent.resolveActivity(context.packageManager) != null) {
        context.startActivity(googleNavIntent)
        return
    }

    // Αν δεν υπάρχει εφαρμογή γι' αυτό, δοκιμάζουμε ως γενικού τύπου geo: intent
    val geoUri = Uri.parse("geo:$lat,$lng?q=$lat,$lng")
    // The geo: form lets any map app show the point, and q repeats the coordinates so the app
    // marks that spot.
    val geoIntent = Intent(Intent.ACTION_VIEW, geoUri)

    if (geoIntent.resolveActivity(context.packageManager) != null) {
        context.startActivity(geoIntent)
        return
    }

    // Τέλος, ανοίγουμε το Google Maps μέσω browser
    val browserUri = Uri.parse("https://www.google.com/maps/dir/?api=1&destination=$lat,$lng")
    // Last resort: the Maps directions URL with the car as destination, opened by whatever handles
    // https links and started without a resolve check.
    val browserIntent = Intent(Intent.ACTION_VIEW, browserUri)
    context.startActivity(browserIntent)
}
