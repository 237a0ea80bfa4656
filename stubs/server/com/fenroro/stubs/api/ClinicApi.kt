/*
 * Stand-in for the clinic API's data and rules (served by ApiServer): the clinic from api-seed.json,
 * and the members, tokens, profile changes, appointments, questions, appointment chats, feedback,
 * device registrations, points and notifications the app's calls create, each answer computed per
 * request in the JSON shapes of the app's models (package model).
 */
package com.fenroro.stubs.api

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Locale

class ClinicApi internal constructor(seed: JsonObject, private val origin: String) {
    private val clinic = seed["clinic"].asJsonObject
    private val currency = seed["currency"].asString
    private val categories = seed.list("categories")
    private val services = seed.list("services")
    private val specialities = seed.list("specialities")
    private val doctors = seed.list("doctors")
    private val offers = seed.list("offers")
    private val countries = seed.list("countries")
    private val notificationTemplate = seed.list("notifications")
    private val pointTemplate = seed.list("point_transactions")
    private val dmc = seed.list("dmc_appointments")

    // What the app's calls stored, oldest first; read them under a lock on this object
    val members = mutableListOf<JsonObject>()
    val tokens = mutableMapOf<String, JsonObject>()
    val appointments = mutableListOf<JsonObject>()
    val messages = mutableListOf<JsonObject>() // questions and appointment requests
    val chat = mutableListOf<JsonObject>() // appointment chat messages
    val feedback = mutableListOf<JsonObject>()
    val devices = mutableListOf<JsonObject>()
    val points = mutableListOf<JsonObject>()
    val notifications = mutableListOf<JsonObject>()
    val files = mutableMapOf<String, Pair<String, ByteArray>>() // CDN path -> content type, bytes
    private val lastIds = mutableMapOf<String, Int>()

    init {
        seed.list("members").forEach { lastIds.merge("member", it.int("id")!!) { a, b -> maxOf(a, b) }; enrol(it.deepCopy()) }
    }

