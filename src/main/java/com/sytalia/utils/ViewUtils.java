package com.sytalia.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.sytalia.net.RequestManager;
import com.sytalia.network.AdError;
import com.sytalia.network.request.ImageLoader;

import java.io.IOException;
import java.io.InputStream;

public class ViewUtils {

	/**
	 * Shared rect reused by every viewability check.
	 */
	private static final Rect visibleRect = new Rect();

	/**
	 * Checks how much of a view is visible on screen.
	 * <ul>
	 * <li>2 - fully visible</li>
	 * <li>3 - at most half visible</li>
	 * <li>4 - otherwise, or unable to determine</li>
	 * </ul>
	 *
	 * @param view The view to check
	 * @return The viewability state as described above
	 */
	public static int getViewabilityState(View view) {
		// These considerations are in order, because the faster checks appear first,
		// and depending on their results, they will eliminate the need to do
		// later checks
		if (view == null) {
			return 4;
		} else if (view.getVisibility() != View.VISIBLE) {
			return 4;
		} else if (view.getParent() == null) {
			return 4;
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !view.isAttachedToWindow()) {
			// isAttachedToWindow exists only from KitKat, so older releases skip this check.
			return 4;
		} else if (!view.getGlobalVisibleRect(visibleRect)) {
			return 4;
		}
		// Areas are computed as long so products of large dimensions cannot overflow int. For a
		// 300×250 view (75000), a 300×125 visible rect (37500) gives 3, a 300×200 one gives 4, and
		// the full 300×250 gives 2.
		long size = (long) visibleRect.width() * visibleRect.height();
		long adSize = (long) view.getHeight() * view.getWidth();
		// A zero-sized view fails both adSize checks and gives 4.
		if (adSize > 0 && size >= adSize) {
			return 2;
		} else if (adSize > 0 && size <= (adSize / 2)) {
			return 3;
		}
		return 4;
	}

	public static void setTextSafely(@Nullable TextView textView, @Nullable String text) {
		if (textView == null) {
			return;
		}
		// Clearing first means a null text leaves the view empty rather than showing old text.
		textView.setText(null);
		if (text != null) {
			textView.setText(text);
		}
	}

	/**
	 * Finds the root view to use: the activity's android.R.id.content view if the context is an
	 * Activity, otherwise the android.R.id.content view under the preferred view's root, or that
	 * root itself.
	 *
	 * @param context       The context of whatever is trying to obtain the root view.
	 * @param preferredView A view whose root is used when the context gives no content view.
	 * @return The root view or {@code null} if none can be determined.
	 */
	public static View findRootView(Context context, View preferredView) {

		// Both lookups always run. The Activity's content view wins, so preferredView is used only
		// for non-Activity contexts or when that view is absent.
		@Nullable final View contentView = findActivityContentView(context);
		@Nullable final View rootView = findWindowRoot(preferredView);

		View returnView;
		if (contentView != null) {
			returnView = contentView;
		} else {
			returnView = rootView;
		}

		return returnView;
	}

	private static View findActivityContentView(Context context) {
		if (!(context instanceof Activity)) {
			return null;
		}

		// Try to obtain the content view from the context
		Activity activity = (Activity) context;
		Window window = activity.getWindow();
		View contentView = window.getDecorView().findViewById(android.R.id.content);
		if (contentView != null) {
			return contentView;
		}

		return null;
	}

	private static View findWindowRoot(View preferredView) {
		if (preferredView == null) {
			return null;
		}
		// Not being attached is only logged; the lookup continues with whatever getRootView
		// returns.
		if (!ViewCompat.isAttachedToWindow(preferredView)) {
			Log.d("ViewUtils", "view is not attached to window.");
		}
		View viewRoot = preferredView.getRootView();
		if (viewRoot == null) {
			return null;
		}

		// The viewRoot might have a view with android.R.id.content id that we can use
		View androidContentView = viewRoot.findViewById(android.R.id.content);
		if (androidContentView != null) {
			return androidContentView;
		}

		return viewRoot;
	}

