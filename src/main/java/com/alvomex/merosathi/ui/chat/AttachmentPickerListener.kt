package com.alvomex.merosathi.ui.chat

import android.graphics.Bitmap
import android.graphics.Color
import com.alvomex.merosathi.ui.messages.Message
import com.google.firebase.storage.FirebaseStorage
import com.iceteck.silicompressorr.SiliCompressor
import com.stfalcon.chatkit.messages.MessageInput
import com.yanzhenjie.album.Action
import com.yanzhenjie.album.Album
import com.yanzhenjie.album.AlbumFile
import com.yanzhenjie.album.api.widget.Widget
import java.io.ByteArrayOutputStream
import java.util.Date
import java.util.UUID

// attachments picker, images are chosen on the album screen
class AttachmentPickerListener(private val activity: ChatActivity) :
    MessageInput.AttachmentsListener {

    /**
     * multipleChoice with selectCount(1) allows at most one image, and only result[0] is used.
     */
    override fun onAddAttachments() {
        // use the external album library
        Album.image(activity) // Image selection.
            .multipleChoice()
            .camera(true)
            .columnCount(3)
            .selectCount(1)
            .widget(
                Widget.newDarkBuilder(activity).navigationBarColor(Color.BLACK)
                    .toolBarColor(Color.BLACK).mediaItemCheckSelector(Color.BLACK, Color.GREEN) // Checkbox color.
                    .title("Photos").build()
            )
            .onResult(object : Action<ArrayList<AlbumFile>> {
                override fun onAction(result: ArrayList<AlbumFile>) {
                    // compress and upload the picked image, then send its url as a message
                    if (result.size == 0) {
                        // no file, cancel

                        return
                    }
                    // get the image file path
                    val imagePath = result[0].path
                    // Compression runs synchronously on the thread delivering the picker result.
                    val compressedImgBitmap = SiliCompressor(activity).getCompressBitmap(imagePath)
                    val baos = ByteArrayOutputStream()
                    baos.reset()
                    // Quality 100 re-encodes at maximum quality, so the size reduction comes from
                    // the compressor step.
                    compressedImgBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos)
                    val storage = FirebaseStorage.getInstance()

                    // Create a storage reference from our app
                    val storageRef = storage.reference

                    // generate random name
                    val randomName = UUID.randomUUID().toString()
                    // The random UUID name keeps uploads from overwriting each other in storage.
                    val imageRef = storageRef.child("messageImages/$randomName.jpg")
                    val uploadTask = imageRef.putBytes(baos.toByteArray())
                    // The message is sent only after both the upload and the download-url fetch
                    // succeed; a failure of either is shown to the user.
                    uploadTask.addOnSuccessListener {
                        // fetch the download url
                        imageRef.downloadUrl.addOnSuccessListener { downloadUrl ->
                            val imageUrl = downloadUrl.toString()
                            // Seconds, not milliseconds: 1,234,567 ms becomes 1,234 by integer
                            // division.
                            val ts = Date().time / 1000
                            // Argument order is text, receiver, sender, so the partner is the
                            // receiver. The id stays empty here.
                            val m = Message(
                                "Attachment: 1 image", activity.partnerUser.id, activity.currentUser.id,
                                ts.toDouble(), "", imageUrl
                            )

                            val messageDetails = MessageDetails(
                                m, activity.getSenderName(m),
                                activity.getReceiverName(m), activity.getUrlName(m)
                            )
                            activity.sendMessageWith(messageDetails)
                        }.addOnFailureListener(UploadFailureListener(activity))
                    }.addOnFailureListener(UploadFailureListener(activity))
                }
            })
            .onCancel(AlbumCancelAction)
            .start()
    }

}
