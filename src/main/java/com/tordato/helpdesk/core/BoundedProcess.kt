/*
 * Runs a command with stdout and stderr merged, while a reader thread keeps up to 64 KiB of output
 * and the calling thread polls for exit in 50 ms steps against a deadline. Each poll records the
 * process's descendants in an insertion-ordered map keyed by pid, so children that have already
 * exited or detached are still known at cleanup. The finally block kills the recorded descendants
 * newest-first, then the process itself, and closes its streams on a background thread. A timeout
 * or a pipe still open after exit becomes an IOException, and an interruption is rethrown with the
 * thread's flag restored.
 */
package com.tordato.helpdesk.core

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit

/** Запуск короткой системной команды с жёстким таймаутом и завершением её дочерних процессов. */
object BoundedProcess {

    /**
     * output is the merged stdout and stderr decoded as UTF-8, cut off at 64 KiB.
     */
    data class Result(val exitCode: Int, val output: String)

    fun run(command: Array<String>, timeoutMs: Long = 8_000): Result {
        require(timeoutMs > 0)
        // Отменённая команда не должна запускать дочерний процесс.
        if (Thread.currentThread().isInterrupted) throw InterruptedException("Command cancelled")

        /**
         * Uses nanoTime because it is monotonic, so the default 8000 ms timeout becomes
         * 8,000,000,000 ns from now.
         */
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs)
        val process = ProcessBuilder(*command).redirectErrorStream(true).start()
        // Потомки процесса запоминаются по ходу работы и завершаются до родителя.
        val children = linkedMapOf<Long, ProcessHandle>()
        val output = ByteArrayOutputStream()
        val reader = Thread({
            runCatching {
                process.inputStream.use { input ->
                    val buffer = ByteArray(4096)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        // Сохраняем не более 64 КиБ, но дочитываем pipe до конца,
                        // чтобы процесс не заблокировался на записи.
                        synchronized(output) {
                            // For example, if 65,000 bytes are already held and 4096 arrive,
                            // remaining is 536 and only 536 are kept, and later reads are drained
                            // but write zero bytes.
                            val remaining = (64 * 1024 - output.size()).coerceAtLeast(0)
                            output.write(buffer, 0, read.coerceAtMost(remaining))
                        }
                    }
                }
            }
        }, "vpn-command-output").apply { isDaemon = true }.also { it.start() }
        try {
            do {
                rememberChildren(process, children)
                val remainingNanos = deadline - System.nanoTime()
                if (remainingNanos <= 0) {
                    // The message names the executable by the text after its last backslash, so a
                    // command starting with C:\tools\x.exe gives "x.exe: timeout 8000ms".
                    throw IOException("${command.firstOrNull()?.substringAfterLast('\\')}: timeout ${timeoutMs}ms")
                }
                // Короткий polling, чтобы на каждом шаге заново снимать дерево процессов.
            } while (!process.waitFor(minOf(remainingNanos, 50_000_000L), TimeUnit.NANOSECONDS))
            // A descendant that still holds the pipe keeps the reader from reaching EOF within 250
            // ms, which is reported as a failure.
            reader.join(250)
            if (reader.isAlive) throw IOException("Command exited but its output pipe did not close")
            return Result(process.exitValue(), synchronized(output) { output.toString(Charsets.UTF_8) })
        } catch (exc: InterruptedException) {
            // waitFor clears the interrupt flag when it throws, so the flag is set again for
            // callers further up.
            Thread.currentThread().interrupt()
            throw exc
        } finally {
            // A last snapshot catches descendants started since the previous poll.
            rememberChildren(process, children)
            children.values.toList().asReversed().forEach { child ->
                if (child.isAlive) runCatching { child.destroyForcibly() }
            }
            if (process.isAlive) process.destroyForcibly()
            // Потоки процесса закрываются в фоне, чтобы не задерживать вызывающего.
            Thread({
                runCatching { process.outputStream.close() }
                runCatching { process.inputStream.close() }
                runCatching { process.errorStream.close() }
            }, "vpn-command-close").apply {
                isDaemon = true
                start()
            }
        }
    }

    private fun rememberChildren(process: Process, children: LinkedHashMap<Long, ProcessHandle>) {
        // Сбой обхода дерева не прерывает команду: ожидание по-прежнему ограничено дедлайном.
        runCatching { process.descendants().use { stream -> stream.forEach { children[it.pid()] = it } } }
    }
}
