/*
 * The script pane of the editor window: an output area above a one-line command field. A command
 * (Enter in the field, or sendCommand) is evaluated in the one BeanShell interpreter the pane
 * keeps, so variables and methods stay defined between commands. The output area shows each
 * command, what it prints, the value it returns and, for a failing command, the error.
 */
package de.jallefen.view.dialogs;

import de.jallefen.project.workbench.util.FFonts;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.LineStyleListener;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

import bsh.EvalError;
import bsh.Interpreter;
import bsh.TokenMgrError;

/**
 * BeanShell pane with an output area and a command field.
 */
public class FAutoCompletionEditor extends Composite
{
	private static final String HELP = "Type a BeanShell command in the field below and press Enter.\n"
			+ "  source(\"<file>\");  runs a script file\n"
			+ "  print(6*7);        prints a value\n"
			+ "Variables and methods stay defined for later commands.\n";
	
	private final StyledText mOutput;
	private final StyledText mCommand;
	private final Interpreter mInterpreter = new Interpreter();
	
	/**
	 * @param pParent parent of the pane
	 */
	public FAutoCompletionEditor( final Composite pParent )
	{
		super(pParent, SWT.NONE);
		setLayout(new GridLayout());
		mOutput = new StyledText(this, SWT.MULTI | SWT.READ_ONLY | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		mOutput.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		mOutput.setFont(FFonts.getMonospacedFont(10, SWT.NORMAL));
		mCommand = new StyledText(this, SWT.SINGLE | SWT.BORDER);
		mCommand.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		mCommand.setFont(FFonts.getMonospacedFont(10, SWT.NORMAL));
		mCommand.addVerifyKeyListener(pEvent -> {
			if (pEvent.keyCode == SWT.CR || pEvent.keyCode == SWT.KEYPAD_CR)
			{
				pEvent.doit = false;
				sendCommand(mCommand.getText());
				mCommand.selectAll();
			}
		});
		PrintStream tStream = new PrintStream(new OutputStream()
		{
			private final ByteArrayOutputStream mBuffer = new ByteArrayOutputStream();
			
			@Override
			public void write( final int pByte )
			{
				mBuffer.write(pByte);
			}
			
			@Override
			public void flush( )
			{
				String tText = mBuffer.toString(StandardCharsets.UTF_8);
				mBuffer.reset();
				show(tText);
			}
		}, true, StandardCharsets.UTF_8);
		mInterpreter.setOut(tStream);
		mInterpreter.setErr(tStream);
	}
	
	/**
	 * Evaluates a command and shows it, its output and its value or error.
	 * @param pCommand BeanShell command, e.g. source("script.bsh");
	 */
	public void sendCommand( final String pCommand )
	{
		show("> " + pCommand + "\n");
		try
		{
			Object tResult = mInterpreter.eval(pCommand);
			mInterpreter.getOut().flush();
			if (tResult != null)
			{
				show(tResult + "\n");
			}
		}
		catch (EvalError | TokenMgrError | RuntimeException tE)
		{
			mInterpreter.getOut().flush();
			show("Error: " + tE.getMessage() + "\n");
		}
	}
	
	/**
	 * @param pCommand text for the command field
	 */
	public void setLineCommand( final String pCommand )
	{
		mCommand.setText(pCommand);
	}
	
	/**
	 * @param pStyler colouring of the pane's output and command
	 */
	public void addLineStylerListener( final LineStyleListener pStyler )
	{
		mOutput.addLineStyleListener(pStyler);
		mCommand.addLineStyleListener(pStyler);
	}
	
	/**
	 * Shows how to use the pane in its output area.
	 */
	public void openHelp( )
	{
		show(HELP);
	}
	
	/**
	 * Appends text to the output area, on the UI thread.
	 * @param pText the text
	 */
	private void show( final String pText )
	{
		if (pText.isEmpty() || mOutput.isDisposed())
		{
			return;
		}
		mOutput.getDisplay().syncExec(() -> {
			if (!mOutput.isDisposed())
			{
				mOutput.append(pText);
				mOutput.setTopIndex(mOutput.getLineCount() - 1);
			}
		});
	}
}
