/*
 * Runs when the broadcast arrives and does nothing but log if the network is unavailable. When
 * connected, it loads the persisted leaderboard score queue, starts the send service if there is
 * pending work, and refreshes the content list of an initialised SDK whose list is still null. Any
 * exception is logged and not rethrown.
 */
package net.belnetec.androidsdk.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.File;

import net.belnetec.androidsdk.SdkMain;
import net.belnetec.androidsdk.leaderboards.LeaderboardScoreCache;
import net.belnetec.androidsdk.stats.send.BackupFileManager;
import net.belnetec.androidsdk.stats.send.SendEventService;

public class ConnectivityChangeReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		try
		{
			if(!SdkUtils.isNetworkAvailable(context))
			{
				Log.d("Network is not available");
				return;
			}

			// Resend queued score
			LeaderboardScoreCache.getInstance().loadQueue(context);
			// The queue is loaded first, so this count includes scores persisted by an earlier
			// run.
			int count = LeaderboardScoreCache.getInstance().getQueueSize();

			Log.d("Score cache queue size: " + count);

			// Check if there are any backup files
			String[] backupFiles = BackupFileManager.getBackupFiles(context);

			// Either source is enough to start the service. For example, zero backup files with
			// three queued scores still starts it.
			if(backupFiles.length == 0 && count == 0)
			{
				Log.d("No backup files found & score cache is empty");
			}
			else
			{
				context.startService(new Intent(context, SendEventService.class));
			}

			// Update content list if content manager is inited but content list is empty
			if (SdkMain.inited() && SdkMain.getContentManager().getContentList() == null)
			{
				SdkMain.getContentManager().refreshContentList(null);
			}
		}
		catch(Exception e)
		{
			Log.e("Exception in onReceive", e);
		}
	}
}
