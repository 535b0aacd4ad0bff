/*
 * Checks that settings written through FAppDb survive a save to a temporary folder and a reload by
 * a new FAppDb. Values come back as strings (an enum as its name), child order and parent links
 * are rebuilt, a removed node is gone, and a missing property reads as null.
 */
package de.jallefen.object.tree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.jallefen.app.FAppDb;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FNodeTest
{
	enum EMode { TCP }
	
	@TempDir
	Path mHome;
	
	@Test
	void valuesAndTreeSurviveSaveAndReload( )
	{
		String tFolder = mHome.toString() + "/";
		FAppDb tDb = new FAppDb(tFolder);
		FNode tPort = tDb.getSettings().node("port", "tcp");
		tPort.putProperty("size", 2048);
		tPort.putProperty("mode", EMode.TCP);
		tDb.getSettings().node("auth").putProperty("url", "http://localhost/auth");
		tDb.getSettings().node("old").putProperty("gone", "x");
		tDb.getSettings().removeNode("old");
		tDb.save(FAppDb.SAVE_SETTINGS);
		
		FNode tSettings = new FAppDb(tFolder).getSettings();
		assertEquals("2048", tSettings.node("port", "tcp").property("size"));
		assertEquals("TCP", tSettings.node("port", "tcp").property("mode"));
		assertEquals("port", tSettings.getNodes().get(0).getName());
		assertEquals(tSettings, tSettings.node("auth").getParent());
		// Only "port" and "auth" remain, because "old" was removed before the save.
		assertEquals(2, tSettings.getNodes().size());
		assertNull(tSettings.node("auth").property("missing"));
	}
}
