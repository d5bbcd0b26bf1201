/*
 * Extracts CloudAccount entries from an NFC intent by reading its NDEF message extras. The
 * NDEF-discovered and tech-discovered paths read the same extra. At most one of them yields
 * results, because each checks for a different intent action. Every record of every message is
 * decoded as a UTF-8 payload and passed to CloudAccount.parse. Records that fail to parse are
 * dropped.
 */
package cz.dorvezo.cloudsoftphone.nfc

import android.content.Intent
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import cz.dorvezo.deeplink.entity.CloudAccount
import kotlin.text.Charsets

/**
 * Utility class for parsing of NFC intents.
 */
object NfcTagParser {

    /**
     * Parses NFC intent, looking for anything that looks like [CloudAccount].
     */
    @JvmStatic
    fun parseIntent(intent: Intent): List<CloudAccount> =
            buildList {
                addAll(parseNDef(intent))
                addAll(parseTech(intent))
            }

    private fun parseNDef(intent: Intent): List<CloudAccount> {

        if (NfcAdapter.ACTION_NDEF_DISCOVERED != intent.action) {
            return emptyList()
        }

        val rawMessages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES)

        if (null == rawMessages || rawMessages.isEmpty()) {
            return emptyList()
        }
        // Elements that are not NdefMessage instances are skipped instead of failing the cast.
        val messages = rawMessages.mapNotNull { it as? NdefMessage }
        return parseMessages(messages)
    }

    private fun parseTech(intent: Intent): List<CloudAccount> {

        if (NfcAdapter.ACTION_TECH_DISCOVERED != intent.action) {
            return emptyList()
        }

        // A tech-discovered intent is still read through the NDEF messages extra, so without that
        // extra it yields nothing.
        val rawMessages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES)

        if (null == rawMessages || rawMessages.isEmpty()) {
            return emptyList()
        }
        val messages = rawMessages.mapNotNull { it as? NdefMessage }
        return parseMessages(messages)
    }

    /**
     * Parses NFC message, looking for anything that looks like [CloudAccount].
     */
    private fun parseMessages(messages: List<NdefMessage>): List<CloudAccount> =
            buildList {
                messages.forEach { message ->
                    message.records.forEach { record ->
                        parseRecord(record)?.let(::add)
                    }
                }
            }

    /**
     * Null records, null or empty payloads, and payloads that CloudAccount.parse rejects with null
     * all give null.
     */
    private fun parseRecord(record: NdefRecord?): CloudAccount? =
            record?.payload?.takeIf(ByteArray::isNotEmpty)
                    ?.let { String(it, Charsets.UTF_8) }
                    ?.let { CloudAccount.parse(it) }
}