    private val routes = mapOf<String, (Req) -> JsonElement>(
        "GET app-config" to { r -> data(r, clinic) },
        "POST login" to ::login,
        "GET contact" to { r -> data(r, contact(r.member!!, r)) },
        "PUT contact" to ::updateContact,
        "GET contact/point-transactions" to { r -> data(r, newestFirst(points.filter { it.isMine(r) }, "created_at")) },
        "GET home" to { r ->
            data(r, obj("special_offers" to offers.filter { it["status"].asBoolean }.map { it.pick("id", "image", "title", "content", "url", "redirect_to_url") },
                "service_categories" to categories.map(::category), "specialities" to specialities.map { speciality(it, false) }))
        },
        "GET countries" to { r -> data(r, countries.map { obj("id" to it.int("id"), "name" to name(it, r)) }) },
        "GET service-categories" to { r -> data(r, categories.map(::category)) },
        "GET service-categories/#" to ::categoryDetail,
        "GET service-categories/#/services" to { r -> data(r, servicesIn(byId(categories, r.ids[0], "Service category")).map(::serviceItem)) },
        "GET services" to { r ->
            data(r, services.map { s ->
                s.pick("id", "name").apply {
                    add("category", category(categoryOf(s)))
                    add("doctors", el(doctorsFor(listOf(s)).map { obj("id" to it.int("id"), "full_name" to fullName(it)) }))
                }
            })
        },
        "GET services/#" to ::serviceDetail,
        "GET specialities" to { r -> data(r, specialities.map { speciality(it, false) }) },
        "GET specialities/#" to { r -> data(r, speciality(byId(specialities, r.ids[0], "Speciality"), true)) },
        "GET doctors" to { r -> data(r, doctors.map(::doctorItem)) },
        "GET doctors/#" to { r ->
            val d = byId(doctors, r.ids[0], "Doctor")
            data(r, doctorItem(d).apply {
                add("bio", d["bio"])
                add("services", el(services.filter { it.int("id") in d.ints("service_ids") }.map(::serviceItem)))
            })
        },
        "GET messages" to { r -> data(r, newestFirst(messages.filter { it.isMine(r) && it.str("status") != "Archived" }, "message_sent_date").map(::message)) },
        "GET messages/#" to { r -> data(r, message(mine(messages, r.ids[0], "Message", r))) },
        "POST messages" to ::postMessage,
        "PUT messages/#/archive" to { r ->
            mine(messages, r.ids[0], "Message", r).run { addProperty("status", "Archived"); addProperty("updated_at", now()) }
            obj("message" to "Message has been marked as Archived")
        },
        "GET appointments" to { r -> data(r, newestFirst(appointments.filter { it.isMine(r) }, "booked_on").map(::appointment)) },
        "GET appointments/#" to { r -> data(r, appointment(mine(appointments, r.ids[0], "Appointment", r))) },
        "POST appointments" to ::createAppointment,
        "PUT appointments" to ::editAppointment,
        "PUT appointments/#/cancel" to ::cancelAppointment,
        "POST appointments/feedback" to ::rateAppointment,
        "GET appointments/#/messages" to { r ->
            val a = mine(appointments, r.ids[0], "Appointment", r)
            data(r, chat.filter { it.int("appointment_id") == a.int("id") })
        },
        "GET appointments/#/messages/#" to { r ->
            val a = mine(appointments, r.ids[0], "Appointment", r)
            data(r, chat.find { it.int("id") == r.ids[1] && it.int("appointment_id") == a.int("id") } ?: throw Fail(404, "Message not found"))
        },
        "POST appointment-messages" to { r ->
            val b = r.json()
            check(rule("message", !b.str("message").isNullOrBlank(), "The message field is required."))
            r.status = 201
            data(r, newChat(mine(appointments, b.int("appointment_id"), "Appointment", r), "patient", b.str("message"), null), "Message sent")
        },
        "POST appointment-messages/attachments" to { r ->
            val parts = r.parts()
            val file = parts["attachment"]
            // the app sends every chat message here, text alone too
            check(rule("attachment", file == null || file.fileName != null && file.bytes.isNotEmpty(), "The attachment must be a file."),
                rule("message", file != null || !parts["message"]?.text.isNullOrBlank(), "The message field is required."))
            val a = mine(appointments, parts["appointment_id"]?.text?.toIntOrNull(), "Appointment", r)
            r.status = 201
            data(r, newChat(a, "patient", parts["message"]?.text ?: file!!.fileName, file), if (file != null) "Attachment sent" else "Message sent")
        },
        "GET notifications" to { r -> data(r, newestFirst(notifications.filter { it.isMine(r) }, "sent_date")) },
        "GET notifications/#" to { r -> data(r, mine(notifications, r.ids[0], "Notification", r)) },
        "POST devices" to ::registerDevice,
        "POST feedback" to ::sendFeedback,
    )

    /** Answers a call to the API path (relative to the base URL): status and body. */
    internal fun answer(r: Req, path: String): Pair<Int, JsonElement> {
        val segments = path.trim('/').split('/')
        val shape = segments.joinToString("/") { if (it.length in 1..9 && it.all(Char::isDigit)) "#" else it }
        r.ids = segments.mapNotNull { it.toIntOrNull() }
        val route = routes["${r.method} $shape"] ?: throw if (routes.keys.any { it.endsWith(" $shape") })
            Fail(405, "Method not allowed") else Fail(404, "Not found")
        r.member = r.token?.let(tokens::get)
        if (r.member == null && shape != "app-config" && shape != "login") throw Fail(401, "Session expired. Please login again.")
        if (failing.remove("${r.method} $shape")) throw Fail(500, "The server is busy. Try again.")
        return route(r).let { r.status to it }
    }

    /** The DMC (UniCare) lookup: the appointments of a patient number, or else of a mobile number. */
    internal fun dmcAppointments(query: Map<String, String>): Pair<Int, JsonElement> {
        fun given(key: String) = query[key]?.takeUnless { it.isBlank() || it == "null" }
        val patientId = given("patient_id")
        val mobile = given("mobile_no")
        return 200 to obj("data" to dmc.filter {
            if (patientId != null) it.str("patient_id") == patientId else mobile != null && it.str("mobile_no") == mobile
        }.map {
            val day = LocalDate.now().plusDays(it.int("day_offset")!!.toLong()).toString()
            obj("doctor" to it.str("doctor"), "service_type" to it.str("service_type"), "appointment_status" to it.str("status"),
                "appointment_date" to obj("date" to day, "timezone_type" to 3, "timezone" to "Asia/Dubai"),
                "appointment_time" to obj("date" to "$day ${it.str("time")}", "timezone_type" to 3, "timezone" to "Asia/Dubai"))
        })
    }

