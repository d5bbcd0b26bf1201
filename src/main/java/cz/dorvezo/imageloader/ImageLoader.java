/*
 * Loads contact photos through Glide for notifications. For an address-book party,
 * loadNotificationAvatar builds the contacts-provider photo URI and posts a Glide bitmap request
 * to the main handler, circle-cropped when asked. The callback gets the bitmap, or null when there
 * is no contact or the load fails. Each request is bound to the context given to create().
 */
package cz.dorvezo.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.libsoftphone.event.StreamParty;

import java.util.function.Consumer;

/**
 * Loads contact pictures with Glide.
 */
public class ImageLoader {
	private final Context mContext;

	private ImageLoader(Context context) {
		mContext = context;
	}

	public static ImageLoader create(Context context) {
		return new ImageLoader(context);
	}

	/**
	 * Hands the party's address book photo to the callback (on the main thread), or null (at once
	 * when the party is no address book contact).
	 */
	public void loadNotificationAvatar(StreamParty party, boolean circle, Consumer<Bitmap> callback) {
		// A party with no contact id, or whose contact comes from another source, gets null right
		// away on the caller's thread.
		if (party.contactId == null || party.contactId.source != ContactSource.ADDRESS_BOOK) {
			callback.accept(null);
			return;
		}
		// For contact id 42 this is the contacts content URI followed by "/42/photo", the
		// contact's photo directory.
		Uri photo = Uri.withAppendedPath(
				Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(party.contactId.id)),
				ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
		// Glide starts its requests on the main thread
		AndroidUtil.handler.post(() -> {
			RequestBuilder<Bitmap> request = Glide.with(mContext).asBitmap().load(photo);
			(circle ? request.circleCrop() : request).into(new CustomTarget<Bitmap>() {
				@Override
				public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
					callback.accept(resource);
				}

				@Override
				public void onLoadFailed(@Nullable Drawable errorDrawable) {
					// A failed load also reports null, so the callback sees the same value as for
					// a party that is not a contact.
					callback.accept(null);
				}

				@Override
				public void onLoadCleared(@Nullable Drawable placeholder) {
				}
			});
		});
	}
}
