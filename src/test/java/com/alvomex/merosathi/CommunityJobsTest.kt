/*
 * Runs the community jobs end to end under Robolectric: browsing by category, asking, reading
 * answers page by page, replying, editing a reply, reporting, and reopening the screen. Steps
 * holds the shared moves. Each test calls home() first, which signs up a new account, seeds two
 * user profiles and launches Home. The test then writes question and answer documents with short
 * keys ("q" text, "by" author id, "ts" and "lt" times, "n" answer count, "aid" shown answer, "r"
 * reply text, "a" anonymous flag). Screens are opened only by tapping views, and results are
 * checked in the laid-out rows, dialogs, toasts and the documents read back from Firestore. Before
 * each test, resetShared clears the SharedQuestions singletons, so cached questions and the paging
 * cursor do not carry over; after each test, stopServers runs.
 */
package com.alvomex.merosathi

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.test.core.app.ApplicationProvider
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.list.getRecyclerView
import com.alvomex.merosathi.model.Shared
import com.alvomex.merosathi.ui.community.AQuestion
import com.alvomex.merosathi.ui.community.AnAnswer
import com.alvomex.merosathi.ui.community.CategoryType
import com.alvomex.merosathi.ui.community.CommunityActivity
import com.alvomex.merosathi.ui.community.EditReplyActivity
import com.alvomex.merosathi.ui.community.NewQuestionActivity
import com.alvomex.merosathi.ui.community.ReplyActivity
import com.alvomex.merosathi.ui.community.SharedQuestions
import com.alvomex.merosathi.ui.community.detailAnswers.DetailAnswerActivity
import com.alvomex.merosathi.ui.matchProfile.MatchProfileActivity
import com.alvomex.merosathi.ui.notifs.NotifType
import com.alvomex.merosathi.ui.notifs.Notifs
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import standin.servers.HoroscopeStandInServer
import unnamed.Constants
import java.time.Duration

/** Steps shared by the community and feed tests: signed in at Home, open screens by tapping, read rows and dialogs. */
internal object Steps {
    /**
     * Looks up the Firestore instance again on every access rather than holding one.
     */
    val db: FirebaseFirestore get() = FirebaseFirestore.getInstance()
    /**
     * Time in seconds as a Double, one hour before Steps was first used. Seeded times are t0 plus
     * small offsets, so they stay in the past and are ordered by the offset.
     */
    val t0 = System.currentTimeMillis() / 1000.0 - 3600
    /**
     * Id of the account the latest home() signed up. It is empty until then.
     */
    var me = ""
    /**
     * Counts sign-ups so that each home() uses a new email.
     */
    private var accounts = 0

    private var horoscope: HoroscopeStandInServer? = null

    /** Asha Rai signed in and on Home (whose zodiac button reads the horoscope stand-in); Bina (a teacher) is another user. */
    fun home(): MainActivity {
        // The horoscope server is started once and reused until stopServers clears it.
        if (horoscope == null) horoscope = HoroscopeStandInServer.start()
        // Accounts outlive a test, so each test signs up anew.
        me = TestSupport.signUp("asha${++accounts}@mail.example")
        TestSupport.seedUser(me, "firstName" to "Asha", "lastName" to "Rai")
        // The other user's profession makes answer author lines end in ", Teacher".
        TestSupport.seedUser("bina", "firstName" to "Bina", "profession" to "Teacher")
        val main = TestSupport.launchMain()
        settle()
        // Confirms the app is signed in as the account just created before any screen is opened.
        assertEquals(me, Shared.currentUser.id)
        return main
    }

    /** Ends a test: the screens it opened and the horoscope stand-in. */
    fun stopServers() {
        TestSupport.closeAll()
        horoscope?.stop()
        horoscope = null
    }

