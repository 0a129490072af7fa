// Stands in for the school's backend: the messenger's Socket.IO server (netty-socketio, Engine.IO v3),
// with the events SocketControl emits and listens for.
package com.torvetro.messenger.stubserver

import com.corundumstudio.socketio.Configuration
import com.corundumstudio.socketio.SocketIOClient
import com.corundumstudio.socketio.SocketIOServer
import java.net.InetAddress
import java.net.ServerSocket
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class StubSocket(private val state: StubState) {
    val port = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
    private val server: SocketIOServer
    private val registered = ConcurrentHashMap<UUID, Long>()

    init {
        val config = Configuration()
        config.hostname = "127.0.0.1"
        config.port = port
        config.socketConfig.isReuseAddress = true
        server = SocketIOServer(config)
        server.addDisconnectListener { registered.remove(it.sessionId) }

        on("user:register") { client, data ->
            val user = state.msgSessions[data["apiToken"]?.toString()]?.user
            if (user == null) {
                registered.remove(client.sessionId)
                client.sendEvent("user:register:failure", o("message" to "Unknown api token"))
            } else {
                registered[client.sessionId] = user.id
                client.sendEvent("user:register:success", o("userId" to user.id))
            }
        }
        on("get:channel") { client, data ->
            val userId = registered[client.sessionId]
            val channel = state.channels.firstOrNull { it.id == (data["channelId"] as? Number)?.toLong() && userId in it.users }
            if (channel == null) client.sendEvent("get:channel:failure", o("message" to "No such channel"))
            else client.sendEvent("get:channel:success", o("channel" to state.channelJson(channel, userId!!)))
        }
        on("update:channel:message:read") { client, data ->
            val userId = registered[client.sessionId]
            val channel = state.channels.firstOrNull { it.id == (data["channelId"] as? Number)?.toLong() && userId in it.users }
            val lastRead = (data["lastReadMessageId"] as? Number)?.toLong()
            if (channel == null || lastRead == null) {
                client.sendEvent("update:channel:message:read:failure", o("message" to "No such channel"))
            } else {
                val key = userId.toString()
                channel.lastRead[key] = maxOf(lastRead, channel.lastRead[key] ?: 0L)
                client.sendEvent("update:channel:message:read:success", o("channelId" to channel.id,
                    "lastReadMessageId" to channel.lastRead[key], "unreadMessageCount" to state.unread(channel, userId!!)))
            }
        }
        on("get:firebase:tokens") { client, _ ->
            val userId = registered[client.sessionId]
            if (userId == null) client.sendEvent("get:firebase:tokens:failure", o("message" to "Not registered"))
            else client.sendEvent("get:firebase:tokens:success", o("tokens" to state.firebaseTokens[userId].orEmpty().toList()))
        }
        on("add:firebase:token") { client, data ->
            val userId = registered[client.sessionId]
            val token = data["token"]?.toString().orEmpty()
            if (userId == null || token.isBlank()) {
                client.sendEvent("add:firebase:token:failure", o("message" to "No token or not registered"))
            } else {
                val tokens = state.firebaseTokens.getOrPut(userId) { mutableListOf() }
                if (token !in tokens) tokens.add(token)
                client.sendEvent("add:firebase:token:success", o("tokens" to tokens.toList()))
            }
        }
        on("remove:firebase:token") { client, data ->
            val tokens = registered[client.sessionId]?.let { state.firebaseTokens[it] }
            if (tokens != null && tokens.remove(data["token"]?.toString())) {
                client.sendEvent("remove:firebase:token:success", o("tokens" to tokens.toList()))
            } else {
                client.sendEvent("remove:firebase:token:failure", o("message" to "Unknown token"))
            }
        }

        state.push = { userIds, event, data ->
            for (client in server.allClients) {
                if (registered[client.sessionId] in userIds) client.sendEvent(event, data)
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun on(event: String, handle: (SocketIOClient, Map<String, Any?>) -> Unit) {
        server.addEventListener(event, Map::class.java) { client, data, _ ->
            synchronized(state) { handle(client, (data as Map<String, Any?>?).orEmpty()) }
        }
    }

    fun start() = server.start()

    fun stop() = server.stop()
}
