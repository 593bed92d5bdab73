/*
 * Checks the rules the community and feed screens rest on, under Robolectric on a tall 400x1600 dp
 * screen. Most tests write Firestore documents with short field keys through Steps and FeedSteps,
 * sign in at Home, tap through to a screen and read back the rows it lays out. A few tests skip
 * the screens and call the SharedQuestions, SharedFeed, Feed and AnAnswer objects directly,
 * setting callbacks before the call that fires them. Each test starts after FeedSteps.resetFeed
 * and ends with Steps.stopServers, which closes opened screens and the horoscope server.
 */
package com.alvomex.merosathi

import android.Manifest
import android.app.Application
import android.view.View
import android.widget.ListView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.alvomex.merosathi.ui.community.AnAnswer
import com.alvomex.merosathi.ui.community.CategoryType
import com.alvomex.merosathi.ui.community.CategoryTypeHelper
import com.alvomex.merosathi.ui.community.SharedQuestions
import com.alvomex.merosathi.ui.community.detailAnswers.DetailAnswerActivity
import com.alvomex.merosathi.ui.feed.Feed
import com.alvomex.merosathi.ui.feed.NewFeedActivity
import com.alvomex.merosathi.ui.feed.RoseFireSenders
import com.alvomex.merosathi.ui.feed.SharedFeed
import com.alvomex.merosathi.ui.notifs.Notifs
import com.yanzhenjie.album.AlbumPickerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import unnamed.Constants

