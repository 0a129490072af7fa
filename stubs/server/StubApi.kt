// Stands in for the school's backend: the REST endpoints of the records API ("Skedula"), the
// sign-in server, the version check and the messenger API, each answered from StubState.
package com.torvetro.messenger.stubserver

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import java.time.Duration
import java.time.Instant

fun parseForm(text: String?): Map<String, List<String>> =
    (text ?: "").split('&').filter { it.isNotEmpty() }.map {
        val key = it.substringBefore('=')
        URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }.groupBy({ it.first }, { it.second })

class Req(exchange: HttpExchange) {
    val method: String = exchange.requestMethod
    val path = exchange.requestURI.rawPath.trim('/').split('/')
    val query = parseForm(exchange.requestURI.rawQuery)
    val headers = exchange.requestHeaders!!
    val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)

    fun q(name: String) = query[name]?.firstOrNull()
    fun int(name: String, default: Int) = q(name)?.toIntOrNull() ?: default
    fun header(name: String): String? = headers.getFirst(name)
    fun form(name: String) = parseForm(body)[name]?.firstOrNull()
    fun json(): JsonObject = parse(body, "body")

    /** A query parameter that carries JSON text (backend.md 1.4); absent means no filter. */
    fun jsonQuery(name: String = "query"): JsonObject = q(name)?.let { parse(it, name) } ?: JsonObject()

    fun text(obj: JsonObject, key: String) =
        obj.get(key)?.takeIf { !it.isJsonNull }?.asString ?: ""

    /** Matches "api/v2/channels/{}/messages"; gives the values of the {} segments. */
    fun match(method: String, pattern: String): List<String>? {
        val parts = pattern.split('/')
        if (method != this.method || parts.size != path.size) return null
        val values = mutableListOf<String>()
        for ((p, s) in parts.zip(path)) {
            if (p == "{}") values.add(URLDecoder.decode(s, "UTF-8")) else if (p != s) return null
        }
        return values
    }

    private fun parse(text: String, what: String): JsonObject = try {
        @Suppress("DEPRECATION")
        JsonParser().parse(text).asJsonObject
    } catch (e: Exception) {
        throw ApiError(400, "The $what is not a JSON object")
    }
}

fun <T> List<T>.page(page: Int, count: Int) = if (page < 0 || count <= 0) emptyList() else drop(page * count).take(count)

fun String.fits(filter: String) = filter.isBlank() || contains(filter.trim(), ignoreCase = true)

// ---- https: sign-in server and version check ----

fun StubState.secure(req: Req): Any {
    req.match("GET", "mobile-sunset")?.let {
        if (versionCheckDown) throw ApiError(503, "The version check is unavailable")
        return o("oldestSupportedVersions" to o("ios" to oldestIos, "android" to oldestAndroid), "userMessage" to userMessage)
    }
    req.match("POST", "api/v1/auth/authorize")?.let {
        val st = req.q("state") ?: ""
        if (pendingStates[st] == null || pendingStates[st] != req.q("client_id")) {
            throw ApiError(400, "Unknown sign-in request, please try again")
        }
        val user = user(req.form("username") ?: "")
        if (user == null || user.password != req.form("password")) throw ApiError(401, "Incorrect username or password")
        pendingStates.remove(st)
        val code = token()
        codes[code] = user.id to st
        return o("code" to code, "state" to st)
    }
    throw ApiError(404, "No route ${req.method} /${req.path.joinToString("/")}")
}

// ---- records API ----

private fun StubState.skd(req: Req): SkdSession {
    if (req.header("app") != "skedula.api") throw ApiError(400, "Unknown app")
    return skdSessions[req.header("authToken")] ?: throw ApiError(401, "Please sign in again")
}

