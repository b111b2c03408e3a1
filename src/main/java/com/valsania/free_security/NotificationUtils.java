/*
 * Builds notification channels and a custom-layout promotional notification whose tap action
 * depends on a numeric kind. The constructor registers two channels and a channel group on API 26
 * and later. getAndroidChannelNotification fills the shared text and icon fields, fills the
 * collapsed layout and calls setListeners, which reads the kind value just stored to pick the
 * click target. getManager lazily caches the NotificationManager that createChannels uses. The
 * returned builder is not posted here.
 */
package com.valsania.free_security;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

import com.valsania.free_security.ui.activities.MainActivity;

public class NotificationUtils extends ContextWrapper {
    public static final String ANDROID_CHANNEL_ID = "com.chikeandroid.tutsplustalerts.ANDROID";
    public static final String ANDROID_CHANNEL_NAME = "ANDROID CHANNEL";
    public static final String IOS_CHANNEL_ID = "com.chikeandroid.tutsplustalerts.IOS";
    public static final String IOS_CHANNEL_NAME = "IOS CHANNEL";
    String content;
    /**
     * Null until getManager first runs, then reused.
     */
    private NotificationManager mManager;
    String message;
    /**
     * Written by getAndroidChannelNotification and read by setListeners, so both calls must happen
     * in that order on the same instance.
     */
    int kind;
    Bitmap icon = null;
    /**
     * Kept so setListeners can target MainActivity with the context passed to the constructor.
     */
    Context context = null;
    String ticker = null;
    String title = null;

    public NotificationUtils(Context base) {
        super(base);
        // Runs before this.context is set, which is fine because it reaches the service only
        // through getManager and the wrapped base context.
        createChannels();
        this.context = base;
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Neither channel is assigned to this group, so the group is created empty.
            NotificationChannelGroup group = new NotificationChannelGroup("group_id_101", "Channel Name");
            manager.createNotificationChannelGroup(group);
        }
    }

    public void createChannels() {
        // Below API 26 nothing is created, and the builder later falls back to the constructor
        // without a channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The two channels alert with different importance and lock-screen visibility.
            NotificationChannel androidChannel = new NotificationChannel(ANDROID_CHANNEL_ID, ANDROID_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            androidChannel.enableLights(true);
            androidChannel.enableVibration(true);
            androidChannel.setLightColor(Color.GREEN);
            androidChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            // Creating a channel whose id already exists, as happens on every construction, does
            // not reset its importance.
            getManager().createNotificationChannel(androidChannel);
            NotificationChannel iosChannel = new NotificationChannel(IOS_CHANNEL_ID, IOS_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            iosChannel.enableLights(true);
            iosChannel.enableVibration(true);
            iosChannel.setLightColor(Color.GRAY);
            iosChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            getManager().createNotificationChannel(iosChannel);
        }
    }

    /**
     * kind must be set before setListeners runs, because it picks the click target. The caller
     * still has to build and post the result.
     */
    public Notification.Builder getAndroidChannelNotification(int n) {
        this.kind = n;
        Notification.Builder builderRes;
        // Decoded again on every call, and the same bitmap fills both image views.
        this.icon = BitmapFactory.decodeResource(getResources(), R.drawable.logo);
        this.ticker = "Delete unnecessary Viber files";
        this.title = "Free your phone memory";
        this.content = "Boost your Viber!";
        this.message = "Using Viber? This is tool you MUST have";
        MediaSession mediaSession = new MediaSession(this, "debug tag");
        mediaSession.setMetadata(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_ARTIST, "Pink Floyd").putString(MediaMetadata.METADATA_KEY_ALBUM, "Dark Side of the Moon").putString(MediaMetadata.METADATA_KEY_TITLE, "The Great Gig in the Sky").build());
        mediaSession.setActive(true);
        // The ticker view gets the content string, not the ticker field, and this one RemoteViews
        // serves as both the collapsed and expanded layout.
        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.collapsed);
        contentView.setTextViewText(R.id.ticker, this.content);
        contentView.setTextViewText(R.id.title, this.title);
        contentView.setImageViewBitmap(R.id.big_icon, this.icon);
        contentView.setImageViewBitmap(R.id.small_icon, this.icon);
        // Must come after kind is stored above and before the views go to the builder, so the
        // click intent is carried into the notification.
        setListeners(contentView);
        // On API 26 and later the notification posts to ANDROID_CHANNEL_ID, so it alerts at
        // default importance with private lock-screen visibility. Older versions use setContent
        // instead of the custom-view setters.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // setAutoCancel makes a tap dismiss the notification.
            builderRes = new Notification.Builder(getApplicationContext(), ANDROID_CHANNEL_ID).setSmallIcon(android.R.drawable.stat_notify_more).setCustomContentView(contentView).setCustomBigContentView(contentView).setCustomBigContentView(contentView).setAutoCancel(true);
        } else {
            builderRes = new Notification.Builder(getApplicationContext()).setSmallIcon(android.R.drawable.stat_notify_more).setContent(contentView).setAutoCancel(true);
        }
        return builderRes;
    }

    /**
     * The lazy lookup lets createChannels, called from the constructor, reach the manager before
     * any field is assigned.
     */
    public NotificationManager getManager() {
        if (this.mManager == null) {
            this.mManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return this.mManager;
    }

    /**
     * Below API 26 this does nothing, though the manager lookup still runs first.
     */
    public void deleteNotificationChannel(String channelId) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.deleteNotificationChannel(channelId);
        }
    }

    // Kinds 1, 2 and 4 open a store page; any other kind opens the main screen.
    public void setListeners(RemoteViews view) {
        // Has no data until a store branch sets it, and only kinds 1, 2 and 4 use it.
        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
        // Needed to start an activity from a context that is not an activity.
        viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Built up front but used only in the final fallback branch.
        Intent notificationIntent = new Intent(this.context, MainActivity.class);
        if (this.kind == 1) {
            viewIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=backup.cleaner.manager"));
            // All three store links share request code 0 and flags 0. PendingIntent matching
            // compares intent data, so a different link gives a separate PendingIntent rather than
            // reusing the previous one.
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, viewIntent, 0);
            view.setOnClickPendingIntent(R.id.root, pendingIntent);
        } else if (this.kind == 2) {
            viewIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=profile.analyzer.face.book"));
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, viewIntent, 0);
            view.setOnClickPendingIntent(R.id.root, pendingIntent);
        } else if (this.kind == 4) {
            viewIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=easy.backup.restore"));
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, viewIntent, 0);
            view.setOnClickPendingIntent(R.id.root, pendingIntent);
        } else {
            // An existing PendingIntent for this intent is reused with its extras replaced.
            PendingIntent pendingIntent = PendingIntent.getActivity(this.context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.root, pendingIntent);
        }
    }
}
