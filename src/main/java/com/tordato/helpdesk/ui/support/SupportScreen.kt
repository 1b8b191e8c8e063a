/*
 * The support screen that MainShell shows: the ticket list on the left, and on the right either
 * the new-ticket form or the chat of the open ticket. It follows whichever repository
 * SupportCenter holds. Files or an image dropped on the main window arrive through
 * droppedAttachments, and the open chat takes them.
 */
package com.tordato.helpdesk.ui.support

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.tordato.helpdesk.core.support.SupportCenter
import com.tordato.helpdesk.core.support.SupportRepository
import com.tordato.helpdesk.core.support.Ticket
import com.tordato.helpdesk.core.support.TicketCategory
import com.tordato.helpdesk.core.support.TicketPriority
import com.tordato.helpdesk.ui.inkCombinedClickable
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

/** Files or an image dropped on the main window, handed on to the open chat. */
val droppedAttachments = MutableSharedFlow<ClipboardAttachmentContent>(extraBufferCapacity = 8)

/**
 * [clipboard] is where Ctrl+V in the composer reads attachments from.
 */
@Composable
fun SupportScreen(clipboard: SupportClipboard = SystemSupportClipboard) {
    val repository by SupportCenter.repository.collectAsState()
    SupportTheme {
        val c = LocalChatColors.current
        val scope = rememberCoroutineScope()
        val repo = repository ?: return@SupportTheme
        var openId by remember(repo) { mutableStateOf<Long?>(null) }
        var creating by remember(repo) { mutableStateOf(false) }
        val tickets by repo.tickets.collectAsState()
        // A ticket deleted or hidden while open closes its chat.
        val open = tickets.find { it.id == openId }
        Row(Modifier.fillMaxSize().background(c.background)) {
            Column(Modifier.width(340.dp).fillMaxHeight().background(c.surface)) {
                Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("Обращения", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium, color = c.text)
                    Button(onClick = { creating = true }) { Text("Новое") }
                }
                LazyColumn(Modifier.fillMaxSize().testTag("ticket-list")) {
                    items(tickets, key = { it.id }) { t ->
                        TicketRow(repo, t, selected = t.id == openId && !creating,
                            onDeleteForAll = { scope.launch { repo.deleteTicketForAll(t.id) } }) {
                            openId = t.id
                            creating = false
                        }
                    }
                }
            }
            Box(Modifier.weight(1f).fillMaxHeight()) {
                when {
                    creating -> NewTicketForm(repo, onCreated = { openId = it.id; creating = false },
                        onCancel = { creating = false })
                    open != null -> SupportChat(repo, open, clipboard)
                    else -> Text("Выберите обращение или создайте новое",
                        Modifier.align(Alignment.Center), color = c.textDim)
                }
            }
        }
    }
}

@Composable
private fun TicketRow(repo: SupportRepository, t: Ticket, selected: Boolean, onDeleteForAll: () -> Unit,
                      onOpen: () -> Unit) {
    val c = LocalChatColors.current
    var menu by remember { mutableStateOf(false) }
    Box {
        Column(
            Modifier.fillMaxWidth()
                .background(if (selected) c.bubbleIn else c.surface)
                .inkCombinedClickable(onLongClick = { menu = true }, onClick = onOpen)
                .padding(horizontal = 12.dp, vertical = 8.dp)
                .testTag("ticket-${t.id}"),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(t.subject, Modifier.weight(1f), style = MaterialTheme.typography.titleSmall, color = c.text, maxLines = 1)
                if (t.unreadUser > 0) {
                    Text(
                        t.unreadUser.toString(),
                        Modifier.background(c.accent, MaterialTheme.shapes.small).padding(horizontal = 6.dp)
                            .testTag("ticket-unread-${t.id}"),
                        color = c.background, style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(t.status.title, color = c.online, style = MaterialTheme.typography.labelSmall)
                Text(t.priority.title, color = c.textDim, style = MaterialTheme.typography.labelSmall)
                t.category?.let { Text(it.title, color = c.textDim, style = MaterialTheme.typography.labelSmall) }
                if (t.heavy) Text("> 1 ГБ", color = c.danger, style = MaterialTheme.typography.labelSmall)
            }
        }
        DropdownMenu(menu, onDismissRequest = { menu = false }) {
            DropdownMenuItem(text = { Text("Удалить у себя") }, onClick = {
                menu = false
                repo.hideTicket(t.id)
            })
            DropdownMenuItem(text = { Text("Удалить у всех") }, onClick = {
                menu = false
                onDeleteForAll()
            })
        }
    }
}

@Composable
private fun NewTicketForm(repo: SupportRepository, onCreated: (Ticket) -> Unit, onCancel: () -> Unit) {
    val c = LocalChatColors.current
    val scope = rememberCoroutineScope()
    var subject by remember { mutableStateOf("") }
    var priority by remember { mutableStateOf(TicketPriority.MEDIUM) }
    var category by remember { mutableStateOf<TicketCategory?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Новое обращение", style = MaterialTheme.typography.titleMedium, color = c.text)
        OutlinedTextField(subject, { subject = it; error = null }, Modifier.fillMaxWidth().testTag("new-ticket-subject"),
            label = { Text("Тема") }, singleLine = true)
        Text("Приоритет", color = c.textDim)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TicketPriority.entries.forEach { p ->
                FilterChip(p == priority, { priority = p }, label = { Text(p.title) })
            }
        }
        Text("Категория", color = c.textDim)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(category == null, { category = null }, label = { Text("БЕЗ КАТЕГОРИИ") })
            TicketCategory.entries.forEach { k ->
                FilterChip(k == category, { category = k }, label = { Text(k.title) })
            }
        }
        error?.let { Text(it, color = c.danger) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(enabled = !busy, onClick = {
                if (subject.isBlank()) {
                    error = "Введите тему обращения"
                    return@Button
                }
                busy = true
                scope.launch {
                    val ticket = SupportCenter.openTicket(subject.trim(), priority, category)
                    busy = false
                    if (ticket != null) onCreated(ticket)
                    else error = repo.lastError.value ?: "Не удалось создать обращение"
                }
            }) { Text("Создать") }
            TextButton(onClick = onCancel) { Text("Отмена") }
        }
    }
}
