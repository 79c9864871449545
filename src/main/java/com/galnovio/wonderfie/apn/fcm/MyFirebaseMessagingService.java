package com.galnovio.wonderfie.apn.fcm;

import com.google.firebase.messaging.FirebaseMessagingService;

/**
 * Has no overrides, so it keeps FirebaseMessagingService behaviour unchanged.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {
}