    /** Runs the main looper, frames included, for a while. */
    fun settle() = repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }

    /** Taps [view] and returns the intent of the [cls] screen it starts. */
    fun tapToStart(from: Activity, view: View, cls: Class<*>): Intent {
        // Reading nextStartedActivity removes the intent, so this loop drains older intents and
        // the one read after the click belongs to this tap.
        while (shadowOf(from).nextStartedActivity != null) Unit
        view.performClick()
        settle()
        val intent = shadowOf(from).nextStartedActivity
        // Fails when the tap started nothing or started a different screen.
        assertEquals(cls.name, intent?.component?.className)
        return intent
    }

    fun <T : Activity> tapToOpen(from: Activity, view: View, cls: Class<T>): ActivityController<T> =
        Robolectric.buildActivity(cls, tapToStart(from, view, cls)).setup().also { settle() }

    fun openCommunity(main: Activity) = tapToOpen(main, main.findViewById(R.id.community_button), CommunityActivity::class.java).get()

    fun layout(view: View, height: Int) {
        // A fixed 1080 px width and the given height decide which rows a list creates as children.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 1080, height)
    }

    /** The rows a list shows, laid out on a tall screen. */
    fun rows(activity: Activity, listId: Int = R.id.questionsListView, height: Int = 6000): List<View> {
        settle()
        val list = activity.findViewById<ViewGroup>(listId)
        layout(list, height)
        // Returns only the children that were laid out, not the adapter's full count, so a short
        // height yields fewer rows.
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Walks the view tree depth first and collects the text of every TextView, including
     * subclasses such as buttons and edit fields.
     */
    fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun dialogTexts() = texts(ShadowDialog.getLatestDialog().window!!.decorView)

    /** Taps item [index] of the list in the dialog on top. */
    fun pick(index: Int) {
        // Takes the most recently shown MaterialDialog that is still showing and has a list, which
        // skips alert-style dialogs shown over it.
        val dialog = ShadowDialog.getShownDialogs().lastOrNull { it is MaterialDialog && it.isShowing && it.view.contentLayout.recyclerView != null }
        assertTrue("no list dialog; latest: ${ShadowDialog.getLatestDialog()?.javaClass} ${dialogTexts()}", dialog != null)
        val list = (dialog as MaterialDialog).getRecyclerView()
        layout(list, 2000)
        // Laying the list out creates view holders. The !! fails if the item at index is not among
        // those created within 2000 px.
        list.findViewHolderForAdapterPosition(index)!!.itemView.performClick()
        settle()
    }

    /**
     * Idles after get() so the task completes; result!! throws if it failed.
     */
    fun docs(query: Query): List<DocumentSnapshot> = query.get().also { TestSupport.idle() }.result!!.documents
    fun data(ref: DocumentReference) = ref.get().also { TestSupport.idle() }.result!!.data

    fun question(collection: String, id: String, vararg fields: Pair<String, Any>) {
        // Writes the document with the given keys and values. The returned task is not waited on.
        db.collection(collection).document(id).set(hashMapOf(*fields))
    }

    fun answer(collection: String, qid: String, aid: String, vararg fields: Pair<String, Any>) {
        db.collection(collection).document(qid).collection(Constants.communityAnswers).document(aid).set(hashMapOf(*fields))
    }

    /** Resets the community and feed singletons a test relies on. */
    fun resetShared() {
        TestSupport.reset()
        // Clears the cached questions, the paging cursor and every question and answer field on
        // SharedQuestions, so a screen cannot start from an earlier test's data.
        SharedQuestions.questions.clear()
        SharedQuestions.lastSnapshot = null
        SharedQuestions.newAskedQuestion = null
        SharedQuestions.replyQuestion = null
        SharedQuestions.detailAnswerQuestion = null
        SharedQuestions.editReplyAnswer = null
        SharedQuestions.editReplyAnswerToQuestion = null
    }
}

