/*
 * Runs a single-activity collection of photo spots: the activity turns ACTION_VIEW intents into an
 * observable link, and App imports it into the editor and then clears it through onConsumeLink.
 * App keeps the spot list in memory and writes every change to SharedPreferences as one JSON array
 * through store. Navigation is a string state ("home", "edit" or "detail") shared with the
 * screens, alongside the selected spot id and a draft Spot that the editor changes. HomeScreen
 * searches and lists spots, EditScreen fills the draft and hands it back for an upsert by id, and
 * DetailScreen shows one spot, toggles its favorite flag, builds a share link and deletes.
 */
package com.renrarel.collection

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import org.json.JSONArray

/**
 * Holds the pending incoming link as Compose state, so setting it recomposes App and restarts its
 * link effect.
 */
class MainActivity : ComponentActivity() {
    // Link from an ACTION_VIEW intent, handed to App until it is consumed
    private val incomingLink = mutableStateOf<String?>(null)

    /**
     * Runs when an intent arrives for the existing activity; setIntent makes later reads of intent
     * return this one.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // Only view intents set the link; any other action leaves a pending link unchanged.
        if (intent.action == Intent.ACTION_VIEW) incomingLink.value = intent.dataString
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Read before setContent, so the first composition already sees the launch link.
        if (intent?.action == Intent.ACTION_VIEW) incomingLink.value = intent.dataString
        super.onCreate(savedInstanceState)
        // Both system bars take the same colour as the app background.
        window.statusBarColor = night.toArgb()
        window.navigationBarColor = night.toArgb()
        // Clearing all flags drops light-bar styling, so the bar icons are drawn in their light
        // form over the dark bars.
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = 0
        setContent {
            MaterialTheme(colorScheme = darkColorScheme(primary = Color(0xFFB4DEDD), onPrimary = Color(0xFF102A32), secondaryContainer = Color(0xFF486B70), onSecondaryContainer = ink, surface = mist, onSurface = ink, onSurfaceVariant = secondary, outline = Color(0xFF78989B), surfaceContainerHigh = Color(0xFF233C47))) {
                // Text with no colour of its own falls back to ink.
                CompositionLocalProvider(LocalContentColor provides ink) {
                    // Reading incomingLink.value here makes the composition observe it; the
                    // callback resets it to null once imported.
                    App(incomingLink.value, onConsumeLink = { incomingLink.value = null })
                }
            }
        }
    }
}

/**
 * Colours shared by the screens below; night is also the App and intro background.
 */
internal val ink = Color(0xFFE4EFED)
internal val mist = Color(0xFF1A323D)
internal val secondary = Color(0xFF9FBABC)
private val night = Color(0xFF0F1D27)

/**
 * Reads the whole list from key "spots"; the "[]" default makes a first run give an empty list,
 * while malformed JSON makes the JSONArray constructor throw.
 */
internal fun loadSpots(c: Context): List<Spot> {
    val array = JSONArray(c.getSharedPreferences("spots", Context.MODE_PRIVATE).getString("spots", "[]"))
    // Builds the list in stored order; getJSONObject throws if an element is not an object.
    return List(array.length()) { Spot.from(array.getJSONObject(it)) }
}

/**
 * Overwrites the entire stored array on each call; apply updates the in-memory preferences at once
 * and writes to disk in the background.
 */
internal fun saveSpots(c: Context, spots: List<Spot>) = c.getSharedPreferences("spots", Context.MODE_PRIVATE)
    .edit().putString("spots", JSONArray(spots.map { it.json() }).toString()).apply()

private fun toast(c: Context, text: String?) = Toast.makeText(c, text, Toast.LENGTH_SHORT).show()

/**
 * Opens a web map search whose keyword is the address, or the name when the address is blank,
 * percent-encoded by Uri.encode.
 */
private fun openMap(c: Context, spot: Spot) = c.startActivity(
    Intent(Intent.ACTION_VIEW, Uri.parse("https://uri.amap.com/search?keyword=" + Uri.encode(spot.address.ifBlank { spot.name }))),
)

@Composable
fun App(link: String?, onConsumeLink: () -> Unit) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // Loaded once while App stays in composition; after that only store changes it.
    var spots by remember { mutableStateOf(loadSpots(context)) }
    // Any value other than "edit", or "detail" with a found spot, renders home.
    val screen = remember { mutableStateOf("home") }
    val selected = remember { mutableStateOf<String?>(null) }
    val draft = remember { mutableStateOf(Spot()) }
    // Covers the UI with the intro overlay until the timer below clears it.
    var intro by remember { mutableStateOf(true) }
    // Every change goes through here, so the on-screen list and the stored array always match.
    fun store(list: List<Spot>) { spots = list; saveSpots(context, list) }
    // Upsert by id: for [A(id 1), B(id 2)], putting B' with id 2 gives [A, B'] in place, while a
    // spot with id 3 is appended at the end.
    fun put(spot: Spot) = store(if (spots.any { it.id == spot.id }) spots.map { if (it.id == spot.id) spot else it } else spots + spot)
    // The editor works on the draft only; the list is untouched until save.
    fun edit(spot: Spot) { draft.value = spot; screen.value = "edit" }
    // A null text is parsed as an empty string; any exception is shown as a toast of its message,
    // and the screen stays as it was.
    fun import(text: String?) = try { edit(SpotLinks.parse(text.orEmpty())) } catch (e: Exception) { toast(context, e.message) }
    // Keyed on Unit, so it runs once per entry into composition and hides the intro after 1200 ms.
    LaunchedEffect(Unit) { delay(1200); intro = false }
    // Restarts whenever link changes; clearing it to null lets the same link start the effect
    // again if it arrives later, and a null restart does nothing.
    LaunchedEffect(link) { if (link != null) { import(link); onConsumeLink() } }
    // Enabled only away from home, so back from edit or detail jumps straight home and on home the
    // system handles it.
    BackHandler(screen.value != "home") { goHome(screen) }
    Box(Modifier.fillMaxSize().background(night)) {
        // Null when nothing is selected or the selected spot was deleted, which makes detail fall
        // through to home.
        val spot = spots.find { it.id == selected.value }
        when {
            // Saving upserts the draft, selects its id and opens detail; cancel goes home even
            // when editing began from detail.
            screen.value == "edit" -> EditScreen(draft, { put(it); selected.value = it.id; screen.value = "detail" }) { goHome(screen) }
            // Deletion removes the first element equal to this spot, stores the list and goes
            // home; the else branch reads clipboard text, null when there is none.
            screen.value == "detail" && spot != null -> DetailScreen(spot, screen, { edit(spot) }, ::put) { store(spots - spot); goHome(screen) }
            else -> HomeScreen(spots, screen, selected, { edit(Spot()) }) { import(clipboard.getText()?.text) }
        }
        // Declared after the screens, so the overlay is drawn on top until it fades out.
        AnimatedVisibility(intro, exit = fadeOut(), content = ComposableSingletons.intro)
    }
}

