/*
 * Keeps the question list for one category and feeds it to a CommunityAdapter built at
 * construction. startCollectingData switches category and fills the list from the SharedQuestions
 * cache or by a first fetch. startCollectingMoreData then pages on from
 * SharedQuestions.lastSnapshot and skips ids already shown. isLoading blocks overlapping loads,
 * and each adapter refresh from a fetch callback is posted with runOnUiThread. resetData empties
 * both the cache and the lists.
 */
package com.alvomex.merosathi.ui.community

import android.view.LayoutInflater
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModel

class CommunityViewModel(layoutInflater: LayoutInflater, activity: AppCompatActivity) : ViewModel() {

    var currentCategoryType: CategoryType? = null
    var isLoading = false
    private var questionList: MutableList<AQuestion> = mutableListOf()
    var inflater: LayoutInflater = layoutInflater
    var communityAdapter: CommunityAdapter? = CommunityAdapter(inflater, activity)
    private var activity: AppCompatActivity = activity

    fun startCollectingData(category: CategoryType) {
        // Asking again for the current category does nothing; canFetchNewData makes the same test.
        if (category == currentCategoryType) return
        currentCategoryType = category
        communityAdapter?.updateCategory(category)

        // While a load is in flight, the new category is recorded and passed to the adapter, but
        // no fetch starts.
        if (isLoading) return

        // A non-empty SharedQuestions cache is shown directly, and no fetch starts; paging goes on
        // from it.
        if (SharedQuestions.questions.size > 0) {
            questionList.addAll(SharedQuestions.questions)
            communityAdapter?.questionList = questionList
            communityAdapter?.notifyDataSetChanged()
            return
        }

        isLoading = true
        // Items in qList are appended in the order they arrive. isLoading is cleared on the
        // callback's thread, not inside the posted UI block.
        SharedQuestions.fetchQuestions(category) { success, qList ->
            for (question in qList) {
                questionList.add(question)
            }
            activity.runOnUiThread {
                communityAdapter?.questionList = questionList
                communityAdapter?.notifyDataSetChanged()
            }
            isLoading = false
        }
    }

    fun startCollectingMoreData() {
        // Paging starts only after a first load has filled the list.
        if (questionList.size == 0) return

        if (isLoading) return
        // Without a cursor nothing is left to load, and the list is not refreshed from inside the
        // scroll callback that asked.
        if (SharedQuestions.lastSnapshot == null) return

        isLoading = true

        SharedQuestions.loadMoreQuestions { success, qList ->
            for (question in qList) {
                // Duplicates are found by id with a linear scan; a page of 10 against 50 shown
                // questions needs up to 500 comparisons.
                val isQuestionAlreadyAdded = questionList.find { it.id == question.id }
                if (isQuestionAlreadyAdded == null) {
                    // question does not exist in list
                    questionList.add(question)
                }
            }
            activity.runOnUiThread {
                communityAdapter?.questionList = questionList
                communityAdapter?.notifyDataSetChanged()
            }
            isLoading = false
        }
    }

    fun updateWithNewQuestion() {
        SharedQuestions.newAskedQuestion?.let {
            activity.runOnUiThread {
                // The new question goes to index 0, so it shows at the top; nothing happens when
                // newAskedQuestion is null.
                communityAdapter?.questionList?.add(0, it)
                communityAdapter?.notifyDataSetChanged()
            }
        }
    }

    fun resetData() {
        // Clearing the shared cache makes the next startCollectingData call fetchQuestions again,
        // but only if the category differs from currentCategoryType.
        SharedQuestions.questions.clear()
        questionList.clear()
        communityAdapter?.questionList?.clear()
        communityAdapter?.notifyDataSetChanged()
    }

    fun canFetchNewData(category: CategoryType): Boolean {
        return category != currentCategoryType
    }
}
