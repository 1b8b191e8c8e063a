/*
 * Compose UI tests of the support screen and the main shell, with the user side running through
 * TestHelpdesk.user and the operator side through its SupportApi. The helpers start the lazy user
 * repository before composing, open chats once the ticket and its first message are in the
 * repository's state, and wait on either the semantics tree or the server. The tests cover the
 * ticket list, the new-ticket form, the chat header, bubbles and receipts, the composer,
 * attachments, file saving and tray notifications.
 */
package com.tordato.helpdesk.ui.support

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.withKeyDown
import com.tordato.helpdesk.AppTheme
import com.tordato.helpdesk.MainShell
import com.tordato.helpdesk.TestHelpdesk
import com.tordato.helpdesk.core.support.MessageKind
import com.tordato.helpdesk.core.support.Sender
import com.tordato.helpdesk.core.support.SupportCenter
import com.tordato.helpdesk.core.support.Ticket
import com.tordato.helpdesk.core.support.TicketCategory
import com.tordato.helpdesk.core.support.TicketPriority
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

/** Stands in for the system clipboard, which a headless test has none of. */
internal class FakeClipboard(var content: ClipboardAttachmentContent? = null) : SupportClipboard {
    /**
     * Anything set as content counts as an attachment. Setting it to null makes Ctrl+V find
     * nothing.
     */
    override fun hasAttachments() = content != null
    override fun readAttachments() = content
}

@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.showSupport(clipboard: SupportClipboard = FakeClipboard()) {
    // Reading user first runs SupportCenter.init against the test server before the screen
    // composes.
    TestHelpdesk.user
    setContent { AppTheme { SupportScreen(clipboard) } }
}

@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.openChat(ticket: Ticket) {
    // The ticket has to be in the user's state before its row exists to scroll to.
    waitUntil(timeoutMillis = 10_000) { TestHelpdesk.user.tickets.value.any { it.id == ticket.id } }
    onNodeWithTag("ticket-list").performScrollToNode(hasTestTag("ticket-${ticket.id}"))
    onNodeWithTag("ticket-${ticket.id}").performClick()
    // The chat counts as open once its messages are loaded, which includes the device-origin
    // message of newTicket.
    waitUntil(timeoutMillis = 10_000) { TestHelpdesk.user.messagesOf(ticket.id).isNotEmpty() }
}

/** A ticket opened as the new-ticket form opens it, with its device-origin message on the way. */
internal fun newTicket(subject: String): Ticket = runBlocking {
    TestHelpdesk.user
    // A null result makes the test fail right here rather than later on.
    SupportCenter.openTicket(subject)!!
}

@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.waitFor(what: String, condition: () -> Boolean) =
    waitUntil(what, 15_000) { condition() }

