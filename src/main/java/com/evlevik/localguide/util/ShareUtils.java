package com.evlevik.localguide.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.evvoto.sns.SNServices;
import com.evvoto.sns.util.ShareMessage;
import com.evvoto.sns.util.ShareMessageBundle;
import com.evvoto.sns.util.ShareMessageType;
import com.evlevik.common.google.UrlShortener;
import com.evlevik.localguide.R;
import com.evlevik.localguide.model.Event;

/**
 * Utility class for sharing events, sending emails and rating the app
 *
 */
public class ShareUtils {

	/**
	 * Shortens the event url and shares the event through the social network
	 * services
	 * 
	 * @param context
	 * @param event
	 */
	public static void shareEvent(final Context context, final Event event) {
		// Nothing is shared until the shortener calls back; the success flag is not checked and
		// shortUrl is used as delivered.
		UrlShortener
				.instance()
				.tryShorten(
						context,
						event.hasUrl() ? event.getUrlFromDescription() : event
								.getLink(), new UrlShortener.OnUrlListener() {
							@Override
							public void onUrl(boolean success, String shortUrl) {
								ShareMessageBundle shareMessageBundle = new ShareMessageBundle();

								// add default message
								{
									// Default and email messages use the same text, with the
									// shortened URL and the store link.
									ShareMessage shareMessage = new ShareMessage();
									shareMessage
											.setMessage(createEventShareMessageDefault(
													context, event, shortUrl));
									shareMessageBundle.addMessage(
											ShareMessageType.DEFAULT,
											shareMessage);
								}

								// add gmail message
								{
									ShareMessage shareMessage = new ShareMessage();
									shareMessage
											.setMessage(createEventShareMessageDefault(
													context, event, shortUrl));
									shareMessageBundle.addMessage(
											ShareMessageType.EMAIL,
											shareMessage);
								}

								// add twitter message
								{
									ShareMessage shareMessage = new ShareMessage();
									shareMessage
											.setMessage(createEventShareMessageTwitter(
													context, event, shortUrl));
									shareMessageBundle.addMessage(
											ShareMessageType.TWITTER,
											shareMessage);
								}

								// add facebook message
								{
									// The Facebook text carries no URL; the link is set separately
									// from the description, not the shortened URL.
									ShareMessage shareMessage = new ShareMessage();
									shareMessage
											.setMessage(createEventShareMessageFacebook(
													context, event));
									shareMessage.setLink(event
											.getUrlFromDescription());
									shareMessageBundle.addMessage(
											ShareMessageType.FACEBOOK,
											shareMessage);
								}

								// The app name on the share settings is set to this app's label
								// before sharing.
								SNServices
										.share(context,
												event.getEventTitle(),
												shareMessageBundle,
												Settings.getShareSettings(
														context)
														.updateAppName(
																context.getString(R.string.app_name)));
							}
						});
	}

	/**
	 * Default message
	 * 
	 * @param ctx
	 * @param event
	 * @param eventUrl
	 */
	private static String createEventShareMessageDefault(Context ctx,
			Event event, String eventUrl) {
		String msgBody = "Event \"" + event.getEventTitle() + " on "
				+ event.constructStartDateString() + " " + eventUrl + " via #EvleVik "
				+ ctx.getString(R.string.app_market_url_short);

		return msgBody;
	}

	/**
	 * Create Message for Twitter sharing
	 * 
	 * @param ctx
	 * @param event
	 * @param eventUrl
	 */
	public static String createEventShareMessageTwitter(Context ctx,
			Event event, String eventUrl) {
		String appPart = " via #EvleVik "
				+ ctx.getString(R.string.app_market_url_short);
		String tagPart = " " + event.getTagFromDescription();
		StringBuilder builder = new StringBuilder("Event \""
				+ event.getEventTitle() + " on "
				+ event.constructStartDateString());

		// keep the message within the 140 character limit
		if (builder.length() + appPart.length() + tagPart.length() <= 140) {
			builder.append(tagPart);
		}

		// The tag is checked first and so wins over the URL; the URL plus its leading space is
		// added only if it still fits. Example: 100 characters of text and a 30-character appPart
		// leave room for a 9-character URL.
		if (builder.length() + appPart.length() + eventUrl.length() + 1 <= 140) {
			builder.append(" ").append(eventUrl);
		}

		builder.append(appPart);

		return builder.toString();
	}

	/**
	 * Create Message for Facebook sharing
	 * 
	 * @param ctx
	 * @param event
	 */
	private static String createEventShareMessageFacebook(Context ctx,
			Event event) {
		String msgBody = "Event \"" + event.getEventTitle() + " on "
				+ event.constructStartDateString() + " via "
				+ ctx.getString(R.string.app_market_url_short);

		return msgBody;
	}

	/**
	 * Utility method to create intent in order to send an email
	 * 
	 * @param ctx
	 * @param subject
	 * @param message
	 * @param emailAddress
	 */
	public static void sendEmail(Context ctx, String subject, String message,
			String emailAddress) {
		// if there are multiple mail options, bring up a chooser dialog
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
		emailIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// ACTION_SENDTO with a mailto URI offers only mail apps; a null address gives a bare
		// mailto: so the user enters the recipient.
		emailIntent.setData(Uri.parse("mailto:"
				+ (emailAddress == null ? "" : emailAddress)));

		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(Intent.EXTRA_TEXT, message);

		ctx.startActivity(Intent
				.createChooser(emailIntent, "Send mail..."));
	}

	// rate the App
	public static void rateApp(Context ctx) {
		// The market scheme opens the store app; without one, startActivity throws
		// ActivityNotFoundException, answered below with a dialog.
		Uri uri = Uri.parse("market://details?id=" + ctx.getPackageName());
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

		// The cast requires ctx to be an Activity; any other Context throws ClassCastException,
		// which is not caught.
		try {
			((Activity) ctx).startActivity(goToMarket);
		} catch (ActivityNotFoundException e) {
			new AlertDialog.Builder(ctx)
					.setMessage("Couldn't launch the market")
					.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialogInterface, int i) {
									dialogInterface.dismiss();
								}
							}).show();
		}
	}

}