/** The rules the community and feed jobs rest on: categories, answer text, posted-by, paging, kept feed types, counts. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1600dp")
class CommunityFeedRulesTest {
    /**
     * Collection name of the general category, the one the community screen shows by default.
     */
    private val general = Constants.communityQuestions

    @Before
    fun setUp() = FeedSteps.resetFeed()

    /**
     * Closes every screen the test opened and stops the horoscope server, so the next test's
     * home() starts a fresh one.
     */
    @After
    fun tearDown() = Steps.stopServers()

    @Test
    fun eachCategoryHasItsOwnCollectionAndAKeyNotifsReadsBack() {
        // Maps categories in enum declaration order, so the next line also fixes that order:
        // general, adult, confession, AMA. Other tests rely on it when they pick dialog index 1
        // for adult and 2 for confession.
        val collections = CategoryType.values().map { CategoryTypeHelper.getCollectionNameFor(it) }
        assertEquals(listOf(general, Constants.communityAdultQuestions, Constants.communityConfessionQuestions, Constants.communityAMAQuestions), collections)
        CategoryType.values().forEach {
            assertEquals(CategoryTypeHelper.getCollectionNameFor(it), SharedQuestions.getCollectionNameFor(it))
            // The key stored for a category must decode back to the same category when Notifs
            // reads it.
            assertEquals(it, Notifs.getCategoryType(CategoryTypeHelper.getCategoryKey(it)))
        }
    }

    @Test
    fun answerTextDropsTheImageTagShowsEditedAndPostersAreNamed() = with(Steps) {
        val main = home()
        // A local address: the tag matches, and the image load fails at once without leaving the machine.
        val text = "Look at this [HSCOMIMAGE: https://firebasestorage@127.0.0.1:1/a.jpg]\n(HSCOMIMAGE:Edited)"
        // The latest-activity times t0+3, t0+2 and t0+1 put q1, q2 and q3 in rows 0, 1 and 2. Only
        // q1 has "fn", only q2 has "nn" and q3 has neither, so the three rows cover the
        // first-name, nickname and anonymous labels.
        question(general, "q1", "q" to "Named?", "by" to "bina", "fn" to "Bina", "ts" to t0, "lt" to t0 + 3, "n" to 1.0, "aid" to "a1")
        answer(general, "q1", "a1", "r" to text, "by" to "bina", "a" to false, "ts" to t0)
        question(general, "q2", "q" to "Nicknamed?", "by" to "bina", "nn" to "Moonlight", "ts" to t0, "lt" to t0 + 2, "n" to 0.0)
        question(general, "q3", "q" to "Anonymous?", "by" to "bina", "ts" to t0, "lt" to t0 + 1, "n" to 0.0)
        val community = openCommunity(main)

        val shown = rows(community)
        // Cuts each label at its first ", " and adds ", " back, so only the prefix is compared.
        // The anonymous label "Posted Anonymously: , ..." keeps "Posted Anonymously: " and its
        // empty name.
        assertEquals(listOf("Posted By: Bina, ", "Posted By: Moonlight, ", "Posted Anonymously: , "), shown.map { it.text(R.id.postedby_textview).substringBefore(", ") + ", " })
        // The whole bracketed image tag is removed, leaving the space before it, and
        // "(HSCOMIMAGE:Edited)" is shown as "(Edited)". Because the tag was present, the image
        // view is visible even though the load fails.
        assertEquals("Look at this \n(Edited)", shown[0].text(R.id.answer_textview))
        assertEquals(View.VISIBLE, shown[0].findViewById<View>(R.id.answer_imageview).visibility)
        // q2 has no "aid" field, so its row shows the placeholder instead of an answer.
        assertEquals("Not Answer Yet", shown[1].text(R.id.answer_textview))

        val answers = tapToOpen(community, shown[0], DetailAnswerActivity::class.java).get()
        val row = rows(answers, R.id.answersListView)[0]
        assertEquals("Look at this \n(Edited)", row.text(R.id.answer_textview))
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.answer_imageview).visibility)
    }

    @Test
    fun answersScreenWithoutAQuestionStaysEmpty() {
        // With no question handed over, the answers screen must open without failing and list
        // nothing.
        SharedQuestions.detailAnswerQuestion = null
        val answers = Robolectric.buildActivity(DetailAnswerActivity::class.java).setup().get()
        Steps.settle()
        assertEquals(0, answers.findViewById<ListView>(R.id.answersListView).count)
    }

    @Test
    fun questionsComeTwentyAtATimeAndSharedItemsAreLeftOut() = with(Steps) {
        val main = home()
        // Questions 1 to 25 get latest-activity times t0+1 to t0+25. The shared item below has
        // t0+99, which makes it the newest document and puts it in the first page.
        for (i in 1..25) question(general, "q$i", "q" to "Question $i", "by" to "bina", "ts" to t0, "lt" to t0 + i, "n" to 0.0)
        question(general, "s1", "q" to "Shared link", "t" to "s", "by" to "bina", "ts" to t0, "lt" to t0 + 99, "l" to "https://example.org")
        val community = openCommunity(main)
        val list = community.findViewById<ListView>(R.id.questionsListView)
        settle()
        // The first page holds the 20 latest documents, the shared item among them is not shown.
        val questions = (0 until list.count).map { list.adapter.getView(it, null, list).text(R.id.question_textview) }
        // The first page is s1 plus Question 25 down to Question 7, 20 documents in all. Once s1
        // is dropped, 19 questions remain.
        assertEquals((25 downTo 7).map { "Question $it" }, questions)
    }

    @Test
    fun loadingMoreAtTheEndStillLetsAnotherCategoryLoad() = with(Steps) {
        val main = home()
        question(general, "q1", "q" to "Only question", "by" to "bina", "ts" to t0, "lt" to t0, "n" to 0.0)
        question(Constants.communityConfessionQuestions, "c1", "q" to "A confession", "by" to "bina", "ts" to t0, "lt" to t0, "n" to 0.0)
        val community = openCommunity(main)
        assertEquals(listOf("Only question"), rows(community).map { it.text(R.id.question_textview) })
        // What scrolling to the last row calls; the first page was short, so there is no next page.
        community.fetchMoreQuestions()
        settle()
        // Opens the category menu and picks index 2, confession. The list must reload even though
        // the previous fetch found no next page.
        shadowOf(community).clickMenuItem(R.id.choose_categories)
        settle()
        pick(2)
        assertEquals(listOf("A confession"), rows(community).map { it.text(R.id.question_textview) })
    }

    @Test
    fun feedKeepsImagePostsOnlyPagesOnScrollAndCountsEveryRoseColour() = with(Steps) {
        val main = home()
        FeedSteps.post("many", "bina", t0 + 100, "images", "info" to "Several pictures")
        FeedSteps.post("yt", "bina", t0 + 99, "youtube")
        FeedSteps.post("vid", "bina", t0 + 98, "video")
        // 24 posts in all. With a first page of 20 documents (many, yt, vid and p21 down to p5),
        // dropping the youtube and video posts leaves the 18 items checked below.
        for (i in 1..21) FeedSteps.post("p$i", "bina", t0 + i)
        // Four rose keys with one sender each give a rose count of 4, and two fire senders give a
        // fire count of 2. The signed-in user is among the "w" senders, so the rose count is drawn
        // in the highlight colour.
        FeedSteps.reactions("many", "r" to listOf("a"), "p" to listOf("b"), "y" to listOf("c"), "w" to listOf(me), "f" to listOf("d", "e"))
        val feed = FeedSteps.openFeed(main).get()
        val list = feed.findViewById<RecyclerView>(R.id.feed_recyler_view)

        val first = FeedSteps.cells(feed, 1600)[0]
        assertEquals(18, list.adapter!!.itemCount)
        assertEquals("Several pictures", first.text(R.id.feed_caption))
        assertEquals("4", first.text(R.id.rose_count))
        assertEquals(FeedSteps.highlight, first.findViewById<android.widget.TextView>(R.id.rose_count).currentTextColor)
        assertEquals("2", first.text(R.id.fire_count))

        list.scrollBy(0, 100_000)
        settle()
        // Scrolling to the end loads the remaining p4 to p1, so 18 + 4 = 22.
        assertEquals(22, list.adapter!!.itemCount)
        // A fetch after loading more starts from the newest again.
        var newest: String? = null
        // The callback receives the fetched page, and its first item's id shows where the fetch
        // started.
        SharedFeed.fetchFeeds { _, page -> newest = page.firstOrNull()?.feedId }
        settle()
        assertEquals("many", newest)
    }

    @Test
    fun cachedRoseDataAndANicknamedAuthorReachCallbacksSetBeforehand() {
        // Caches p1 together with its sender lists. The new Feed object below has the same id but
        // no senders yet.
        SharedFeed.feeds.add(Feed("p1", mapOf("type" to "image")).apply { feedRoseFireSenders = RoseFireSenders("p1", mapOf("r" to listOf("bina"))) })
        val again = Feed("p1", mapOf("type" to "image"))
        var roses = -1
        // The callback is set before getRoseFireData runs. roses starts at -1, so if the callback
        // never runs, the assertion fails.
        again.roseFireDataCompletion = { roses = again.feedRoseFireSenders!!.roseCount }
        again.getRoseFireData()
        assertEquals(1, roses)

        val answer = AnAnswer("a1", mapOf("r" to "Hello", "by" to "bina", "nn" to "Moonlight", "a" to false))
        var nickName: String? = null
        // As with the feed above, the callback is attached before getAuthorData and must still
        // receive the "nn" value from the answer's data.
        answer.authorCompletion = { nickName = answer.author?.nn }
        answer.getAuthorData()
        assertEquals("Moonlight", nickName)
    }

    @Test
    fun cancellingThePickerSaysNoPhotoWasSelected() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Granting storage read lets the new-feed screen start the album picker straight away.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val newFeed = Robolectric.buildActivity(NewFeedActivity::class.java).setup().get()
        // Builds the picker from the intent the new-feed screen started, so its result goes back
        // to that screen.
        val picker = Robolectric.buildActivity(AlbumPickerActivity::class.java, shadowOf(newFeed).nextStartedActivity).setup().get()
        // Backing out of the picker cancels it without a selection.
        picker.onBackPressed()
        Steps.settle()
        assertTrue(Steps.dialogTexts().containsAll(listOf("No photo were selected", "Skipping photo upload!!")))
        // Waits up to 100 rounds of 50 ms, about five seconds of wall time, idling between checks,
        // until the new-feed screen is finishing.
        for (i in 0 until 100) {
            if (newFeed.isFinishing) break
            Thread.sleep(50)
            TestSupport.idle()
        }
        assertTrue(newFeed.isFinishing)
    }
}
