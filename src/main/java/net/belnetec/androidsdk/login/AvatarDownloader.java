/*
 * Serves player avatars and thumbnails from a per-user file cache under the app's external files
 * directory. A download runs on a background thread when the cached file is missing or older than
 * the profile's avatar update time. Results reach the listener through a Handler made on the
 * calling thread. The volatile disposed flag, set by dispose, is reported to HttpHelper as the
 * interruption state and blocks any callback not yet delivered.
 */
package net.belnetec.androidsdk.login;

import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.util.Date;

import net.belnetec.androidsdk.common.ClientConfig;
import net.belnetec.androidsdk.common.CurrentContextStorage;
import net.belnetec.androidsdk.common.DownloadController;
import net.belnetec.androidsdk.common.HttpHelper;
import net.belnetec.androidsdk.common.Log;

/** Implements downloading and caching of player avatars */
public class AvatarDownloader
{
	/**
	 * Volatile because the download threads and the posted runnables read it while dispose writes
	 * it from another thread.
	 */
	private volatile boolean mDisposed;

	public AvatarDownloader()
	{
		ensureAvatarDirExists();
	}

	public void dispose()
	{
		mDisposed = true;
	}

	public void downloadAvatar(UserProfileImpl profile, AvatarListener listener)
	{
		File dir = getAvatarDir();
		File avatarFile = new File(dir, "avatar_" + profile.getUserId());

		// A cache hit calls the listener at once on the caller's thread; a download calls it later
		// through the Handler.
		if (avatarFile.exists() && fileNotOlderThan(avatarFile, profile.getAvatarUpdatedAt()))
			listener.onDownloadSucceeded(avatarFile);
		else
			downloadAvatarInternal(profile.getAvatarUrl(), avatarFile, listener);
	}

	public void downloadAvatarThumbnail(UserProfileImpl profile, AvatarListener listener)
	{
		File dir = getAvatarDir();
		File avatarFile = new File(dir, "avatar_thumb_" + profile.getUserId());

		if (avatarFile.exists() && fileNotOlderThan(avatarFile, profile.getAvatarUpdatedAt()))
			listener.onDownloadSucceeded(avatarFile);
		else
			downloadAvatarInternal(profile.getAvatarThumbUrl(), avatarFile, listener);
	}

	private static boolean fileNotOlderThan(File file, Date time)
	{
		// A null update time counts as stale, so such a profile is always downloaded again. A file
		// modified at exactly the update time counts as fresh.
		return time != null && file.lastModified() >= time.getTime();
	}

	private void ensureAvatarDirExists()
	{
		File dir = getAvatarDir();

		if (!dir.exists())
		{
			Log.d("Creating directory " + dir.getAbsolutePath());
			dir.mkdirs();
		}
	}

	private static File getAvatarDir()
	{
		Context context = CurrentContextStorage.getAppContext();
		File dir = context.getExternalFilesDir(null);

		return new File(dir.getAbsolutePath(), ClientConfig.getAvatarCacheSubdir());
	}

	private void downloadAvatarInternal(String avatarUrl, File file, AvatarListener listener)
	{
		// Creating the Handler here binds it to the caller's Looper, so the caller's thread must
		// have one.
		Handler handler = new Handler();

		new Thread(new Runnable()
		{
			public void run()
			{
				Log.d("Downloading user avatar: " + avatarUrl);
				try
				{
					HttpHelper.downloadContentToFile(-1, avatarUrl, file, new DownloadController()
					{
						public void onBytesDownloaded(long totalBytes)
						{
						}

						@Override
						public boolean isInterrupted()
						{
							return mDisposed;
						}
					});
				}
				catch (Exception ex)
				{
					Log.e("Avatar download failed from " + avatarUrl, ex);

					final String exMessage = ex.getMessage();

					// The listener is checked for null here, but the cache-hit path calls it
					// without a check.
					if (!mDisposed && listener != null)
					{
						handler.post(new Runnable()
						{
							public void run()
							{
								// Checked again because dispose can run between posting and
								// delivery.
								if (!mDisposed)
									listener.onDownloadFailed(exMessage);
							}
						});
					}

					return;
				}

				Log.d("Downloading file " + avatarUrl + " succeeded");

				if (!mDisposed && listener != null)
				{
					handler.post(new Runnable()
					{
						public void run()
						{
							if (!mDisposed)
								listener.onDownloadSucceeded(file);
						}
					});
				}
			}
		}).start();
	}
}