	public static void loadImageInto(final ImageView imageView, String imageUrl) {
		if (imageView == null) {
			Log.d("ViewUtils", "image view cannot be null");
			return;
		}
		if (TextUtils.isEmpty(imageUrl)) {
			// An empty URL clears the image so a reused view does not keep an earlier one.
			imageView.setImageDrawable(null);
			return;
		}
		RequestManager.getImageLoader().get(imageUrl,
				new ImageLoader.ImageLoadListener() {
					@Override
					public void onResponse(ImageLoader.ImageResult response, boolean isImmediate) {
						// isImmediate is false when the bitmap was not available at request time.
						// The view keeps its previous image until this callback runs.
						if (!isImmediate) {
							Log.d("ViewUtils", "Image was not loaded immediately into your ad" +
									" view. You should call preCacheImages as part of your" +
									" custom event loading process.");
						}
						imageView.setImageBitmap(response.getBitmap());

					}

					@Override
					public void onErrorResponse(AdError error) {
						Log.d("ViewUtils", "onErrorResponse: " + error.getMessage());
						imageView.setImageDrawable(null);
					}
				});

	}

	public static void loadBackgroundImage(final View view, String imageUrl) {
		if (view == null) {
			Log.d("ViewUtils", "view cannot be null");
			return;
		}
		if (TextUtils.isEmpty(imageUrl)) {
			return;
		}

		RequestManager.getImageLoader().get(imageUrl,
				new ImageLoader.ImageLoadListener() {
					@Override
					public void onResponse(ImageLoader.ImageResult response, boolean isImmediate) {
						// setBackground exists only from Jelly Bean; on older releases the
						// background is left unchanged.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							BitmapDrawable background = new BitmapDrawable(view.getResources(),
									response.getBitmap());
							view.setBackground(background);
						}
					}

					@SuppressLint("SetTextI18n")
					@Override
					public void onErrorResponse(AdError error) {
						// 加载失败时使用assets中的按钮图片，没有则显示文字
						Bitmap bitmap = null;
						// The fallback asset is picked by isChineseLocale, which matches only a
						// locale with no country part. If the asset cannot be loaded, a TextView
						// gets fixed text instead.
						if (SystemUtils.isChineseLocale()) {
							bitmap = loadAssetBitmap(view.getContext(), "native_down_btn.png");
						} else {
							bitmap = loadAssetBitmap(view.getContext(), "native_down_btn_en.png");
						}
						if (bitmap != null) {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
								BitmapDrawable background = new BitmapDrawable(view.getResources(),
										bitmap);
								view.setBackground(background);
							}
						} else {
							if (view instanceof TextView)
								((TextView) view).setText("Play Now");
						}
					}

				});
	}

	public static void setVideoSource(VideoView view, String videoUrl) {
		if (view == null) {
			Log.d("ViewUtils", "video view cannot be null");
			return;
		}
		// The view is always hidden, even for a valid URL, so callers must make it visible again.
		view.setVisibility(View.GONE);
		if (TextUtils.isEmpty(videoUrl)) {
			return;
		}
		view.setVideoPath(videoUrl);
	}

	public static void setVisibilitySafely(View view, int visibility) {
		if (view != null) {
			view.setVisibility(visibility);
		}
	}

	/**
	 * Returns null when the asset cannot be opened. A failed close is only logged and the decoded
	 * image is still returned, which may itself be null if the data does not decode.
	 */
	public static Bitmap loadAssetBitmap(Context context, String fileName) {

		AssetManager manager = context.getAssets();
		InputStream is = null;
		try {
			is = manager.open(fileName);
		} catch (IOException e) {
			return null;
		}
		Bitmap image = BitmapFactory.decodeStream(is);
		try {
			is.close();
		} catch (IOException e) {
			Log.d("ViewUtils", "close asset failed: " + fileName);
		}
		return image;
	}

}