    // The clinic's side, for tests

    private val failing = mutableSetOf<String>()

    /** The clinic's server fails the next call of a route, such as "GET doctors". */
    @Synchronized
    fun failNext(route: String) = failing.add(route)

    /** The clinic sets the app's status in its configuration: 0 is inactive. */
    @Synchronized
    fun setAppStatus(status: Int) = clinic.addProperty("status", status)

    /** The clinic answers a question. */
    @Synchronized
    fun reply(messageId: Int, text: String) = byId(messages, messageId, "Message").run {
        addProperty("reply", text); addProperty("status", "Replied"); addProperty("replied_on_date", now()); addProperty("updated_at", now())
    }

    /** The clinic moves an appointment on: "confirmed", "pending", "live", "complete", "cancelled". */
    @Synchronized
    fun setStatus(appointmentId: Int, status: String) = byId(appointments, appointmentId, "Appointment").run {
        addProperty("appointment_status", status); addProperty("updated_at", now())
        if (status == "live") addProperty("actual_start_datetime", now())
        if (status == "complete") addProperty("actual_end_datetime", now())
    }

    /** The appointment's doctor writes in its chat. */
    @Synchronized
    fun doctorSays(appointmentId: Int, text: String) = newChat(byId(appointments, appointmentId, "Appointment"), "doctor", text, null)

    // Members

    private fun enrol(m: JsonObject): JsonObject {
        val id = m.int("id")!!
        val start = LocalDateTime.now()
        m.addProperty("pubnub_username", "contact_$id")
        m.addProperty("status", "Active")
        m.addProperty("created_at", start.format(STAMP))
        members += m
        // a new member's history: points earned on the template's bills, at the services' loyalty rate
        pointTemplate.forEach { t ->
            val service = byId(services, t.int("service_id"), "Service")
            val bill = t.str("bill_amount")!!.toDouble()
            points += obj("id" to next("point"), "contact_id" to id, "bill_amount" to money(bill),
                "points" to (t.str("points") ?: money(bill * service.str("loyalty_percentage")!!.toDouble() / 100)),
                "created_at" to start.minusDays(t.int("days_ago")!!.toLong()).format(STAMP), "service" to service.pick("id", "name"))
        }
        notificationTemplate.forEach { t ->
            notifications += obj("id" to next("notification"), "contact_id" to id, "notification_id" to t.int("id"), "title" to t.str("title"),
                "message_content" to t.str("message_content"), "sent_date" to start.minusHours(t.int("hours_ago")!!.toLong()).format(STAMP))
        }
        return m
    }

    private fun login(r: Req): JsonElement {
        val b = r.json()
        val socialId = b.str("social_id")
        val source = b.str("source")
        check(rule("social_id", !socialId.isNullOrBlank(), "The social id field is required."),
            rule("source", source in SOURCES, "The selected source is invalid."))
        val m = members.find { it.str("social_id") == socialId && it.str("source") == source } ?: enrol(obj("id" to next("member"),
            "social_id" to socialId, "source" to source, "first_name" to b.str("first_name"), "last_name" to b.str("last_name"), "email" to b.str("email")))
        if (m.str("contact_image") == null) b.str("contact_image")?.let { m.addProperty("contact_image", saveImage(m, it)) }
        m.addProperty("device_id", b.str("device_id") ?: r.deviceId)
        val token = ApiServer.randomHex(32)
        tokens[token] = m
        r.member = m
        return data(r, obj("token" to token, "contact" to contact(m, r)))
    }

    private fun contact(m: JsonObject, r: Req) = m.pick("id", "patient_number", "first_name", "last_name", "social_id", "source", "email",
        "mobile_number", "gender", "nationality_id", "contact_image", "contact_profile", "status", "device_id", "pubnub_username", "date_of_birth").apply {
        addProperty("full_name", listOfNotNull(m.str("first_name"), m.str("last_name")).joinToString(" "))
        addProperty("points_balance", money(points.filter { it.int("contact_id") == m.int("id") }.sumOf { it.str("points")!!.toDouble() }))
        addProperty("nationality_text", countries.find { it.int("id") == m.int("nationality_id") }?.let { name(it, r) })
        addProperty("currency", currency)
    }

