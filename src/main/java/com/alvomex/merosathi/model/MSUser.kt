/*
 * Holds one user's profile and relations to other users, and mirrors them to and from Firestore.
 * Profile fields go out through getUserDataAsHashMap and come back through setUserWith.
 * loadChatList and loadLoveFavList fill the id lists from per-user documents keyed by id, and
 * create empty documents when none exist. Location is written by saveLocationData and read back by
 * getLocationForUser from the same "locations" document, using the keys "g" and "l". Every
 * Firestore method returns early while id is empty, so id must be set before any of them is
 * called.
 */
package com.alvomex.merosathi.model

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.util.Log
import com.alvomex.MeroSathiApplication
import com.alvomex.merosathi.ui.filters.LocationUser
import com.bumptech.glide.Glide
import com.bumptech.glide.request.Request
import com.bumptech.glide.request.target.SizeReadyCallback
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition
import com.fonfon.kgeohash.GeoHash
import com.google.firebase.firestore.FirebaseFirestore
import java.text.SimpleDateFormat
import java.util.Calendar

class MSUser {
    var id: String = ""
    var email: String = ""
    var admin: Boolean = false
    var firstName: String = ""
    var lastName: String = ""
    var dateOfBirth: String = ""
    var sex: String = ""
    var country: String = ""
    var city: String = ""
    var phone: String = ""
    var profileImageUrl: String = ""
    var profession: String = ""
    var aboutMe: String = ""
    var lookingFor: String = ""
    var imageUrls: MutableList<String> = mutableListOf()
    var pushToken: String = ""
    var nn: String = ""
    /**
     * Raw id lists: these six are filled by loadLoveFavList and loadChatList and queried by the
     * blocked checks, while the MSUser lists below hold resolved user objects.
     */
    var lovedMeUserList = mutableListOf<String>()
    var lovedUserList = mutableListOf<String>()
    var favoritedList = mutableListOf<String>()
    var chatList = mutableListOf<String>()
    var blockedUserList = mutableListOf<String>()
    var blockedMeUserList = mutableListOf<String>()
    var latestMessage: String = ""
    /**
     * Resolved users searched by checkToSeeIfUserIsAlreadyAvailable, so a user already built can
     * be reused instead of rebuilt.
     */
    var lovedMeMSUsersList: MutableList<MSUser> = mutableListOf()
    var lovedMSUsersList: MutableList<MSUser> = mutableListOf()
    var favoritedMSUsersList: MutableList<MSUser> = mutableListOf()
    var chatMSUsersList: MutableList<MSUser> = mutableListOf()
    var blockedMeMSUsersList: MutableList<MSUser> = mutableListOf()
    var blockedMSUsersList: MutableList<MSUser> = mutableListOf()
    var homeFetchedUsers: MutableList<MSUser> = mutableListOf()
    var dumpedMSUsers: MutableList<MSUser> = mutableListOf()
    var latestTimeStamp: Double = 0.0
    var newMessages: Boolean = false
    var wasBlocked: Boolean = false
    var profileImage: Bitmap? = null
    var loveCount: Double = 0.0
    var hideAge: Boolean = false
    var badgeCount: Double = 0.0
    var rId: Int = 0
    var a = false
    /**
     * Updated by getLocationForUser after a read, and by saveLocationData only once its write
     * succeeds.
     */
    var latitude: Double = 0.0
    var longitude: Double = 0.0
    var geoHash: String = ""
    var notifUser: MSUser? = null
    var displayUser: MSUser? = null
    var colorIntarray: IntArray? = null
    var lastOnlineUnixTime: Long = 0

    /**
     * The stored value is never read: each read calls Zodiac.getZodiacFromDOB on the current
     * dateOfBirth, so assigning zodiac has no visible effect.
     */
    var zodiac: Zodiac = Zodiac.none
        get() = Zodiac.getZodiacFromDOB(this.dateOfBirth)

    /**
     * rId is reassigned a random value from 0 to 20 inclusive on every call, so two calls can
     * serialize different rId values. id, nn, imageUrls, the relation lists and location are not
     * part of the map.
     */
    fun getUserDataAsHashMap(): HashMap<String, Any> {
        rId = (0..20).random()
        return hashMapOf(
                "email" to email,
                "admin" to admin,
                "firstName" to firstName,
                "lastName" to lastName,
                "dateOfBirth" to dateOfBirth,
                "sex" to sex,
                "country" to country,
                "city" to city,
                "phone" to phone,
                "lookingFor" to lookingFor,
                "profileImageUrl" to profileImageUrl,
                "aboutMe" to aboutMe,
                "profession" to profession,
                "loveCount" to loveCount,
                "pushToken" to pushToken,
                "badgeCount" to badgeCount,
                "hideAge" to hideAge,
                "rId" to rId,
                "a" to a)
    }

