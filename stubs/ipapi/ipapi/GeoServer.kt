// Stand-in for the ip-api.com geolocation service, which can't be reached from here: a small HTTP
// server on loopback. Started, it points the JVM's proxy settings (http.proxyHost=127.0.0.1,
// http.proxyPort) at itself, so the app's request for http://ip-api.com/json/?fields=... arrives
// here with its URL unchanged. It looks the requesting address up in a table of address ranges
// (stubs/ipapi/ranges.tsv, or the caller's own lines in that form) and answers the fields asked
// for with status "success"; an address in no range gets status "fail" and a message.
package ipapi

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class GeoServer(table: List<String> = File("stubs/ipapi/ranges.tsv").readLines()) : AutoCloseable {

    private val header = table.first().split('\t')
    private val rows = table.drop(1).filter { it.isNotBlank() }.map { it.split('\t') }
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    init {
        server.createContext("/json/", ::answer)
        server.start()
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", server.address.port.toString())
    }

    private fun answer(exchange: HttpExchange) {
        // An address in the path is ignored; ip-api.com would look it up instead of the caller's.
        val address = exchange.remoteAddress.address
        val row = rows.firstOrNull { inRange(address, it[0]) }
        // Field names only; ip-api.com also accepts a numeric bitmask here.
        val fields = exchange.requestURI.rawQuery.substringAfter("fields=").substringBefore('&').split(',')
        val json = JSONObject()
        for (field in fields) {
            val column = header.indexOf(field)
            when {
                field == "status" -> json.put(field, if (row == null) "fail" else "success")
                // Every miss says "reserved range"; ip-api.com also answers "private range" or
                // "invalid query".
                field == "message" -> if (row == null) json.put(field, "reserved range")
                field == "query" -> json.put(field, address.hostAddress)
                row == null || column < 1 -> {}
                field == "lat" || field == "lon" -> json.put(field, row[column].toDouble())
                else -> json.put(field, row[column])
            }
        }
        val body = json.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    // True when the first `bits` bits of the address equal those of the range's network.
    private fun inRange(address: InetAddress, range: String): Boolean {
        val (network, bits) = range.split('/')
        val a = address.address
        val n = InetAddress.getByName(network).address
        return a.size == n.size &&
            (0 until bits.toInt()).all { (a[it / 8].toInt() xor n[it / 8].toInt()) and (0x80 ushr (it % 8)) == 0 }
    }

    override fun close() = server.stop(0)
}
