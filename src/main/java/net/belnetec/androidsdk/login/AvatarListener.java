package net.belnetec.androidsdk.login;

import java.io.File;

/**
 * Both callbacks run on the thread that requested the download.
 */
public interface AvatarListener
{
	/** Called when avatar downloading finished successfully */
	void onDownloadSucceeded(File avatarFile);

	/** Called when avatar download failed */
	void onDownloadFailed(String errorMessage);
}
