// Stand-in for Firebase Cloud Messaging's message (Google's push service can't be had here): its data map.
package com.google.firebase.messaging

class RemoteMessage(val data: Map<String, String>)
