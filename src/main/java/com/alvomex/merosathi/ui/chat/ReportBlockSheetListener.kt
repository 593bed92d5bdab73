/*
 * Shows a bottom sheet for the chat partner with report, block or unblock, and close actions. The
 * block state is read once, when the sheet opens. That one value sets the block label and tells
 * the block dialog whether to block or unblock. The block dialog's callback then updates the input
 * bar, the partner's wasBlocked flag and the block button together on the UI thread.
 */
package com.alvomex.merosathi.ui.chat

import android.view.View
import android.widget.FrameLayout
import com.alvomex.merosathi.R
import com.alvomex.merosathi.model.Helper
import com.alvomex.merosathi.model.Shared
import com.google.android.material.bottomsheet.BottomSheetDialog

// basic report or block button func
class ReportBlockSheetListener(private val activity: ChatActivity) :
    View.OnClickListener {

    /**
     * Each click inflates a fresh sheet and overwrites the activity's view fields.
     * activity.partnerUser must be set, or reading it below throws.
     */
    override fun onClick(view: View) {
        // Inflated with a null parent; the sheet gets attached only through setContentView on the
        // dialog below.
        val sheetView: View =
            activity.getLayoutInflater().inflate(
                R.layout.block_report_bottom_sheet,
                null
            )
        val mBottomSheetDialog =
            BottomSheetDialog(activity)
        activity.reportView = sheetView
            .findViewById(R.id.sheet_report_button)
        activity.blockView = sheetView
            .findViewById(R.id.sheet_block_button)
        activity.reportTextView =
            sheetView.findViewById(R.id.sheet_report_textview)
        activity.blockTextView =
            sheetView.findViewById(R.id.sheet_block_textview)
        // Labels are set in code, replacing any text the layout gives these views.
        val reportWhat = "Report User"
        activity.reportTextView?.setText(reportWhat)
        val blockWhat = "Block User"
        activity.blockTextView?.setText(blockWhat)

        // so that we can use it at thread access
        val alreadyBlocked: Boolean = Shared.currentUser
            .wasUserBlockedWith(activity.partnerUser.id)
        // The label changes only when already blocked; otherwise "Block User" set above stays.
        if (alreadyBlocked) {
            activity.blockTextView?.setText("Un-Block User")
        }

        // close view
        activity.closeView =
            sheetView.findViewById(R.id.sheet_close_button)
        activity.reportView?.setOnClickListener(View.OnClickListener {
            activity.runOnUiThread(Runnable {
                // Dismissed before the reported check, so the sheet closes even when no report
                // dialog follows.
                mBottomSheetDialog.dismiss()
                val wasAlreadyReported: Boolean = Helper
                    .isUserAlreadyReported(
                        activity.partnerUser,
                        activity
                    )
                // An earlier report of this partner, as Helper finds it, ends the action here
                // without any dialog.
                if (wasAlreadyReported) {
                    return@Runnable
                }
                Helper.showReportDialogForUser(
                    activity.partnerUser,
                    activity
                )
            })
        })
        activity.blockView?.setOnClickListener(View.OnClickListener {
            mBottomSheetDialog.dismiss()
            // !alreadyBlocked asks for a block when the partner was unblocked at sheet-open time
            // and for an unblock otherwise; the captured value is not read again.
            Helper.showBlockDialogForUser(
                activity.partnerUser,
                activity,
                !alreadyBlocked,
                { blocked: Boolean ->
                    activity.runOnUiThread(Runnable {
                        // disable editing
                        activity.inputBar.getInputEditText().setClickable(!blocked)
                        // Both clickable and enabled follow the callback's result, so typing is
                        // turned off when blocked and back on when unblocked.
                        activity.inputBar.getInputEditText().setEnabled(!blocked)
                        activity.partnerUser.wasBlocked = blocked
                        if (blocked) {
                            // VISIBLE when blocked; INVISIBLE otherwise, which hides the button
                            // but keeps its layout space.
                            activity.blockButton.setVisibility(
                                View.VISIBLE
                            )
                        } else {
                            activity.blockButton.setVisibility(
                                View.INVISIBLE
                            )
                        }
                    })
                })
        })
        activity.closeView?.setOnClickListener(View.OnClickListener {
            activity.runOnUiThread(Runnable { mBottomSheetDialog.dismiss() })
        })
        // Content must be set before show() so the dialog opens with the inflated sheet.
        mBottomSheetDialog.setContentView(sheetView)
        mBottomSheetDialog.show()
        // clear the sheet container's background
        (mBottomSheetDialog.findViewById<View>(R.id.design_bottom_sheet) as? FrameLayout)?.background = null
    }
}
