/*
 * Package reading as the Resource upload window does it: rows with their packet counts, the old
 * schema URL rewritten, and the errors that stop a package from loading.
 */
package de.jallefen.plugins.firmware2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.jallefen.app.swt.FSwtApp;
import de.jallefen.module.deviceserver.FDeviceServerException;
import de.jallefen.module.deviceserver.resources.resourcepackage.FResourcePackage;
import de.jallefen.module.deviceserver.resources.resourcepackage.reader.FResourceReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FFirmwareViewTest
{
	/**
	 * Zero-filled payloads whose sizes give different packet counts for the two resources; their
	 * content matters only for the equality check.
	 */
	private static final byte[] FW = new byte[5000];
	private static final byte[] MAPS = new byte[3000];
	
	@TempDir
	Path mDir;
	
	/**
	 * Builds a package zip whose content.xml lists fw.bin and a data resource stored under res/; a
	 * null schema leaves content.xml out, which makes a package without one.
	 */
	private File zip( final String pName, final String pSchema ) throws IOException
	{
		File tFile = mDir.resolve(pName).toFile();
		try (ZipOutputStream tOut = new ZipOutputStream(new FileOutputStream(tFile)))
		{
			if (pSchema != null)
			{
				tOut.putNextEntry(new ZipEntry("content.xml"));
				tOut.write(("<resourcePackage xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
						+ " xsi:noNamespaceSchemaLocation=\"" + pSchema + "\">"
						+ "<resource name=\"fw.bin\" type=\"firmware\" version=\"1.2\" file=\"fw.bin\"/>"
						+ "<resource name=\"maps\" type=\"data\" version=\"7\" file=\"res/maps.dat\"/>"
						+ "</resourcePackage>").getBytes(StandardCharsets.UTF_8));
			}
			tOut.putNextEntry(new ZipEntry("fw.bin"));
			tOut.write(FW);
			tOut.putNextEntry(new ZipEntry("res/maps.dat"));
			tOut.write(MAPS);
		}
		return tFile;
	}
	
	/**
	 * Describes each row as resource name, data length and the text of its label ending in
	 * "packets", so one list compares names, sizes and counts.
	 */
	private static List<String> rows( final FFirmwareView pView )
	{
		List<String> tRows = new ArrayList<String>();
		for (Control tItem : pView.mCompResourceItems.getChildren())
		{
			FResourceItem tRow = (FResourceItem) tItem;
			String tText = tRow.getResourceData().getName() + " " + tRow.getResourceData().getData().length;
			for (Control tChild : tRow.getChildren())
			{
				if (tChild instanceof Label && ((Label) tChild).getText().endsWith("packets"))
				{
					tText += " " + ((Label) tChild).getText();
				}
			}
			tRows.add(tText);
		}
		return tRows;
	}
	
	private static FFirmwareView newView( )
	{
		if (FSwtApp.SwtApp == null)
		{
			new FSwtApp();
		}
		FFirmwareView tView = (FFirmwareView) new FFirmwareControl(new FFirmwarePlugin(), null).getView();
		// a failed load opens an error box: closing it makes the test fail instead of hang
		tView.getDisplay().timerExec(200, new Runnable()
		{
			@Override
			public void run( )
			{
				// The timer reschedules itself every 200 ms and closes every child shell it finds,
				// so an error box cannot block the test; it stops once the view is disposed.
				if (!tView.isDisposed())
				{
					Arrays.stream(tView.getShells()).forEach(Shell::close);
					tView.getDisplay().timerExec(200, this);
				}
			}
		});
		return tView;
	}
	
	@Test
	void loadsOldSchemaPackageIntoRowsWithPacketCounts( ) throws IOException
	{
		FFirmwareView tView = newView();
		try
		{
			// A package naming an older schema location still loads into rows.
			tView.loadResources(zip("old.frp", "https://www.vendor-old.example/schemas/resource-package_v4.xsd").getPath());
			// The default packet size splits 5000 bytes into 3 packets and 3000 bytes into 2.
			assertEquals(List.of("fw.bin 5000 3 packets", "maps 3000 2 packets"), rows(tView));
			// The data resource is read byte for byte from its path inside the zip, res/maps.dat.
			assertArrayEquals(MAPS, ((FResourceItem) tView.mCompResourceItems.getChildren()[1]).getResourceData().getData());
			
			tView.mSpinPacketSize.setSelection(1024);
			// setSelection sends no event, so the Selection listeners that recount the packets are
			// fired by hand.
			tView.mSpinPacketSize.notifyListeners(SWT.Selection, new Event());
			// With 1024-byte packets the counts round up: 5000/1024 ≈ 4.9 gives 5 and 3000/1024 ≈
			// 2.9 gives 3.
			assertEquals(List.of("fw.bin 5000 5 packets", "maps 3000 3 packets"), rows(tView));
			// The summary line shows the new packet size together with the other transfer
			// settings.
			assertEquals("SERIAL mode 12 slots 1024 byte 10000 ms 3 retries", tView.mLblSummary.getText());
		}
		finally
		{
			tView.dispose();
		}
	}
	
	@Test
	void offersBrowseAgainAfterAFailingPackage( ) throws IOException
	{
		FFirmwareView tView = newView();
		try
		{
			tView.loadResources(zip("good.frp", FResourceReader.SCHEMA_V4).getPath());
			// After a good package no Browse button is visible.
			assertEquals(List.of(), browseButtons(tView));
			// A plain text file with a package name fails to load, clears the rows of the earlier
			// package and brings the Browse button back.
			tView.loadResources(Files.writeString(mDir.resolve("text.frp"), "no zip").toString());
			assertEquals(List.of(), rows(tView));
			assertEquals(List.of("Browse"), browseButtons(tView));
		}
		finally
		{
			tView.dispose();
		}
	}
	
	private static List<String> browseButtons( final FFirmwareView pView )
	{
		List<String> tTexts = new ArrayList<String>();
		for (Control tChild : pView.getChildren())
		{
			// Hidden buttons are skipped, so the list holds only what the user can see.
			if (tChild instanceof Button && tChild.getVisible())
			{
				tTexts.add(((Button) tChild).getText());
			}
		}
		return tTexts;
	}
	
	@Test
	void refusesUnknownSchemaMissingContentAndNonZip( ) throws Exception
	{
		FResourcePackage tUnknown = FResourcePackage.createResourcePackage(
				zip("v9.frp", "http://updates.vendor.example/resource-package_v9.xsd"));
		// A package with an unknown schema is created, but no reader is found for it.
		assertThrows(FDeviceServerException.class, ( ) -> FResourceReader.getReader(tUnknown));
		File tNoContent = zip("none.frp", null);
		// A zip without content.xml fails already on creation.
		assertThrows(FDeviceServerException.class, ( ) -> FResourcePackage.createResourcePackage(tNoContent));
		File tText = Files.writeString(mDir.resolve("text.frp"), "no zip").toFile();
		// So does a file that is not a zip at all.
		assertThrows(FDeviceServerException.class, ( ) -> FResourcePackage.createResourcePackage(tText));
	}
}
