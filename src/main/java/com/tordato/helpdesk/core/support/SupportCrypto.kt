package com.tordato.helpdesk.core.support

import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters

/**
 * Сквозное шифрование чата поддержки: X25519 + HKDF-SHA256 + AES-GCM.
 *
 * Закрытый ключ пары хранится только обёрнутым под KEK, который выводится (HKDF)
 * из свойств устройства и пересчитывается на лету.
 */
object SupportCrypto {
    /** Локальная идентичность устройства: из чего выводится device-bound KEK. */
    data class DeviceIdentity(
        val manufacturer: String,
        val model: String,
        val device: String,
        val hardware: String,
        val abi: String,
        val androidId: String,
        val drmId: String?,
    ) {
        /** Слабая идентичность: DRM-идентификатор отсутствует или пуст. */
        val weak: Boolean get() = drmId.isNullOrEmpty()
    }

    /** Пара приватник/публичник (raw 32 байта X25519). */
    data class ChatKeyPair(val privateKey: ByteArray, val publicKey: ByteArray) {
        override fun equals(other: Any?): Boolean =
            other is ChatKeyPair && privateKey.contentEquals(other.privateKey) &&
                publicKey.contentEquals(other.publicKey)

        override fun hashCode(): Int = privateKey.contentHashCode() * 31 + publicKey.contentHashCode()
    }

    private const val KEK_INFO = "tordato-helpdesk-v1"
    private const val GCM_TAG_BITS = 128
    private const val NONCE_LEN = 12

    /** Размер открытого текста в одном кадре потока. */
    const val FRAME = 1048576

    private val random = SecureRandom()

    /**
     * KEK = HKDF-SHA256 от свойств устройства, соединённых через «|»
     * (отсутствующий DRM-идентификатор — пустая строка); соль — [KEK_INFO].
     */
    fun deriveKek(identity: DeviceIdentity): ByteArray {
        val parts = listOf(
            identity.manufacturer, identity.model, identity.device,
            identity.hardware, identity.abi,
            identity.androidId, identity.drmId.orEmpty(),
        )
        val ikm = parts.joinToString("|").toByteArray(Charsets.UTF_8)
        return hkdf(ikm, KEK_INFO.toByteArray(Charsets.UTF_8), ByteArray(0), 32)
    }

