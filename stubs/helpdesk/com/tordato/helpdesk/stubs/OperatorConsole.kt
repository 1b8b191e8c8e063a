/*
 * Stand-in for the operator's program at the other end of every chat: a console that runs the
 * project's own SupportRepository with role Sender.OPERATOR on a SupportApi carrying the operator
 * token. Start it with its own LOCALAPPDATA, so its vault and database are its own. It reads one
 * command a line; `help` lists them.
 */
package com.tordato.helpdesk.stubs

import com.tordato.helpdesk.core.support.MessageKind
import com.tordato.helpdesk.core.support.OutFile
import com.tordato.helpdesk.core.support.Sender
import com.tordato.helpdesk.core.support.SupportApi
import com.tordato.helpdesk.core.support.SupportRepository
import com.tordato.helpdesk.core.support.TicketStatus
import java.io.File
import java.nio.file.Files
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.runBlocking

private const val HELP = """Команды:
  list                         тикеты
  show <тикет>                 сообщения тикета
  reply <тикет> <текст>        ответить текстом
  send <тикет> <файл> [текст]  отправить файл (картинка, видео, звук или файл)
  save <тикет> <сообщение>     скачать вложения сообщения, напечатать пути
  read <тикет>                 отметить прочитанным
  typing <тикет>               «печатает…»
  status <тикет> <статус>      new, open, waiting_user, waiting_operator, closed
  device <тикет>               карточка устройства пользователя
  quit"""

/** `<base> [operator token]`; the base defaults to the server stand-in on port 8765. */
fun main(args: Array<String>) = runBlocking {
    val base = args.getOrNull(0) ?: "http://127.0.0.1:8765/v1/helpdesk"
    val repo = SupportRepository(SupportApi("operator-console", args.getOrNull(1) ?: "operator", base), Sender.OPERATOR)
    repo.start()
    repo.startPresence()
    println("Оператор: $base\n$HELP")
    val time = SimpleDateFormat("HH:mm:ss")
    while (true) {
        print("> ")
        val line = readlnOrNull()?.trim() ?: break
        val parts = line.split(Regex("\\s+"), limit = 3)
        val ticketId = parts.getOrNull(1)?.toLongOrNull()
        runCatching {
            when (parts[0]) {
                "" -> Unit
                "quit" -> return@runBlocking repo.stop()
                "list" -> {
                    repo.refreshTickets()
                    repo.tickets.value.forEach {
                        println("#${it.id} [${it.status.title}] ${it.priority.title} ${it.category?.title.orEmpty()} " +
                            "«${it.subject}» непрочитано: ${it.unreadOperator}, ${it.bytesTotal} Б")
                    }
                    println("Оператор в сети: ${repo.presence.value.online}")
                }
                "show" -> {
                    repo.sync(ticketId!!)
                    repo.messagesOf(ticketId).forEach { m ->
                        val text = when {
                            m.deleted -> "(удалено)"
                            m.undecryptable -> "(не расшифровано)"
                            else -> m.text
                        }
                        println("[${m.id}] ${time.format(Date(m.sentAt * 1000))} ${m.sender.code} ${m.kind.code} " +
                            "${m.delivery}: $text")
                        m.attachments.forEach {
                            println("    вложение: ${it.name}, ${it.size} Б, ${it.mime}" +
                                if (it.durationMs > 0) ", ${it.durationMs} мс, волна ${it.waveform}" else "")
                        }
                    }
                }
                "reply" -> repo.send(ticketId!!, parts[2])
                "send" -> {
                    val rest = parts[2].split(Regex("\\s+"), limit = 2)
                    val file = File(rest[0]).absoluteFile
                    require(file.isFile) { "нет файла ${file.path}" }
                    val mime = Files.probeContentType(file.toPath()).orEmpty()
                    val kind = when {
                        mime.startsWith("image/") -> MessageKind.PHOTO
                        mime.startsWith("video/") -> MessageKind.VIDEO
                        mime.startsWith("audio/") -> MessageKind.VOICE
                        else -> MessageKind.FILE
                    }
                    repo.send(ticketId!!, rest.getOrElse(1) { "" }, listOf(OutFile(file.path)), kind)
                }
                "save" -> {
                    val m = repo.messagesOf(ticketId!!).first { it.id == parts[2].toLong() }
                    m.attachments.forEach { println(repo.fetchAttachment(m, it)?.path ?: "не удалось: ${it.name}") }
                }
                "read" -> repo.markRead(ticketId!!)
                "typing" -> repo.notifyTyping(ticketId!!)
                "status" -> println(if (repo.setStatus(ticketId!!, TicketStatus.of(parts[2]))) "ок" else "не удалось")
                "device" -> {
                    val t = repo.tickets.value.first { it.id == ticketId }
                    println(repo.deviceCard(t.androidId)?.toString(2) ?: "карточки нет")
                }
                else -> println(HELP)
            }
        }.onFailure { println("ошибка: ${it.message ?: it}") }
        repo.lastError.value?.let { println("ошибка: $it"); repo.clearError() }
    }
    repo.stop()
}
