package com.alvomex.merosathi.ui.settings

/**
 * Entry i pairs with entry i of librariesUrlList, so both arrays must keep the same order and
 * length.
 */
val librariesList: Array<String> = arrayOf("Firebase/Auth","Firebase/Storage", "Firebase/Firestore", "Firebase/Messaging", "Google-Mobile-Ads-SDK",  "Glide", "Yesterselga - Country Picker", "Yanzhenjie Album", "Ybq - SpinKit", "Afollestad - material-dialogs", "pexels.com", "icons8.com", "silicompressorr", "stfalcon-imageviewer", "jetradarmobile", "paperonboarding","stfalcon-chatkit")

/**
 * Opened when the name at the same index in librariesList is tapped.
 */
val librariesUrlList: Array<String> = arrayOf("https://firebase.google.com/docs/auth","https://firebase.google.com/docs/storage", "https://firebase.google.com/docs/firestore", "https://firebase.google.com/docs/cloud-messaging", "https://developers.google.com/admob/android/sdk",  "https://github.com/bumptech/glide/blob/master/LICENSE", "https://github.com/yesterselga/country-picker-android", "https://github.com/yanzhenjie/Album/blob/master/LICENSE", "https://github.com/ybq/Android-SpinKit/blob/master/LICENSE", "https://github.com/afollestad/material-dialogs/blob/master/LICENSE.md", "https://www.pexels.com", "https://icons8.com", "https://github.com/Tourenathan-G5organisation/SiliCompressor/blob/master/LICENSE", "https://github.com/stfalcon-studio/StfalconImageViewer/blob/master/LICENSE","https://github.com/JetradarMobile/android-snowfall/blob/master/LICENSE.txt", "https://github.com/Ramotion/paper-onboarding-android/blob/master/LICENSE.md", "https://github.com/stfalcon-studio/ChatKit/blob/master/LICENSE")
