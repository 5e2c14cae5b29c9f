/*
 * Turns an incoming Firebase RemoteMessage into a system notification and later records when that
 * notification is opened. sendNotification starts a worker thread that runs readPushData.
 * readPushData copies fields from the message's data map into a PushData, sorts the push into a
 * numeric pushType from its deep link or story URL keys, may fetch story or section content over
 * the network, and logs received analytics. If the push has a title or message, downloadStoryImage
 * loads an optional image with Glide and hands it to showNotificationV24Native. That method picks
 * a channel from the sound settings and attaches the tap intent that getOnClickPendingIntent
 * builds for the pushType. When that intent comes back, logPushOpenedEvent reads the extras it
 * carries to cancel the notification and log the open.
 */
package com.calvabex.pushnotification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.firebase.messaging.RemoteMessage;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.activity.SplashScreenActivity;
import com.calvabex.activity.StoryViewActivity;
import com.calvabex.activity.WebkitActivity;
import com.calvabex.analytics.Analytics;
import com.calvabex.analytics.BlueconicManager;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.database.ContentTable;
import com.calvabex.database.ContentTable.ContentItem;
import com.calvabex.exoplayer.VideoPlayerActivity;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.stations.Station;
import com.calvabex.stations.StationsModel;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.SectionHandler.NewsSection;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

import java.io.Serializable;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

public class PushMessageHandler {

	/**
	 * True only when the stored push setting equals the pushEnabled integer resource; any other
	 * stored value reads as disabled.
	 */
	public static boolean isPushEnabled() {

		int pushSettings = UserPrefs.getWhizPushEnabled();

		return (MFApp.getContext().getResources().getInteger(R.integer.pushEnabled) == pushSettings) ? true : false;

	}

	/**
	 * Carries one push from parsing to display; Serializable so it can be held whole, and its
	 * pushStory is put on the tap intent as an extra.
	 */
	public static class PushData implements Serializable {
		String campaignId;
		String message;
		String title;
		String subTitle;

		String thumbnailUrl;

		String whizMediaUrl;

		String deepLinkUrl;

		String storyUrl;
		/**
		 * Zero means no section; only the deep-link branch of readPushData falls back to the first
		 * list section.
		 */
		int sectionId;

		String msgId;
		/**
		 * Sent time in milliseconds; it sets the notification time, the notification id and the
		 * seed for the PendingIntent request code.
		 */
		long timestamp;

		String category;
		String analyticsUrl_Opened;
		String analyticsUrl_Received;

		String sound;

		String stationId;
		boolean mutable;
		boolean noPreroll;

		ContentItem pushStory;

		/**
		 * Set whenever the isFromGeofence key is non-empty, whatever its value.
		 */
		boolean geofenceData;

		// 1 - Content deep link
		// 3 - Single story
		// 4 - Single feature story
		// 5 - Section
		// 6 - Audio clip
		// 7 - Audio station
		// 8 - Video (direct to full screen player)
		// 9 - Open web kit with the story URL in app

		int pushType = 2;
	}

