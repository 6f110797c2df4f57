/*
 * Turns incoming push messages that carry a notification payload into system notifications which
 * open MainActivity with the landing URL and optional id and type extras. When the payload has an
 * image URL, Glide loads it as a bitmap and the notification is shown with a big-picture style
 * once loading ends, or without it if loading fails. A refreshed push token is forwarded to
 * AdjustEventManager and PushManager.
 */
package com.calterel.android.calterel.manager;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.firebase.messaging.RemoteMessage;
import com.calterel.android.calterel.MainActivity;
import com.calterel.android.calterel.R;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {

    private void showNotification(NotificationCompat.Builder builder) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Every notification uses id 0, so a new message replaces the one already shown
            // instead of stacking.
            notificationManager.notify(0, builder.build());
        }
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // Data-only messages carry no notification payload and produce no notification here.
        if (remoteMessage.getNotification() == null) {
            return;
        }

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("notification_landing_url", remoteMessage.getData().get("landing_url"));
        String notificationId = remoteMessage.getData().get("notification_id");
        if (notificationId != null) {
            intent.putExtra("notification_id", notificationId);
        }
        String notificationType = remoteMessage.getData().get("notification_type");
        if (notificationType != null) {
            intent.putExtra("notification_type", notificationType);
        }

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
        // extras with this message's values; FLAG_IMMUTABLE is required from Android 12 on.
        final PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        String channelId = remoteMessage.getNotification().getChannelId();
        // Messages that name no channel fall back to a fixed channel id.
        if (channelId == null) {
            channelId = "fcm_fallback_notification_channel";
        }

        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.app_icon)
                .setContentTitle(remoteMessage.getNotification().getTitle())
                .setContentText(remoteMessage.getNotification().getBody())
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        Uri imageUrl = remoteMessage.getNotification().getImageUrl();
        if (imageUrl == null) {
            showNotification(notificationBuilder);
        } else {
            // The bitmap loads asynchronously, so showNotification runs later from one of the
            // callbacks below rather than before this method returns.
            Glide.with(getApplicationContext())
                    .asBitmap()
                    .load(imageUrl)
                    .into(new CustomTarget<Bitmap>() {

                        @Override
                        public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                            notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap));
                            showNotification(notificationBuilder);
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {
                            // Nothing to do here
                        }

                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            // A failed image load still shows the notification, just without the
                            // picture.
                            showNotification(notificationBuilder);
                        }
                    });
        }
    }

    @Override
    public void onNewToken(@NonNull String token) {
        // Both managers get the application context, since the token can arrive with no activity
        // running.
        AdjustEventManager.setPushToken(getApplicationContext(), token);
        PushManager.sendAlive(getApplicationContext(), token);
    }
}
