/*
 * Feature window: a command field and a Send button. The command goes out through the control's
 * writeCrcCommand on a worker thread, so the window stays responsive while it waits for the
 * device's answer, which is then shown below the field.
 */
package de.jallefen.plugins.feature;

import de.jallefen.object.pfal.FCmdObject;
import de.jallefen.object.tree.FNode;
import de.jallefen.view.widgets.FSimpleView;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * View of the feature plugin.
 */
public class FFeatureView extends FSimpleView
{
	private Text mCommand;
	private Label mAnswer;
	
	/**
	 * @param pControl control of the view
	 * @param pSaved saved node of the view, null for a new one
	 */
	public FFeatureView( final FFeatureControl pControl, final FNode pSaved )
	{
		super(pControl, pSaved, SWT.SHELL_TRIM);
		setCaption("Feature");
		if (pSaved == null)
		{
			getConfigNode().putProperty("plugin", pControl.getPlugin().getName());
			getConfigNode().putProperty("create", FFeaturePlugin.SHOW);
		}
	}
	
	/* (non-Javadoc)
	 * @see de.jallefen.view.widgets.FView#createContents()
	 */
	@Override
	protected void createContents( )
	{
		setLayout(new GridLayout(2, false));
		mCommand = new Text(this, SWT.BORDER);
		GridData tData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		tData.widthHint = 300;
		mCommand.setLayoutData(tData);
		Button tSend = new Button(this, SWT.PUSH);
		tSend.setText("Send");
		mAnswer = new Label(this, SWT.WRAP);
		mAnswer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		tSend.addListener(SWT.Selection, pEvent -> send(mCommand.getText().trim()));
		mCommand.addListener(SWT.DefaultSelection, pEvent -> send(mCommand.getText().trim()));
		// the opening size leaves room for the two lines of an answer
		mAnswer.setText("\n");
		pack();
	}
	
	/**
	 * Sends a command and shows the answer once it is there.
	 * @param pCommand the command, with or without its leading "$"
	 */
	private void send( final String pCommand )
	{
		mAnswer.setText("Sending " + pCommand + " ...");
		new Thread(() -> {
			FCmdObject tResult = ((FFeatureControl) getControl()).writeCrcCommand(pCommand);
			getDisplay().asyncExec(() -> {
				if (isDisposed())
				{
					return;
				}
				if (tResult == null)
				{
					mAnswer.setText("Not connected: nothing was sent.");
				}
				else
				{
					mAnswer.setText("Sent: " + tResult.getCommand() + "\nAnswer: "
							+ (tResult.getAnswer() == null ? "none" : tResult.getAnswer()));
				}
				layout(true);
			});
		}).start();
	}
}