@Composable
fun LaunchIntro() {
    Column(Modifier.fillMaxSize().background(night), Arrangement.Center, Alignment.CenterHorizontally) {
        Image(painterResource(R.drawable.app_icon), null, Modifier.size(96.dp))
        Text("我的机位", Modifier.padding(top = 20.dp), fontSize = 28.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun HomeScreen(spots: List<Spot>, screen: MutableState<String>, selected: MutableState<String?>, onNew: () -> Unit, onImport: () -> Unit) {
    // Kept only while HomeScreen is composed, so opening a spot and returning clears the search.
    var query by remember { mutableStateOf("") }
    // Case-insensitive substring match of the trimmed query on name, address or category; an empty
    // query matches every spot, and " park " matches the address "Park Road".
    val shown = spots.filter { s -> listOf(s.name, s.address, s.category).any { it.contains(query.trim(), ignoreCase = true) } }
    Column(Modifier.fillMaxSize().padding(16.dp), Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("我的机位", Modifier.weight(1f), fontSize = 26.sp, fontWeight = FontWeight.Bold)
            OutlinedButton(onImport, content = ComposableSingletons.importLinkLabel)
            Button(onNew, content = ComposableSingletons.newSpotLabel)
        }
        OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), placeholder = ComposableSingletons.searchPlaceholder, singleLine = true)
        // Depends on the stored list, not the filtered one, so a search with no matches shows no
        // button.
        if (spots.isEmpty()) Button(onNew, content = ComposableSingletons.createFirstLabel)
        // Column count is (width + 12) / (150 + 12) rounded down, at least 1: a 328 dp width gives
        // 2 columns, each (328 − 12) / 2 = 158 dp.
        LazyVerticalGrid(GridCells.Adaptive(150.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            val content = AppItemsContent(shown, selected, screen)
            // Key, span, type and content all index into shown; keys are spot ids, so duplicate
            // ids break the grid, each cell spans one column and every content type is null.
            items(shown.size, AppItemsKey({ it.id }, shown), AppItemsSpan({ GridItemSpan(1) }, shown), AppItemsContentType(AppItemsNullKey, shown)) { content(this, it) }
        }
    }
}

@Composable
fun SpotCard(spot: Spot, onClick: () -> Unit) {
    Surface(onClick, shape = RoundedCornerShape(16.dp)) {
        Column {
            // Only the first image is shown, as a 110 dp banner; a spot with no images gets no
            // banner.
            spot.images.firstOrNull()?.let { Photo(it, Modifier.fillMaxWidth().height(110.dp)) }
            Column(Modifier.padding(12.dp), Arrangement.spacedBy(4.dp)) {
                Row {
                    Text(spot.name, Modifier.weight(1f), fontSize = 17.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                    if (spot.favorite) Text("★", color = Color(0xFFFFD479))
                }
                Text(spot.category, color = secondary, fontSize = 13.sp)
                Text(spot.address, fontSize = 13.sp, maxLines = 2)
            }
        }
    }
}

@Composable
private fun Photo(uri: String, modifier: Modifier) {
    val context = LocalContext.current
    // Cached per uri string, so a card decodes its image once while composed; decoding runs during
    // composition.
    val image = remember(uri) {
        // inSampleSize 4 quarters each side, so a 4000×3000 photo decodes to 1000×750; a null
        // stream or bitmap throws via !!, and runCatching turns any failure into null.
        runCatching { context.contentResolver.openInputStream(Uri.parse(uri))!!.use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = 4 })!!.asImageBitmap() } }.getOrNull()
    }
    // An image that cannot be opened or decoded shows as a plain filled box of the same size.
    if (image == null) Box(modifier.background(MaterialTheme.colorScheme.surfaceContainerHigh)) else Image(image, null, modifier, contentScale = ContentScale.Crop)
}