    /**
     * Each key is cast to a non-null type, so a missing key or a value of another type throws
     * partway through and leaves earlier fields already assigned. id, pushToken, imageUrls and the
     * relation lists keep their current values.
     */
    fun setUserWith(dict: HashMap<String, Any>) {
        email = dict["email"] as String
        firstName = dict["firstName"] as String
        lastName = dict["lastName"] as String
        dateOfBirth = dict["dateOfBirth"] as String
        sex = dict["sex"] as String
        country = dict["country"] as String
        city = dict["city"] as String
        phone = dict["phone"] as String
        profileImageUrl = dict["profileImageUrl"] as String
        lookingFor = dict["lookingFor"] as String
        aboutMe = dict["aboutMe"] as String
        profession = dict["profession"] as String
        loveCount = dict["loveCount"] as Double
        badgeCount = dict["badgeCount"] as Double
        hideAge = dict["hideAge"] as Boolean
        rId = dict["rId"] as Int
        admin = dict["admin"] as Boolean
    }

    /**
     * Lists are searched in a fixed order (home, chat, favorited, loved-me, loved, blocked-me,
     * blocked) and the first match wins. The result is null if no list holds the id.
     */
    fun checkToSeeIfUserIsAlreadyAvailable(id: String): MSUser? {
        val dumpedUser = QueryHelper.dumpedMSUsers.find { it.id == id }
        val homeUser = homeFetchedUsers.find { it.id == id }
        if (homeUser != null) {
            return homeUser
        }

        val chatUser = chatMSUsersList.find { it.id == id }
        if (chatUser != null) {
            return chatUser
        }

        val favoritedUser = favoritedMSUsersList.find { it.id == id }
        if (favoritedUser != null) {
            return favoritedUser
        }

        val lovedMeUser = lovedMeMSUsersList.find { it.id == id }
        if (lovedMeUser != null) {
            return lovedMeUser
        }

        val lovedUser = lovedMSUsersList.find { it.id == id }
        if (lovedUser != null) {
            return lovedUser
        }

        val blockedMeUser = blockedMeMSUsersList.find { it.id == id }
        if (blockedMeUser != null) {
            return blockedMeUser
        }

        val blockedUser = blockedMSUsersList.find { it.id == id }
        if (blockedUser != null) {
            return blockedUser
        }

        return null
    }

    fun wasUserBlockedWith(id: String): Boolean {
        // True only for ids that loadChatList has copied from the document's "blocked" array.
        return blockedUserList.contains(id)
    }

    fun didUserBlockedMeWith(id: String): Boolean {
        // True only for ids that loadChatList has copied from the document's "blockedMe" array.
        return blockedMeUserList.contains(id)
    }

    /**
     * completion runs only after a bitmap is delivered. If the load fails, it is never called.
     */
    fun loadProfileImage(completion: () -> Unit) {
        // The Target is implemented by hand with no-op lifecycle hooks. setRequest discards the
        // request and getRequest returns null, so this target keeps no reference to the load it
        // starts.
        MeroSathiApplication.getContext().let { context ->
            Glide.with(context)
                    .asBitmap()
                    .load(this.profileImageUrl)
                    .into(object : Target<Bitmap>{
                        // The full-size bitmap is asked for; the request starts once a size is given.
                        override fun getSize(cb: SizeReadyCallback) { cb.onSizeReady(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL) }
                        // Nothing is stored by getSize, so there is no callback to remove.
                        override fun removeCallback(cb: SizeReadyCallback) { }
                        override fun getRequest(): Request? { return null }
                        override fun setRequest(request: Request?) { }
                        override fun onLoadFailed(errorDrawable: Drawable?) { }
                        override fun onStart() { }
                        override fun onStop() { }
                        override fun onDestroy() { }
                        override fun onLoadStarted(placeholder: Drawable?) { }
                        override fun onLoadCleared(placeholder: Drawable?) { }
                        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {

                            // The bitmap is stored before completion runs, so completion can read
                            // profileImage directly.
                            this@MSUser.profileImage = resource

                            completion()
                        }
                    })
        }
    }

