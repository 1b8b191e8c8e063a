/*
 * One chat message as a bubble: the user's own on the right in bubbleOut, the operator's on the
 * left in bubbleIn, with the small tail radius on the corner next to the sender. It shows photos,
 * video thumbnails, voice notes and files by the message's kind, then the text, the time and, on
 * own messages, the delivery mark. A long click offers the deletes.
 */
package com.tordato.helpdesk.ui.support

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import com.tordato.helpdesk.core.Ffmpeg
import com.tordato.helpdesk.core.support.Attachment
import com.tordato.helpdesk.core.support.Delivery
import com.tordato.helpdesk.core.support.Message
import com.tordato.helpdesk.core.support.MessageKind
import com.tordato.helpdesk.core.support.Sender
import com.tordato.helpdesk.core.support.SupportRepository
import com.tordato.helpdesk.ui.inkClickable
import com.tordato.helpdesk.ui.inkCombinedClickable
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * repo serves fetches and deletes for this message. playback is shared by all bubbles, so voice
 * state such as the playing id and the error is global to the chat. onOpenPhoto receives a
 * ViewerPhoto when a loaded photo is clicked.
 */
@Composable
internal fun MessageBubble(
    repo: SupportRepository,
    m: Message,
    playback: VoicePlaybackState,
    onOpenPhoto: (ViewerPhoto) -> Unit,
) {
    val c = LocalChatColors.current
    val scope = rememberCoroutineScope()
    // Only messages with Sender.USER count as the user's own; every other sender is drawn as an
    // incoming message.
    val own = m.sender == Sender.USER
    // The long-click menu flag is kept per bubble and reset by every menu action and by dismissal.
    var menu by remember { mutableStateOf(false) }
    // The top corners are always equal; only the bottom corner on the sender's side gets the tail
    // radius, so an own message's tail is bottomEnd.
    val shape = RoundedCornerShape(
        topStart = BubbleRadius, topEnd = BubbleRadius,
        bottomStart = if (own) BubbleRadius else BubbleTailRadius,
        bottomEnd = if (own) BubbleTailRadius else BubbleRadius,
    )
    // The outer box spans the full width so that its alignment can push the bubble to the right or
    // the left edge.
    Box(Modifier.fillMaxWidth(), contentAlignment = if (own) Alignment.CenterEnd else Alignment.CenterStart) {
        // The inner box anchors the menu to the bubble itself.
        Box {
            // Modifier order matters here: clip comes before background so the colour follows the
            // rounded shape; the clickable comes after clip so its ink stays inside the bubble;
            // padding comes after the clickable so the padded area also takes the long click.
            // Width is capped at 520dp so long text wraps.
            Column(
                Modifier.widthIn(max = 520.dp)
                    .clip(shape)
                    .background(if (own) c.bubbleOut else c.bubbleIn)
                    .inkCombinedClickable(onLongClick = { menu = true }, onClick = {})
                    .padding(horizontal = 12.dp, vertical = 8.dp)
                    .testTag("message-${m.clientId}"),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // deleted is checked first, so a message that is both deleted and undecryptable
                // shows as deleted. In either case no attachments or text are drawn, but the time
                // row still is.
                when {
                    m.deleted -> Text("Сообщение удалено", color = c.textDim, fontStyle = FontStyle.Italic)
                    m.undecryptable -> Text("Не удалось расшифровать сообщение", color = c.danger, fontStyle = FontStyle.Italic)
                    else -> {
                        // The renderer is chosen by the message's kind, not per attachment, so a
                        // PHOTO message with three attachments shows three photos. Any kind other
                        // than the three listed falls back to a plain file row.
                        m.attachments.forEach { a ->
                            when (m.kind) {
                                MessageKind.PHOTO -> PhotoAttachment(repo, m, a, own, onOpenPhoto)
                                MessageKind.VIDEO -> VideoAttachment(repo, m, a)
                                MessageKind.VOICE -> VoiceAttachment(repo, m, a, playback)
                                else -> FileAttachment(repo, m, a)
                            }
                        }
                        // Blank text, such as a photo sent without a caption, adds no empty line
                        // under the attachments.
                        if (m.text.isNotBlank()) Text(m.text, color = c.text, style = MaterialTheme.typography.bodyLarge)
                    }
                }
                // The time row is right-aligned inside the bubble for both senders.
                Row(Modifier.align(Alignment.End), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // sentAt is taken as seconds and multiplied into milliseconds, then shown in
                    // the default time zone. For example, sentAt 3600 is 01:00 UTC, shown as local
                    // time.
                    Text(SimpleDateFormat("HH:mm").format(Date(m.sentAt * 1000)), color = c.textDim,
                        style = MaterialTheme.typography.labelSmall)
                    // The delivery mark is shown only on own messages. The when covers PENDING,
                    // SENT, READ and FAILED with no else, so adding a Delivery value breaks
                    // compilation here until it is given a mark.
                    if (own) Text(
                        when (m.delivery) {
                            Delivery.PENDING -> "…"
                            Delivery.SENT -> "✓"
                            Delivery.READ -> "✓✓"
                            Delivery.FAILED -> "!"
                        },
                        Modifier.testTag("delivery-${m.clientId}"),
                        color = if (m.delivery == Delivery.READ) c.online else c.textDim,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            // The menu sits inside the inner box, so it opens at the bubble and not at the
            // full-width row.
            DropdownMenu(menu, onDismissRequest = { menu = false }) {
                // Hiding is offered on every message, including deleted ones; it calls
                // repo.hideMessage directly, with no coroutine.
                DropdownMenuItem(text = { Text("Удалить у себя") }, onClick = {
                    menu = false
                    repo.hideMessage(m)
                })
                // Deleting for everyone is offered only on own messages not already deleted. It
                // runs in the bubble's scope, so it is cancelled if the bubble leaves composition
                // first.
                if (own && !m.deleted) DropdownMenuItem(text = { Text("Удалить у всех") }, onClick = {
                    menu = false
                    scope.launch { repo.deleteMessageForAll(m) }
                })
            }
        }
    }
}

/** The attachment's decrypted file, fetched once the bubble shows; null while it loads or failed. */
@Composable
private fun fetched(repo: SupportRepository, m: Message, a: Attachment) =
    produceState<File?>(null, m.clientId, a.blobId, a.localPath) { value = repo.fetchAttachment(m, a) }

/**
 * own is passed through to the ViewerPhoto so the viewer knows whether to offer deleting for
 * everyone.
 */
@Composable
private fun PhotoAttachment(repo: SupportRepository, m: Message, a: Attachment, own: Boolean,
                            onOpen: (ViewerPhoto) -> Unit) {
    val c = LocalChatColors.current
    val file by fetched(repo, m, a)
    // The preview depends on the fetched file, so it stays null while the fetch runs and after a
    // failed fetch, and the placeholder box stays up.
    val image by rememberPreview(file, 640)
    // Copied to a local val because a delegated property cannot be smart-cast after the null
    // check.
    val bitmap = image
    if (bitmap == null) {
        Box(Modifier.size(240.dp, 160.dp).background(c.surface), contentAlignment = Alignment.Center) {
            Text("Фото…", color = c.textDim)
        }
    } else {
        // The click opens the viewer only when the file is present, which it is whenever the
        // bitmap could be built from it. The displayed size is capped at 320dp each way.
        Image(bitmap, a.name, Modifier.sizeIn(maxWidth = 320.dp, maxHeight = 320.dp).clip(RoundedCornerShape(8.dp))
            .inkClickable { file?.let { onOpen(ViewerPhoto(it, m.clientId, a.name, own)) } }
            .testTag("photo-${a.blobId}"))
    }
}

/**
 * A video shows a thumbnail with a play glyph and, below it, the same save row as a plain file.
 */
@Composable
private fun VideoAttachment(repo: SupportRepository, m: Message, a: Attachment) {
    val c = LocalChatColors.current
    val file by fetched(repo, m, a)
    // Keyed on the fetched file, so the thumbnail is attempted again once the fetch finishes.
    val thumb by produceState<File?>(null, file) {
        // Nothing happens until the video is fetched; thumb stays null.
        val video = file ?: return@produceState
        // The cache name uses blobId, or clientId when blobId is empty. An existing file is
        // reused, so Ffmpeg runs once per name.
        val jpg = File(repo.cacheDir(), "thumb_${a.blobId.ifEmpty { m.clientId }}.jpg")
        value = withContext(Dispatchers.IO) {
            // The jpg is kept only if it already exists or Ffmpeg.thumbnail reports success;
            // otherwise thumb stays null and only the ▶ glyph shows.
            jpg.takeIf { it.isFile || Ffmpeg.thumbnail(video, it).isSuccess }
        }
    }
    val image by rememberPreview(thumb, 480)
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The minimum size gives the play glyph a visible area even when there is no thumbnail.
        Box(Modifier.sizeIn(minWidth = 200.dp, minHeight = 120.dp).background(c.surface), contentAlignment = Alignment.Center) {
            image?.let { Image(it, a.name, Modifier.sizeIn(maxWidth = 320.dp, maxHeight = 320.dp).testTag("video-thumb-${a.blobId}")) }
            // Box draws later children on top, so the glyph overlays the thumbnail.
            Text("▶", color = c.text, style = MaterialTheme.typography.titleMedium)
        }
        // Opening the video is done by saving it through the regular file row.
        FileAttachment(repo, m, a)
    }
}

/**
 * The row shows the name, the size and a save link. Saving fetches through the repository with
 * progress reporting, then hands the file to saveAttachment.
 */
@Composable
private fun FileAttachment(repo: SupportRepository, m: Message, a: Attachment) {
    val c = LocalChatColors.current
    val scope = rememberCoroutineScope()
    var progress by remember { mutableStateOf<Float?>(null) }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // weight with fill = false lets a long name column shrink so the save link stays visible,
        // without stretching short names.
        Column(Modifier.weight(1f, fill = false)) {
            // An attachment with an empty name is labelled «файл».
            Text(a.name.ifEmpty { "файл" }, color = c.text)
            Text(formatSize(a.size), color = c.textDim, style = MaterialTheme.typography.bodySmall)
            // The bar is shown only while a save is in progress, which is when progress is
            // non-null.
            progress?.let { LinearProgressIndicator({ it }, Modifier.width(160.dp)) }
        }
        // The link is disabled while progress is non-null, so a second tap cannot start a parallel
        // fetch.
        Text("Сохранить", Modifier.inkClickable(enabled = progress == null) {
            // progress is set before the coroutine starts so the bar appears and the link disables
            // in the same frame.
            progress = 0f
            scope.launch {
                // The fraction is clamped to 0..1, and an unknown total (0 or below) shows 0. For
                // example, done 300 of total 1200 gives 0.25.
                val file = repo.fetchAttachment(m, a) { done, total ->
                    progress = if (total > 0) (done.toFloat() / total).coerceIn(0f, 1f) else 0f
                }
                // The bar is cleared whether or not the fetch succeeded; nothing is saved when it
                // returned null.
                progress = null
                if (file != null) saveAttachment(a.name, file)
            }
        }.padding(4.dp), color = c.accent)
    }
}

/**
 * The file is fetched only on the first play tap, not when the bubble appears, unlike photos and
 * videos.
 */
@Composable
private fun VoiceAttachment(repo: SupportRepository, m: Message, a: Attachment, playback: VoicePlaybackState) {
    val c = LocalChatColors.current
    val scope = rememberCoroutineScope()
    val id = m.clientId
    var file by remember { mutableStateOf<File?>(null) }
    // VoicePlayer receives the file state, which stays null until a tap has fetched it.
    VoicePlayer(playback, id, file)
    // playingId is one field shared by all bubbles, so at most one voice message counts as playing
    // at a time.
    val playing = playback.playingId == id
    Column {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                when {
                    // The loading glyph takes precedence over the playing one when both ids match
                    // this message.
                    playback.loadingId == id -> "…"
                    playing -> "■"
                    else -> "▶"
                },
                Modifier.inkClickable {
                    // Stopping only clears playingId; any other bubble that starts playing
                    // replaces the id in the same way.
                    if (playing) playback.playingId = null
                    else scope.launch {
                        // Loading is marked before the fetch so the glyph switches to «…» at once.
                        playback.loadingId = id
                        file = repo.fetchAttachment(m, a)
                        // On failure the error is bound to this id, and it shows under this bubble
                        // only.
                        if (file == null) {
                            playback.loadingId = null
                            playback.errorId = id
                            playback.error = "Не удалось загрузить голосовое"
                        } else playback.playingId = id
                    }
                }.padding(4.dp).testTag("voice-play-$id"),
                color = c.accent, style = MaterialTheme.typography.titleMedium,
            )
            Row(Modifier.height(28.dp), verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                // With no waveform, 24 bars of value 12 are drawn as a flat placeholder.
                val bars = a.waveform.ifEmpty { List(24) { 12 } }
                bars.forEachIndexed { i, v ->
                    val played = playing && i < bars.size * playback.progress
                    // Values are clamped to 6..100 and taken as a percent of the 28dp row. For
                    // example, 3 becomes 6, so a bar is at least 0.06 of the row high; 150 fills
                    // the row.
                    Box(Modifier.width(3.dp).fillMaxHeight((v.coerceIn(6, 100)) / 100f)
                        .background(if (played) c.accent else c.textDim))
                }
            }
            // Duration is shown only when positive; 0 means unknown and shows nothing.
            if (a.durationMs > 0) Text(formatDuration(a.durationMs), color = c.textDim, style = MaterialTheme.typography.bodySmall)
        }
        // Because errorId is shared, an error on another voice message hides this one's text.
        if (playback.errorId == id) playback.error?.let { Text(it, color = c.danger, style = MaterialTheme.typography.bodySmall) }
    }
}

/** For example, 1536 gives "1.5 КБ". */
internal fun formatSize(bytes: Long): String = when {
    // Boundaries are strict, so 1023 gives "1023 Б" and 1024 gives "1.0 КБ".
    bytes < 1024 -> "$bytes Б"
    // Uses String.format with the default locale, so the decimal separator can be a comma.
    bytes < 1024 * 1024 -> "%.1f КБ".format(bytes / 1024.0)
    // For example, 5242880 gives "5.0 МБ", and 3221225472 falls through to "3.0 ГБ".
    bytes < 1024L * 1024 * 1024 -> "%.1f МБ".format(bytes / 1024.0 / 1024)
    else -> "%.1f ГБ".format(bytes / 1024.0 / 1024 / 1024)
}
