// Stands in for the school's backend (records API, sign-in server, version check, messenger API
// and its Socket.IO): the in-memory state, seeded from seed.json, and the JSON the app reads.
package com.torvetro.messenger.stubserver

import com.google.gson.Gson
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID

class User {
    var id = 0L
    var username = ""
    var password = ""
    var firstName = ""
    var lastName = ""
    var roles: MutableList<String> = mutableListOf()
    var schools: MutableList<String> = mutableListOf()
    var sms = false
    var languageId: Long? = null
    var phoneNumber: Long? = null

    fun has(role: String) = role in roles
    val staff get() = has("teacher") || has("schoolAdmin")
}

class School {
    var schoolId = ""
    var schoolName = ""
    var schoolType = ""
    var districtId = 0L
    var districtName = ""
    var termId = ""
    var schoolYear = ""
    var schoolTerm = ""
}

class Classroom {
    var id = 0L
    var extClassroomId = ""
    var extTitle = ""
    var schoolId = ""
    var teachers: MutableList<Long> = mutableListOf()
    var students: MutableList<String> = mutableListOf()
}

class Student {
    var studentId = ""
    var firstName = ""
    var lastName = ""
    var schoolId = ""
    var guardians: MutableList<Long> = mutableListOf()
}

class Guardian {
    var guardianId = 0L
    var userId: Long? = null
    var firstName = ""
    var lastName = ""
    var phoneNumber: Long? = null
    var relation = ""
}

class Message {
    var id = 0L
    var index = 0
    var channelId = 0L
    var authorId: Long? = null
    var guardianId: Long? = null
    var message = ""
    var sms = false
    var createdAt = ""
}

class Channel {
    var id = 0L
    var schoolId = ""
    var ownerId = 0L
    var title = ""
    var users: MutableList<Long> = mutableListOf()
    var guardians: MutableList<Long> = mutableListOf()
    var createdAt = ""
    var updatedAt = ""
    var lastRead: MutableMap<String, Long> = mutableMapOf()
    var messages: MutableList<Message> = mutableListOf()
}

class Notification {
    var id = 0L
    var type = ""
    var schoolId = ""
    var authorId = 0L
    var message = ""
    var sms = false
    var classroomId: String? = null
    var studentId: String? = null
    var createdAt = ""
    var recipients: MutableList<Long> = mutableListOf()
}

class Announcement {
    var id = 0L
    var schoolId = ""
    var authorId = 0L
    var type = ""
    var message = ""
    var createdAt = ""
}

class Seed {
    var clientId = ""
    var oldestSupportedVersions: MutableMap<String, String> = mutableMapOf()
    var userMessage: String? = null
    var schools: MutableList<School> = mutableListOf()
    var users: MutableList<User> = mutableListOf()
    var guardians: MutableList<Guardian> = mutableListOf()
    var students: MutableList<Student> = mutableListOf()
    var classrooms: MutableList<Classroom> = mutableListOf()
    var channels: MutableList<Channel> = mutableListOf()
    var notifications: MutableList<Notification> = mutableListOf()
    var announcements: MutableList<Announcement> = mutableListOf()
}

class ApiError(val status: Int, message: String) : Exception(message)

/** A records-API login; its school and term ("" until then for a user of several schools) follow the last initialize call. */
class SkdSession(val user: User, var schoolId: String, var termId: String)

/** A messenger token, scoped to the school its records token had when it was exchanged. */
class MsgSession(val user: User, val schoolId: String, val expiresAt: Instant)

fun o(vararg pairs: Pair<String, Any?>): Map<String, Any?> = linkedMapOf(*pairs)

private val ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
fun iso(instant: Instant): String = ISO.format(instant)
fun now() = iso(Instant.now())

/**
 * Everything the stand-in knows. Every method is called with the instance's lock held.
 * The public vars and methods marked "test hook" are for tests.
 */
class StubState(seedJson: String) {
    private val seed = Gson().fromJson(seedJson, Seed::class.java)
    val clientId = seed.clientId
    val schools = seed.schools
    val users = seed.users
    val guardians = seed.guardians
    val students = seed.students
    val classrooms = seed.classrooms
    val channels = seed.channels
    val notifications = seed.notifications
    val announcements = seed.announcements