@Composable
private fun Photos(images: List<String>, add: (@Composable () -> Unit)? = null) {
    Row(Modifier.horizontalScroll(rememberScrollState()), Arrangement.spacedBy(8.dp)) {
        images.forEach { Photo(it, Modifier.size(82.dp)) }
        add?.invoke()
    }
}

@Composable
private fun Field(label: String, value: String, modifier: Modifier = Modifier.fillMaxWidth(), onChange: (String) -> Unit) =
    OutlinedTextField(value, onChange, modifier, label = { Text(label) })

@Composable
fun EditScreen(draft: MutableState<Spot>, onSave: (Spot) -> Unit, onCancel: () -> Unit) {
    val context = LocalContext.current
    // Delegates to the draft owned by App, so each field edit writes a changed copy back into it.
    var d by draft
    // A persisted read grant keeps the stored strings openable after a restart.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        uris.forEach { context.contentResolver.takePersistableUriPermission(it, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
        // New images are appended after the existing ones; cancelling the picker yields an empty
        // list and leaves the draft as it was.
        d = d.copy(images = d.images + uris.map { it.toString() })
    }
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { TextButton(onCancel, content = ComposableSingletons.editBackLabel) }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Field("名称", d.name) { d = d.copy(name = it) }
                Field("地址", d.address) { d = d.copy(address = it) }
                Field("题材", d.category) { d = d.copy(category = it) }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Field("纬度", d.lat, Modifier.weight(1f)) { d = d.copy(lat = it) }
                    Field("经度", d.lon, Modifier.weight(1f)) { d = d.copy(lon = it) }
                }
                Field("拍摄时间", d.time) { d = d.copy(time = it) }
                Field("拍摄提示", d.tips) { d = d.copy(tips = it) }
            }
        }
        item {
            Photos(d.images) {
                // The picker accepts image MIME types only.
                Surface({ picker.launch(arrayOf("image/*")) }, shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.surfaceContainerHigh, content = ComposableSingletons.addPhotoTile)
            }
        }
        // Searches the map with the current, unsaved draft values.
        item { OutlinedButton({ openMap(context, d) }, content = ComposableSingletons.searchMapLabel) }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedButton(onCancel, Modifier.weight(1f), content = ComposableSingletons.cancelEditLabel)
                // Disabled while the name is blank or whitespace only; the draft keeps its id, so
                // saving an existing spot replaces it in place.
                Button({ onSave(d) }, Modifier.weight(1f), enabled = d.name.isNotBlank(), content = ComposableSingletons.saveLabel)
            }
        }
        item(content = ComposableSingletons.bottomSpacer)
    }
}

