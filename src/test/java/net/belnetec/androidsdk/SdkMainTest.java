/*
 * Checks that the SDK set up by the base class starts initialised but unauthenticated, with its
 * managers present. It also checks that a cloud save stored before any account exists is still
 * found after a restart.
 */
package net.belnetec.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import net.belnetec.androidsdk.common.IOHelper;
import net.belnetec.androidsdk.storage.CloudSave;

import org.junit.Test;

public class SdkMainTest extends SdkTestBase
{
    @Test
    public void initJoinsTheManagers()
    {
        assertTrue(SdkMain.inited());
        assertFalse(SdkMain.getAccountManager().isAuthenticated());
        assertNotNull(SdkMain.getLoginManager());
        assertNotNull(SdkMain.getStorageManager());
        assertNotNull(SdkMain.getContentManager());
        assertNotNull(SdkMain.getChatManager());
    }

    @Test
    public void cloudSavesWorkBeforeTheAccountHasAnId() throws Exception
    {
        File source = new File(activity.getFilesDir(), "src");
        IOHelper.writeAllText(source, "level 3");
        SdkMain.getStorageManager().put(source, "slot", null);
        // restart clears the SDK's static state and runs init again, so the save must be read back
        // from storage alone.
        restart();
        CloudSave save = SdkMain.getStorageManager().getSaveGame("slot");
        assertEquals("level 3", IOHelper.readAllText(save.getFile()));
    }
}