    /** Test hook: the version-check answer. */
    var oldestAndroid = seed.oldestSupportedVersions["android"] ?: "0"
    var oldestIos = seed.oldestSupportedVersions["ios"] ?: "0"
    var userMessage = seed.userMessage
    /** Test hook: the version check answers 503 while set. */
    var versionCheckDown = false

    /** Test hook: this many next message or notification posts fail with failStatus. */
    var failNextPosts = 0
    var failStatus = 500

    /** Set by the socket server: sends an event to the registered sockets of the given users. */
    var push: (Collection<Long>, String, Any) -> Unit = { _, _, _ -> }

    var authServer = ""
    val pendingStates = mutableMapOf<String, String>()
    val codes = mutableMapOf<String, Pair<Long, String>>()
    val skdSessions = mutableMapOf<String, SkdSession>()
    val msgSessions = mutableMapOf<String, MsgSession>()
    val firebaseTokens = mutableMapOf<Long, MutableList<String>>()
    val feedback = mutableListOf<Map<String, Any?>>()
    private var nextId: Long

    init {
        for (c in channels) {
            c.createdAt = iso(Instant.parse(c.createdAt))
            c.messages.forEachIndexed { i, m ->
                m.channelId = c.id
                m.index = i
                m.createdAt = iso(Instant.parse(m.createdAt))
            }
            c.updatedAt = c.messages.lastOrNull()?.createdAt ?: c.createdAt
        }
        for (n in notifications) {
            n.createdAt = iso(Instant.parse(n.createdAt))
            n.recipients = recipientsOf(n).toMutableList()
        }
        for (a in announcements) a.createdAt = iso(Instant.parse(a.createdAt))
        nextId = 1 + (channels.map { it.id } + channels.flatMap { c -> c.messages.map { it.id } } +
                notifications.map { it.id } + announcements.map { it.id }).maxOrNull()!!
    }

    fun newId() = nextId++
    fun token() = UUID.randomUUID().toString().replace("-", "")

    fun user(id: Long) = users.first { it.id == id }
    fun user(username: String) = users.firstOrNull { it.username.equals(username, ignoreCase = true) }
    fun school(id: String) = schools.first { it.schoolId == id }
    fun district(schoolId: String) = school(schoolId).districtId.toString()
    fun guardian(id: Long) = guardians.firstOrNull { it.guardianId == id }
    fun guardianOfUser(userId: Long) = guardians.firstOrNull { it.userId == userId }
    fun student(id: String) = students.firstOrNull { it.studentId == id }
    fun childrenOf(g: Guardian) = students.filter { g.guardianId in it.guardians }
    fun guardiansOf(s: Student) = s.guardians.mapNotNull { guardian(it) }
    fun children(u: User, schoolId: String) =
        guardianOfUser(u.id)?.let { childrenOf(it) }.orEmpty().filter { it.schoolId == schoolId }

    /** Students a staff member may address: the whole school for an admin, else their classrooms'. */
    fun studentsFor(u: User, schoolId: String): List<Student> {
        if (!u.staff) throw ApiError(403, "Only school staff can do this")
        if (u.has("schoolAdmin")) return students.filter { it.schoolId == schoolId }
        val ids = classrooms.filter { it.schoolId == schoolId && u.id in it.teachers }.flatMap { it.students }
        return students.filter { it.studentId in ids }
    }

    fun recipientsOf(n: Notification): List<Long> = when (n.type) {
        "schoolNotification" -> students.filter { it.schoolId == n.schoolId }
        "classroomNotification" -> classrooms.first { it.extClassroomId == n.classroomId }.students.mapNotNull { student(it) }
        else -> listOfNotNull(student(n.studentId ?: ""))
    }.flatMap { it.guardians }.distinct()

    fun label(n: Notification) = when (n.type) {
        "schoolNotification" -> school(n.schoolId).schoolName
        "classroomNotification" -> classrooms.first { it.extClassroomId == n.classroomId }.extTitle
        else -> student(n.studentId ?: "")!!.let { "Guardians of ${it.firstName} ${it.lastName}" }
    }