    private fun updateContact(r: Req): JsonElement {
        val b = r.json()
        val m = r.member!!
        val dob = b.str("date_of_birth")
        check(rule("first_name", !b.has("first_name") || !b.str("first_name").isNullOrBlank(), "The first name field is required."),
            rule("date_of_birth", dob == null || date(dob)?.isBefore(LocalDate.now()) == true, "The date of birth must be a past date, as yyyy-MM-dd."),
            rule("gender", b.str("gender").let { it == null || it in GENDERS }, "The selected gender is invalid."),
            rule("mobile_number", b.str("mobile_number").let { it == null || MOBILE.matches(it) }, "The mobile number format is invalid."),
            known("nationality_id", b, countries, "nationality"))
        for (k in listOf("first_name", "last_name", "date_of_birth", "gender", "mobile_number", "nationality_id")) {
            b[k]?.takeUnless { it.isJsonNull }?.let { m.add(k, it) }
        }
        b.str("contact_image")?.let { m.addProperty("contact_image", saveImage(m, it)) }
        return obj("message" to "Profile updated successfully")
    }

    /** Keeps a photo sent as base64 (a data: URI or bare) and answers its CDN path. */
    private fun saveImage(m: JsonObject, data: String): String {
        val bytes = runCatching { Base64.getMimeDecoder().decode(data.substringAfter("base64,")) }.getOrNull() ?: ByteArray(0)
        val magic = String(bytes, 0, minOf(4, bytes.size), Charsets.ISO_8859_1)
        val type = if (magic == "\u0089PNG") "png" else if (magic.startsWith("\u00ff\u00d8")) "jpeg" else null
        check(rule("contact_image", type != null, "The contact image must be a PNG or JPEG image."))
        val path = "images/contacts/${m.int("id")}-${next("upload")}.${if (type == "png") "png" else "jpg"}"
        files[path] = "image/$type" to bytes
        return path
    }

    // The clinic's catalogue

    private fun name(o: JsonObject, r: Req) = (if (r.lang == "ar") o.str("name_ar") else null) ?: o.str("name")
    private fun fullName(d: JsonObject) = "${d.str("first_name")} ${d.str("last_name")}"
    private fun category(c: JsonObject) = c.pick("id", "name", "image", "order", "status")
    private fun categoryOf(s: JsonObject) = byId(categories, s.int("category_id"), "Service category")
    private fun servicesIn(c: JsonObject) = services.filter { it.int("category_id") == c.int("id") }
    private fun doctorsFor(list: List<JsonObject>) = doctors.filter { d -> list.any { it.int("id") in d.ints("service_ids") } }

    private fun serviceItem(s: JsonObject) = s.pick("id", "name", "short_description", "image", "order", "loyalty_percentage", "price", "status")
        .apply { addProperty("category", categoryOf(s).str("name")) }

    private fun doctorItem(d: JsonObject) = d.pick("id", "first_name", "last_name", "image", "status")
        .apply { add("specialities", el(specialities.filter { it.int("id") in d.ints("speciality_ids") }.map { it.pick("id", "name") })) }

    private fun speciality(s: JsonObject, full: Boolean) = s.pick("id", "name", "description", "image").apply {
        add("doctors", el(doctors.filter { s.int("id") in it.ints("speciality_ids") }
            .map { if (full) doctorItem(it) else it.pick("id", "first_name", "last_name", "image") }))
    }

    private fun categoryDetail(r: Req): JsonElement {
        val c = byId(categories, r.ids[0], "Service category")
        return data(r, c.pick("id", "order", "name", "description", "image", "status").apply {
            add("services", el(servicesIn(c).map(::serviceItem)))
            add("doctors", el(doctorsFor(servicesIn(c)).map(::doctorItem)))
        })
    }