/** J23–J28: browse, ask, read answers, reply, edit a reply, report a question. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class CommunityJobsTest {
    private val general = Constants.communityQuestions

    @Before
    fun setUp() = Steps.resetShared()

    @After
    fun tearDown() = Steps.stopServers()

    @Test
    fun browseQuestionsByCategoryNewestActivityFirst() = with(Steps) {
        val main = home()
        // q1 has "n" 3.0 but only one answer document. The "View 3 answers" check below therefore
        // reads the stored count, not the number of answers.
        question(general, "q1", "q" to "Older activity?", "by" to "bina", "fn" to "Bina", "ts" to t0, "lt" to t0, "n" to 3.0, "aid" to "a1")
        answer(general, "q1", "a1", "r" to "Top answer", "by" to "bina", "a" to false, "ts" to t0 + 5)
        // Its latest-activity time is 60 s later than q1's, so it is listed first even though both
        // were asked at t0.
        question(general, "q2", "q" to "Newest activity?", "by" to "bina", "ts" to t0, "lt" to t0 + 60, "n" to 0.0)
        // Questions in other categories must not appear in the general list.
        question(Constants.communityConfessionQuestions, "c1", "q" to "A confession", "by" to "bina", "ts" to t0, "lt" to t0, "n" to 0.0)
        question(Constants.communityAdultQuestions, "x1", "q" to "An adult question", "by" to "bina", "ts" to t0, "lt" to t0, "n" to 0.0)

        val community = openCommunity(main)
        assertEquals("Community - General", community.supportActionBar!!.title)
        val shown = rows(community)
        assertEquals(listOf("Newest activity?", "Older activity?"), shown.map { it.text(R.id.question_textview) })
        assertEquals("Top answer", shown[1].text(R.id.answer_textview))
        assertTrue(shown[1].text(R.id.answer_author_textview).startsWith("Bina Test, Teacher\nAnswered: "))
        assertEquals("View 3 answers", shown[1].text(R.id.view_all_answer_textview))
        assertTrue(shown[1].text(R.id.postedby_textview).startsWith("Posted By: Bina, "))

        chooseCategory(community, 2)
        assertEquals("Community - Confession", community.supportActionBar!!.title)
        assertEquals(listOf("A confession"), rows(community).map { it.text(R.id.question_textview) })

        chooseCategory(community, 1)
        // Choosing adult first shows a warning dialog, and only its positive button switches the
        // category.
        assertTrue(dialogTexts().contains("Adult Content"))
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        settle()
        assertEquals("Community - Adult", community.supportActionBar!!.title)
        assertEquals(listOf("An adult question"), rows(community).map { it.text(R.id.question_textview) })

        // The choice is remembered on the next visit, and the warning is not asked again.
        val again = openCommunity(main)
        assertEquals("Community - Adult", again.supportActionBar!!.title)
        // Switching to confession and back to adult on the reopened screen reaches the adult list
        // with no confirm step.
        chooseCategory(again, 2)
        chooseCategory(again, 1)
        assertEquals("Community - Adult", again.supportActionBar!!.title)
        assertEquals(listOf("An adult question"), rows(again).map { it.text(R.id.question_textview) })
    }

    @Test
    fun askQuestionStoresItAndShowsItOnTop() = with(Steps) {
        val main = home()
        question(general, "q1", "q" to "Existing question?", "by" to "bina", "ts" to t0, "lt" to t0, "n" to 0.0)
        val community = openCommunity(main)
        val ask = tapToOpen(community, community.findViewById(R.id.add_question_button), NewQuestionActivity::class.java).get()

        // Submitting an empty question shows a dialog and stores nothing, so the collection still
        // holds one document.
        ask.findViewById<Button>(R.id.submit_button).performClick()
        assertTrue(dialogTexts().contains("Please write your question first!"))
        assertEquals(1, docs(db.collection(general)).size)

        // The leading and trailing spaces are trimmed before storing, as the check on the stored
        // text shows.
        ask.findViewById<EditText>(R.id.new_question_edittext).setText("  Where to hike near Pokhara?  ")
        ask.findViewById<Button>(R.id.submit_button).performClick()
        settle()
        // single() also proves that exactly one new document was written.
        val stored = docs(db.collection(general)).single { it.id != "q1" }
        val asked = AQuestion(stored.id, stored.data!!)
        assertEquals("Where to hike near Pokhara?", asked.question)
        assertEquals(me, asked.authorId)
        assertEquals("Asha", asked.posterName)
        assertEquals(0.0, asked.numberOfAnswers!!, 0.0)
        // A new question has an answer count of 0, and its latest-activity time equals its
        // creation time.
        assertEquals(asked.timeStamp!!, asked.latestTimeStamp!!, 0.0)
        assertEquals("Your question has been posted!", ShadowToast.getTextOfLatestToast())
        assertTrue(ask.isFinishing)

        // The community screen, still open beneath, now shows the new question as its first row.
        val top = rows(community)[0]
        assertEquals("Where to hike near Pokhara?", top.text(R.id.question_textview))
        assertTrue(top.text(R.id.postedby_textview).startsWith("Posted By: Asha, "))
    }

    @Test
    @Config(qualifiers = "w400dp-h500dp")   // a short screen, so the first page does not fit
    fun readAllAnswersPageByPageAndOpenAnAuthor() = with(Steps) {
        val main = home()
        question(general, "q1", "q" to "Tea or coffee?", "by" to "bina", "ts" to t0, "lt" to t0 + 12, "n" to 12.0, "aid" to "a12")
        // Answer times t0+1 to t0+12 list Answer 12 first, and the first page holds 10 of the 12.
        for (i in 1..12) answer(general, "q1", "a$i", "r" to "Answer $i", "by" to "bina", "a" to false, "ts" to t0 + i)
        val community = openCommunity(main)
        val answers = tapToOpen(community, rows(community)[0], DetailAnswerActivity::class.java).get()

        var shown = rows(answers, R.id.answersListView, 600)
        val list = answers.findViewById<ListView>(R.id.answersListView)
        assertEquals(10, list.count)
        assertEquals("Answer 12", shown[0].text(R.id.answer_textview))
        assertTrue(shown[0].text(R.id.answer_author_textview).startsWith("Bina Test, Teacher\nAnswered: "))

        // Selecting row 9 brings the end of the loaded list into view. After two more layout
        // passes, the remaining 2 answers have loaded: 10 + 2 = 12.
        list.setSelection(9)
        rows(answers, R.id.answersListView, 600)
        rows(answers, R.id.answersListView, 600)
        assertEquals(12, list.count)

        list.setSelection(0)
        shown = rows(answers, R.id.answersListView, 600)
        // Tapping the author line opens that user's profile, tagged with the community answer
        // context, and sets the displayed user to the answer's author.
        val profile = tapToStart(answers, shown[0].findViewById(R.id.answer_author_textview), MatchProfileActivity::class.java)
        assertEquals("CommunityDisplayAnswer", profile.getStringExtra("activityContext"))
        assertEquals("bina", Shared.currentUser.displayUser?.id)
    }

    @Test
    fun replyIsStoredCountedNotifiedAndShown() = with(Steps) {
        val main = home()
        question(general, "q1", "q" to "Best momo in town?", "by" to "bina", "fn" to "Bina", "ts" to t0, "lt" to t0, "n" to 1.0, "aid" to "a1")
        answer(general, "q1", "a1", "r" to "Ask around", "by" to "bina", "a" to false, "ts" to t0)
        // The subscription list for q1 starts with only the asker's id.
        db.collection(Constants.subscriptionLists).document("q1").set(hashMapOf("s" to listOf("bina")))
        val community = openCommunity(main)
        val answers = tapToOpen(community, rows(community)[0], DetailAnswerActivity::class.java).get()
        val reply = tapToOpen(answers, answers.findViewById(R.id.new_answer_textview), ReplyActivity::class.java).get()
        assertEquals("Best momo in town?", reply.findViewById<TextView>(R.id.reply_question_textview).text.toString())

        // An empty reply shows a dialog and leaves q1 with its single answer.
        reply.findViewById<Button>(R.id.submit_button).performClick()
        assertTrue(dialogTexts().contains("Please write your reply first!"))
        val answersRef = db.collection(general).document("q1").collection(Constants.communityAnswers)
        assertEquals(1, docs(answersRef).size)

        reply.findViewById<EditText>(R.id.reply_edittext).setText("Try the stall by the lake")
        reply.findViewById<Button>(R.id.submit_button).performClick()
        settle()
        val stored = docs(answersRef).single { it.id != "a1" }
        val mine = AnAnswer(stored.id, stored.data!!)
        assertEquals("Try the stall by the lake", mine.answerText)
        assertEquals(me, mine.authorId)
        assertFalse(mine.anonymous)
        val q = AQuestion("q1", data(db.collection(general).document("q1"))!!)
        // Replying raises the count from 1 to 2, makes the new reply the shown answer and moves
        // the latest-activity time to the reply's time.
        assertEquals(2.0, q.numberOfAnswers!!, 0.0)
        assertEquals(stored.id, q.displayAnswerId)
        assertEquals(mine.timeStamp!!, q.latestTimeStamp!!, 0.0)

        // Bina, who asked, gets the reply notification as Notifs reads it; I am subscribed now.
        val notif = docs(db.collection("notifs").document("bina").collection("notifs")).single().let { Notifs(it.id, it.data!!) }
        assertEquals(NotifType.reply, notif.notifsType)
        assertEquals("q1", notif.questionId)
        assertEquals(CategoryType.general, notif.category)
        assertEquals("Asha Rai", notif.name)
        assertEquals(me, notif.byMsUserId)
        assertEquals("Best momo in town?", notif.info)
        // The replier's id is appended after the ids already subscribed.
        assertEquals(listOf("bina", me), data(db.collection(Constants.subscriptionLists).document("q1"))!!["s"])
        assertEquals("Your reply has been posted!", ShadowToast.getTextOfLatestToast())
        assertTrue(reply.isFinishing)

        // The new reply shows first on the answers screen and, on the community row, with the
        // raised count.
        assertEquals("Try the stall by the lake", rows(answers, R.id.answersListView)[0].text(R.id.answer_textview))
        val row = rows(community)[0]
        assertEquals("Try the stall by the lake", row.text(R.id.answer_textview))
        assertEquals("View 2 answers", row.text(R.id.view_all_answer_textview))
    }

    @Test
    fun editMyReplyMarksItEdited() = with(Steps) {
        val main = home()
        question(general, "q1", "q" to "Favourite trek?", "by" to "bina", "ts" to t0, "lt" to t0, "n" to 1.0, "aid" to "a1")
        // The answer's author is the signed-in account, which is what makes the edit button
        // visible on its row.
        answer(general, "q1", "a1", "r" to "Old text", "by" to me, "a" to false, "ts" to t0)
        val community = openCommunity(main)
        val editButton = rows(community)[0].findViewById<View>(R.id.floating_edit_button)
        assertEquals(View.VISIBLE, editButton.visibility)
        val edit = tapToOpen(community, editButton, EditReplyActivity::class.java).get()
        val field = edit.findViewById<EditText>(R.id.edit_reply_edittext)
        assertEquals("Old text", field.text.toString())

        field.setText("New text")
        edit.findViewById<Button>(R.id.submit_button).performClick()
        settle()
        val stored = data(db.collection(general).document("q1").collection(Constants.communityAnswers).document("a1"))!!
        // The edit is stored with the "(HSCOMIMAGE:Edited)" marker appended on a new line, and the
        // list shows it as "(Edited)".
        assertEquals("New text\n(HSCOMIMAGE:Edited)", stored["r"])
        assertTrue(edit.isFinishing)
        assertEquals("New text\n(Edited)", rows(community)[0].text(R.id.answer_textview))
    }

    @Test
    fun reportSomeoneElsesQuestionOnce() = with(Steps) {
        val main = home()
        // Its later time puts the user's own question in row 0, where the report button is hidden.
        question(general, "mine", "q" to "My question", "by" to me, "ts" to t0, "lt" to t0 + 1, "n" to 0.0)
        question(general, "theirs", "q" to "Their question", "by" to "bina", "ts" to t0, "lt" to t0, "n" to 0.0)
        val community = openCommunity(main)
        val shown = rows(community)
        assertEquals(View.INVISIBLE, shown[0].findViewById<View>(R.id.report_button).visibility)

        report(shown[1])
        assertTrue(dialogTexts().contains("Reason Question"))
        // Index 1 in the reason list is Spam. The report is stored as one field on a document
        // named after the question id, whose value holds the reporter's first name, the reporter's
        // id and the reason.
        pick(1)
        val reports = data(db.collection("reportQuestion").document("theirs"))!!
        assertEquals(listOf("Asha($me) reported: Spam"), reports.values.toList())
        assertTrue(dialogTexts().contains("Reported successfully!"))

        // A second report of the same question only shows a notice, and the document keeps its
        // single field.
        report(rows(community)[1])
        assertTrue(dialogTexts().contains("You already reported this post!"))
        assertEquals(1, data(db.collection("reportQuestion").document("theirs"))!!.size)
    }

    @Test
    fun reopenedCommunityPagesOnFromTheCachedQuestionsAndTheClosedOneLetsGo() = with(Steps) {
        val main = home()
        for (i in 1..25) question(general, "q$i", "q" to "Question $i", "by" to "bina", "ts" to t0, "lt" to t0 + i, "n" to 0.0)
        // Keeps the controller so the test can take this screen through pause, stop and destroy.
        val first = tapToOpen(main, main.findViewById(R.id.community_button), CommunityActivity::class.java)
        val receiver = first.get().questionsUpdateReceiver
        assertTrue(registered(receiver))
        first.pause().stop().destroy()
        // Destroying the screen must unregister its receiver, which shows the closed screen is let
        // go.
        assertFalse(registered(receiver))

        val again = openCommunity(main)
        val list = again.findViewById<ListView>(R.id.questionsListView)
        // The reopened screen starts from the 20 cached questions and the kept paging cursor.
        // Fetching more then adds the last 5 for a total of 25.
        assertEquals(20, list.count)
        again.fetchMoreQuestions()
        settle()
        assertEquals(25, list.count)
    }

    /**
     * Reads the private receiver map of LocalBroadcastManager by reflection to see whether the
     * receiver is still registered.
     */
    private fun registered(receiver: BroadcastReceiver) = ReflectionHelpers.getField<Map<*, *>>(
        LocalBroadcastManager.getInstance(ApplicationProvider.getApplicationContext()), "mReceivers").containsKey(receiver)

    /**
     * Opens the report sheet from the row's button, then taps the sheet's report button, which
     * brings up the reason list.
     */
    private fun report(row: View) {
        row.findViewById<View>(R.id.report_button).performClick()
        Steps.settle()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.sheet_report_button).performClick()
        Steps.settle()
    }

    /**
     * Opens the category menu and picks the entry at index, in the order CategoryType declares.
     */
    private fun chooseCategory(community: CommunityActivity, index: Int) {
        shadowOf(community).clickMenuItem(R.id.choose_categories)
        Steps.settle()
        Steps.pick(index)
    }
}