    fun unread(c: Channel, userId: Long): Int {
        val read = c.lastRead[userId.toString()] ?: 0L
        return c.messages.count { it.id > read && it.authorId != userId }
    }

    /** Test hook as well: a message by a user, or an SMS reply by a guardian (authorId null). */
    fun post(channel: Channel, text: String, authorId: Long?, guardianId: Long? = null): Message = synchronized(this) {
        val m = Message()
        m.id = newId()
        m.index = channel.messages.size
        m.channelId = channel.id
        m.authorId = authorId
        m.guardianId = guardianId
        m.message = text
        m.sms = guardianId != null || channel.guardians.isNotEmpty()
        m.createdAt = now()
        channel.messages.add(m)
        channel.updatedAt = m.createdAt
        if (authorId != null) channel.lastRead[authorId.toString()] = m.id
        push(channel.users.filter { it != authorId }, "new:channel:messages",
            o("channelId" to channel.id, "messages" to listOf(messageJson(m))))
        return m
    }

    /** Test hook: forgets every messenger token, so the next session check answers 403. */
    fun expireSessions() = synchronized(this) { msgSessions.clear() }

    fun channelFor(id: Long, session: MsgSession) =
        channels.firstOrNull { it.id == id && it.schoolId == session.schoolId && session.user.id in it.users }
            ?: throw ApiError(404, "No channel $id for this user in this school")

    // ---- JSON the app reads (every field sent, arrays never null, ISO dates) ----

    fun studentJson(s: Student) = o(
        "studentId" to s.studentId, "firstName" to s.firstName, "lastName" to s.lastName,
        "schoolId" to s.schoolId, "districtId" to district(s.schoolId), "isSelected" to false,
        "guardians" to guardiansOf(s).map { o("lastName" to it.lastName, "firstName" to it.firstName, "studentId" to s.studentId) })

    fun userJson(u: User, schoolId: String) = o(
        "userId" to u.id, "id" to u.id, "firstName" to u.firstName, "lastName" to u.lastName, "username" to u.username,
        "schoolAdmin" to u.has("schoolAdmin"), "districtAdmin" to u.has("districtAdmin"), "teacher" to u.has("teacher"),
        "parent" to u.has("parent"), "student" to u.has("student"), "districtId" to district(schoolId), "schoolId" to schoolId,
        "classroomIds" to classrooms.filter { it.schoolId == schoolId && u.id in it.teachers }.map { it.extClassroomId },
        "studentIds" to children(u, schoolId).map { it.studentId },
        "teacherId" to (if (u.has("teacher")) u.id.toString() else null),
        "students" to children(u, schoolId).map { studentJson(it) })

    fun guardianJson(g: Guardian) = o(
        "firstName" to g.firstName, "guardianId" to g.guardianId, "lastName" to g.lastName,
        "phoneNumber" to (g.phoneNumber?.toString() ?: ""), "smsOptOut" to false,
        "students" to childrenOf(g).map { o("firstName" to it.firstName, "id" to it.studentId, "lastName" to it.lastName) })

    fun contactJson(g: Guardian, schoolId: String) = o(
        "disabled" to false, "districtId" to district(schoolId), "firstName" to g.firstName, "homeLanguageCode" to "en",
        "id" to g.guardianId, "lastName" to g.lastName, "phoneNumber" to g.phoneNumber?.toString(), "relation" to g.relation,
        "schoolId" to schoolId, "studentId" to (childrenOf(g).firstOrNull()?.studentId ?: ""))

    fun messageJson(m: Message) = o(
        "id" to m.id, "index" to m.index, "channelId" to m.channelId, "authorId" to m.authorId, "message" to m.message,
        "type" to null, "translatedMessage" to null, "language" to null, "createdAt" to m.createdAt, "updatedAt" to m.createdAt,
        "guardianId" to m.guardianId, "phoneNumber" to m.guardianId?.let { guardian(it)?.phoneNumber?.toString() },
        "bulkMessage" to false, "sms" to m.sms, "linkedMessageId" to null, "studentGuardianNotificationId" to null,
        "classroomNotificationId" to null, "schoolNotificationId" to null)