    private fun serviceDetail(r: Req): JsonElement {
        val s = byId(services, r.ids[0], "Service")
        return data(r, s.deepCopy().apply {
            add("category", category(categoryOf(s)))
            remove("category_id")
            add("doctors", el(doctorsFor(listOf(s)).map(::doctorItem)))
        })
    }

    // Questions and appointment requests

    private fun newMessage(r: Req, b: JsonObject) = obj("id" to next("message"), "contact_id" to r.member!!.int("id"), "status" to "Submitted",
        "message_sent_date" to now(), "reply" to null, "replied_on_date" to null).apply {
        MESSAGE_FIELDS.forEach { add(it, b[it] ?: JsonNull.INSTANCE) }
        add("created_at", get("message_sent_date")); add("updated_at", get("message_sent_date"))
    }.also { messages += it }

    private fun message(q: JsonObject) = q.deepCopy().apply {
        add("doctor", el(q.int("doctor_id")?.let { byId(doctors, it, "Doctor") }?.let {
            it.pick("id", "first_name", "last_name", "image", "bio", "status").apply { addProperty("full_name", fullName(it)) }
        }))
        add("service", el(q.int("service_id")?.let { byId(services, it, "Service") }?.let {
            it.deepCopy().apply { add("service_category_id", remove("category_id")) }
        }))
    }

    private fun postMessage(r: Req): JsonElement {
        val b = r.json()
        val type = b.str("message_type")
        check(rule("message_type", type in MESSAGE_TYPES, "The selected message type is invalid."),
            rule("message", type != "Question" || !b.str("message").isNullOrBlank(), "The message field is required."),
            known("service_id", b, services, "service"), known("doctor_id", b, doctors, "doctor"),
            rule("appointment_date", type != "Appointment" || upcoming(b.str("appointment_date")), "The appointment date must be today or later, as yyyy-MM-dd."))
        val q = newMessage(r, b)
        r.status = 201
        return obj("data" to q.deepCopy().apply { add("created_by", q["contact_id"]); add("updated_by", q["contact_id"]) },
            "message" to if (type == "Question") "Your question has been sent to the clinic." else "Your appointment request has been sent to the clinic.")
    }

    // Appointments

    private fun appointment(a: JsonObject): JsonObject {
        val doctor = a.int("doctor_id")?.let { byId(doctors, it, "Doctor") }
        return a.deepCopy().apply {
            addProperty("patient_number", members.find { it.int("id") == a.int("contact_id") }?.str("patient_number"))
            addProperty("pubnub_username", doctor?.str("pubnub_username"))
            add("doctor", el(doctor?.let { it.pick("id", "first_name", "last_name").apply { addProperty("full_name", fullName(it)) } }))
            add("speciality", el(a.int("speciality_id")?.let { byId(specialities, it, "Speciality").pick("id", "name") }))
        }
    }

    private fun checkAppointment(b: JsonObject) = check(
        rule("mobile_number", MOBILE.matches(b.str("mobile_number").orEmpty()), "The mobile number format is invalid."),
        rule("speciality_id", specialities.any { it.int("id") == b.int("speciality_id") }, "The selected speciality is invalid."),
        known("doctor_id", b, doctors.filter { b.int("speciality_id") in it.ints("speciality_ids") }, "doctor"),
        known("service_id", b, services, "service"),
        rule("appointment_date", upcoming(b.str("appointment_date")), "The appointment date must be today or later, as yyyy-MM-dd."),
        rule("appointment_time", !b.str("appointment_time").isNullOrBlank(), "The appointment time field is required."),
        rule("appointment_type", b.str("appointment_type") in APPOINTMENT_TYPES, "The selected appointment type is invalid."))

    private fun createAppointment(r: Req): JsonElement {
        val b = r.json()
        checkAppointment(b)
        val stamp = now()
        val a = obj("id" to next("appointment"), "contact_id" to r.member!!.int("id"), "appointment_status" to "requested", "booked_on" to stamp,
            "actual_start_datetime" to null, "actual_end_datetime" to null, "rating" to null, "comments" to null, "created_at" to stamp, "updated_at" to stamp)
        APPOINTMENT_FIELDS.forEach { a.add(it, b[it] ?: JsonNull.INSTANCE) }
        appointments += a
        if (b.str("message_type") == "Appointment") newMessage(r, b)
        r.status = 201
        return data(r, appointment(a), "Appointment requested successfully")
    }

