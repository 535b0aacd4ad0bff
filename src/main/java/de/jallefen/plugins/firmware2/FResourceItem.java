/*
 * One row of the Resource upload window: a resource's name, version, type and size, its packet
 * count, a Start/Abort button, a button that loads another package, a progress bar, a state line
 * and, in PROGRESS_PACKETS mode, a strip with one cell per packet coloured by its state. The
 * upload reports on its own thread, so every public method hands its work to the display thread.
 */
package de.jallefen.plugins.firmware2;

import de.jallefen.module.deviceserver.resources.data.FResourceData;
import de.jallefen.module.deviceserver.resources.resource.FPackageResource;
import de.jallefen.module.deviceserver.upload.observer.message.FUploadMessage;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;

/**
 * Row of one resource.
 */
public class FResourceItem extends Composite
{
	/** Cell colours by packet state: waiting, sent, acknowledged, failed. */
	private static final int[] COLORS = {SWT.COLOR_GRAY, SWT.COLOR_YELLOW, SWT.COLOR_DARK_GREEN, SWT.COLOR_RED};
	
	private final Display mDisplay;
	private final Label mLblName;
	private final Label mLblPackets;
	private final Button mBtnStart;
	/** Loads another package through the window. */
	final Button mBtnLoadResource;
	private final Label mLblInfo;
	private final ProgressBar mProgress;
	private final Label mLblState;
	private final Canvas mStrip;
	private FResourceData mData;
	private int[] mPackets = new int[0];
	private boolean mRunning;
	
	/**
	 * @param pView the window the row belongs to
	 * @param pParent parent composite
	 * @param pStyle SWT style
	 */
	public FResourceItem( final FFirmwareView pView, final Composite pParent, final int pStyle )
	{
		super(pParent, pStyle);
		mDisplay = pParent.getDisplay();
		setLayout(new GridLayout(4, false));
		mLblName = new Label(this, SWT.NONE);
		mLblName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		mLblPackets = new Label(this, SWT.NONE);
		mBtnStart = new Button(this, SWT.PUSH);
		mBtnStart.setText("Start");
		mBtnStart.addListener(SWT.Selection, pEvent -> {
			if (mRunning)
			{
				pView.abort();
			}
			else
			{
				pView.start(this);
			}
		});
		mBtnLoadResource = new Button(this, SWT.PUSH);
		mBtnLoadResource.setText("Browse");
		mBtnLoadResource.addListener(SWT.Selection, pEvent -> pView.loadResources());
		mLblInfo = newRowControl(new Label(this, SWT.NONE), SWT.DEFAULT);
		mProgress = newRowControl(new ProgressBar(this, SWT.HORIZONTAL), SWT.DEFAULT);
		mLblState = newRowControl(new Label(this, SWT.NONE), SWT.DEFAULT);
		mStrip = newRowControl(new Canvas(this, SWT.NONE), 8);
		mStrip.addPaintListener(pEvent -> {
			Rectangle tArea = mStrip.getClientArea();
			for (int i = 0; i < mPackets.length; i++)
			{
				int tX = tArea.width * i / mPackets.length;
				int tWidth = tArea.width * (i + 1) / mPackets.length - tX;
				pEvent.gc.setBackground(mDisplay.getSystemColor(COLORS[mPackets[i]]));
				pEvent.gc.fillRectangle(tX, 0, tWidth > 2 ? tWidth - 1 : Math.max(tWidth, 1), tArea.height);
			}
		});
	}
	
	private <T extends Control> T newRowControl( final T pControl, final int pHeight )
	{
		GridData tData = new GridData(SWT.FILL, SWT.CENTER, true, false, 4, 1);
		tData.heightHint = pHeight;
		pControl.setLayoutData(tData);
		return pControl;
	}
	
	/**
	 * Runs a task on the display thread: at once when called there, else later; not once the row
	 * is disposed.
	 */
	private void inUi( final Runnable pTask )
	{
		Runnable tTask = () -> {
			if (!isDisposed())
			{
				pTask.run();
			}
		};
		if (Thread.currentThread() == mDisplay.getThread())
		{
			tTask.run();
		}
		else if (!mDisplay.isDisposed())
		{
			mDisplay.asyncExec(tTask);
		}
	}
	
	/**
	 * Shows a resource.
	 * @param pResource the resource's entry in the package
	 * @param pData its name, version, type and bytes
	 */
	public void setResource( final FPackageResource pResource, final FResourceData pData )
	{
		mData = pData;
		inUi(() -> {
			mLblName.setText(pData.getName());
			mLblInfo.setText("Version " + pData.getVersion() + ", " + pData.getType() + ", "
					+ pData.getData().length + " byte");
			layout();
		});
	}
	
	/**
	 * @return the shown resource
	 */
	public FResourceData getResourceData( )
	{
		return mData;
	}
	
	/**
	 * @param pMode PROGRESS_PACKETS shows the packet strip, PROGRESS_SIMPLE hides it
	 */
	public void setViewMode( final FFirmwareView.EViewMode pMode )
	{
		inUi(() -> {
			boolean tPackets = pMode == FFirmwareView.EViewMode.PROGRESS_PACKETS;
			((GridData) mStrip.getLayoutData()).exclude = !tPackets;
			mStrip.setVisible(tPackets);
			layout();
		});
	}
	
	/**
	 * Shows the number of packets, all of them waiting.
	 * @param pCount number of packets
	 */
	public void setPacketCount( final int pCount )
	{
		inUi(() -> {
			mLblPackets.setText(pCount + " packets");
			mPackets = new int[pCount];
			mStrip.redraw();
			layout();
		});
	}
	
	/**
	 * @param pRunning true while the row's resource is uploaded: the button then aborts
	 */
	public void setRunning( final boolean pRunning )
	{
		inUi(() -> {
			mRunning = pRunning;
			mBtnStart.setText(pRunning ? "Abort" : "Start");
			mLblState.setText("");
			layout();
		});
	}
	
	/**
	 * @param pActive false disables the Start/Abort button
	 */
	public void setActive( final boolean pActive )
	{
		inUi(() -> mBtnStart.setEnabled(pActive));
	}
	
	/**
	 * @param pShow false hides the row and takes it out of the layout
	 */
	public void show( final boolean pShow )
	{
		inUi(() -> {
			((GridData) getLayoutData()).exclude = !pShow;
			setVisible(pShow);
			getParent().layout();
		});
	}
	
	/**
	 * @param pPercent progress, 0 to 100
	 */
	public void setProgress( final int pPercent )
	{
		inUi(() -> mProgress.setSelection(pPercent));
	}
	
	/**
	 * @param pMessage what the upload is doing, shown by its text
	 */
	public void setState( final FUploadMessage pMessage )
	{
		inUi(() -> mLblState.setText(FFirmwareView.getLocalizer().getL10nValue(
				pMessage.getUploadMessage().getLocalizationKey())));
	}
	
	/**
	 * @param pPackets state of every packet: 0 waiting, 1 sent, 2 acknowledged, 3 failed
	 */
	public void setPackets( final int[] pPackets )
	{
		inUi(() -> {
			mPackets = pPackets.clone();
			mStrip.redraw();
		});
	}
	
	/**
	 * @param pPacketNo number of a packet, from 0
	 * @param pState its state: 0 waiting, 1 sent, 2 acknowledged, 3 failed
	 */
	public void setPacket( final int pPacketNo, final int pState )
	{
		inUi(() -> {
			mPackets[pPacketNo] = pState;
			mStrip.redraw();
		});
	}
}