    /**
     * A null argument leaves this user unchanged. imageUrls and profileImage are assigned by
     * reference, so both users then share the same list and Bitmap objects. The relation lists and
     * location are not copied.
     */
    fun copyDetailsFrom(user: MSUser?) {
        if (user == null) {
            return
        }

        id = user.id
        firstName = user.firstName
        lastName = user.lastName
        city = user.city
        country = user.country
        sex = user.sex
        profession = user.profession
        aboutMe = user.aboutMe
        email = user.email
        lookingFor = user.lookingFor
        profileImageUrl = user.profileImageUrl
        dateOfBirth = user.dateOfBirth
        phone = user.phone
        hideAge = user.hideAge
        loveCount = user.loveCount
        imageUrls = user.imageUrls
        profileImage = user.profileImage
    }

    /**
     * id is not compared, so two users with different ids but identical profile fields count as
     * the same. A null argument gives false.
     */
    fun isSameAs(user: MSUser?): Boolean {
        if (user == null) {return false}

        return (email == user.email && firstName == user.firstName
                && lastName == user.lastName && dateOfBirth == user.dateOfBirth && sex == user.sex
                && country ==  user.country && city == user.city && phone == user.phone
                && profileImage == user.profileImage && profileImageUrl == user.profileImageUrl
                && profession == user.profession && aboutMe == user.aboutMe
                && lookingFor == user.lookingFor && hideAge == user.hideAge)
    }

    /**
     * The read is asynchronous and there is no completion callback, so the lists fill some time
     * after this returns. A failed read only prints the error.
     */
    fun loadChatList() {
        if (this.id == "") { return }

        val db = FirebaseFirestore.getInstance()
        val docRef = db.collection("chatUsersList").document(this.id)

        docRef.get().addOnSuccessListener { document ->
            Log.e("User", document.data.toString())
            document.data?.let { dict ->
                (dict["chatList"] as? MutableList<*>)?.let {
                    for (uId in it) {
                        // The contains check keeps each id once, even if this method runs more
                        // than once.
                        if (uId is String && !chatList.contains(uId)) {
                            chatList.add(uId)
                        }
                    }
                }
                (dict["blocked"] as? MutableList<*>)?.let {
                    for (uId in it) {
                        if (uId is String && !blockedUserList.contains(uId)) {
                            blockedUserList.add(uId)
                        }
                    }
                }
                (dict["blockedMe"] as? MutableList<*>)?.let {
                    for (uId in it) {
                        if (uId is String && !blockedMeUserList.contains(uId)) {
                            blockedMeUserList.add(uId)
                        }
                    }
                }
            }

            // A missing document has null data, so the block above is skipped and an empty
            // document with the three keys is written for later updates.
            if (!document.exists()) {
                val list = mutableListOf<String>()
                val blocked = mutableListOf<String>()
                val blockedMe = mutableListOf<String>()
                val dict = hashMapOf(
                        "chatList" to list,
                        "blocked" to blocked,
                        "blockedMe" to blockedMe
                )
                docRef.set(dict)
            }
        }.addOnFailureListener { e ->
            print("get failed with $e")
        }
    }

    /**
     * Same flow as loadChatList, but against the "loveFavList" collection with the keys "loved",
     * "favorites" and "lovedMe".
     */
    fun loadLoveFavList() {
        if (this.id == "") { return }

        val db = FirebaseFirestore.getInstance()
        val docRef = db.collection("loveFavList").document(this.id)

        docRef.get().addOnSuccessListener { document ->
            Log.e("User", document.data.toString())
            document.data?.let { dict ->
                (dict["loved"] as? MutableList<*>)?.let {
                    for (uId in it) {
                        if (uId is String) {
                            // Unlike loadChatList, ids are appended without checking for ones
                            // already held.
                            lovedUserList.add(uId)
                        }
                    }
                }
                (dict["favorites"] as? MutableList<*>)?.let {
                    for (uId in it) {
                        if (uId is String) {
                            favoritedList.add(uId)
                        }
                    }
                }
                (dict["lovedMe"] as? MutableList<*>)?.let {
                    for (uId in it) {
                        if (uId is String) {
                            lovedMeUserList.add(uId)
                        }
                    }
                }
            }

            // A missing document is created with three empty arrays under the keys read above.
            if (!document.exists()) {
                val loved = mutableListOf<String>()
                val favs = mutableListOf<String>()
                val lovedMe = mutableListOf<String>()
                val dict = hashMapOf(
                        "loved" to loved,
                        "favorites" to favs,
                        "lovedMe" to lovedMe
                )
                docRef.set(dict)
            }
        }.addOnFailureListener { e ->
            print("get failed with $e")
        }
    }