    private fun editAppointment(r: Req): JsonElement {
        val b = r.json()
        check(rule("appointment_id", b.int("appointment_id") != null, "The appointment id field is required."))
        val a = mine(appointments, b.int("appointment_id"), "Appointment", r)
        if (a.str("appointment_status") in FINAL_STATUSES) throw Fail(422, "This appointment can no longer be changed.")
        checkAppointment(b)
        APPOINTMENT_FIELDS.forEach { k -> b[k]?.let { a.add(k, it) } }
        // a changed date, time, speciality or number needs the clinic's confirmation again
        if (b.int("update_status") == 1) a.addProperty("appointment_status", "requested")
        a.addProperty("updated_at", now())
        return data(r, appointment(a), "Appointment updated successfully")
    }

    private fun cancelAppointment(r: Req): JsonElement {
        val a = mine(appointments, r.ids[0], "Appointment", r)
        if (a.str("appointment_status") !in listOf("requested", "pending")) throw Fail(422, "Only requested or pending appointments can be cancelled.")
        a.addProperty("appointment_status", "cancelled by user")
        a.addProperty("updated_at", now())
        return obj("message" to "Appointment cancelled successfully")
    }

    private fun rateAppointment(r: Req): JsonElement {
        val b = r.json()
        check(rule("rating", b.int("rating") in 1..5, "The rating must be between 1 and 5."))
        val a = mine(appointments, b.int("appointment_id"), "Appointment", r)
        a.addProperty("rating", b.int("rating").toString())
        a.add("comments", b["comments"] ?: JsonNull.INSTANCE)
        return obj("metadata" to meta(r), "data" to obj("message" to "Thank you for rating your appointment."))
    }

    /** A chat message; an attached file is kept under files/ on the CDN. */
    private fun newChat(a: JsonObject, from: String, message: String?, file: Req.Part?): JsonObject {
        val id = next("chat")
        val path = file?.let { "files/appointments/${a.int("id")}/$id-${it.fileName!!.replace(Regex("[^A-Za-z0-9._-]"), "_")}" }
        if (path != null) files[path] = (file.type ?: "application/octet-stream") to file.bytes
        return obj("id" to id, "appointment_id" to a.int("id"), "contact_id" to a.int("contact_id"), "doctor_id" to a.int("doctor_id"), "from" to from,
            "attachment" to path, "message" to message, "created_at" to now()).apply { add("updated_at", get("created_at")) }.also { chat += it }
    }

    // Devices, feedback

    private fun registerDevice(r: Req): JsonElement {
        val b = r.json()
        check(rule("fcm_token", !b.str("fcm_token").isNullOrBlank(), "The fcm token field is required."))
        val deviceId = b.str("device_id") ?: r.deviceId
        val d = devices.find { it.isMine(r) && it.str("device_id") == deviceId }
            ?: obj("id" to next("device"), "contact_id" to r.member!!.int("id"), "device_id" to deviceId, "created_at" to now()).also { devices += it }
        d.addProperty("device_type", b.str("device_type"))
        d.addProperty("fcm_token", b.str("fcm_token"))
        d.addProperty("updated_at", now())
        return obj("response" to true, "message" to "Device registered successfully",
            "notification_user" to d.pick("id", "device_id", "device_type", "fcm_token", "created_at", "updated_at"))
    }

    private fun sendFeedback(r: Req): JsonElement {
        val b = r.json()
        check(rule("type", b.str("type") in FEEDBACK_TYPES, "The selected type is invalid."),
            rule("message", !b.str("message").isNullOrBlank(), "The message field is required."))
        feedback += obj("id" to next("feedback"), "contact_id" to r.member!!.int("id"), "type" to b.str("type"), "message" to b.str("message"),
            "device_id" to r.deviceId, "created_at" to now())
        r.status = 201
        return obj("message" to "Thank you, we have received your ${b.str("type")!!.lowercase()}.")
    }

    // Helpers

    private fun meta(r: Req) = obj("authentication" to (r.member != null), "cdn" to "${origin}cdn/", "unicare_url" to "${origin}dmc/",
        "timestamp" to now(), "currency" to currency)