fun StubState.skedula(req: Req): Any {
    req.match("GET", "api/auth/login")?.let {
        val st = token()
        pendingStates[st] = clientId
        return o("redirectUri" to "https://$authServer/callback", "state" to st, "clientId" to clientId, "authServer" to authServer)
    }
    req.match("POST", "api/auth/exchange")?.let {
        val login = codes.remove(req.q("code") ?: "")
        if (login == null || login.second != req.q("state")) throw ApiError(400, "Invalid or used sign-in code")
        val user = user(login.first)
        // A user of several schools has no school until one is initialised
        val only = user.schools.singleOrNull()?.let { school(it) }
        val token = token()
        skdSessions[token] = SkdSession(user, only?.schoolId ?: "", only?.termId ?: "")
        return o("authToken" to token, "apiToken" to "", "app" to "skedula.api")
    }
    req.match("GET", "api/schools")?.let {
        val user = skd(req).user
        val userType = when {
            user.has("schoolAdmin") -> "School Admin"
            user.has("teacher") -> "Teacher"
            else -> null
        }
        return user.schools.map { school(it) }.map {
            o("districtName" to it.districtName, "schoolName" to it.schoolName, "schoolType" to it.schoolType,
                "districtId" to it.districtId, "schoolId" to it.schoolId, "termId" to it.termId,
                "schoolYear" to it.schoolYear, "schoolTerm" to it.schoolTerm, "userType" to userType)
        }
    }
    req.match("GET", "api/schools/{}/terms/{}/initialize")?.let { (schoolId, termId) ->
        val session = skd(req)
        val school = schools.firstOrNull { it.schoolId == schoolId }
        return when {
            school == null || schoolId !in session.user.schools ->
                o("status" to "Failure", "message" to "You are not a member of school $schoolId")
            school.termId != termId -> o("status" to "Failure", "message" to "Term $termId is not open at ${school.schoolName}")
            else -> {
                session.schoolId = schoolId
                session.termId = termId
                o("status" to "Success", "message" to null)
            }
        }
    }
    req.match("POST", "api/support")?.let {
        val session = skd(req)
        val data = try { req.jsonQuery("data") } catch (e: ApiError) { return o("status" to "Failure") }
        feedback.add(o("userId" to session.user.id, "version" to req.header("version"), "subject" to req.q("subject"),
            "message" to req.q("message"), "data" to data.toString()))
        return o("status" to "Success")
    }
    throw ApiError(404, "No route ${req.method} /${req.path.joinToString("/")}")
}

// ---- messenger API ----

