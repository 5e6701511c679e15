package com.ixmezo.rtu5024.csv

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL

/** Loads the CSV of a sync source by HTTP(S) GET. */
object CsvDownloader {
    private const val CONNECT_TIMEOUT_MS = 15_000
    private const val READ_TIMEOUT_MS = 30_000

    /** Throws unless [url] is a well-formed http or https URL with a host. */
    fun validateUrl(url: String): URL {
        val uri = URI(url.trim())
        val scheme = uri.scheme?.lowercase()
        require(scheme == "http" || scheme == "https") { "Only http and https URLs can be fetched" }
        require(!uri.host.isNullOrBlank()) { "URL has no host" }
        return uri.toURL()
    }

    /**
     * Returns the body as UTF-8 text. Fails on a non-2xx answer and on a body larger than
     * [CsvAccessParser.MAX_BYTES], reading at most one 8 KiB buffer past that limit.
     */
    fun fetch(url: String): String {
        val connection = validateUrl(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = CONNECT_TIMEOUT_MS
            connection.readTimeout = READ_TIMEOUT_MS
            connection.requestMethod = "GET"
            connection.useCaches = false
            connection.setRequestProperty("Accept", "text/csv, text/plain, */*")
            val code = connection.responseCode
            if (code !in 200..299) throw IOException("HTTP $code")
            if (connection.contentLengthLong > CsvAccessParser.MAX_BYTES) throw CsvImportException()
            val out = ByteArrayOutputStream()
            connection.inputStream.use { input ->
                val buffer = ByteArray(8 * 1024)
                while (true) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    out.write(buffer, 0, n)
                    if (out.size() > CsvAccessParser.MAX_BYTES) throw CsvImportException()
                }
            }
            return out.toString(Charsets.UTF_8.name())
        } finally {
            connection.disconnect()
        }
    }
}