    private fun data(r: Req, data: Any?, message: String? = null) =
        obj("data" to data, "metadata" to meta(r)).apply { if (message != null) addProperty("message", message) }

    private fun next(kind: String) = lastIds.merge(kind, 1) { a, b -> a + b }!!
    private fun byId(list: List<JsonObject>, id: Int?, what: String) = list.find { it.int("id") == id } ?: throw Fail(404, "$what not found")
    private fun mine(list: List<JsonObject>, id: Int?, what: String, r: Req) = byId(list.filter { it.isMine(r) }, id, what)
    private fun JsonObject.isMine(r: Req) = int("contact_id") == r.member!!.int("id")
    private fun newestFirst(list: List<JsonObject>, key: String) =
        list.sortedWith(compareByDescending<JsonObject> { it.str(key) }.thenByDescending { it.int("id") })

    private fun rule(field: String, ok: Boolean, message: String) = field to message.takeUnless { ok }
    private fun known(field: String, b: JsonObject, list: List<JsonObject>, what: String) =
        rule(field, b[field]?.isJsonNull != false || list.any { it.int("id") == b.int(field) }, "The selected $what is invalid.")

    private fun check(vararg rules: Pair<String, String?>) {
        val errors = rules.filter { it.second != null }.groupBy({ it.first }, { it.second!! })
        if (errors.isNotEmpty()) throw Fail(422, "The given data was invalid.", errors)
    }

    private fun upcoming(day: String?) = date(day)?.isBefore(LocalDate.now()) == false
    private fun date(day: String?) = runCatching { LocalDate.parse(day, DAY) }.getOrNull()
    private fun money(value: Double) = String.format(Locale.ROOT, "%.2f", value)

    companion object {
        private val STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        private val DAY = DateTimeFormatter.ofPattern("uuuu-M-d") // the app's form sends "2025-3-5"
        private val MOBILE = Regex("\\+?[0-9 ]{7,15}")
        private val SOURCES = listOf("Google", "Facebook")
        private val GENDERS = listOf("Male", "Female")
        private val MESSAGE_TYPES = listOf("Question", "Appointment")
        private val APPOINTMENT_TYPES = listOf("Online", "Clinic")
        private val FEEDBACK_TYPES = listOf("Feedback", "Suggestion", "Issue")
        private val FINAL_STATUSES = listOf("cancelled", "cancelled by user", "complete", "live")
        private val MESSAGE_FIELDS = listOf("message_type", "message", "service_id", "doctor_id", "speciality_id", "appointment_type",
            "appointment_date", "appointment_time", "mobile_number")
        private val APPOINTMENT_FIELDS = listOf("service_id", "doctor_id", "speciality_id", "mobile_number", "appointment_type",
            "appointment_date", "appointment_time", "reason_for_appoinment", "message")

        fun now(): String = LocalDateTime.now().format(STAMP)

        fun obj(vararg pairs: Pair<String, Any?>) = JsonObject().apply { pairs.forEach { (k, v) -> add(k, el(v)) } }

        fun el(v: Any?): JsonElement = when (v) {
            null -> JsonNull.INSTANCE
            is JsonElement -> v
            is String -> JsonPrimitive(v)
            is Number -> JsonPrimitive(v)
            is Boolean -> JsonPrimitive(v)
            is Map<*, *> -> JsonObject().apply { v.forEach { (k, x) -> add(k.toString(), el(x)) } }
            is Iterable<*> -> JsonArray().apply { v.forEach { add(el(it)) } }
            else -> throw IllegalArgumentException("No JSON for $v")
        }

        private fun JsonObject.list(key: String) = getAsJsonArray(key).map { it.asJsonObject }
        private fun JsonObject.ints(key: String) = getAsJsonArray(key).map { it.asInt }
        private fun JsonObject.str(key: String) = get(key)?.takeUnless { it.isJsonNull }?.asString
        private fun JsonObject.int(key: String) = get(key)?.takeUnless { it.isJsonNull }?.let { runCatching { it.asInt }.getOrNull() }
        private fun JsonObject.pick(vararg keys: String) = JsonObject().also { o -> keys.forEach { o.add(it, get(it) ?: JsonNull.INSTANCE) } }
    }
}
