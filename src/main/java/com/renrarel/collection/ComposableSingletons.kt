/*
 * Holds composable lambdas as single shared instances, so callers can pass fixed slot content
 * without creating a new lambda on each recomposition. That content includes button labels, dialog
 * titles and text, a search placeholder, a photo tile and a spacer. Each value is typed to the
 * receiver scope its slot expects: RowScope for button content, LazyItemScope for a lazy list
 * item, AnimatedVisibilityScope for an animated block, and no receiver for plain slots.
 */
package com.renrarel.collection

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ComposableSingletons {
    /**
     * Content for an AnimatedVisibility block, handing all drawing to LaunchIntro.
     */
    internal val intro: @Composable AnimatedVisibilityScope.() -> Unit = { LaunchIntro() }

    internal val importLinkLabel: @Composable RowScope.() -> Unit = { Text("导入链接", fontSize = 15.sp) }

    internal val newSpotLabel: @Composable RowScope.() -> Unit = { Text("＋ 新建", fontSize = 17.sp) }

    internal val searchPlaceholder: @Composable () -> Unit = { Text("搜索地点、名称或题材", fontSize = 16.sp) }

    internal val createFirstLabel: @Composable RowScope.() -> Unit = { Text("创建第一个机位 →") }

    /**
     * An 82 dp square with a plus sign above the word for add, centred; the 21 sp line height sets
     * the spacing of the two 16 sp lines.
     */
    internal val addPhotoTile: @Composable () -> Unit = {
        Box(Modifier.size(82.dp), Alignment.Center) {
            Text(text = "＋\n添加", fontSize = 16.sp, lineHeight = 21.sp)
        }
    }

    internal val searchMapLabel: @Composable RowScope.() -> Unit = { Text("在高德地图搜索 ↗", fontSize = 15.sp) }

    /**
     * Adds 20 dp of empty height as one lazy list item.
     */
    internal val bottomSpacer: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(20.dp)) }

    /**
     * The padding belongs to the Text itself, adding 14 dp on each side and 8 dp above and below
     * the label; the back label below uses the same values.
     */
    internal val editLabel: @Composable () -> Unit = { Text("编辑", fontSize = 16.sp, modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp)) }

    internal val detailBackLabel: @Composable () -> Unit = { Text("‹ 返回", fontSize = 16.sp, modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp)) }

    internal val openMapLabel: @Composable RowScope.() -> Unit = { Text("打开高德地图搜索 ↗") }

    internal val copyLinkLabel: @Composable RowScope.() -> Unit = { Text("复制链接") }

    /**
     * Same text as cancelDeleteLabel, but a separate instance, so editing one leaves the other
     * slot unchanged.
     */
    internal val cancelEditLabel: @Composable RowScope.() -> Unit = { Text("取消") }

    internal val saveLabel: @Composable RowScope.() -> Unit = { Text("保存") }

    internal val linkFieldLabel: @Composable () -> Unit = { Text("机位链接") }

    internal val deleteTitle: @Composable () -> Unit = { Text("删除这个机位？") }

    internal val deleteText: @Composable () -> Unit = { Text("该机位记录将从本机移除。") }

    internal val cancelDeleteLabel: @Composable RowScope.() -> Unit = { Text("取消") }

    internal val shareSpotLabel: @Composable RowScope.() -> Unit = { Text("分享机位") }

    /**
     * The only label here with its own colour, a fixed light red ARGB value that overrides the
     * surrounding content colour.
     */
    internal val deleteSpotLabel: @Composable RowScope.() -> Unit = { Text("删除机位", fontSize = 15.sp, color = Color(0xFFFFB4AB)) }

    internal val confirmDeleteLabel: @Composable RowScope.() -> Unit = { Text("删除") }

    internal val shareLinkLabel: @Composable RowScope.() -> Unit = { Text("分享链接") }

    internal val editBackLabel: @Composable RowScope.() -> Unit = { Text("‹ 返回") }

    internal val shareLinkTitle: @Composable () -> Unit = { Text("分享机位链接") }
}
