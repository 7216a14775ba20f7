package net.belnetec.androidsdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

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
}