@Composable
fun DetailScreen(spot: Spot, screen: MutableState<String>, onEdit: () -> Unit, onSave: (Spot) -> Unit, onDelete: () -> Unit) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // A non-null link means the share dialog is open.
    var link by remember { mutableStateOf<String?>(null) }
    // True while the delete confirmation is open.
    var asking by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), Arrangement.spacedBy(12.dp)) {
        Row {
            Surface({ goHome(screen) }, shape = RoundedCornerShape(20.dp), content = ComposableSingletons.detailBackLabel)
            Spacer(Modifier.weight(1f))
            Surface(onEdit, shape = RoundedCornerShape(20.dp), content = ComposableSingletons.editLabel)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(spot.name, Modifier.weight(1f), fontSize = 26.sp, fontWeight = FontWeight.Bold)
            // Saves a toggled copy right away through onSave; this screen then shows it because
            // App finds the spot again by id.
            TextButton({ onSave(spot.copy(favorite = !spot.favorite)) }) { Text(if (spot.favorite) "★ 已收藏" else "☆ 收藏") }
        }
        Photos(spot.images)
        // Blank values are shown as a dash.
        listOf("题材" to spot.category, "地址" to spot.address, "纬度" to spot.lat, "经度" to spot.lon, "拍摄时间" to spot.time, "拍摄提示" to spot.tips)
            .forEach { (label, value) ->
                Column {
                    Text(label, color = secondary, fontSize = 13.sp)
                    Text(value.ifBlank { "—" }, fontSize = 16.sp)
                }
            }
        Button({ openMap(context, spot) }, content = ComposableSingletons.openMapLabel)
        // A failure in link creation is shown as a toast of its message; success opens the share
        // dialog.
        Button({ try { link = SpotLinks.create(spot) } catch (e: Exception) { toast(context, e.message) } }, content = ComposableSingletons.shareSpotLabel)
        OutlinedButton({ asking = true }, content = ComposableSingletons.deleteSpotLabel)
    }
    // Sharing opens a chooser with the link as plain text and copying puts it on the clipboard;
    // neither closes the dialog, only dismissing clears link.
    link?.let { l ->
        AlertDialog(
            { link = null },
            confirmButton = {
                TextButton({ context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, l), null)) }, content = ComposableSingletons.shareLinkLabel)
            },
            dismissButton = { TextButton({ clipboard.setText(AnnotatedString(l)) }, content = ComposableSingletons.copyLinkLabel) },
            title = ComposableSingletons.shareLinkTitle,
            text = { OutlinedTextField(l, {}, readOnly = true, label = ComposableSingletons.linkFieldLabel) },
        )
    }
    // Confirming calls onDelete, which leaves detail and disposes this dialog along with the
    // screen.
    if (asking) {
        AlertDialog(
            { asking = false },
            confirmButton = { TextButton(onDelete, content = ComposableSingletons.confirmDeleteLabel) },
            dismissButton = { TextButton({ asking = false }, content = ComposableSingletons.cancelDeleteLabel) },
            title = ComposableSingletons.deleteTitle,
            text = ComposableSingletons.deleteText,
        )
    }
}
