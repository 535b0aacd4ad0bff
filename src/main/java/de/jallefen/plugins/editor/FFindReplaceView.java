/*
 * Find/replace pop-up of the editor window, a Shell of its own that works on the editor it was
 * last shown for. Find selects the next match after the selection, going round to the start when
 * there is none after it; Replace replaces the selection when it is a match and finds the next;
 * Replace all replaces every match. The status line tells when nothing was found.
 */
package de.jallefen.plugins.editor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Find and replace window for an editor.
 */
public class FFindReplaceView extends Shell
{
	private final Text mFind;
	private final Text mReplace;
	private final Label mStatus;
	private StyledText mEditor;
	
	/**
	 * Builds the window, hidden until {@link #showReplace(StyledText)}.
	 * @param pParent a composite of the editor window
	 */
	public FFindReplaceView( final Composite pParent )
	{
		super(pParent.getShell(), SWT.DIALOG_TRIM | SWT.MODELESS);
		setText("Find/Replace");
		setLayout(new GridLayout(2, false));
		new Label(this, SWT.NONE).setText("Find:");
		mFind = new Text(this, SWT.SINGLE | SWT.BORDER);
		mFind.setLayoutData(new GridData(200, SWT.DEFAULT));
		new Label(this, SWT.NONE).setText("Replace with:");
		mReplace = new Text(this, SWT.SINGLE | SWT.BORDER);
		mReplace.setLayoutData(new GridData(200, SWT.DEFAULT));
		Composite tButtons = new Composite(this, SWT.NONE);
		tButtons.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		tButtons.setLayout(new GridLayout(3, true));
		Button tFind = new Button(tButtons, SWT.PUSH);
		tFind.setText("Find");
		tFind.addListener(SWT.Selection, pEvent -> find());
		Button tReplace = new Button(tButtons, SWT.PUSH);
		tReplace.setText("Replace");
		tReplace.addListener(SWT.Selection, pEvent -> replace());
		Button tReplaceAll = new Button(tButtons, SWT.PUSH);
		tReplaceAll.setText("Replace all");
		tReplaceAll.addListener(SWT.Selection, pEvent -> replaceAll());
		mStatus = new Label(this, SWT.NONE);
		mStatus.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		setDefaultButton(tFind);
		pack();
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.swt.widgets.Shell#checkSubclass()
	 */
	@Override
	protected void checkSubclass( ) {}
	
	/**
	 * Opens the window for an editor.
	 * @param pEditor the editor to search
	 */
	public void showReplace( final StyledText pEditor )
	{
		mEditor = pEditor;
		// The window has nothing to search once its editor's tab is closed.
		pEditor.addListener(SWT.Dispose, pEvent -> {
			if (!isDisposed())
			{
				setVisible(false);
			}
		});
		mStatus.setText("");
		open();
	}
	
	/**
	 * @return the find field
	 */
	public Text getFindData( )
	{
		return mFind;
	}
	
	/**
	 * Selects the next match after the selection, or the first one when there is none after it.
	 * @return true when a match was found
	 */
	boolean find( )
	{
		String tFind = mFind.getText();
		String tText = mEditor.getText();
		int tAt = tFind.isEmpty() ? -1 : tText.indexOf(tFind, mEditor.getSelection().y);
		if (tAt < 0 && !tFind.isEmpty())
		{
			tAt = tText.indexOf(tFind);
		}
		if (tAt < 0)
		{
			mStatus.setText("Not found: " + tFind);
			return false;
		}
		mEditor.setSelection(tAt, tAt + tFind.length());
		mStatus.setText("");
		return true;
	}
	
	/**
	 * Replaces the selection when it is a match, then finds the next match.
	 */
	void replace( )
	{
		String tFind = mFind.getText();
		if (!tFind.isEmpty() && mEditor.getSelectionText().equals(tFind))
		{
			int tStart = mEditor.getSelection().x;
			mEditor.replaceTextRange(tStart, tFind.length(), mReplace.getText());
			mEditor.setSelection(tStart + mReplace.getText().length());
		}
		find();
	}
	
	/**
	 * Replaces every match, as found from the start, each after the one before it.
	 * @return the number of replaced matches
	 */
	int replaceAll( )
	{
		String tFind = mFind.getText();
		List<Integer> tMatches = new ArrayList<Integer>();
		String tText = mEditor.getText();
		for (int tAt = tFind.isEmpty() ? -1 : tText.indexOf(tFind); tAt >= 0;
				tAt = tText.indexOf(tFind, tAt + tFind.length()))
		{
			tMatches.add(tAt);
		}
		// From the last match back, so the offsets of the earlier ones stay right.
		for (int i = tMatches.size() - 1; i >= 0; i--)
		{
			mEditor.replaceTextRange(tMatches.get(i), tFind.length(), mReplace.getText());
		}
		mStatus.setText(tMatches.isEmpty() ? "Not found: " + tFind : tMatches.size() + " replaced");
		return tMatches.size();
	}
}
