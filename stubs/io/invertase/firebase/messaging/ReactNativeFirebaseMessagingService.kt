// Stand-in for react-native-firebase's io.invertase.firebase.messaging.ReactNativeFirebaseMessagingService
// (npm @react-native-firebase/messaging), the FirebaseMessagingService that forwards push events to
// JavaScript. Only what the app's subclass uses is here: the service base whose
// onMessageReceived is the default handling.
package io.invertase.firebase.messaging

import com.google.firebase.messaging.FirebaseMessagingService

open class ReactNativeFirebaseMessagingService : FirebaseMessagingService()