@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.waitForText(text: String) =
    waitFor(text) { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

@OptIn(ExperimentalTestApi::class)
class SupportScreenTest {
    /**
     * The same repository is used by every test in this JVM, so each test works only on tickets it
     * created.
     */
    private val user = TestHelpdesk.user

    private fun operatorSees(ticketId: Long, check: (String?) -> Boolean) =
        runBlocking { TestHelpdesk.read(ticketId).any { check(it.second?.text) } }

    @Test
    fun `the ticket list shows titles and unread counts, opens tickets and deletes them`() = runComposeUiTest {
        // a is created straight through the repository with priority and category set. b goes
        // through SupportCenter like the form does.
        val a = runBlocking { user.createTicket("Список А", TicketPriority.CRITICAL, TicketCategory.CRASH)!! }
        val b = newTicket("Список Б")
        runBlocking { TestHelpdesk.reply(a.id, "ответ") }
        showSupport()
        // The reply to a has to arrive as one unread message before the badge can appear.
        waitFor("unread badge") { user.tickets.value.any { it.id == a.id && it.unreadUser == 1 } }
        onNodeWithTag("ticket-list").performScrollToNode(hasTestTag("ticket-${a.id}"))
        onNodeWithTag("ticket-unread-${a.id}", useUnmergedTree = true).assertExists()
        onNode(hasTestTag("ticket-${a.id}") and hasText("КРИТИЧЕСКИЙ") and hasText("КРАШ") and hasText("НОВЫЙ")).assertExists()
        onNodeWithTag("ticket-${a.id}").performClick()
        waitForText("ответ")

        // A long press opens the row's menu. The local delete only hides the ticket on this
        // device.
        onNodeWithTag("ticket-${a.id}").performTouchInput { longClick() }
        onNodeWithText("Удалить у себя").performClick()
        waitFor("hidden ticket") { user.tickets.value.none { it.id == a.id } }
        // Its chat closes with it.
        waitFor("chat closed") { onAllNodes(hasText("ответ")).fetchSemanticsNodes().isEmpty() }

        onNodeWithTag("ticket-list").performScrollToNode(hasTestTag("ticket-${b.id}"))
        onNodeWithTag("ticket-${b.id}").performTouchInput { longClick() }
        // Delete-for-all removes the ticket on the server, as the operator's list shows.
        onNodeWithText("Удалить у всех").performClick()
        waitFor("ticket deleted on the server") {
            runBlocking { TestHelpdesk.operator.tickets().tickets.none { it.id == b.id } }
        }
    }

    @Test
    fun `a new ticket is opened with its priority and category and starts with the device origin`() = runComposeUiTest {
        showSupport()
        onNodeWithText("Новое").performClick()
        // Pressing Create with an empty subject only shows a prompt and creates nothing.
        onNodeWithText("Создать").performClick()
        onNodeWithText("Введите тему обращения").assertExists()
        onNodeWithTag("new-ticket-subject").performTextInput("Форма")
        onNodeWithText("ВЫСОКИЙ").performClick()
        onNodeWithText("ВОПРОС").performClick()
        onNodeWithText("Создать").performClick()
        waitFor("ticket created") { user.tickets.value.any { it.subject == "Форма" } }
        val t = user.tickets.value.first { it.subject == "Форма" }
        assertEquals(TicketPriority.HIGH to TicketCategory.QUESTION, t.priority to t.category)
        waitForText("Обращение с ПК")
        // The blank subject never reached the server.
        assertTrue(runBlocking { TestHelpdesk.operator.tickets().tickets.none { it.subject.isBlank() } })
    }

    @Test
    fun `the chat header shows presence, typing and a dismissable error`() = runComposeUiTest {
        val t = newTicket("Шапка")
        showSupport()
        openChat(t)
        // Presence and typing are both sent before the checks, and each one shows in the header.
        runBlocking { TestHelpdesk.operator.presence(); TestHelpdesk.operator.typing(t.id) }
        waitForText("печатает…")
        waitForText("оператор в сети")
        // Deleting a ticket that does not exist makes the server's 404 appear as the header error.
        runBlocking { user.deleteTicketForAll(999_999) }
        onNodeWithText("сервер ответил 404: тикет не найден").assertExists()
        onNodeWithText("Скрыть").performClick()
        onNodeWithText("сервер ответил 404: тикет не найден").assertDoesNotExist()
    }

    @Test
    fun `bubbles show marks, deletes and undecryptable messages, and an open chat reads what arrives`() = runComposeUiTest {
        val t = newTicket("Пузыри")
        showSupport()
        openChat(t)
        // The first message is the user's device-origin message.
        val own = user.messagesOf(t.id).first()
        // A single check mark means sent. The unmerged tree is searched because the mark sits
        // inside the bubble.
        waitFor("sent mark") { onAllNodes(hasTestTag("delivery-${own.clientId}") and hasText("✓"), true).fetchSemanticsNodes().isNotEmpty() }
        runBlocking { TestHelpdesk.reply(t.id, "Мы на связи") }
        waitForText("Мы на связи")
        // Open while it arrived: read on the server and read-marked on the operator's side.
        waitFor("read by user") { runBlocking { TestHelpdesk.operator.tickets().tickets.first { it.id == t.id }.unreadUser == 0 } }
        // An operator read receipt turns the user's mark into a double check.
        runBlocking { TestHelpdesk.operator.receipts(t.id, "read", emptyList()) }
        waitFor("read mark") { onAllNodes(hasTestTag("delivery-${own.clientId}") and hasText("✓✓"), true).fetchSemanticsNodes().isNotEmpty() }

        // The operator's message offers only the local delete.
        val reply = user.messagesOf(t.id).first { it.sender == Sender.OPERATOR }
        onNodeWithTag("message-${reply.clientId}").performTouchInput { longClick() }
        onNodeWithText("Удалить у всех").assertDoesNotExist()
        onNodeWithText("Удалить у себя").performClick()
        waitFor("reply hidden") { user.messagesOf(t.id).none { it.clientId == reply.clientId } }

        onNodeWithTag("message-${own.clientId}").performTouchInput { longClick() }
        onNodeWithText("Удалить у всех").performClick()
        waitForText("Сообщение удалено")
        // Delete-for-all sets the deleted flag on the server as well.
        assertTrue(runBlocking { TestHelpdesk.read(t.id).first { it.first.clientId == own.clientId }.first.deleted })

        runBlocking {
            // A cipher text that will not decrypt under the chat's root is shown with a
            // placeholder instead of text.
            TestHelpdesk.operator.send(TestHelpdesk.androidId, t.id, "garbled", 1, MessageKind.TEXT, "AAAAAAAAAAAAAAAAAAAAAA", emptyList())
        }
        waitForText("Не удалось расшифровать сообщение")
    }

    @Test
    fun `the composer sends on Enter, keeps Shift+Enter as a new line and reports typing`() = runComposeUiTest {
        val t = newTicket("Ввод")
        showSupport()
        openChat(t)
        val field = onNodeWithTag("support-message-input")
        field.performTextInput("  ")
        // Enter on a field holding only spaces must send nothing.
        field.performKeyInput { pressKey(Key.Enter) }
        field.performTextInput("строка")
        field.performKeyInput { withKeyDown(Key.ShiftLeft) { pressKey(Key.Enter) } }
        field.performTextInput("вторая")
        // The operator sees typing while the draft is still being written.
        waitFor("typing seen by the operator") { runBlocking { TestHelpdesk.operator.peerTyping(t.id) } }
        field.performKeyInput { pressKey(Key.Enter) }
        waitFor("text delivered") { operatorSees(t.id) { it == "строка\nвторая" } }
        // The blank Enter sent nothing: the device origin and the text alone.
        assertEquals(2, runBlocking { TestHelpdesk.read(t.id).size })
    }

    @Test
    fun `pasted and dropped files are sent by kind, a paste without attachments sends nothing`() = runComposeUiTest {
        val t = newTicket("Вставка")
        val clipboard = FakeClipboard()
        showSupport(clipboard)
        openChat(t)
        val field = onNodeWithTag("support-message-input")
        field.performClick()
        // Ctrl+V with an empty clipboard sends nothing.
        field.performKeyInput { withKeyDown(Key.CtrlLeft) { pressKey(Key.V) } }
        val doc = File.createTempFile("doc", ".txt").apply { writeText("документ") }
        clipboard.content = ClipboardAttachmentContent.Files(listOf(doc))
        field.performKeyInput { withKeyDown(Key.CtrlLeft) { pressKey(Key.V) } }
        val clip = File.createTempFile("clip", ".mp4").apply { writeBytes(ByteArray(100)) }
        // A drop goes through droppedAttachments. An .mp4 is sent as VIDEO by its extension even
        // though the file holds only zero bytes.
        assertTrue(droppedAttachments.tryEmit(ClipboardAttachmentContent.Files(listOf(clip))))
        waitFor("file and video delivered") {
            // Kinds in order: the device-origin text, the pasted file and the dropped video.
            runBlocking { TestHelpdesk.read(t.id).map { it.first.kind } } == listOf(MessageKind.TEXT, MessageKind.FILE, MessageKind.VIDEO)
        }
    }

    @Test
    fun `a file bubble shows name and size and fetches the file on save`() = runComposeUiTest {
        val t = newTicket("Файл")
        val report = File.createTempFile("report", ".log").apply { writeText("x".repeat(2048)) }
        runBlocking { TestHelpdesk.reply(t.id, "", listOf(report), MessageKind.FILE) }
        showSupport()
        openChat(t)
        waitForText(report.name)
        // The size label uses the same formatSize that the bubble uses.
        onNodeWithText(formatSize(2048)).assertExists()
        onNodeWithText("Сохранить").performClick()
        waitFor("fetched") {
            // After saving, the attachment has a localPath whose content matches the sent file.
            user.messagesOf(t.id).any { m -> m.attachments.any { it.localPath?.let(::File)?.readText() == report.readText() } }
        }
    }

    @Test
    fun `a rising unread count shows in the shell and sends a tray note`() = runComposeUiTest {
        val t = newTicket("Уведомление")
        TestHelpdesk.user
        // The whole shell is composed here, not just the support screen, so the header badge can
        // be checked.
        setContent { AppTheme { MainShell(onLoggedOut = {}) } }
        // Notes of earlier tests are drained first.
        runBlocking { while (withTimeoutOrNull(300) { SupportCenter.notifications.first() } != null) Unit }
        runBlocking { TestHelpdesk.reply(t.id, "новости") }
        // The first note after the drain has to come from this reply within 15 s.
        val note = runBlocking { withTimeout(15_000) { SupportCenter.notifications.first() } }
        assertEquals("Поддержка", note.title)
        waitFor("unread in the header") { onAllNodes(hasTestTag("shell-unread")).fetchSemanticsNodes().isNotEmpty() }
    }
}