    /** Стабильный идентификатор KEK (fingerprint), чтобы узнать, сменилось ли устройство. */
    fun kekId(kek: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(kek).copyOf(8).toHex()

    /** Генерирует пару X25519. */
    fun generateKeyPair(): ChatKeyPair {
        val priv = X25519PrivateKeyParameters(random)
        return ChatKeyPair(priv.encoded, priv.generatePublicKey().encoded)
    }

    /** Обёртывает закрытый ключ пары под KEK — то, что сохраняется на диск. */
    fun wrapPrivateKey(kek: ByteArray, privateKey: ByteArray): String =
        b64(sealBytes(kek, privateKey, KEK_INFO.toByteArray(Charsets.UTF_8)))

    /** Раскрывает закрытый ключ под KEK; null если KEK не тот (другое устройство). */
    fun unwrapPrivateKey(kek: ByteArray, wrapped: String): ByteArray? = runCatching {
        openBytes(kek, unb64(wrapped), KEK_INFO.toByteArray(Charsets.UTF_8))
    }.getOrNull()

    /** Корень тикета из ECDH(наш приватник, их публичник). */
    fun rootSecret(privateKey: ByteArray, peerPublicKey: ByteArray): ByteArray {
        val out = ByteArray(32)
        val agreement = X25519Agreement()
        agreement.init(X25519PrivateKeyParameters(privateKey, 0))
        agreement.calculateAgreement(X25519PublicKeyParameters(peerPublicKey, 0), out, 0)
        return out
    }

    /** Ключ сообщения k_seq для направления sender. */
    fun messageKey(root: ByteArray, ticketId: Long, sender: String, seq: Long): ByteArray {
        val info = "msg|$ticketId|$sender|$seq".toByteArray(Charsets.UTF_8)
        return hkdf(root, info, ByteArray(0), 32)
    }

    /** Шифрует текст в base64-блоб. AAD = тикет+направление+seq. */
    fun encrypt(root: ByteArray, ticketId: Long, sender: String, seq: Long, plain: ByteArray): String {
        val key = messageKey(root, ticketId, sender, seq)
        return b64(sealBytes(key, plain, aad(ticketId, sender, seq)))
    }

    /** Расшифровывает base64-блоб; null если не наш корень/подделан. */
    fun decrypt(root: ByteArray, ticketId: Long, sender: String, seq: Long, cipher: String): ByteArray? =
        runCatching {
            val key = messageKey(root, ticketId, sender, seq)
            openBytes(key, unb64(cipher), aad(ticketId, sender, seq))
        }.getOrNull()

    /** Шифрует бинарный блоб (вложение). */
    fun sealBlob(root: ByteArray, ticketId: Long, sender: String, seq: Long, data: ByteArray): ByteArray =
        sealBytes(messageKey(root, ticketId, sender, seq), data, aad(ticketId, sender, seq))

    /** Расшифровывает бинарный блоб; null если не наш корень/подделан. */
    fun openBlob(root: ByteArray, ticketId: Long, sender: String, seq: Long, data: ByteArray): ByteArray? =
        runCatching {
            openBytes(messageKey(root, ticketId, sender, seq), data, aad(ticketId, sender, seq))
        }.getOrNull()

    /**
     * Потоковое шифрование большого вложения кадрами по [FRAME] байт, чтобы не держать
     * весь файл в памяти; [onProgress] получает число уже зашифрованных байт.
     * Формат потока: `[int32 big-endian длина][nonce+ciphertext+tag] …`; последний кадр
     * короче [FRAME] (возможно, пустой), его признак и номер кадра входят в AAD.
     */
    fun sealStream(
        root: ByteArray,
        ticketId: Long,
        sender: String,
        seq: Long,
        input: java.io.InputStream,
        output: java.io.OutputStream,
        onProgress: (Long) -> Unit = {},
    ) {
        val kp = messageKey(root, ticketId, sender, seq)
        val buf = ByteArray(FRAME)
        var index = 0L
        var written = 0L
        do {
            val n = readFully(input, buf)
            val last = n < FRAME
            val frame = java.util.Arrays.copyOf(buf, n)
            val sealed = sealBytes(kp, frame, frameAad(ticketId, sender, seq, index, last))
            writeInt32(output, sealed.size)
            output.write(sealed)
            written += n
            onProgress(written)
            if (last) break
            index++
        } while (true)
    }

    /**
     * Расшифровывает поток, написанный [sealStream]. Бросает исключение при
     * неверной длине, обрезанном или подделанном кадре, а также если поток
     * кончился без последнего кадра или после него идут лишние данные.
     */
    fun openStream(
        root: ByteArray,
        ticketId: Long,
        sender: String,
        seq: Long,
        input: java.io.InputStream,
        output: java.io.OutputStream,
    ) {
        val kp = messageKey(root, ticketId, sender, seq)
        var index = 0L
        var finished = false
        while (true) {
            val len = readInt32(input) ?: break
            if (finished) throw IllegalArgumentException("лишние данные после вложения")
            if (len < 1 || len > FRAME + 64) throw IllegalArgumentException("битый кадр вложения")
            val sealed = ByteArray(len)
            if (readFully(input, sealed) != len) throw IllegalArgumentException("обрезанное вложение")
            // Признак последнего кадра хранится только в AAD: пробуем оба варианта.
            var last = false
            val plain = runCatching {
                openBytes(kp, sealed, frameAad(ticketId, sender, seq, index, false))
            }.getOrElse {
                last = true
                openBytes(kp, sealed, frameAad(ticketId, sender, seq, index, true))
            }
            output.write(plain)
            if (last) finished = true
            index++
        }
        if (!finished) throw IllegalArgumentException("обрезанное вложение")
    }

    private fun frameAad(ticketId: Long, sender: String, seq: Long, index: Long, last: Boolean) =
        "$ticketId|$sender|$seq|$index|$last".toByteArray(Charsets.UTF_8)

    /** Наполняет буфер полностью (или до EOF) — [InputStream.read] может вернуть меньше. */
    private fun readFully(input: java.io.InputStream, buf: ByteArray): Int {
        var total = 0
        while (total < buf.size) {
            val count = input.read(buf, total, buf.size - total)
            if (count <= 0) break
            total += count
        }
        return total
    }

    private fun writeInt32(output: java.io.OutputStream, value: Int) {
        output.write(byteArrayOf((value ushr 24).toByte(), (value ushr 16).toByte(), (value ushr 8).toByte(), value.toByte()))
    }

    /** int32 длины фрейма; null на EOF. */
    private fun readInt32(input: java.io.InputStream): Int? {
        val b = ByteArray(4)
        if (readFully(input, b) < 4) return null
        return ((b[0].toInt() and 0xFF) shl 24) or ((b[1].toInt() and 0xFF) shl 16) or
            ((b[2].toInt() and 0xFF) shl 8) or (b[3].toInt() and 0xFF)
    }

    private fun aad(ticketId: Long, sender: String, seq: Long) =
        "$ticketId|$sender|$seq".toByteArray(Charsets.UTF_8)

    // --- AES-GCM: nonce(12) || ciphertext+tag ---------------------------------------

    private fun sealBytes(key: ByteArray, plain: ByteArray, aad: ByteArray): ByteArray {
        val nonce = ByteArray(NONCE_LEN).also(random::nextBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"),
            GCMParameterSpec(GCM_TAG_BITS, nonce),
        )
        cipher.updateAAD(aad)
        return nonce + cipher.doFinal(plain)
    }

    private fun openBytes(key: ByteArray, blob: ByteArray, aad: ByteArray): ByteArray {
        require(blob.size > NONCE_LEN) { "blob too short" }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"),
            GCMParameterSpec(GCM_TAG_BITS, blob.copyOf(NONCE_LEN)),
        )
        cipher.updateAAD(aad)
        return cipher.doFinal(blob, NONCE_LEN, blob.size - NONCE_LEN)
    }

    // --- HKDF-SHA256 (RFC 5869) через BouncyCastle ------------------------------------

    private fun hkdf(ikm: ByteArray, salt: ByteArray, info: ByteArray, length: Int): ByteArray {
        val out = ByteArray(length)
        val gen = HKDFBytesGenerator(org.bouncycastle.crypto.digests.SHA256Digest())
        gen.init(HKDFParameters(ikm, salt, info))
        gen.generateBytes(out, 0, length)
        return out
    }

    // --- помощники ------------------------------------------------------------------

    fun b64(data: ByteArray): String = Base64Compat.encode(data)

    fun unb64(text: String): ByteArray = Base64Compat.decode(text)

    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
}
