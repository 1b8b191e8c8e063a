/*
 * Compose UI tests that send photos and videos the way a user does and then read them back as the
 * operator through TestHelpdesk. A picture is pasted into the message field through FakeClipboard,
 * edited or sent from the preview, and the operator downloads and decrypts it to check size,
 * colours and bytes. Other tests send operator media first and check that the chat shows it in the
 * viewer or with an ffmpeg thumbnail.
 */
package com.tordato.helpdesk.ui.support

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.withKeyDown
import com.tordato.helpdesk.TestHelpdesk
import com.tordato.helpdesk.core.support.MessageKind
import com.tordato.helpdesk.ui.EscRouter
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

@OptIn(ExperimentalTestApi::class)
class PhotoAndVideoTest {
    /**
     * Paste only reads this object, and each test sets its content before pressing Ctrl+V.
     */
    private val clipboard = FakeClipboard()

    /** Left half red, right half blue. */
    private fun picture(w: Int, h: Int) = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB).apply {
        for (x in 0 until w) for (y in 0 until h) setRGB(x, y, if (x < w / 2) 0xFF0000 else 0x0000FF)
    }

    private fun ComposeUiTest.paste(content: ClipboardAttachmentContent) {
        clipboard.content = content
        onNodeWithTag("support-message-input").performClick()
        // The input is clicked first so that the Ctrl+V key events go to the focused field.
        onNodeWithTag("support-message-input").performKeyInput { withKeyDown(Key.CtrlLeft) { pressKey(Key.V) } }
        waitFor("preview") { onAllNodes(hasTestTag("photo-preview")).fetchSemanticsNodes().isNotEmpty() }
    }

    /** The pictures of the ticket's last message as the operator decrypts them. */
    private fun ComposeUiTest.operatorPhotos(ticketId: Long, count: Int): List<ByteArray> {
        // This only waits until the last message is a PHOTO, so a caller that already has a photo
        // last must first wait for the new message some other way.
        waitFor("photo delivered") { runBlocking { TestHelpdesk.read(ticketId).last().first.kind == MessageKind.PHOTO } }
        val (m, payload) = runBlocking { TestHelpdesk.read(ticketId).last() }
        assertEquals(count, payload!!.attachments.size)
        return payload.attachments.map { runBlocking { TestHelpdesk.download(m, it) } }
    }

    private fun ComposeUiTest.chat(subject: String) = newTicket(subject).also {
        showSupport(clipboard)
        openChat(it)
    }

    @Test
    fun `a pasted picture cropped, drawn on and turned arrives as it was shown`() = runComposeUiTest {
        val t = chat("Скриншот")
        paste(ClipboardAttachmentContent.Image(picture(200, 100)))
        val editor = onNodeWithTag("photo-editor")
        onNodeWithText("Обрезать").performClick()
        // The top half, dragged past the corner so the frame ends on the edges.
        editor.performTouchInput { swipe(Offset(width - 1f, height / 2f), Offset(-40f, -40f)) }
        onNodeWithText("Рисовать").performClick()
        // A horizontal line at a fifth of the height, across the red left part of the picture.
        editor.performTouchInput { swipe(Offset(width * 0.1f, height * 0.2f), Offset(width * 0.4f, height * 0.2f)) }
        onNodeWithText("Повернуть").performClick()
        // HD is on, so the edited picture goes out at full size and is not scaled down.
        onNodeWithTag("photo-hd").performClick()
        onNodeWithText("Отправить").performClick()
        val image = ImageIO.read(operatorPhotos(t.id, 1).single().inputStream())
        // Turned a quarter clockwise the top half is the right half, red over blue.
        assertTrue(image.width in 48..52 && image.height in 195..200, "${image.width}x${image.height}")
        assertEquals(0xFF0000, image.getRGB(5, 5) and 0xFFFFFF)
        assertEquals(0x0000FF, image.getRGB(5, image.height - 5) and 0xFFFFFF)
        // The line ran across the red top of the picture; turned, it stands upright in the red.
        val green = { x: Int, y: Int -> (image.getRGB(x, y) shr 8) and 0xFF }
        // Turned clockwise, a line about 20 px down in the crop lands near column 50 − 1 − 20 =
        // 29. The check needs a green pixel within one column of some x in 26..34 on every row
        // from 30 to 70.
        assertTrue((26..34).any { x -> (30..70).all { y -> (x - 1..x + 1).any { green(it, y) > 0x30 } } })
        assertEquals(0, green(10, 50))
    }

    @Test
    fun `without HD a picture goes out scaled down, with several nothing is edited, and cancel sends nothing`() = runComposeUiTest {
        val t = chat("Без HD")
        paste(ClipboardAttachmentContent.Image(picture(2000, 1000)))
        onNodeWithText("Отправить").performClick()
        val scaled = ImageIO.read(operatorPhotos(t.id, 1).single().inputStream())
        // Without HD the longer side is capped at 1280, and 2000x1000 becomes 1280x640.
        assertEquals(1280 to 640, scaled.width to scaled.height)

        val files = List(2) { i -> File.createTempFile("shot$i", ".png").also { ImageIO.write(picture(30 + i, 20), "png", it) } }
        paste(ClipboardAttachmentContent.Files(files))
        onNodeWithText("Фото: 2, отправятся без правок").assertExists()
        onNodeWithTag("photo-hd").performClick()
        onNodeWithText("Отправить").performClick()
        // The last message is already a photo, so the count of 3 (device origin, the scaled photo
        // and the new two-photo message) shows the new message has arrived.
        waitFor("two photos") { runBlocking { TestHelpdesk.read(t.id).size } == 3 }
        // With HD the files are sent unedited, byte for byte.
        operatorPhotos(t.id, 2).zip(files).forEach { (got, sent) -> assertContentEquals(sent.readBytes(), got) }

        paste(ClipboardAttachmentContent.Image(picture(20, 20)))
        onNodeWithText("Отмена").performClick()
        waitFor("preview closed") { onAllNodes(hasTestTag("photo-preview")).fetchSemanticsNodes().isEmpty() }
        // Gives a message sent by mistake time to reach the server before the count is checked.
        Thread.sleep(1500)
        assertEquals(3, runBlocking { TestHelpdesk.read(t.id).size })
    }

    @Test
    fun `an operator photo opens in the viewer and ESC closes it`() = runComposeUiTest {
        val t = newTicket("Фото оператора")
        val png = File.createTempFile("photo", ".png").also { ImageIO.write(picture(64, 48), "png", it) }
        val sent = runBlocking { TestHelpdesk.reply(t.id, "вот", listOf(png), MessageKind.PHOTO) }
        showSupport(clipboard)
        openChat(t)
        // The blob id of the sent photo names the test tags of its bubble.
        val blob = sent.blobs.single().getString("id")
        waitFor("photo shown") { onAllNodes(hasTestTag("photo-$blob"), true).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag("photo-$blob", useUnmergedTree = true).performClick()
        waitFor("viewer") { onAllNodes(hasTestTag("photo-viewer")).fetchSemanticsNodes().isNotEmpty() }
        // The viewer shows no delete-for-all action for an operator's photo.
        onNodeWithText("Удалить у всех").assertDoesNotExist()
        // ESC is simulated by calling whatever handler EscRouter holds at the moment, on the UI
        // thread.
        runOnUiThread { EscRouter.current!!() }
        waitFor("viewer closed") { onAllNodes(hasTestTag("photo-viewer")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun `a video bubble gets its thumbnail from ffmpeg`() = runComposeUiTest {
        val t = newTicket("Видео")
        val mp4 = File.createTempFile("clip", ".mp4")
        // One second of ffmpeg's test pattern at 160x120, so the video is a real decodable file.
        val made = ProcessBuilder("ffmpeg", "-y", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10", "-t", "1",
            "-pix_fmt", "yuv420p", mp4.path).redirectErrorStream(true).start()
        // The merged output is read to the end before waitFor so that ffmpeg cannot stall on a
        // full pipe.
        made.inputStream.readAllBytes()
        assertEquals(0, made.waitFor())
        val sent = runBlocking { TestHelpdesk.reply(t.id, "", listOf(mp4), MessageKind.VIDEO) }
        showSupport(clipboard)
        openChat(t)
        val blob = sent.blobs.single().getString("id")
        waitFor("thumbnail") { onAllNodes(hasTestTag("video-thumb-$blob"), true).fetchSemanticsNodes().isNotEmpty() }
        // The thumbnail is also cached on disk under the blob id.
        assertTrue(File(TestHelpdesk.user.cacheDir(), "thumb_$blob.jpg").length() > 0)
    }
}