fun StubState.messenger(req: Req): Any {
    req.match("POST", "api/auth/exchange")?.let {
        val skdToken = req.form("accessToken") ?: ""
        val skd = skdSessions[skdToken] ?: throw ApiError(401, "Please sign in again")
        val apiToken = token()
        msgSessions[apiToken] = MsgSession(skd.user, skd.schoolId, Instant.now().plus(Duration.ofDays(1)))
        return o("authToken" to skdToken, "apiToken" to apiToken, "app" to "messenger")
    }
    val session = msgSessions[req.header("Authorization")?.removePrefix("Bearer ")]
    req.match("GET", "api/v2/session/status")?.let {
        if (session == null) throw ApiError(403, "Your session has expired")
        return o("sessionIsActive" to session.expiresAt.isAfter(Instant.now()), "sessionExpirationDate" to iso(session.expiresAt))
    }
    if (session == null) throw ApiError(401, "Your session has expired")
    val me = session.user
    val schoolId = session.schoolId
    req.match("GET", "api/v2/me")?.let {
        return o("firstName" to me.firstName, "lastName" to me.lastName, "userId" to me.id, "schoolId" to schoolId.ifEmpty { null },
            "roles" to o("superAdmin" to me.has("superAdmin"), "schoolAdmin" to me.has("schoolAdmin"),
                "districtAdmin" to me.has("districtAdmin"), "teacher" to me.has("teacher"),
                "parent" to me.has("parent"), "student" to me.has("student")))
    }
    req.match("GET", "api/user/settings")?.let {
        return o("sms" to me.sms, "languageId" to me.languageId, "phoneNumber" to me.phoneNumber)
    }
    req.match("POST", "api/user/settings")?.let {
        val body = req.json()
        body.get("sms")?.let { me.sms = it.asBoolean }
        body.get("languageId")?.let { me.languageId = if (it.isJsonNull) null else it.asLong }
        body.get("phoneNumber")?.let { me.phoneNumber = if (it.isJsonNull) null else it.asLong }
        return o("sms" to me.sms, "languageId" to me.languageId, "phoneNumber" to me.phoneNumber)
    }
    req.match("GET", "api/v2/channels/recent")?.let {
        val title = req.text(req.jsonQuery(), "title")
        val page = req.int("page", 0)
        val list = channels.filter { it.schoolId == schoolId && me.id in it.users }
            .filter { c -> c.title.ifEmpty { members(c).joinToString(" ") }.fits(title) }
            .sortedByDescending { it.updatedAt }
        return o("results" to list.page(page, req.int("count", 30)).map { channelJson(it, me.id) }, "page" to page)
    }
    req.match("GET", "api/channels/{}")?.let { (id) ->
        return o("channel" to channelJson(channelFor(id.toLong(), session), me.id))
    }
    req.match("GET", "api/v2/channels/{}/messages")?.let { (id) ->
        val c = channelFor(id.toLong(), session)
        val page = req.int("page", 0)
        val count = req.int("count", 30)
        return o("results" to c.messages.reversed().page(page, count).map { messageJson(it) },
            "total" to c.messages.size, "page" to page, "count" to count)
    }
    req.match("POST", "api/channels/{}/messages")?.let { (id) ->
        val c = channelFor(id.toLong(), session)
        val text = req.text(req.json(), "message")
        if (text.isBlank()) throw ApiError(400, "A message cannot be empty")
        if (failNextPosts > 0) {
            failNextPosts--
            throw ApiError(failStatus, "The message could not be delivered")
        }
        return o("message" to messageJson(post(c, text, me.id)))
    }
    req.match("POST", "api/channels")?.let {
        val userIds = mutableSetOf(me.id)
        val guardianIds = mutableSetOf<Long>()
        val recipients = req.json().getAsJsonArray("recipients") ?: throw ApiError(400, "No recipients")
        for (r in recipients.map { it.asJsonObject }) {
            val userId = r.get("userId")?.takeIf { !it.isJsonNull }?.asLong
            val g = r.get("guardianId")?.takeIf { !it.isJsonNull }?.let { guardian(it.asLong) }
            when {
                userId != null -> {
                    val u = users.firstOrNull { it.id == userId }
                    if (u == null || schoolId !in u.schools) throw ApiError(400, "Unknown recipient $userId")
                    userIds.add(u.id)
                }
                g != null && childrenOf(g).any { it.schoolId == schoolId } ->
                    if (g.userId != null) userIds.add(g.userId!!) else guardianIds.add(g.guardianId)
                else -> throw ApiError(400, "Unknown recipient $r")
            }
        }
        if (userIds.size + guardianIds.size < 2) throw ApiError(400, "No recipients")
        val existing = channels.firstOrNull {
            it.schoolId == schoolId && it.users.toSet() == userIds && it.guardians.toSet() == guardianIds
        }
        if (existing != null) return channelJson(existing, me.id)
        val c = Channel()
        c.id = newId()
        c.schoolId = schoolId
        c.ownerId = me.id
        c.users = userIds.toMutableList()
        c.guardians = guardianIds.toMutableList()
        c.createdAt = now()
        c.updatedAt = c.createdAt
        channels.add(c)
        return channelJson(c, me.id)
    }
    req.match("GET", "api/user/recipients/school")?.let {
        val text = req.q("query") ?: ""
        return o("recipients" to users.filter { it.staff && it.id != me.id && schoolId in it.schools }
            .filter { "${it.firstName} ${it.lastName} ${it.username}".fits(text) }
            .take(req.int("count", 100)).map { recipientJson(it, null, schoolId) })
    }
    req.match("GET", "api/user/recipients/guardians")?.let {
        val text = req.q("query") ?: ""
        val withContacts = req.q("includeContacts") != "false"
        val list = studentsFor(me, schoolId).flatMap { guardiansOf(it) }.distinct()
            .filter { withContacts || it.userId != null }
            .filter { g -> (listOf("${g.firstName} ${g.lastName}") + childrenOf(g).map { "${it.firstName} ${it.lastName}" }).any { it.fits(text) } }
        return o("recipients" to list.take(req.int("count", 100)).map { recipientJson(it.userId?.let { id -> user(id) }, it, schoolId) })
    }
    req.match("GET", "api/v2/classrooms")?.let {
        if (!me.staff) throw ApiError(403, "Only school staff can do this")
        val title = req.text(req.jsonQuery(), "extTitle")
        val list = classrooms.filter { it.schoolId == schoolId && (req.q("mine") != "true" || me.id in it.teachers) }
            .filter { it.extTitle.fits(title) }
        return o("results" to list.page(req.int("page", 0), req.int("count", 10)).map {
            o("id" to it.id, "extClassroomId" to it.extClassroomId, "extTitle" to it.extTitle,
                "extSchoolId" to it.schoolId, "extDisctrictId" to district(it.schoolId), "isSelected" to false)
        })
    }
    req.match("GET", "api/v2/students")?.let {
        val name = req.text(req.jsonQuery(), "name")
        val list = studentsFor(me, schoolId).filter { "${it.firstName} ${it.lastName}".fits(name) }
        return o("results" to list.page(req.int("page", 0), req.int("count", 30)).map { studentJson(it) })
    }
    req.match("GET", "api/v2/notifications/sent")?.let {
        val text = req.text(req.jsonQuery(), "message")
        val page = req.int("page", 0)
        val list = notifications.filter { it.schoolId == schoolId && it.authorId == me.id && it.message.fits(text) }
            .sortedByDescending { it.createdAt }
        return o("results" to list.page(page, req.int("count", 20)).map { notificationJson(it) }, "page" to page)
    }
    req.match("GET", "api/v2/notifications/{}/{}")?.let { (kind, id) ->
        val n = notifications.firstOrNull { it.id.toString() == id && it.type == kind + "Notification" && it.schoolId == schoolId }
            ?: throw ApiError(404, "No $kind notification $id")
        return notificationJson(n)
    }
    req.match("POST", "api/notifications/school")?.let {
        if (!me.has("schoolAdmin")) throw ApiError(403, "Only school admins can notify the whole school")
        val body = req.json()
        return o("notifications" to postedJson(notify(me, schoolId, "schoolNotification", body, null, null)))
    }
    req.match("POST", "api/notifications/classrooms")?.let {
        if (!me.staff) throw ApiError(403, "Only school staff can do this")
        val body = req.json()
        val rooms = (body.getAsJsonArray("classroomIds") ?: throw ApiError(400, "No classrooms")).map { id ->
            classrooms.firstOrNull {
                it.schoolId == schoolId && (it.extClassroomId == id.asString || it.id.toString() == id.asString) &&
                        (me.has("schoolAdmin") || me.id in it.teachers)
            } ?: throw ApiError(400, "Unknown classroom ${id.asString}")
        }
        return o("notifications" to rooms.map {
            postedJson(notify(me, schoolId, "classroomNotification", body, it.extClassroomId, null))
        })
    }
    req.match("POST", "api/notifications/guardian")?.let {
        val body = req.json()
        val allowed = studentsFor(me, schoolId)
        val items = (body.getAsJsonArray("notifications") ?: throw ApiError(400, "No recipients")).map { it.asJsonObject }
        for (item in items) {
            val id = req.text(item, "recipientId")
            if (allowed.none { it.studentId == id }) throw ApiError(400, "Unknown student $id")
            if (req.text(item, "message").isBlank()) throw ApiError(400, "A notification cannot be empty")
        }
        return o("notifications" to items.map {
            val single = JsonObject()
            single.addProperty("message", req.text(it, "message"))
            single.add("sms", body.get("sms"))
            postedJson(notify(me, schoolId, "studentGuardianNotification", single, null, req.text(it, "recipientId")))
        })
    }
    req.match("GET", "api/v2/announcements")?.let {
        val text = req.text(req.jsonQuery(), "message")
        val page = req.int("page", 0)
        val withAuthor = "author" in req.query["include"].orEmpty()
        val list = announcements.filter { it.schoolId == schoolId && it.message.fits(text) }.sortedByDescending { it.createdAt }
        return o("results" to list.page(page, req.int("count", 20)).map { a ->
            val json = linkedMapOf<String, Any?>("announcementId" to a.id, "message" to a.message, "authorId" to a.authorId,
                "createdAt" to a.createdAt, "userId" to a.authorId, "announcementType" to a.type,
                "districtId" to district(a.schoolId), "schoolId" to a.schoolId)
            if (withAuthor) json["author"] = user(a.authorId).let {
                o("id" to it.id, "firstName" to it.firstName, "lastName" to it.lastName,
                    "schoolId" to a.schoolId, "districtId" to district(a.schoolId))
            }
            json
        }, "page" to page)
    }
    throw ApiError(404, "No route ${req.method} /${req.path.joinToString("/")}")
}

private fun StubState.notify(me: User, schoolId: String, type: String, body: JsonObject, classroomId: String?, studentId: String?): Notification {
    if (schoolId.isEmpty()) throw ApiError(400, "Choose a school first")
    val n = Notification()
    n.message = body.get("message")?.takeIf { !it.isJsonNull }?.asString ?: ""
    if (n.message.isBlank()) throw ApiError(400, "A notification cannot be empty")
    if (failNextPosts > 0) {
        failNextPosts--
        throw ApiError(failStatus, "The notification could not be delivered")
    }
    n.id = newId()
    n.type = type
    n.schoolId = schoolId
    n.authorId = me.id
    n.sms = body.get("sms")?.takeIf { !it.isJsonNull }?.asBoolean ?: false
    n.classroomId = classroomId
    n.studentId = studentId
    n.createdAt = now()
    n.recipients = recipientsOf(n).toMutableList()
    notifications.add(n)
    return n
}
