// Stands in for the school's backend: starts the records API, the messenger API with its Socket.IO,
// and the https sign-in server and version check, all on 127.0.0.1, over one StubState.
package com.torvetro.messenger.stubserver

import com.google.gson.GsonBuilder
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread

/**
 * messengerUrl is one port for both the messenger REST API and Socket.IO (SocketControl builds its
 * socket from the same base URL): a small front reads each connection's request line and passes
 * /socket.io connections to netty-socketio, the rest to the REST server.
 * System properties: stub.seed, stub.keystore, stub.keystorePassword, stub.httpsPort.
 */
class StubServer(seed: File = File(System.getProperty("stub.seed", "stubs/server/seed.json"))) {
    val state = StubState(seed.readText())
    var messengerUrl = ""
        private set
    var skedulaUrl = ""
        private set
    val httpsPort: Int = Integer.getInteger("stub.httpsPort", 443)

    private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    private val executor = Executors.newCachedThreadPool { Thread(it, "stub-http").apply { isDaemon = true } }
    private val servers = mutableListOf<HttpServer>()
    private var socket: StubSocket? = null
    private var front: Front? = null

    fun start(): StubServer {
        val skedula = serve(HttpServer.create(address(0), 0)) { state.skedula(it) }
        val rest = serve(HttpServer.create(address(0), 0)) { state.messenger(it) }
        val secure = HttpsServer.create(address(httpsPort), 0)
        secure.httpsConfigurator = HttpsConfigurator(sslContext())
        serve(secure) { state.secure(it) }
        state.authServer = "localhost:${secure.address.port}"
        val socket = StubSocket(state)
        socket.start()
        this.socket = socket
        val front = Front(rest.address.port, socket.port)
        this.front = front
        skedulaUrl = "http://127.0.0.1:${skedula.address.port}/"
        messengerUrl = "http://127.0.0.1:${front.port}/"
        return this
    }

    fun stop() {
        front?.close()
        socket?.stop()
        servers.forEach { it.stop(0) }
        servers.clear()
        executor.shutdownNow()
    }

    private fun address(port: Int) = InetSocketAddress(InetAddress.getByName("127.0.0.1"), port)

    private fun serve(server: HttpServer, route: (Req) -> Any): HttpServer {
        server.executor = executor
        server.createContext("/") { exchange ->
            val (status, body) = try {
                val req = Req(exchange)
                200 to synchronized(state) { route(req) }
            } catch (e: ApiError) {
                e.status to o("message" to e.message)
            } catch (e: Exception) {
                500 to o("message" to e.toString())
            }
            val bytes = gson.toJson(body).toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        servers.add(server)
        return server
    }

    /** The key for 127.0.0.1, localhost and functions.example; made with keytool when missing. */
    private fun sslContext(): SSLContext {
        val file = File(System.getProperty("stub.keystore", "target/stub-tls/keystore.p12"))
        val password = System.getProperty("stub.keystorePassword", "changeit")
        if (!file.exists()) {
            file.absoluteFile.parentFile.mkdirs()
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val process = ProcessBuilder(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,dns:functions.example,ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", file.path, "-storepass", password, "-keypass", password)
                .inheritIO().start()
            check(process.waitFor() == 0) { "keytool could not create $file" }
        }
        val keys = KeyStore.getInstance("PKCS12")
        file.inputStream().use { keys.load(it, password.toCharArray()) }
        val factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        factory.init(keys, password.toCharArray())
        return SSLContext.getInstance("TLS").apply { init(factory.keyManagers, null, null) }
    }

    /** The messenger port: each connection goes whole to Socket.IO or to the REST server. */
    private class Front(private val restPort: Int, private val socketPort: Int) {
        private val listener = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
        private val open = ConcurrentHashMap.newKeySet<Socket>()
        val port = listener.localPort

        init {
            thread(isDaemon = true, name = "stub-front") {
                while (true) {
                    val client = try { listener.accept() } catch (e: IOException) { break }
                    thread(isDaemon = true, name = "stub-front-conn") { relay(client) }
                }
            }
        }

        private fun relay(client: Socket) {
            open.add(client)
            var backend: Socket? = null
            try {
                val head = ByteArrayOutputStream()
                val input = client.getInputStream()
                while (true) {
                    val b = input.read()
                    if (b < 0) return
                    head.write(b)
                    if (b == '\n'.code) break
                }
                val target = head.toString("ISO-8859-1").split(' ').getOrElse(1) { "" }
                val server = Socket("127.0.0.1", if (target.startsWith("/socket.io")) socketPort else restPort)
                backend = server
                open.add(server)
                server.getOutputStream().write(head.toByteArray())
                thread(isDaemon = true, name = "stub-front-up") {
                    try {
                        input.copyTo(server.getOutputStream())
                        server.shutdownOutput()
                    } catch (e: IOException) {
                    }
                }
                server.getInputStream().copyTo(client.getOutputStream())
            } catch (e: IOException) {
            } finally {
                for (s in listOfNotNull(client, backend)) {
                    s.close()
                    open.remove(s)
                }
            }
        }

        fun close() {
            listener.close()
            open.forEach { it.close() }
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val server = if (args.isEmpty()) StubServer() else StubServer(File(args[0]))
            server.start()
            Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
            println("messengerUrl=${server.messengerUrl}")
            println("skedulaUrl=${server.skedulaUrl}")
            println("authServer=${server.state.authServer} (https, with https://functions.example:${server.httpsPort}/mobile-sunset)")
            Thread.currentThread().join()
        }
    }
}
