/*
 * Checks that execsu and exec each return only after their command ends: the file made after half
 * a second exists when execsu returns and is gone when exec returns.
 */
package com.ixdetix.huaweioeminfo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CmdTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void eachCall_returnsOnceItsCommandHasEnded_inTheSameOpenShell() {
        File made = new File(folder.getRoot(), "made");

        Cmd.execsu("sleep 0.5; touch " + made);
        assertTrue(made.exists());
        // The shell opened by execsu must stay open so exec can reuse it.
        assertTrue(Cmd.isOpen());

        Cmd.exec("sleep 0.5; rm " + made);
        assertFalse(made.exists());
    }
}