    /**
     * The age is the difference in calendar years only, so month and day are ignored. For example,
     * someone born in December of year Y reads as 25 in January of year Y+25. Results outside 1 to
     * 79 give 0.
     */
    fun getAgeFromDOB(): Int {
        if(this.dateOfBirth != "") {
            val sdf = SimpleDateFormat("MM/dd/yyyy")
            // The pattern is month/day/year. SimpleDateFormat.parse throws ParseException on text
            // that does not match, and it is not caught here.
            val birthDate = sdf.parse(this.dateOfBirth)
            val currentTime = Calendar.getInstance()
            val dateOfBirth = Calendar.getInstance()
            // If parse yields null, the calendar stays at the current time, the year difference is
            // 0, and the method returns 0.
            birthDate?.let {
                dateOfBirth.time = it
            }
            val age = currentTime.get(Calendar.YEAR) - dateOfBirth.get(Calendar.YEAR)
            if (age > 0 && age < 80) {
                return age
            }
        }

        return 0
    }

    /**
     * completion(false, null) is called for an empty id, a missing document, an "l" value that is
     * absent or shorter than two items, or coordinates of exactly 0,0. A failed read only prints
     * the error and never calls completion.
     */
    fun getLocationForUser(completion: (Boolean, LocationUser?) -> Unit) {
        if (this.id == "") { completion(false, null); return }

        val db = FirebaseFirestore.getInstance()
        val docRef = db.collection("locations").document(this.id)

        docRef.get().addOnSuccessListener { document ->
            if (!document.exists()) {
                completion(false, null)
                return@addOnSuccessListener
            }

            document?.data?.let { dict ->
                val user = LocationUser()
                user.id = this.id
                user.geoHash = dict["g"] as? String ?: ""
                (dict["l"] as? MutableList<*>)?.let {
                    if (it.size >= 2) {
                        // "l" holds latitude then longitude, the order saveLocationData writes
                        // them in. Elements that are not numbers throw here.
                        user.lat = (it[0] as Number).toDouble()
                        user.long = (it[1] as Number).toDouble()
                        // These fields are updated before the zero check, so a stored 0,0 still
                        // overwrites them even though completion reports false.
                        this.latitude = user.lat
                        this.longitude = user.long
                        this.geoHash = user.geoHash
                        if (user.lat == 0.0 && user.long == 0.0) {
                            completion(false, null)
                            return@addOnSuccessListener
                        }

                        completion(true, user)
                        return@addOnSuccessListener
                    }
                }
            }

            completion(false, null)
        }.addOnFailureListener { e ->
            print("get failed with $e")
        }
    }

    fun saveLocationData(lat: Double, long: Double) {
        if (this.id == "") { return }
        // Exactly 0,0 is skipped, matching getLocationForUser, which treats 0,0 as no location.
        if (lat == 0.0 && long == 0.0) { return }

        val db = FirebaseFirestore.getInstance()
        val docRef = db.collection("locations").document(this.id)

        // A 10-character geohash is stored under "g" next to the raw coordinates under "l". set
        // replaces the whole document, so a later save overwrites any earlier location.
        val geoHash = GeoHash(lat, long, 10)
        val locationData = hashMapOf(
                "g" to geoHash.toString(),
                "s" to this.getSexForLocation(),
                "l" to mutableListOf(lat, long)
        )

        docRef.set(locationData).addOnSuccessListener { documentReference ->
            print("get failed with $documentReference")
            // Local coordinates change only after the write succeeds. A failure leaves the old
            // values and only prints the error.
            this.latitude = lat
            this.longitude = long
        }.addOnFailureListener { e ->
            print("get failed with $e")
        }
    }

    fun getSexForLocation(): String {
        // Only the exact strings "Male" and "Female" map to "m" and "f". Any other value,
        // including an empty string or different casing, gives "o".
        return when (this.sex) {
            "Male" -> "m"
            "Female" -> "f"
            else -> "o"
        }
    }

    fun fullName(): String {
        // Each part is trimmed, then the whole, so firstName "  x " with an empty lastName gives
        // "x" with no trailing space.
        return "${firstName.trim()} ${lastName.trim()}".trim()
    }

    fun hasImage(): Boolean {
        return profileImageUrl != ""
    }

    /**
     * A city "C" with country "K" gives "C, K". An empty city gives just the country, and both
     * empty give "". A city with an empty country gives "C, " with a trailing separator.
     */
    fun address(): String {
        var address = city
        if (address != "") {
            address += ", $country"
        } else {
            address = country
        }
        return address
    }
}
