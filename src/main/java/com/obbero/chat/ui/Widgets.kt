/*
 * Small Compose widgets for people, badges, buttons and error text, where PersonLabel is built
 * from Avatar and OfficialMark and the rest stand alone. Pictures come from raw bytes through
 * toImageBitmap or, in Avatar, from a URL loaded by Coil. When a widget has nothing to show it
 * draws nothing and does not fail.
 */
package com.obbero.chat.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

// 소형 재사용 위젯 모음

@Composable
internal fun Avatar(name: String, bytes: ByteArray?, imageUrl: String?, size: Dp) {
    // Clipping and filling the box first means any image drawn inside it is cut to the same
    // circle.
    Box(
        Modifier
            .size(size)
            .clip(CircleShape)
            .background(mineBubbleColor()),
        contentAlignment = Alignment.Center,
    ) {
        // An empty name gives "?" as the initial.
        val initial = name.firstOrNull()?.toString() ?: "?"
        // The letter is always drawn, and an image drawn after it in the Box sits on top of it. So
        // the letter stays visible only when no image renders, or until the URL image arrives.
        // Sizes of 48.dp and up, such as the 56.dp used in PersonLabel, get titleLarge, and
        // smaller sizes get labelMedium.
        Text(
            initial,
            color = Color.White,
            style = if (size >= 48.dp) MaterialTheme.typography.titleLarge
            else MaterialTheme.typography.labelMedium,
        )
        // Bytes take priority over the URL. The URL is tried only when bytes are null or
        // toImageBitmap returns null for them.
        val img = bytes?.toImageBitmap()
        if (img != null) {
            Image(img, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else if (!imageUrl.isNullOrBlank()) {
            AsyncImage(
                model = imageUrl,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}

@Composable
internal fun OfficialMark() {
    Text("공식", color = officialColor(), style = MaterialTheme.typography.bodySmall)
}

@Composable
internal fun UnreadBadge(count: Int) {
    // Counts above 99 are capped in the visible text, so 150 shows "99+", but the semantics
    // description keeps the real count. The 22.dp minimum keeps one-digit counts round, and
    // padding placed after background lies inside the red shape.
    Text(
        if (count > 99) "99+" else "$count",
        modifier = Modifier
            .defaultMinSize(minWidth = 22.dp, minHeight = 22.dp)
            .background(Color.Red, CircleShape)
            .padding(horizontal = 6.dp)
            .semantics { contentDescription = "안 읽음 ${count}" },
        color = Color.White,
        style = MaterialTheme.typography.labelMedium,
    )
}

@Composable
internal fun PersonLabel(
    name: String,
    handle: String,
    imageBytes: ByteArray?,
    imageUrl: String?,
    isOfficial: Boolean,
    modifier: Modifier = Modifier.fillMaxWidth(),
) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        Avatar(name, imageBytes, imageUrl, 56.dp)
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives this column all the width left after the avatar and spacer, so a long
        // name ellipsizes and does not push past the row.
        Column(Modifier.weight(1f)) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(
                    name,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyLarge,
                )
                // The mark sits 6.dp after the name because of spacedBy.
                if (isOfficial) OfficialMark()
            }
            // An empty handle drops the second line entirely. Otherwise "@" is prepended, so
            // callers pass the handle without it.
            if (handle.isNotEmpty()) {
                Text(
                    "@$handle",
                    maxLines = 1,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

@Composable
internal fun BetaMark() {
    Text(
        "Beta",
        modifier = Modifier
            .background(Color(0xFFFDE8E5), RoundedCornerShape(999.dp))
            .padding(horizontal = 7.dp, vertical = 2.dp),
        color = Color(0xFFEF443E),
        style = MaterialTheme.typography.labelSmall,
    )
}

/** 큰 버튼 + 진행 중(연속 탭 방지). */
@Composable
internal fun WideButton(
    title: String,
    enabled: Boolean = true,
    busy: Boolean = false,
    danger: Boolean = false,
    onClick: () -> Unit,
) {
    // Being busy disables the button, so repeated taps cannot call onClick again while work is
    // running.
    val isEnabled = enabled && !busy
    val colors = if (danger) {
        // 파괴적 동작용 오류 색
        ButtonDefaults.buttonColors(
            containerColor = MaterialTheme.colorScheme.error,
            contentColor = MaterialTheme.colorScheme.onError,
        )
    } else {
        ButtonDefaults.buttonColors()
    }
    Button(
        onClick = onClick,
        enabled = isEnabled,
        modifier = Modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = 44.dp),
        colors = colors,
    ) {
        // While busy, the spinner replaces the title, and the 44.dp minimum height keeps the
        // button from shrinking.
        if (busy) {
            CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
        } else {
            Text(title)
        }
    }
}

@Composable
internal fun ErrorLine(text: String?) {
    // Null, empty or whitespace-only text emits nothing, so callers can place this line
    // unconditionally.
    if (text.isNullOrBlank()) return
    Text(
        text,
        color = MaterialTheme.colorScheme.error,
        style = MaterialTheme.typography.bodySmall,
    )
}

@Composable
internal fun JpegThumb(bytes: ByteArray, modifier: Modifier = Modifier) {
    // If the bytes do not produce a bitmap, nothing is drawn.
    val img = bytes.toImageBitmap() ?: return
    Image(img, contentDescription = "사진", modifier = modifier, contentScale = ContentScale.Crop)
}