    fun members(c: Channel) = c.users.map { user(it).run { "$firstName $lastName" } } +
            c.guardians.mapNotNull { guardian(it) }.map { "${it.firstName} ${it.lastName}" }

    fun channelJson(c: Channel, viewer: Long): Map<String, Any?> {
        val others = c.users.size + c.guardians.size - 1
        val guardianList = c.guardians.mapNotNull { guardian(it) } +
                c.users.mapNotNull { guardianOfUser(it) }
        val unread = unread(c, viewer)
        return o(
            "id" to c.id, "ownerId" to c.ownerId, "districtId" to district(c.schoolId), "schoolId" to c.schoolId,
            "classroomId" to null, "userId" to c.ownerId, "contactId" to null, "guardian" to guardianList.isNotEmpty(),
            "direct" to (others <= 1), "type" to (if (others <= 1) "direct" else "group"), "group" to (others > 1),
            "lastMessageTimestamp" to c.updatedAt, "sms" to c.guardians.isNotEmpty(),
            "lastMessage" to c.messages.lastOrNull()?.let { messageJson(it) }, "studentId" to null,
            "studentNames" to guardianList.flatMap { childrenOf(it) }.distinct().joinToString(", ") { "${it.firstName} ${it.lastName}" },
            "guardianNames" to guardianList.joinToString(", ") { "${it.firstName} ${it.lastName}" },
            "title" to c.title, "createdAt" to c.createdAt, "updatedAt" to c.updatedAt, "userGuardianId" to 0,
            "unreadMessageCount" to unread, "users" to c.users.map { userJson(user(it), c.schoolId) },
            "userIds" to c.users, "hasNewMessages" to (unread > 0),
            "contacts" to c.guardians.mapNotNull { guardian(it) }.map { contactJson(it, c.schoolId) },
            "guardians" to c.guardians.mapNotNull { guardian(it) }.map { guardianJson(it) })
    }

    fun notificationJson(n: Notification) = o(
        "notificationId" to n.id, "notificationType" to n.type, "districtId" to district(n.schoolId), "schoolId" to n.schoolId,
        "authorId" to n.authorId.toString(), "message" to n.message, "sms" to n.sms, "createdAt" to n.createdAt,
        "classroomId" to n.classroomId, "studentId" to n.studentId, "recipientLabel" to label(n), "recipientsSelected" to null)

    fun postedJson(n: Notification) = o(
        "id" to n.id, "districtId" to district(n.schoolId), "schoolId" to n.schoolId, "senderId" to n.authorId.toString(),
        "message" to n.message, "sms" to n.sms, "status" to (if (n.recipients.isEmpty()) "noRecipients" else "sent"),
        "retryCount" to 0, "createdAt" to n.createdAt, "updatedAt" to n.createdAt,
        "classroomId" to n.classroomId, "studentId" to n.studentId)

    fun recipientJson(u: User?, g: Guardian?, schoolId: String): Map<String, Any?> {
        val type = when {
            g != null && u == null -> "contact"
            g != null -> "guardian"
            u!!.has("schoolAdmin") -> "schoolAdmin"
            else -> "teacher"
        }
        val phone = u?.phoneNumber ?: g?.phoneNumber
        return o(
            "userId" to (u?.id ?: 0L), "guardianId" to g?.guardianId, "type" to type, "typeEnum" to type.uppercase(),
            "registered" to (u != null), "schoolId" to schoolId, "districtId" to district(schoolId),
            "firstName" to (u?.firstName ?: g!!.firstName), "lastName" to (u?.lastName ?: g!!.lastName),
            "phoneNumber" to phone, "userSms" to (u?.sms ?: false), "userPhoneNumberVerified" to (phone != null),
            "isSelected" to false,
            "students" to (g?.let { childrenOf(it) }.orEmpty().filter { it.schoolId == schoolId }
                .map { o("lastName" to it.lastName, "firstName" to it.firstName, "studentId" to it.studentId) }))
    }
}
