package com.alvomex.merosathi.ui.community.detailAnswers

import android.view.LayoutInflater

import androidx.lifecycle.ViewModel

import com.alvomex.merosathi.ui.community.AQuestion

class DetailAnswerViewModel(layoutInflater: LayoutInflater,
                            activity : DetailAnswerActivity,
                            question : AQuestion
) : ViewModel()  {
    var detailAnswerAdapter = DetailAnswerAdapter(layoutInflater, activity, question)
    private var question : AQuestion = question
    /**
     * Set when a load starts and cleared when its callback reports, success or not. While it is
     * set, both collect calls return at once.
     */
    private var isLoading : Boolean = false

    fun collectAnswers(){
        // Prevent overlapping loads
        if (isLoading)
            return
        isLoading = true

        question.loadAnswer {loaded ->
            if (loaded) {
                // The adapter gets the question's whole allAnswers list each time, not only the
                // newest page.
                detailAnswerAdapter.setAnswerList(question.allAnswers)
                detailAnswerAdapter.notifyDataSetChanged()
            }
            isLoading = false
        }
    }

    fun collectMoreAnswers(){
        if (isLoading)
            return
        isLoading = true

        question.loadMoreAnswers {loaded ->
            if (loaded) {
                detailAnswerAdapter.setAnswerList(question.allAnswers)
                detailAnswerAdapter.notifyDataSetChanged()
            }
            isLoading = false
        }
    }
}
