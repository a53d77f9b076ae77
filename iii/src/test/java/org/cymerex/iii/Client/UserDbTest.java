/*
 * Points Config at a RightCache subfolder of a class temporary folder, then checks that UserDb
 * values can be set, overwritten, deleted one by one and all cleared.
 */
package org.cymerex.iii.Client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UserDbTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void setCacheDir() {
        // Must run before any UserDb call, since user.db lives in this folder.
        Config.setRightCacheSubDirPath(tmp.getRoot().getPath() + "/RightCache");
    }

    @Test
    public void valuesAreSetReadAndRemoved() {
        // Clears first so values left by any earlier run can't affect the checks.
        UserDb.Clear();
        assertNull(UserDb.GetVal("DomainUid"));
        UserDb.SetVal("DomainUid", "domain-a");
        UserDb.SetVal("DeviceName", "reader");
        // Setting a key again replaces its value rather than adding a second one.
        UserDb.SetVal("DomainUid", "domain-b");
        assertEquals("domain-b", UserDb.GetVal("DomainUid"));

        UserDb.DelVal("DomainUid");
        assertNull(UserDb.GetVal("DomainUid"));
        assertEquals("reader", UserDb.GetVal("DeviceName"));

        UserDb.Clear();
        assertNull(UserDb.GetVal("DeviceName"));
    }
}
