// Stand-in for ChatKit's MessageInput (com.stfalcon.chatkit), written from the app's call sites.
package com.stfalcon.chatkit.messages;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

/**
 * The input bar: an attachment button, a text field and a send button. Send hands the text to the
 * InputListener and clears the field when it returns true; empty text is not sent.
 */
public class MessageInput extends LinearLayout {

    public interface InputListener {
        boolean onSubmit(CharSequence input);
    }

    public interface AttachmentsListener {
        void onAddAttachments();
    }

    private final EditText inputEditText;
    private final ImageButton attachmentButton;
    private final ImageButton sendButton;
    private InputListener inputListener;
    private AttachmentsListener attachmentsListener;

    public MessageInput(Context context) {
        this(context, null);
    }

    public MessageInput(Context context, AttributeSet attrs) {
        // The attributes go only to LinearLayout, so ChatKit's own MessageInput attributes, such
        // as inputHint or showAttachmentButton, are not read in this stub, and the hint and
        // buttons stay fixed.
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        // The attachment button is always shown in this stub, while ChatKit's MessageInput hides
        // it unless showAttachmentButton is set.
        attachmentButton = new ImageButton(context);
        attachmentButton.setImageResource(android.R.drawable.ic_menu_gallery);
        attachmentButton.setContentDescription("Add attachment");
        attachmentButton.setOnClickListener(v -> {
            if (attachmentsListener != null) attachmentsListener.onAddAttachments();
        });
        addView(attachmentButton, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        inputEditText = new EditText(context);
        inputEditText.setHint("Enter a message");
        inputEditText.setMaxLines(4);
        addView(inputEditText, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        sendButton = new ImageButton(context);
        sendButton.setImageResource(android.R.drawable.ic_menu_send);
        sendButton.setContentDescription("Send");
        sendButton.setOnClickListener(v -> {
            String text = inputEditText.getText().toString();
            if (text.trim().isEmpty()) return;
            if (inputListener != null && inputListener.onSubmit(text)) inputEditText.setText("");
        });
        addView(sendButton, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public EditText getInputEditText() {
        return inputEditText;
    }

    public void setInputListener(InputListener inputListener) {
        this.inputListener = inputListener;
    }

    public void setAttachmentsListener(AttachmentsListener attachmentsListener) {
        this.attachmentsListener = attachmentsListener;
    }

    /** Disabling the bar disables its field and both buttons. */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (inputEditText == null) return;
        inputEditText.setEnabled(enabled);
        attachmentButton.setEnabled(enabled);
        sendButton.setEnabled(enabled);
    }
}
