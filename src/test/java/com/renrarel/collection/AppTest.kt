/*
 * Drives MainActivity end to end under Robolectric and checks the spot grid, detail, editor,
 * favourite, share, import and delete flows, plus the link parser on its own. Most tests seed
 * storage with saveSpots, launch through start, then find nodes by their visible text and assert
 * on both the screen and what loadSpots reads back. After every launch or recreate the compose
 * clock is moved 2 seconds ahead so the intro is gone before any tap. Clipboard, toasts and
 * started activities are read from Robolectric shadows of the application.
 */
package com.renrarel.collection

import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.zip.GZIPOutputStream

/**
 * The h1600dp qualifier gives a tall window, so more lazy list items are composed and can be found
 * by text without scrolling.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class AppTest {
    /**
     * The empty rule fits activities launched by ActivityScenario: it only finds nodes and drives
     * the clock.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Every field is non-empty, so the detail test can look each value up as its own node.
     */
    private val spot = Spot(name = "断桥", address = "西湖", category = "城市", lat = "30.2", lon = "120.1", time = "清晨", tips = "带三脚架")
    private lateinit var scenario: ActivityScenario<MainActivity>

    /**
     * Storage is written before launch so the activity reads these spots when it starts. Called
     * with no spots, it stores an empty list, which wipes earlier data.
     */
    private fun start(vararg spots: Spot, intent: Intent = Intent(app, MainActivity::class.java)) {
        saveSpots(app, spots.toList())
        scenario = ActivityScenario.launch(intent)
        compose.mainClock.advanceTimeBy(2_000)
    }

    /**
     * The activity is recreated and must reload from storage. The clock moves on as it does after
     * a launch.
     */
    private fun restart() { scenario.recreate(); compose.mainClock.advanceTimeBy(2_000) }
    private fun node(text: String) = compose.onNodeWithText(text)
    private fun tap(text: String) = node(text).performClick()
    private fun type(label: String, text: String) = node(label).performTextReplacement(text)
    private val clipboard get() = app.getSystemService(ClipboardManager::class.java)!!
    /**
     * Each call takes the next activity from the shadow's queue, so two calls read two different
     * launches.
     */
    private fun startedUri() = shadowOf(app).nextStartedActivity.dataString

    @Test
    fun introThenHome() {
        // With the clock frozen the intro stays up, and the title shows twice. After 2000 ms only
        // the home copy is left.
        compose.mainClock.autoAdvance = false
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.onAllNodesWithText("我的机位").assertCountEquals(2)
        compose.mainClock.advanceTimeBy(2_000)
        compose.onAllNodesWithText("我的机位").assertCountEquals(1)
    }

    @Test
    fun gridOpensDetailAndBackReturnsHome() {
        start(spot, Spot(name = "外滩"))
        tap("断桥")
        listOf("西湖", "城市", "30.2", "120.1", "清晨", "带三脚架").forEach { node(it).assertExists() }
        tap("‹ 返回")
        tap("断桥")
        compose.waitForIdle()
        // This goes through the system back path, not the on-screen back label.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        node("外滩").assertExists()
    }

    @Test
    fun searchFiltersByNameAddressOrCategory() {
        start(spot, Spot(name = "外滩", address = "上海", category = "夜景"))
        // "断" matches a name, "上海" an address and "城市" a category. Each one keeps a single spot.
        for ((query, kept, dropped) in listOf(Triple("断", "断桥", "外滩"), Triple("上海", "外滩", "断桥"), Triple("城市", "断桥", "外滩"))) {
            // onNode needs exactly one match, so the home screen must hold one editable field.
            compose.onNode(hasSetTextAction()).performTextReplacement(query)
            node(kept).assertExists()
            node(dropped).assertDoesNotExist()
        }
    }

    @Test
    fun createStoresSpotThatSurvivesRestart() {
        start()
        tap("创建第一个机位 →"); type("名称", "断桥"); tap("取消")
        assertEquals(emptyList<Spot>(), loadSpots(app))
        tap("＋ 新建")
        // With the name empty, Save stays disabled.
        node("保存").assertIsNotEnabled()
        type("名称", "断桥"); type("地址", "西湖"); tap("保存")
        assertEquals("西湖", loadSpots(app).single { it.name == "断桥" }.address)
        restart()
        node("断桥").assertExists()
    }

    @Test
    fun editReplacesSpotWithSameId() {
        start(spot)
        tap("断桥"); tap("编辑"); type("名称", "长桥"); tap("保存")
        // A whole-list equality proves the id and the other fields were kept and no second entry
        // was added.
        assertEquals(listOf(spot.copy(name = "长桥")), loadSpots(app))
    }

    @Test
    fun pickedPhotosAreKept() {
        start()
        tap("＋ 新建"); type("名称", "断桥"); tap("＋\n添加")
        // This fakes the picker: the last activity started for a result gets RESULT_OK and a
        // content URI back.
        scenario.onActivity { shadowOf(it).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://photos/1"))) } }
        tap("保存")
        assertEquals(listOf("content://photos/1"), loadSpots(app).single().images)
    }

    @Test
    fun mapSearchesAddressOrElseName() {
        start(spot)
        tap("断桥"); tap("打开高德地图搜索 ↗")
        assertEquals("https://uri.amap.com/search?keyword=" + Uri.encode("西湖"), startedUri())
        // Clearing the address makes the map search fall back to the name.
        tap("编辑"); type("地址", ""); tap("在高德地图搜索 ↗")
        assertEquals("https://uri.amap.com/search?keyword=" + Uri.encode("断桥"), startedUri())
    }

    @Test
    fun favouriteIsStoredAndMarked() {
        start(spot)
        tap("断桥"); tap("☆ 收藏")
        assertTrue(loadSpots(app).single().favorite)
        restart()
        node("★").assertExists()
    }

    @Test
    fun shareShowsCopiesAndSendsLinkOrTellsError() {
        val link = SpotLinks.create(spot)
        // 20,000 characters of tips are too many to encode into a link. The distinct id lets both
        // spots be stored together.
        start(spot, spot.copy(id = "long", name = "长", tips = "长".repeat(20_000)))
        tap("断桥"); tap("分享机位")
        node(link).assertExists()
        tap("复制链接")
        assertEquals(link, clipboard.primaryClip!!.getItemAt(0).text)
        tap("分享链接")
        // The link arrives as EXTRA_TEXT of the intent wrapped in EXTRA_INTENT, which is the
        // chooser's payload.
        assertEquals(link, shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        restart()
        tap("长"); tap("分享机位")
        assertEquals("机位文字太长，无法生成链接", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun importFromClipboardOrOutsideLink() {
        start()
        clipboard.setPrimaryClip(ClipData.newPlainText(null, "没有链接"))
        tap("导入链接")
        assertEquals("未找到有效的机位链接", ShadowToast.getTextOfLatestToast())
        // A link inside other text is still found. Saving gives the copy a new id, so the id is
        // set back before comparing.
        clipboard.setPrimaryClip(ClipData.newPlainText(null, "看看 ${SpotLinks.create(spot)} 这里"))
        tap("导入链接"); tap("保存")
        assertEquals(spot, loadSpots(app).single().also { assertNotEquals(spot.id, it.id) }.copy(id = spot.id))
        // Passing no spots wipes storage, so single() can only see the imported spot.
        start(intent = Intent(Intent.ACTION_VIEW, Uri.parse(SpotLinks.create(spot)), app, MainActivity::class.java))
        tap("保存")
        assertEquals("断桥", loadSpots(app).single().name)
    }

    @Test
    fun deleteAsksThenRemoves() {
        start(spot)
        tap("断桥"); tap("删除机位")
        node("该机位记录将从本机移除。").assertExists()
        tap("取消")
        assertEquals(listOf(spot), loadSpots(app))
        tap("删除机位"); tap("删除")
        assertEquals(emptyList<Spot>(), loadSpots(app))
        node("创建第一个机位 →").assertExists()
    }

    @Test
    fun parseRefusesBadLinksAndDropsLocalFields() {
        // Builds a raw link: the JSON is gzipped, then URL-safe Base64 without padding.
        fun link(json: String) = "jiweicollection://spot/v1?data=" + Base64.getUrlEncoder().withoutPadding()
            .encodeToString(ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(json.toByteArray()) } }.toByteArray())
        // A latitude of 91 is out of range. A latitude with no longitude is also refused as bad
        // coordinates.
        listOf(
            "没有链接" to "未找到有效的机位链接",
            "x".repeat(20_000) to "链接过长",
            link("""{"v":2,"name":"a"}""") to "不支持的链接版本",
            link("""{"v":1,"name":" "}""") to "机位名称为空",
            link("""{"v":1,"name":"a","lat":"91","lon":"0"}""") to "坐标无效",
            link("""{"v":1,"name":"a","lat":"30"}""") to "坐标无效",
        ).forEach { (input, message) -> assertEquals(message, assertThrows(IllegalArgumentException::class.java) { SpotLinks.parse(input) }.message) }
        // The blank category becomes "其他". Images and favourite are not carried, because the
        // result equals a spot that has neither.
        val parsed = SpotLinks.parse(SpotLinks.create(spot.copy(category = " ", images = listOf("content://x"), favorite = true)))
        assertNotEquals(spot.id, parsed.id)
        assertEquals(spot.copy(id = parsed.id, category = "其他"), parsed)
    }
}