	/**
	 * Does blocking work such as section loading and story fetches, so it is run from the thread
	 * in sendNotification. Keys are tried in order: whizAppDeepLink, then whizStoryXmlUrl, then
	 * whizurl.
	 */
	private static PushData readPushData(final Context context, RemoteMessage message) {
		Utils.logPush("PushMessageHandler.readPushData()");
		Analytics.logEvent("Notification", "Received", message.getMessageId());
		WhizGoogleAnalytics.logEvent("Notification", "Received", message.getMessageId());

		PushData pushData = new PushData();
		// Any value above zero sets mutable, "0" leaves it false; the value has to parse as an
		// int.
		String mutable_content = message.getData().get("mutable-content");
		if (!TextUtils.isEmpty(mutable_content)) {
			int mutable_flag = Integer.parseInt(mutable_content);
			pushData.mutable = (mutable_flag > 0) ? true : false;
		}

		pushData.whizMediaUrl = message.getData().get(MFApp.getContext().getResources().getString(R.string.pushImageTagName));
		// Fallback when the configured image key is absent: read big_picture from a JSON style
		// field; a parse error is printed and leaves whizMediaUrl null.
		if (pushData.whizMediaUrl == null) {
			String remotePic = message.getData().get("com.urbanairship.style");
			if (remotePic != null && remotePic.length() > 0) {
				try {
					JSONObject jsonObject = new JSONObject(remotePic);
					pushData.whizMediaUrl = jsonObject.getString("big_picture");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		String deepLinkUrl = message.getData().get("whizAppDeepLink");
		if (TextUtils.isEmpty(deepLinkUrl)) {
			pushData.storyUrl = message.getData().get("whizStoryXmlUrl");
			if (!TextUtils.isEmpty(pushData.storyUrl)) {
				deepLinkUrl = pushData.storyUrl;
				pushData.pushType = 4; // Single Feature Story

				// Sections are loaded on demand so the deep-link section template can be found.
				if (SectionHandler.getSectionList() == null)
					SectionHandler.initSections(MFApp.getContext(), null);
				NewsSection singleStorySection = SectionHandler.getDeepLinkSection();
				if (singleStorySection != null && singleStorySection.mUrl != null && singleStorySection.mUrl.length() > 0) {
					// The section URL is a template; for example a template ending
					// "?u=__ARTICLE_URL__" with storyUrl "a1" becomes one ending "?u=a1".
					String pushSingleStoryUrl = singleStorySection.mUrl.replace("__ARTICLE_URL__", pushData.storyUrl);
					NewsSection newsSection = StoryViewActivity.createSingleStoryPushSection(context, pushSingleStoryUrl);

					// Fetches the story now; if nothing comes back the push becomes type 9, which
					// opens storyUrl in WebkitActivity.
					pushData.pushStory = NetworkHelper.getSingleStoryPushContent(context, newsSection);
					if (pushData.pushStory == null)
						pushData.pushType = 9;
				} else {
					// With no usable template the raw story URL is fetched and the type stays 4
					// even if the fetch returns null.
					NewsSection newsSection = StoryViewActivity.createSingleStoryPushSection(context, pushData.storyUrl);
					pushData.pushStory = NetworkHelper.getSingleStoryPushContent(context, newsSection);
				}
			} else {
				// If this key is empty too, pushType keeps its default of 2 and the tap later
				// falls through to the splash screen.
				pushData.storyUrl = message.getData().get("whizurl");
				if (!TextUtils.isEmpty(pushData.storyUrl)) {
					deepLinkUrl = pushData.storyUrl;
					pushData.pushType = 3; // Single External Story
				}
			}

			// Story pushes without a deep link carry no section.
			pushData.sectionId = 0;

		} else {
			// The deep link's authority picks the type; for example a link with authority
			// "content" and query "url=X&sectionId=12" gives type 1, storyUrl X and section 12.
			Uri uri = Uri.parse(deepLinkUrl);
			try {
				pushData.storyUrl = uri.getQueryParameter("url");
			} catch (Exception e) {
				e.printStackTrace();
			}
			String authority = uri.getAuthority();
			String sectionId = null;
			if (authority != null) {
				if (authority.equalsIgnoreCase("content")) {
					pushData.pushType = 1; // Section
					sectionId = uri.getQueryParameter("sectionId");
					// With no numeric id, look the section up by name; an unknown name leaves
					// sectionId null.
					if (sectionId == null) {
						String sectionName = uri.getQueryParameter("sectionName");
						Log.d("PushMessageHandler.readPushData()", "Section Name:- " + sectionName);
						NewsSection section = SectionHandler.getSection(sectionName);
						if (section != null)
							sectionId = String.valueOf(section.mSectionId);
					}

					// A content link whose stationId names a known station becomes type 7, and
					// storyUrl holds the whole link so getOnClickPendingIntent can read stationId
					// and nopreroll from it again.
					String stationId = uri.getQueryParameter("stationId");
					if (!TextUtils.isEmpty(stationId) && StationsModel.getInstance() != null) {
						Station station = StationsModel.getInstance().getStation(stationId);
						if (station != null) {
							pushData.pushType = 7; // Audio Station
							pushData.storyUrl = uri.toString();
						}
					}

				} else if (authority.equalsIgnoreCase("section")) {
					pushData.pushType = 5;
					sectionId = uri.getQueryParameter("id");
				} else if (authority.equalsIgnoreCase("audio")) {
					// Unlike the content case, the station is not looked up here; any stationId
					// gives type 7.
					String stationId = uri.getQueryParameter("stationId");
					if (stationId != null) {
						pushData.pushType = 7; // Audio Station
						pushData.storyUrl = uri.toString();
					}
				} else if (authority.equalsIgnoreCase("video")) {
					String noPrerollValue = uri.getQueryParameter("nopreroll");
					// Only the exact value "1" adds the flag, and only when the link had a url
					// parameter.
					if (noPrerollValue != null && noPrerollValue.equals("1") && pushData.storyUrl != null) {
						// The separator depends on the video URL's own query.
						Set<String> queryParameterNames = Uri.parse(pushData.storyUrl).getQueryParameterNames();
						if (queryParameterNames == null || queryParameterNames.size() == 0) {
							pushData.storyUrl += "?nopreroll=1";
						} else {
							pushData.storyUrl += "&nopreroll=1";
						}
					}
					// Every video link is type 8, with or without the preroll flag.
					pushData.pushType = 8;
				}
			}

			// The section id from the link must be numeric text to parse.
			if (!TextUtils.isEmpty(sectionId))
				pushData.sectionId = Integer.parseInt(sectionId);
			// Zero here means no id was given or found, so the first list section stands in.
			if (pushData.sectionId == 0) {
				NewsSection newsSection = SectionHandler.getFirstListSection();
				if (newsSection != null)
					pushData.sectionId = newsSection.mSectionId;
			}
			// Content links are refined to audio, video or story by matching the stored section
			// content.
			if (pushData.pushType == 1)
				readPushDetailsForContentPush(context, pushData);
		}

		pushData.msgId = message.getMessageId();
		// The campaign id is read only when the configured push system string equals that value;
		// the tap intent carries it under the same condition.
		if(context.getString(R.string.pushSystem).equals("Braze"))
		pushData.campaignId = message.getData().get("cid");
		pushData.sound = message.getData().get("sound");

		String summary_tag = MFApp.getContext().getResources().getString(R.string.pushSummaryTagName);
		pushData.subTitle = message.getData().get(summary_tag);

		pushData.title = message.getData().get(MFApp.getContext().getResources().getString(R.string.pushTitleTagName));
		pushData.message = message.getData().get(MFApp.getContext().getResources().getString(R.string.pushMessageTagName));
		pushData.analyticsUrl_Received = message.getData().get("receivedUrl");
		pushData.analyticsUrl_Opened = message.getData().get("openedUrl");
		pushData.category = message.getData().get("category");
		pushData.geofenceData = !TextUtils.isEmpty(message.getData().get("isFromGeofence")) ? true : false;

		pushData.timestamp = message.getSentTime();

		logPushData(pushData);

		// deepLinkUrl may now hold a story URL copied in the first branch, so story pushes also
		// get a content URL on the event and on the tap intent.
		if (TextUtils.isEmpty(deepLinkUrl)) {
			FBAnalytics.logEvent("NotificationReceived");
		} else {
			pushData.deepLinkUrl = deepLinkUrl;
			FBAnalytics.logEvent(new FBAnalytics.EventBuilder("NotificationReceived").add(FBAnalytics.Param.CONTENT_URL, deepLinkUrl).build());
		}

		PushAnalyticsWhiz.logPushAnalytics(pushData.analyticsUrl_Received);

		// Fetches section content early when the story is not stored yet.
		prepareContent(context, pushData);

		return pushData;
	}

	/**
	 * Expands a short link if possible, then looks for an item with exactly that URI in the
	 * section's stored content, or in freshly fetched content when none is stored. Item type 3
	 * gives push type 6, type 5 gives 8 and anything else gives 3. Returns true on a match; with
	 * no match pushType stays 1.
	 */
	private static boolean readPushDetailsForContentPush(Context context, PushData pushData) {

		boolean foundStory = false;

		String exandedUrl = Utils.getExpandedBitlyURL(context, pushData.storyUrl);
		if (TextUtils.isEmpty(exandedUrl))
			exandedUrl = pushData.storyUrl;

		if (!TextUtils.isEmpty(exandedUrl)) {

			NewsSection section = null;
			if (SectionHandler.getSectionList() == null)
				SectionHandler.initSections(MFApp.getContext(), null);
			// A zero or unknown sectionId falls back to the first list section.
			if (pushData.sectionId > 0)
				section = SectionHandler.getSection(pushData.sectionId);
			if (section == null)
				section = SectionHandler.getFirstListSection();

			List<ContentItem> storyList = null;
			if (section != null)
				storyList = ContentTable.getInstance().getAllContentList(section.mSectionId, false);
			if (storyList == null)
				storyList = NetworkHelper.getSectionContents(MFApp.getContext(), section, false);

			if (storyList != null) {
				for (int i = 0; i < storyList.size(); i++) {
					ContentItem contentItem = storyList.get(i);

					// Exact string match, so the expanded URL has to equal the stored URI
					// character for character.
					if (contentItem.getUri().equals(exandedUrl)) {
						if (contentItem.getType() == 3) { // Audio clip
							pushData.pushType = 6;
						} else {
							if(contentItem.getType() == 5) // Video
							{
								pushData.pushType = 8;
							}
							else
							{
                                pushData.pushType = 3; // Single Story
							}
						}
						pushData.sectionId = (section != null) ? section.mSectionId : 0;
						foundStory = true;
						break;
					}
				}
			}
		}

		return foundStory;
	}

	/**
	 * Errors are caught so a logging failure cannot stop the push from being shown.
	 */
	private static void logPushData(PushData pd) {
		try {
			Utils.logPush("PushMessageHandler.logPushData - mutable = " + pd.mutable);
			Utils.logPush("PushMessageHandler.logPushData - timestamp = " + pd.timestamp);
			Utils.logPush("PushMessageHandler.logPushData - whizMediaUrl = " + pd.whizMediaUrl);
			Utils.logPush("PushMessageHandler.logPushData - thumbnailUrl = " + pd.thumbnailUrl);
			Utils.logPush("PushMessageHandler.logPushData - storyUrl = " + pd.storyUrl);
			Utils.logPush("PushMessageHandler.logPushData - sectionId = " + pd.sectionId);
			Utils.logPush("PushMessageHandler.logPushData - category = " + pd.category);
			Utils.logPush("PushMessageHandler.logPushData - sound = " + pd.sound);
			Utils.logPush("PushMessageHandler.logPushData - msgId = " + pd.msgId);
			Utils.logPush("PushMessageHandler.logPushData - message = " + pd.message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * When both media and thumbnail URLs are set, the thumbnail is loaded and the push counts as
	 * video. With media only, the media URL is loaded as a picture. Either way Glide's success or
	 * failure callback posts the notification, with or without a bitmap. With no media URL it
	 * posts at once as text.
	 */
	private static void downloadStoryImage(final Context context, final PushData pushData) {

		String remoteImageUrl = null;
		final boolean isVideo;
		if (!TextUtils.isEmpty(pushData.whizMediaUrl)) {
			if (!TextUtils.isEmpty(pushData.thumbnailUrl)) {
				isVideo = true;
				remoteImageUrl = pushData.thumbnailUrl;
			} else {
				isVideo = false;
				remoteImageUrl = pushData.whizMediaUrl;
			}
		} else {
			isVideo = false;
		}

		if (remoteImageUrl != null && remoteImageUrl.length() > 0) {

			Glide.with(MFApp.getContext())
					.asBitmap()
					.load(remoteImageUrl)
					.into(new CustomTarget<Bitmap>() {
						@Override
						public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
							showNotificationV24Native(context, pushData, bitmap, isVideo);
						}

						@Override
						public void onLoadFailed(Drawable errorDrawable) {
							super.onLoadFailed(errorDrawable);
							showNotificationV24Native(context, pushData, null, isVideo);
						}

						@Override
						public void onLoadCleared(Drawable placeholder) {

						}
					});
		} else {
			showNotificationV24Native(context, pushData, null, false);
		}
	}

	private static void showNotificationV24Native(Context context, PushData pushData, Bitmap bitmap, boolean isVideo) {
		Utils.logPush("PushMessageHandler.showNotificationV24Native()");
		// A zero or negative sent time falls back to the current time.
		long when = pushData.timestamp > 0 ? pushData.timestamp : System.currentTimeMillis();

		String groupKey = context.getPackageName();

		String channelId = null;

		// With sound turned off, or no sound key, the DND channel is used. Sound "default" with
		// custom sounds turned off uses the normal channel, and anything else, such as "chime",
		// uses the custom sound channel.
		if (WhizFCMInterface.isSoundEnabled(context)) {
			if (TextUtils.isEmpty(pushData.sound)) {
				channelId = context.getString(R.string.notificationChannelDND);
			} else {
				if (!context.getResources().getBoolean(R.bool.customNotificationSound) && pushData.sound.equalsIgnoreCase("default")) {
					channelId = context.getString(R.string.notificationChannelName);
				} else {
					channelId = context.getString(R.string.notifCustomSoundChannelId);
				}
			}
		} else {
			channelId = context.getString(R.string.notificationChannelDND);
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
				.setContentText(pushData.message)
				.setGroup(groupKey)
				.setSmallIcon(R.drawable.ic_stat_name)
				.setShowWhen(true)
				.setWhen(when);

		if (!TextUtils.isEmpty(pushData.title))
			builder.setContentTitle(pushData.title);
		if (!TextUtils.isEmpty(pushData.subTitle))
			builder.setSubText(pushData.subTitle);

		// Without an image the full message shows as expanded text; with one, the bitmap is both
		// the large icon and the big picture.
		if (bitmap == null) {
			NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle().bigText(pushData.message);
			builder.setStyle(bigTextStyle);
		} else {
			builder.setLargeIcon(bitmap);

			NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle()
					.bigPicture(bitmap)
					.bigLargeIcon((Bitmap) null);
			builder.setStyle(bigPictureStyle);
		}

		// The cast keeps the low 32 bits of the time, e.g. 4294967297 becomes 1. Paired with a
		// random UUID tag, each post is a separate notification, and logPushOpenedEvent cancels it
		// by the same pair.
		int notificationId = (int) when;
		String notificationTag = UUID.randomUUID().toString();
		Utils.log("showNotification(" + notificationId + ", " + notificationTag + ") ");

		// The same intent serves a tap on the body and a tap on the play action.
		PendingIntent onClickPI = getOnClickPendingIntent(context, pushData, notificationId, notificationTag);
		builder.setContentIntent(onClickPI);

		if (isVideo) {
			builder.addAction(R.drawable.ic_play_circle_outline_24, "PLAY VIDEO", onClickPI);
		} else if (pushData.pushType == 7 || pushData.pushType == 6) {
			builder.addAction(R.drawable.ic_play_circle_outline_24, "PLAY AUDIO", onClickPI);
		}

		Notification notification = builder.build();
		NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotifyMgr.notify(notificationTag, notificationId, notification);

		if (pushData.geofenceData)
			FBAnalytics.logEvent("GeofenceNotificationReceived");
	}

	/**
	 * Returns at once; parsing, network calls and posting all happen on the new thread. A push
	 * with neither title nor message is parsed and logged but never shown.
	 */
	public static void sendNotification(final Context context, final RemoteMessage message) {

		Thread pushThread = new Thread(() -> {
			final PushData pushData = readPushData(context, message);

			if (!TextUtils.isEmpty(pushData.title) || !TextUtils.isEmpty(pushData.message))
				downloadStoryImage(context, pushData);
		});

		pushThread.start();
	}

	/**
	 * Fetches section content when the story is not stored yet, so the story can be found when the
	 * push is opened. The lookup uses pushData.sectionId, while the fetch uses the resolved
	 * section.
	 */
	private static void prepareContent(Context context, PushData pushData) {
		if (TextUtils.isEmpty(pushData.storyUrl))
			return;

		String exandedUrl = Utils.getExpandedBitlyURL(context, pushData.storyUrl);
		if (TextUtils.isEmpty(exandedUrl))
			exandedUrl = pushData.storyUrl;

		if (!TextUtils.isEmpty(exandedUrl)) {

			NewsSection section = null;
			if (SectionHandler.getSectionList() == null)
				SectionHandler.initSections(MFApp.getContext(), null);
			if (pushData.sectionId > 0)
				section = SectionHandler.getSection(pushData.sectionId);
			if (section == null)
				section = SectionHandler.getFirstListSection();

			if (ContentTable.getInstance().findStoryContentByUrl(exandedUrl, pushData.sectionId) == null)
				NetworkHelper.getSectionContents(MFApp.getContext(), section, false);
		}
	}

	/**
	 * Maps pushType to a target activity and its extras, then adds the extras every push carries
	 * for logPushOpenedEvent.
	 */
	private static PendingIntent getOnClickPendingIntent(Context context, PushData pushData, int notificationId, String notificationTag) {
		// Create an Intent for the activity you want to start
		Intent resultIntent = null;

		// The message stands in for an empty title in the intent and the video title.
		String title = pushData.title;
		if (TextUtils.isEmpty(title))
			title = pushData.message;

		if (pushData.pushType == 7) {
			// For type 7, storyUrl holds the whole audio deep link set in readPushData.
			Uri uri = Uri.parse(pushData.storyUrl);
			String stationId = uri.getQueryParameter("stationId");
			if (StationsModel.getInstance() != null && stationId != null) {
				Station station = StationsModel.getInstance().getStation(stationId);
				String noPrerollValue = uri.getQueryParameter("nopreroll");
				boolean noPreroll = (noPrerollValue != null && noPrerollValue.equals("1")) ? true : false; // skip preroll

                resultIntent = new Intent(context.getApplicationContext(), SectionFrontActivity.class);

				// An unknown station still opens the section front with the station id, but
				// without a PushType or stream URL.
				if (station != null) {
					resultIntent.putExtra("PushType", 7);
					resultIntent.putExtra("AudioUrl", station.getStreamUrlAndroid());
				}
				resultIntent.putExtra("StationId", stationId);
				resultIntent.putExtra("SectionId", StationsModel.getInstance().getSection().mSectionId);
				resultIntent.putExtra("NoPreroll", noPreroll);
			}
		} else if (pushData.pushType == 4) {
			resultIntent = new Intent(Intent.ACTION_MAIN);
			resultIntent.setClass(context, StoryViewActivity.class);
			resultIntent.putExtra("whizStoryXmlUrl", pushData.storyUrl);
			resultIntent.putExtra("StoryFromPush", pushData.pushStory);
			resultIntent.putExtra("SECTION", StoryViewActivity.createSingleStoryPushSection(context, pushData.storyUrl));
		} else if (pushData.pushType == 5) {
            resultIntent = new Intent(context, SectionFrontActivity.class);
			resultIntent.putExtra("SectionId", pushData.sectionId);
			resultIntent.putExtra("PushType", 5);
		} else if (pushData.pushType == 3) {
			resultIntent = new Intent(context, StoryViewActivity.class);
			resultIntent.putExtra("SECTION-ID", pushData.sectionId);
			resultIntent.putExtra("STORY-URL", pushData.storyUrl);
		} else if (pushData.pushType == 6) {
            resultIntent = new Intent(context, SectionFrontActivity.class);
			resultIntent.putExtra("PushType", 6);
			resultIntent.putExtra("AudioUrl", pushData.storyUrl);
			resultIntent.putExtra("SectionId", pushData.sectionId);
		}
		else if(pushData.pushType == 8) {
            resultIntent = new Intent(context, VideoPlayerActivity.class);
			resultIntent.putExtra("VIDEO_ORIGIN", VideoPlayerActivity.ORIGIN_PUSH);
			resultIntent.putExtra("VIDEO_TITLE", title);
			resultIntent.putExtra("VIDEO_URL", pushData.storyUrl);
			resultIntent.putExtra("SHARE_URL", "");
		}
		else if(pushData.pushType == 9)
		{
			resultIntent = new Intent(context, WebkitActivity.class);
			resultIntent.putExtra("PushType", 9);
			resultIntent.putExtra("WebKitUrl", pushData.storyUrl);

		}


		// Types with no branch, such as 1 and the default 2, or type 7 without a station model or
		// stationId, open the splash screen carrying type, URL and section.
		if (resultIntent == null) {
			resultIntent = new Intent(context, SplashScreenActivity.class);
			resultIntent.putExtra("PushType", pushData.pushType);
			resultIntent.putExtra("WhizStoryUrl", pushData.storyUrl);
			resultIntent.putExtra("SectionId", pushData.sectionId);
		}

		if (!resultIntent.hasExtra("PushTitle"))
			resultIntent.putExtra("PushTitle", title);
		resultIntent.putExtra("PushNotification", true);
		if (!TextUtils.isEmpty(pushData.deepLinkUrl))
			resultIntent.putExtra("DeepLinkUrl", pushData.deepLinkUrl);

		resultIntent.putExtra("PushAnalyticsUrl", pushData.analyticsUrl_Opened);
		resultIntent.putExtra("PushMsgId", pushData.msgId);

		// Clears any copy of the target activity above it in the back stack so it is reached
		// directly.
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Id and tag let logPushOpenedEvent cancel this exact notification.
		resultIntent.putExtra("NotificationId", notificationId);
		resultIntent.putExtra("NotificationTag", notificationTag);

		if (pushData.geofenceData)
			resultIntent.putExtra("isFromGeofence", true);

		if(context.getString(R.string.pushSystem).equals("Braze"))
			resultIntent.putExtra("push_channel_id", pushData.campaignId);


		// The request code comes from a Random seeded with the sent time, so it depends only on
		// that time. One-shot means the intent can fire once, and immutable means the extras can't
		// be changed by the sender.
		return PendingIntent.getActivity(context.getApplicationContext(), new Random(pushData.timestamp).nextInt(), resultIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * Handles a tap intent built by getOnClickPendingIntent. The broadcast is sent on the caller's
	 * thread; cancelling and analytics run on a new thread.
	 */
	public static void logPushOpenedEvent(final Context context, final Intent pushIntent) {
		if(context.getString(R.string.pushSystem).equals("Braze")) {
			Intent intent = new Intent(MFApp.getContext().getPackageName() + ".LOG_PUSH_OPENED");
			intent.putExtra("push_channel_id", pushIntent.getStringExtra("push_channel_id"));
			// Setting the package limits the broadcast to this app.
			intent.setPackage(MFApp.getContext().getPackageName());
			MFApp.getContext().sendBroadcast(intent);
		}
		Thread t = new Thread("logPushOpenedEvent") {
			@Override
			public void run() {
				if (pushIntent.getBooleanExtra("isFromGeofence", false))
					FBAnalytics.logEvent("GeofenceNotificationOpened");

				int notificationId = pushIntent.getIntExtra("NotificationId", -1);
				String notificationTag = pushIntent.getStringExtra("NotificationTag");
				// The default id of -1 passes the id check, so a missing tag is what skips intents
				// not built here.
				if (notificationId != 0 && !TextUtils.isEmpty(notificationTag)) {
					NotificationManager nMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					nMgr.cancel(notificationTag, notificationId);
				}

				String pushMsgId = pushIntent.getStringExtra("PushMsgId");
				// Opened events are logged only when the intent carries a message id.
				if (!TextUtils.isEmpty(pushMsgId)) {
					Analytics.logEvent("Notification", "Opened", pushMsgId);
					WhizGoogleAnalytics.logEvent("Notification", "Opened", pushMsgId);

					if (BlueconicManager.getInstance() != null) {

						String deepLinkUrl = pushIntent.getStringExtra("DeepLinkUrl");
						if (!TextUtils.isEmpty(deepLinkUrl)) {
							BlueconicManager.getInstance().LogCustomEvent("push_notification_open", deepLinkUrl);
						} else {
							BlueconicManager.getInstance().LogCustomEvent("push_notification_open",
									"PushTitle=" + pushIntent.getStringExtra("PushTitle"));
						}
					}
				}

				// Reports the open to the URL the push gave under openedUrl, if any.
				String analyticsUrl = pushIntent.getStringExtra("PushAnalyticsUrl");
				if (!TextUtils.isEmpty(analyticsUrl))
					PushAnalyticsWhiz.logPushAnalytics(analyticsUrl);

			}
		};

		t.start();
	}
}
