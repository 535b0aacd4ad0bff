/*
 * Provides a tabbed text editor window for command scripts that colours each line by kind and
 * sends the lines beginning with "$PFAL" or "PFAL" over the control's down link, one at a time
 * with a pause, optionally followed by "*" and a checksum. Toolbar and status-bar controls start
 * the sends, which run on background threads and reach back into the widgets through
 * Display.syncExec or asyncExec. The shared flag mRunning starts and stops those threads, and
 * mRunningStyledText names the editor that append, colouring and undo act on. Reading a
 * configuration sends a show command, polls the config module for the reply and appends each
 * returned "$" line to the editor as a "$PFAL,CNF.Set," command. Open tabs, modes, retry count and
 * delay are kept as properties of the config node and restored by createContents, which must run
 * before any tab, dialog or toolbar method because it creates mTabFolder, mDialog and the tool
 * items.
 */
package de.jallefen.plugins.editor;

import de.jallefen.app.FApp;
import de.jallefen.app.swt.FSwtAction;
import de.jallefen.app.swt.FSwtApp;
import de.jallefen.com.FDataConsumer;
import de.jallefen.com.FLink;
import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.object.pfal.FCommandResponce;
import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FControl;
import de.jallefen.project.workbench.util.FColors;
import de.jallefen.project.workbench.util.FFonts;
import de.jallefen.ui.swt.FMessageBox;
import de.jallefen.util.FFileUtils;
import de.jallefen.util.FGpsUtil;
import de.jallefen.util.FImageRegistry;
import de.jallefen.util.FLineStyler;
import de.jallefen.util.FUtil;
import de.jallefen.util.compare.FAlphaNumericComparator;
import de.jallefen.view.dialogs.FAutoCompletionEditor;
import de.jallefen.view.widgets.FBorderView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Stack;
import java.util.Vector;

import org.apache.mina.core.buffer.IoBuffer;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabFolder2Adapter;
import org.eclipse.swt.custom.CTabFolderEvent;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.ExtendedModifyEvent;
import org.eclipse.swt.custom.ExtendedModifyListener;
import org.eclipse.swt.custom.PaintObjectEvent;
import org.eclipse.swt.custom.PaintObjectListener;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ST;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.custom.StyledTextContent;
import org.eclipse.swt.custom.TextChangeListener;
import org.eclipse.swt.custom.TextChangedEvent;
import org.eclipse.swt.custom.TextChangingEvent;
import org.eclipse.swt.custom.VerifyKeyListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.ToolTip;

/**
 * Editorview of the editor plugin.
 */

public class FEditorView extends FBorderView implements FDataConsumer, ExtendedModifyListener, TextChangeListener,
		MouseTrackListener, IEditor, Observable {
	/**
	 * Cap on the undo history: once a push makes the stack larger than this, its bottom (oldest)
	 * entry is dropped, so at most 1500 edits can be undone.
	 */
	private static final int UNDO_LIMIT = 1500;
	FLogger mLogger = FLoggerFactory.getLogger(this.getClass());
	/** ImageRegistry in order to register all the images. */
	final static FImageRegistry sRegistry = FRegistryImageLoader.loadImages();
	/** Styler for syntax highlighting. */
	private static final FLineStyler sStyler = new FLineStyler();

	/**
	 * Undo history of the editor that undo last acted on. Each editor keeps its own stack as its
	 * "changes" data, and its modify listener pushes the editor's edits onto that stack.
	 */
	private Stack<TextChange> mChanges;

	/**
	 * Raised by undo while it replays a change, so that the replay's own modify event is not
	 * pushed back onto the undo stack.
	 */
	private boolean mIgnoreUndo = false;
	/** Button for actions. */
	public ToolItem mLoad;
	/** Tab folder holding the editors. */
	public CTabFolder mTabFolder;
	/** Check boxes of the status bar. */
	public Button mCRC, mPFAL, mAutoCMD;
	/** True while commands are being sent; volatile, as the send threads poll it. */
	public volatile boolean mRunning;
	/**
	 * While non-null and no tab exists, both setTabTitle overloads return without doing anything;
	 * readConfig sets it to an empty string after starting its read thread.
	 */
	public String mRevisionName;
	/** True to read the device configuration instead of the user configuration. */
	boolean mReadConfig = false;
	/** Image drawn for embedded objects. */
	private final Image mImage;
	/** File object. */
	public File mFile;
	/** The path name for the file. */
	private String mFilePath;
	/** The number of saved editors and the number of the next editor. */
	private int mEditors, mNextEditor;
	/**
	 * Editor created by the most recent addNewTab call. It is separate from mRunningStyledText,
	 * which other methods keep re-pointing to the selected tab.
	 */
	private StyledText mStyledText;
	/** an item list. */
	private ArrayList<CTabItem> mItems = new ArrayList<CTabItem>();

	/** boolean for multiline comments. */
	boolean mComment = false;
	/** Line position. */
	private int mPos;
	/** Counters for errors, successes and commands, and the selected line. */
	int mErrorCount, mSuccessCount, mCommandCount, mSelPos;
	/** Status bar composite. */
	private Composite mComposite;
	/** Modes set by the status bar check boxes. */
	boolean mCRCMode, mPFALMode, mAutoCMDMode;
	/** Button for actions. */
	private ToolItem mNewTab, mOpen, mRead, mReadAll, mClear, mSave, mSaveAs, mCut, mCopy, mPaste;
	/** Integer to caluclate the number of retries. */
	int mMaxRetry = 1;
	/**
	 * Chosen by readConfig from mReadConfig: the show command that is sent, and the label used in
	 * the "NO DATA AVAILABLE" message.
	 */
	String mReadCommand, mReadType;
	/** Integer for defining the sleep time in again transmition. */
	int mDelay;
	/** An integer for calaculating the offset for the styled text. */
	private int mOffset;
	/** The styled text responsible for the text of the tab. */
	StyledText mRunningStyledText;

	/**
	 * Built by a field initializer, so it is created after the superclass constructor has run; the
	 * Ctrl+F handler makes a new one if this one has been disposed.
	 */
	private FFindReplaceView mReplace = new FFindReplaceView(getComposite());
	/** Integer to caluclate the newly created files. */
	private int mNum = 0;
	/** Boolean to check if the Editor is disposed. */
	private boolean mDisposed = false;
	/** Thread for the looping commad. */
	private Thread mLoopRun;
	/** The loop command. */
	private String mLoopCommand;
	/** Boolean to check the loop. */
	boolean mLooping = false;
	/**
	 * When checked, startLoading sends the whole editor over and over through loopCommands instead
	 * of sending it once through loadConfigFile.
	 */
	private Button mLoopButton;
	/** File dialog. */
	private FileDialog mDialog;
	MenuItem mSelectedMenu;
	/** Colors for selection. */
	Color mStandard;
	/** Point for selection. */
	Point mSelection;

	/**
	 * Set when sendSelectedText starts. While it is set and nothing is running, startLoading goes
	 * back to sendSelectedText; both stop methods clear it.
	 */
	boolean mIsSendingSelected;
	/**
	 * Copy of the selection taken on the UI thread when a selection send starts; the sending
	 * thread splits this string instead of reading the widget.
	 */
	String mSelectedText;
	/** Command to be edited. */
	private String mCommand;

	private ToolItem mHelp;
	/**
	 * Vertical split that holds the tab folder and, for script files, the auto-completion pane
	 * below it.
	 */
	private SashForm mSash;
	/**
	 * Script pane for "bsh" files; null while no pane has been added, and addScriptPane never
	 * creates a second one.
	 */
	private FAutoCompletionEditor mPane;
	/**
	 * Thread running the current send job. finish and both stop methods interrupt it, which only
	 * cuts short a sleep in progress.
	 */
	public Thread mRun;
	/**
	 * Set by textChanged and cleared after a successful save or save-as.
	 */
	boolean mFileHasChanged = false;
	/**
	 * Taken from FColors in the constructor and exposed through getMGRAY and setMGRAY; mYELLOW
	 * below is handled the same way.
	 */
	private Color mGRAY;

	private Color mYELLOW;

	private String mStringCommand;


	/**
	 * 
	 * @return responce
	 */
	public String getResponse() {
		// Reads the reply text that downLinkSend has passed to the config module; readConfig polls
		// this until the reply is complete or its wait time runs out.
		return ((FEditorControl) getControl()).getConfigModule().getResponse();
	}

	/**
	 * Empties the config module so that a following read sees only the reply to its own command;
	 * readConfig calls this before it sends.
	 */
	public void nullifyResponce() {
		((FEditorControl) getControl()).getConfigModule().clear();

	}
	/**
	 * FEditorView constructor.
	 * 
	 * @param pControl
	 *            as FControl
	 * @param pSaved
	 *            as FNode
	 */
	public FEditorView(FControl pControl, FNode pSaved) {
		// pSaved is null for a new window: the plugin name and the "editor_show" create action are
		// then written into the config node, and a default size of 700 by 900 is set.
		super(pControl, "Editor", pSaved, SWT.SHELL_TRIM);
		if (pSaved == null) {
			this.getConfigNode().putProperty("plugin", pControl.getPlugin().getName());
			this.getConfigNode().putProperty("create", "editor_show");
			this.setSize(700, 900);
		}

		// Drawn by each editor's paint-object listener wherever a style range carries an embedded
		// object.
		mImage = new Image(((FSwtApp) FApp.App).getDisplay(), FApp.App.getPath("data") + "images/e_forward.gif");
		mGRAY = FColors.GRAY;
		mYELLOW = FColors.YELLOW;
		addDisposeListener(new DisposeListener() {

			@Override
			public void widgetDisposed(DisposeEvent e) {
				// Closing the window resets the tab counter to zero and releases the image.
				mNextEditor = 0;
				mImage.dispose();
			}
		});
	};

	@Override
	public void actionPerformed(FSwtAction pAction) {
	}

	private void addLineStylerListener(StyledText pEditor) {
		// Adds the shared FLineStyler for syntax highlighting; the same styler instance is also
		// given to the script pane, and removeLineStylerListener undoes this call.
		pEditor.addLineStyleListener(sStyler);
		pEditor.redraw();

	}

	/**
	 * Method to add a new tab in the tab folder.
	 */
	@Override
	public void addNewTab() {
		// Every new tab starts its own undo stack, so undo in one editor never replays another's
		// edits.
		final Stack<TextChange> tChanges = new Stack<TextChange>();
		mNum++;

		// Numbering starts again at 1 once every tab is closed: with "Editor 1" and "Editor 2"
		// both closed, the next tab is titled "Editor 1" rather than "Editor 3".
		if (mTabFolder.getItems().length == 0) {
			mNextEditor = 1;
		}
		String tTitle = "Editor " + mNextEditor++;

		mStyledText = new StyledText(mTabFolder, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		mStyledText.setData("changes", tChanges);
		// The new tab becomes the target of append and of the background send threads until
		// another method re-points this field.
		mRunningStyledText = mStyledText;
		mRunningStyledText.addExtendedModifyListener(new ExtendedModifyListener() {
			@Override
			public void modifyText(final ExtendedModifyEvent event) {
				if (!mIgnoreUndo) {
					// Records the offset and length of the inserted text together with the text it
					// replaced; undo uses exactly these three values to reverse the edit.
					tChanges.push(new TextChange(event.start, event.length, event.replacedText));
					if (tChanges.size() > UNDO_LIMIT) {
						// Stack extends Vector, so index 0 is the bottom, meaning the oldest
						// change is the one removed.
						tChanges.remove(0);
					}
				}
			}
		});

		// Registers this view's textChanged and textSet handlers, which mark the tab as modified
		// and recolour its lines.
		mStyledText.getContent().addTextChangeListener(this);
		mStyledText.addMouseTrackListener(this);

		mStyledText.setFont(FFonts.getMonospacedFont(10, SWT.NORMAL));
		final CTabItem tItem = new CTabItem(mTabFolder, SWT.BORDER);

		tItem.setText(tTitle);
		tItem.setControl(mStyledText);
		if (mItems == null) {
			mItems = new ArrayList<CTabItem>();
		}

		mItems.add(tItem);
		mTabFolder.setSelection(tItem);

		// Also registers the view's own modifyText, which re-points mRunningStyledText to the
		// selected tab after every edit.
		mStyledText.addExtendedModifyListener(this);

		mTabFolder.setSelectionBackground(((FSwtApp) FApp.App).getDisplay().getSystemColor(
				SWT.COLOR_TITLE_INACTIVE_BACKGROUND_GRADIENT));
		mStyledText.addPaintObjectListener(new PaintObjectListener() {
			@Override
			public void paintObject(final PaintObjectEvent event) {
				GC gc = event.gc;
				final StyleRange style = event.style;

				int x = event.x;
				// Lines up the image with the text baseline. For example, a line ascent of 12 and
				// an object ascent of 16 give event.y minus 4, so the image is drawn 4 pixels
				// higher.
				int y = event.y + event.ascent - style.metrics.ascent;
				gc.drawImage(mImage, x, y);
			}
		});

		tItem.addDisposeListener(new DisposeListener() {

			@Override
			public void widgetDisposed(final DisposeEvent pEvent) {

				// A closed tab leaves the item list and the file map. The config node is rewritten
				// only while the window and its shell are still alive, so closing the whole window
				// keeps the saved tab list.
				mItems.remove(tItem);
				((FEditorControl) getControl()).getFileList().remove(tItem);
				if (!isDisposed() && !getShell().isDisposed()) {

					getConfigNode().putProperty("editors", mTabFolder.getItemCount());
					// Drops every saved key of the form "files "+i for i from 0 to 99 and re-points
					// mRunningStyledText to whichever tab is selected now.
					for (int i = 0; i < 100; i++) {
						Object tProp = getConfigNode().getProperty("files " + i);
						if (tProp != null) {
							if (mTabFolder.getSelection() != null && !mTabFolder.getSelection().isDisposed()) {
								mRunningStyledText = (StyledText) mTabFolder.getSelection().getControl();
							}

							getConfigNode().removeProperty("files " + i);
						}
					}

					// When the last tab closes, the file map is cleared completely.
					if (mTabFolder.getItemCount() == 0) {

						((FEditorControl) getControl()).getFileList().clear();

					}

					if (!mTabFolder.isDisposed()) {
						// Rewrites "files "+i for each remaining tab in tab order from the file
						// map, so indices close up: after closing the first of three tabs, the old
						// second tab is saved as "files 0".
						for (int i = 0; i < mTabFolder.getItemCount(); i++) {
							getConfigNode().putProperty("files " + i,
									((FEditorControl) getControl()).getFileList().get(mTabFolder.getItem(i)));
							getConfigNode().putProperty("editors", mTabFolder.getItemCount());

							if (!mTabFolder.getItem(i).isDisposed()) {
								if (mTabFolder.getSelection() != null && !mTabFolder.getSelection().isDisposed()) {
									mRunningStyledText = (StyledText) mTabFolder.getSelection().getControl();
								}
							}
						}
					}
				}
			}
		});

		mTabFolder.addMouseListener(new MouseListener() {
			@Override
			public void mouseDoubleClick(final MouseEvent pEvent) {
			}

			@Override
			public void mouseDown(final MouseEvent pEvent) {

			}

			@Override
			public void mouseUp(final MouseEvent pEvent) {
			}
		});
		mStyledText.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(final DisposeEvent pEvent) {

				// Closing an editor while a send job is running stops that job.
				if (mRunning) {
					stopLoading();
				}

			}
		});

		// Ctrl+A, Ctrl+C and Ctrl+V
		mStyledText.setKeyBinding(SWT.CTRL | 'a', ST.SELECT_ALL);
		mStyledText.setKeyBinding(SWT.CTRL | 'c', ST.COPY);
		mStyledText.setKeyBinding(SWT.CTRL | 'v', ST.PASTE);

		((StyledText) mTabFolder.getSelection().getControl()).addVerifyKeyListener(new VerifyKeyListener() {

			@Override
			public void verifyKey(final VerifyEvent pEvent) {
				// Tests the control character that the key event carries for Ctrl+F and for
				// Ctrl+Z.
				final boolean ctrlF = (pEvent.stateMask == SWT.CONTROL) && (pEvent.character == 0x06);

				final boolean isCtrlZ = (pEvent.stateMask == SWT.CONTROL) && (pEvent.character == 0x1A);

				if (ctrlF) {
					// The find/replace view is rebuilt when it has been disposed, then shown for
					// the selected editor with its find field focused and fully selected.
					if (mReplace.isDisposed()) {
						mReplace = new FFindReplaceView(getComposite());

					}
					mReplace.showReplace((StyledText) mTabFolder.getSelection().getControl());
					mReplace.getFindData().forceFocus();
					mReplace.getFindData().selectAll();
				}

				if (isCtrlZ) {
					undo();
				}

			}

		});

		mStyledText.addMouseListener(new MouseListener() {
			@Override
			public void mouseDoubleClick(final MouseEvent pEvent) {
			}

			@Override
			public void mouseDown(final MouseEvent pEvent) {
			}

			@Override
			public void mouseUp(final MouseEvent pEvent) {

				StyledText tText = (StyledText) pEvent.widget;
				Point tLocation = new Point(pEvent.x, pEvent.y);

				int tOffset;
				// Negative coordinates are clamped to zero before the lookup, so a release to the
				// left of or above the editor maps to the first line or column.
				tLocation.x = Math.max(0, tLocation.x);
				tLocation.y = Math.max(0, tLocation.y);
				try {

					// getOffsetAtPoint throws IllegalArgumentException when the point lies over no
					// character. The catch then uses the end of the text, or, when the point is
					// below the last line and left of its end, the offset at the same x on the
					// last line.
					tOffset = tText.getOffsetAtPoint(new Point(tLocation.x, tLocation.y));
				} catch (IllegalArgumentException ex) {

					int tMaxOffset = tText.getCharCount();

					tOffset = tMaxOffset;

					Point maxLocation = tText.getLocationAtOffset(tMaxOffset);

					if (tLocation.y >= maxLocation.y) {

						if (tLocation.x >= maxLocation.x) {
							tOffset = tMaxOffset;
						} else {

							tOffset = tText.getOffsetAtPoint(new Point(tLocation.x, maxLocation.y));
						}
					} else {
						tOffset = tMaxOffset;
					}
				}

				// Last guard that keeps the offset within zero and the text length.
				if (tOffset < 0 || tOffset > tText.getCharCount()) {
					tOffset = tText.getCharCount();
				}

				// Only a plain left-button release, with no Shift held, records the clicked line
				// in mSelPos; getStartOffset then replaces it with the line where the selection
				// starts.
				if (!((pEvent.stateMask & SWT.MOD2) != 0) && pEvent.button == 1) {
					mSelPos = tText.getLineAtOffset(tOffset);

					mSelection = tText.getSelectionRange();
					if (mSelection != null) {
						getStartOffset();
					}
				}

			}
		});

	};

	public void addScriptPane(StyledText pEditor) {
		// Only one pane may exist; a second call returns until removeScriptPane has disposed the
		// pane and the field has been set back to null.
		if (mPane != null) {
			return;
		}
		// The pane goes into the sash below the tab folder and shares the styler with the editor;
		// the sash is laid out again so that it takes space.
		mPane = new FAutoCompletionEditor(mSash);
		mPane.addLineStylerListener(sStyler);
		addLineStylerListener(pEditor);
		mSash.layout();
	}

	/**
	 * Method to add the new text.
	 * 
	 * @param pString
	 */
	public void append(final String pString) {
		((FSwtApp) FApp.App).getDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				// Runs through syncExec, so a background caller waits until the text is appended;
				// the target is whatever tab mRunningStyledText names at that moment, and a
				// disposed editor is skipped.
				if (!mRunningStyledText.isDisposed()) {
					mRunningStyledText.append(pString);
				}
			}
		});
	}

	@Override
	public void applyPause() {

		try {
			// Sleeps mDelay milliseconds on the calling thread. An interrupt, as sent by the stop
			// methods, only ends the sleep early, and the caller continues with its next step.
			Thread.sleep(mDelay);
		} catch (InterruptedException e) {
		}
		;
		return;
	}

	@Override
	public void applyPauseReset() {

	}

	@Override
	public void clear() {

	}

	@Override
	public void clear(final StyledText pEditor) {
		// Setting an empty text fires textSet, which clears the show list and recolours the now
		// empty editor.
		pEditor.setText("");
	}

	@Override
	public void consume(IoBuffer pBytes) throws IOException {
	}

	/**
	 * Joins the lines with the line separator and stores the result as command
	 * response.
	 * 
	 * @param pLines
	 * @return string
	 */
	final String concatenate(Enumeration<Object> pLines) {
		// Every element is followed by the platform line separator, so on Unix the elements "a"
		// and "b" give "a\nb\n", and an empty enumeration gives an empty string. The result is
		// also stored in the FCommandResponce instance.
		StringBuffer tResponse = new StringBuffer();
		String tLF = System.getProperty("line.separator");
		FCommandResponce tCommandResponce = FCommandResponce.getInstance();

		while (pLines.hasMoreElements()) {
			tResponse.append(pLines.nextElement() + tLF);

		}
		tCommandResponce.setResponce(tResponse.toString());

		return tResponse.toString();
	}

	/**
	 * Contents creation method.
	 */
	@Override
	protected void createContents() {
		// Builds the toolbar, then the sash with the tab folder, then the status bar, and finally
		// restores the saved tabs; the tool items are created before the listener that compares
		// against them.
		super.createContents();

		Composite tComposite = getComposite();

		// The file dialog is created here; setFilterPath and openFile use it and so must not run
		// before this method.
		mDialog = new FileDialog(getComposite().getShell(), SWT.OPEN);
		GridLayout tGrid = new GridLayout();
		tGrid.marginWidth = 1;
		tGrid.marginHeight = 1;
		tGrid.marginLeft = 0;
		tGrid.marginTop = 0;
		tGrid.marginRight = 0;
		tGrid.marginBottom = 0;
		tComposite.setLayout(tGrid);
		GridData tGridData = new GridData();
		tGridData.horizontalAlignment = GridData.FILL;
		tGridData.grabExcessHorizontalSpace = true;
		tGridData.verticalAlignment = GridData.FILL;
		tGridData.grabExcessVerticalSpace = true;
		tComposite.setLayoutData(tGridData);
		final ToolBar tToolbar = new ToolBar(tComposite, SWT.FLAT);
		mNewTab = new ToolItem(tToolbar, SWT.PUSH);

		mNewTab.setToolTipText("Open new editor");
		mNewTab.setData("new_tab");
		mNewTab.setImage(sRegistry.getImage("new_editor"));
		mNewTab.setHotImage(sRegistry.getImage("new_editor_act"));
		mOpen = new ToolItem(tToolbar, SWT.PUSH);
		mOpen.setToolTipText("Open configuration file");
		mOpen.setImage(sRegistry.getImage("open_file"));
		mOpen.setHotImage(sRegistry.getImage("open_file_act"));

		mLoad = new ToolItem(tToolbar, SWT.PUSH);
		mLoad.setImage(sRegistry.getImage("send_config"));
		mLoad.setToolTipText("Start sending configuration");
		mLoad.setHotImage(sRegistry.getImage("send_config_act"));

		mRead = new ToolItem(tToolbar, SWT.PUSH);
		mRead.setImage(sRegistry.getImage("read_user"));
		mRead.setToolTipText("Read user configuration");
		mRead.setHotImage(sRegistry.getImage("read_user_act"));
		mReadAll = new ToolItem(tToolbar, SWT.PUSH);
		mReadAll.setToolTipText("Read current device configuration");
		mReadAll.setImage(sRegistry.getImage("read_all"));
		mReadAll.setHotImage(sRegistry.getImage("read_all_act"));
		mClear = new ToolItem(tToolbar, SWT.PUSH);
		mClear.setToolTipText("Clear the current editor");
		mClear.setImage(sRegistry.getImage("clear"));
		mClear.setHotImage(sRegistry.getImage("clear_act"));
		mSave = new ToolItem(tToolbar, SWT.PUSH);
		mSave.setToolTipText("Save current editor content");
		mSave.setImage(sRegistry.getImage("save"));
		mSave.setHotImage(sRegistry.getImage("save_act"));
		mSaveAs = new ToolItem(tToolbar, SWT.PUSH);
		mSaveAs.setToolTipText("Save current editor content as...");
		mSaveAs.setImage(sRegistry.getImage("save_as"));
		mSaveAs.setHotImage(sRegistry.getImage("save_as_act"));
		mCut = new ToolItem(tToolbar, SWT.PUSH);
		mCut.setToolTipText("Cut selection");
		mCut.setImage(sRegistry.getImage("cut"));
		mCut.setHotImage(sRegistry.getImage("cut_act"));
		mCopy = new ToolItem(tToolbar, SWT.PUSH);
		mCopy.setToolTipText("Copy selection");
		mCopy.setImage(sRegistry.getImage("copy"));
		mCopy.setHotImage(sRegistry.getImage("copy_act"));
		mPaste = new ToolItem(tToolbar, SWT.PUSH);
		mPaste.setToolTipText("Paste");
		mPaste.setImage(sRegistry.getImage("paste"));
		mPaste.setHotImage(sRegistry.getImage("paste_act"));
		// Sets mDisposed once the toolbar is gone; enableButtonsAndLoad and the end of a
		// configuration read check this flag and skip widget work after the window has closed.
		tToolbar.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(final DisposeEvent pEvent) {
				tToolbar.dispose();
				mDisposed = true;

			}

		});

		// One listener serves every tool item and picks its action by comparing the widget with
		// each ToolItem field.
		Listener toolbarListener = new Listener() {
			@Override
			public void handleEvent(final Event event) {

				ToolItem tToolItem = (ToolItem) event.widget;

				if (tToolItem == mNewTab) {

					addNewTab();
				}

				if (tToolItem == mHelp) {
					mPane.openHelp();
				} else {

					if (tToolItem == mOpen) {

						// Opening a file into an empty editor first re-enables every button,
						// including Load, when no tab exists; every case ends in openFile, which
						// itself decides whether a new tab is needed.
						if (mRunningStyledText != null && mRunningStyledText.getText() == ""
								&& !mRunningStyledText.isDisposed()) {

							if (mTabFolder.getItemCount() == 0) {
								enableButtonsAndLoad();
								openFile();
							}
							else {
								openFile();
							}
						}
						else

							openFile();

					} else {
						if (tToolItem == mLoad) {
							if (isConnected()) {
								// startLoading either starts a job or stops the running one. On
								// the UI thread syncExec runs its runnable at once, so mRunning
								// already tells afterwards which of the two happened, and the Load
								// button is switched to match.
								startLoading((StyledText) mTabFolder.getSelection().getControl());

								if (mRunning) {
									mLoad.setImage(sRegistry.getImage("stop_loading"));
									mLoad.setHotImage(sRegistry.getImage("stop_loading_act"));
									mLoad.setToolTipText("Stop sending configuration");
									disableButtons();
								} else {
									mLoad.setImage(sRegistry.getImage("send_config"));
									mLoad.setHotImage(sRegistry.getImage("send_config_act"));
									mLoad.setToolTipText("Start sending configuration");
									stopLoading();
									enableButtons();
								}

							} else {
								showNotConnectedDialog();
							}

						} else if (tToolItem == mRead || tToolItem == mReadAll) {
							// Read All asks for the device configuration and Read for the user
							// configuration; readConfig resets this flag to false after starting
							// its thread.
							mReadConfig = tToolItem == mReadAll;
							// Makes sure an editor exists to receive the reply, adding a tab and
							// pointing mRunningStyledText at it when none is selected.
							if (mTabFolder.getItemCount() == 0) {
								addNewTab();
								mRunningStyledText = (StyledText) mTabFolder.getSelection().getControl();
							} else if (mTabFolder == null) {
								addNewTab();
								mRunningStyledText = (StyledText) mTabFolder.getSelection().getControl();
							} else if (mTabFolder.getSelection() == null) {
								addNewTab();
								mRunningStyledText = (StyledText) mTabFolder.getSelection().getControl();
							}
							if (mRunningStyledText == null) {
								addNewTab();
								mRunningStyledText = (StyledText) mTabFolder.getSelection().getControl();

							} else if (mTabFolder == null) {
								addNewTab();
								mRunningStyledText = (StyledText) mTabFolder.getSelection().getControl();
							} else if (mTabFolder.getSelection() == null) {
								addNewTab();
								mRunningStyledText = (StyledText) mTabFolder.getSelection().getControl();
							}
							// An editor that already holds text gets a new tab, so the read result
							// always goes into an empty editor.
							if (mRunningStyledText.getText() != "") {
								if (isConnected()) {

									addNewTab();
									readConfig();
								} else {
									showNotConnectedDialog();
								}
							} else {
								if (isConnected()) {
									readConfig();
								} else {
									showNotConnectedDialog();
								}
							}

						} else if (tToolItem == mClear) {
							if (mTabFolder.getSelection() != null) {

								StyledText tEditor = (StyledText) mTabFolder.getSelection().getControl();
								// Clearing needs confirmation; it empties only the selected tab
								// and records no undo entry separately from the normal modify
								// events.
								boolean tClear = MessageDialog.openConfirm(getShell(), "Clear editor ?",
										"Do you realy want to clear the selected editor ?");

								if (tClear) {
									clear(tEditor);
								}
							}
						} else if (tToolItem == mSave) {
							if (mTabFolder.getSelection() != null) {
								StyledText tEditor = (StyledText) mTabFolder.getSelection().getControl();
								save(tEditor);

							}
						} else if (tToolItem == mSaveAs) {

							if (mTabFolder.getSelection() != null) {
								StyledText tEditor = (StyledText) mTabFolder.getSelection().getControl();
								saveAs(tEditor);

							}
						} else if (tToolItem == mCut) {
							doCut();
						} else {
							if (tToolItem == mCopy) {
								doCopy();
							}

							else if (tToolItem == mPaste) {
								doPaste();
							}

						}
					}
				}

			}

		};
		mNewTab.addListener(SWT.Selection, toolbarListener);
		mOpen.addListener(SWT.Selection, toolbarListener);
		mLoad.addListener(SWT.Selection, toolbarListener);
		mRead.addListener(SWT.Selection, toolbarListener);
		mReadAll.addListener(SWT.Selection, toolbarListener);
		mClear.addListener(SWT.Selection, toolbarListener);
		mSave.addListener(SWT.Selection, toolbarListener);
		mSaveAs.addListener(SWT.Selection, toolbarListener);
		mCut.addListener(SWT.Selection, toolbarListener);
		mCopy.addListener(SWT.Selection, toolbarListener);
		mPaste.addListener(SWT.Selection, toolbarListener);

		// The sash takes all extra space in the window, so the editors grow with it while the
		// toolbar and status bar keep their own height.
		mSash = new SashForm(tComposite, SWT.VERTICAL | SWT.BORDER);
		GridData tData = new GridData(GridData.FILL, GridData.FILL, true, true);
		mSash.setLayoutData(tData);

		mTabFolder = new CTabFolder(mSash, SWT.MULTI | SWT.CLOSE);

		mTabFolder.setSimple(false);
		mTabFolder.setUnselectedImageVisible(false);
		mTabFolder.setUnselectedCloseVisible(true);
		mTabFolder.setLayoutData(tGridData);

		mTabFolder.setSelection(0);
		// Makes the selected tab's editor the running one, then acts on the file mapped to it;
		// unsaved tabs have no entry and change
		// nothing. A ".conf" file removes the script pane, while a ".bsh" file adds one if none is
		// shown and fills it with a source(...) command built from the file path.
		mTabFolder.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent event) {

				mRunningStyledText = (StyledText) mTabFolder.getSelection().getControl();
				File tFile = ((FEditorControl) getControl()).getFileList()
						.get(mTabFolder.getItem(mTabFolder.getSelectionIndex()));
				if (tFile == null) {
					return;
				}
				String tExtension = FFileUtils.parseFileExtention(tFile.getPath());
				if (tExtension.toLowerCase().endsWith("conf")) {
					removeScriptPane((StyledText) mTabFolder.getSelection().getControl());
					mPane = null;
					return;
				}
				String tSource = "source(\"" + tFile.getPath() + "\");";
				String tSourcePath = FUtil.replace(tSource, System.getProperty("file.separator"), "/");

				if (tExtension.toLowerCase().endsWith("bsh")) {
					if (mPane == null || mPane.isDisposed()) {
						addScriptPane((StyledText) mTabFolder.getSelection().getControl());
						mPane.setLineCommand(tSourcePath);
					}
				}
				mTabFolder.update();

			}
		});
		mTabFolder.setMinimizeVisible(true);
		mTabFolder.setMaximizeVisible(true);

		// Maximising, minimising and restoring only switch the folder state and lay out the window
		// again with a layout data that fills the available space.
		mTabFolder.addCTabFolder2Listener(new CTabFolder2Adapter() {
			@Override
			public void maximize(CTabFolderEvent event) {

				mTabFolder.setMaximized(true);
				mTabFolder.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
				layout(true);
			}

			@Override
			public void minimize(CTabFolderEvent event) {

				mTabFolder.setMinimized(true);
				mTabFolder.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
				layout(true);
			}

			@Override
			public void restore(CTabFolderEvent event) {

				mTabFolder.setMinimized(false);
				mTabFolder.setMaximized(false);
				mTabFolder.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
				layout(true);
			}
		});

		// Two-column row placed between the sash and the status bar; no controls are added to it
		// here.
		final Composite tHorizontal2 = new Composite(tComposite, SWT.NONE);
		tData = new GridData(GridData.FILL, GridData.CENTER, true, false);
		tHorizontal2.setLayoutData(tData);
		GridLayout tLayout = new GridLayout();
		tLayout.marginWidth = 0;
		tLayout.marginHeight = 0;
		tLayout.marginTop = 3;
		tLayout.horizontalSpacing = 5;
		tLayout.verticalSpacing = 0;
		tLayout.numColumns = 2;
		tHorizontal2.setLayout(tLayout);

		createStatusBar();
		// Default folder for the file dialog, replaced below by the folder of a restored file and
		// then by the last opened file if one is recorded.
		setFilterPath(FApp.App.getPath("data") + "device_configuration");
		if (getConfigNode().containsPropertyName("editors")) {
			// Restores the tabs listed under "files "+i for i below the saved "editors" count; a
			// missing index or missing file is skipped, so fewer tabs than the count can come
			// back.
			mEditors = Integer.parseInt(getConfigNode().property("editors"));

			for (int i = 0; i < mEditors; i++) {

				if (getConfigNode().containsPropertyName("files " + i)) {

					mFilePath = getConfigNode().property("files " + i);
					// A leading "." means the path is relative to the data folder:
					// "./device_configuration/a.pfal" becomes the data path followed by
					// "/device_configuration/a.pfal", since only the dot is removed.
					if (mFilePath.startsWith(".")) {
						mFilePath = FApp.App.getPath("data") + mFilePath.substring(1);
					}

					mFile = new File(mFilePath);
					if (mFile.exists()) {
						setFilterPath(mFilePath);

						// addNewTab selects the new tab, setTabTitle then loads mFilePath into it,
						// and the file is mapped to that tab so save and the selection listener
						// can find it.
						addNewTab();
						setTabTitle();
						((FEditorControl) getControl()).getFileList().put(
								mTabFolder.getItem(mTabFolder.getSelectionIndex()), mFile);
					} else {
						System.out.println("File not exists : " + mFilePath);
					}

				}

			}

		} else {
			// Without saved tab state the window starts with one empty editor.
			addNewTab();
			setFilterPath(FApp.App.getPath("data") + "device_configuration");
		}
		// The last opened file, if recorded, sets the file dialog's starting folder last and so
		// overrides the paths set above.
		mFilePath = getConfigNode().property("lastopendfile");

		if (mFilePath != null) {
			setFilterPath(mFilePath);
		}
		pack();

	};

	/**
	 * This method creates the status bar with functionality.
	 */
	private void createStatusBar() {
		GridData tData = new GridData(GridData.FILL, GridData.CENTER, true, false);
		GridLayout tLayout = new GridLayout();
		tLayout.marginWidth = 0;
		tLayout.marginLeft = 5;
		tLayout.marginHeight = 0;
		tLayout.horizontalSpacing = 5;
		tLayout.verticalSpacing = 0;
		// Thirteen columns, so every check box, label and spinner of the status bar sits in one
		// row.
		tLayout.numColumns = 13;
		this.mComposite = new Composite(getComposite(), SWT.NONE);

		this.mComposite.setBackground(getComposite().getBackground());
		this.mComposite.setLayoutData(tData);

		this.mComposite.setLayout(tLayout);

		// Defaults to checked; a saved "checkPFAL" value of "1" or anything else overrides that.
		// The mode fields copy the check box states so background threads read plain booleans
		// instead of widgets.
		this.mPFAL = new Button(this.mComposite, SWT.CHECK);
		this.mPFAL.setText("PFAL");
		this.mPFAL.setSelection(true);
		this.mPFAL.setToolTipText("check PFAL conformity");
		if (getConfigNode().containsPropertyName("checkPFAL")) {
			this.mPFAL.setSelection(getConfigNode().property("checkPFAL").equals("1") ? true : false);
		}
		this.mPFALMode = this.mPFAL.getSelection();

		this.mCRC = new Button(this.mComposite, SWT.CHECK);
		this.mCRC.setText("CRC");
		this.mCRC.setSelection(true);
		this.mCRC.setToolTipText("Add CRC to command line");
		if (getConfigNode().containsPropertyName("editCRC")) {
			this.mCRC.setSelection(getConfigNode().property("editCRC").equals("1") ? true : false);
		}
		this.mCRCMode = this.mCRC.getSelection();

		// Append Command ID: checked when "idEnabled" is missing, in which case "1" is written at
		// once; its state is only stored in the config node and kept in no field.
		final Button tID = new Button(this.mComposite, SWT.CHECK);
		tID.setText("CID");
		tID.setToolTipText("Append Command ID");
		tID.setSelection("1".equals(getConfigNode().property("idEnabled")) ? true : false);

		if (getConfigNode().containsPropertyName("idEnabled")) {
			tID.setSelection(getConfigNode().property("idEnabled").equals("1") ? true : false);
		} else {
			tID.setSelection(true);
			getConfigNode().putProperty("idEnabled", "1");
		}

		tID.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent pE) {
				boolean tSel = tID.getSelection();

				getConfigNode().putProperty("idEnabled", tSel ? "1" : "0");
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent pE) {
			}
		});

		// AutoComplete starts unchecked unless "AutoCMD" was saved as "1"; its listener keeps
		// mAutoCMDMode and the property in step with the box.
		this.mAutoCMD = new Button(this.mComposite, SWT.CHECK);
		this.mAutoCMD.setText("AutoComplete");
		this.mAutoCMD.setSelection(false);
		this.mAutoCMD.setToolTipText("Enable or disable the autocomplete");
		if (getConfigNode().containsPropertyName("AutoCMD")) {
			this.mAutoCMD.setSelection(getConfigNode().property("AutoCMD").equals("1") ? true : false);
		}
		this.mAutoCMDMode = this.mAutoCMD.getSelection();

		this.mAutoCMD.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(final Event pEvent) {
				if (pEvent.widget == mAutoCMD) {
					boolean tSel = mAutoCMD.getSelection();
					mAutoCMDMode = tSel;
					getConfigNode().putProperty("AutoCMD", tSel ? "1" : "0");
				}
			}
		});

		Label tSeperator = new Label(this.mComposite, SWT.NONE);
		tSeperator.setText("  |  ");

		// Spinner for the number of retries
		Label tLabel = new Label(this.mComposite, SWT.NONE);
		tLabel.setText("Retry");

		// Retry spinner limited to the range 1 to 5 and initialised from "retry"; mMaxRetry
		// follows it only when its selection listener runs.
		Spinner tSpinner = new Spinner(this.mComposite, 2049);
		tSpinner.setMinimum(1);
		tSpinner.setMaximum(5);
		tSpinner.setToolTipText("Maximum retries on error");
		if (getConfigNode().containsPropertyName("retry")) {
			tSpinner.setSelection(Integer.parseInt(getConfigNode().property("retry")));
		} else {
			tSpinner.setSelection(1);
		}

		Label tDelayLabel = new Label(this.mComposite, SWT.NONE);
		tDelayLabel.setText("Delay ");

		final Spinner tDelaySpinner = new Spinner(this.mComposite, SWT.BORDER);

		// The maximum is raised before the saved value is applied, because Spinner clamps a
		// selection to its current range and its default maximum is 100, which would reduce a
		// saved delay of 5000 to 100.
		tDelaySpinner.setMaximum(10000000);
		if (getConfigNode().containsPropertyName("delay")) {
			tDelaySpinner.setSelection(Integer.parseInt(getConfigNode().property("delay")));
		} else {
			tDelaySpinner.setSelection(5000);
		}
		tDelaySpinner.setMinimum(0);
		tDelaySpinner.setIncrement(100);
		// mDelay is the wait in milliseconds used by applyPause, send, sendWithCrc and as the
		// reply timeout in readConfig; it defaults to 5000 and changes in steps of 100.
		mDelay = tDelaySpinner.getSelection();
		tDelaySpinner.setToolTipText("Time to wait for responce");

		// Create button for loop run
		this.mLoopButton = new Button(this.mComposite, SWT.CHECK);
		this.mLoopButton.setText("Loop");
		SelectionListener tSListener = new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent pEvent) {
			}

			@Override
			public void widgetSelected(SelectionEvent tSe) {
				// The listener is attached only to the retry spinner, yet still checks the widget
				// before updating mMaxRetry and the "retry" property.
				if (tSe.widget == tSpinner) {
					mMaxRetry = tSpinner.getSelection();
					getConfigNode().putProperty("retry", mMaxRetry );
				}
			}
		};
		tSpinner.addSelectionListener(tSListener);
		Listener tDelaySListener = new Listener() {
			@Override
			public void handleEvent(final Event pEvent) {
				if (pEvent.widget == tDelaySpinner) {
					mDelay = tDelaySpinner.getSelection();
					getConfigNode().putProperty("delay", mDelay );
				}
			}
		};
		tDelaySpinner.addListener(SWT.Selection, tDelaySListener);

		// initCRC
		this.mCRC.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(final Event pEvent) {
				if (pEvent.widget == mCRC) {
					boolean tSel = mCRC.getSelection();
					mCRCMode = tSel;
					System.out.println(mCRCMode);
					getConfigNode().putProperty("editCRC", tSel ? "1" : "0");

				}
			}
		});
		// initPFAL
		this.mPFAL.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(final Event pEvent) {
				if (pEvent.widget == mPFAL) {
					// Switching PFAL also forces CRC to the same state and saves both, so
					// unchecking PFAL turns CRC off; CRC can still be changed on its own
					// afterwards.
					boolean tSel = mPFAL.getSelection();
					mPFALMode = tSel;
					getConfigNode().putProperty("checkPFAL", tSel ? "1" : "0");
					mCRC.setSelection(tSel);
					mCRCMode = tSel;
					getConfigNode().putProperty("editCRC", tSel ? "1" : "0");

				}
			}
		});

		// Runs before createContents reads the "editors" property, so mEditors still holds its
		// earlier value here.
		mNum = getEditorCount();
	}

	private void disableAll() {
		if (!getComposite().isDisposed()) {
			// Unlike disableButtons, this also disables Load, so no send can start while a
			// configuration read is in progress.
			disableButtons();

			try {

				((FSwtApp) FApp.App).getDisplay().syncExec(new Runnable() {

					@Override
					public void run() {
						mLoad.setEnabled(false);
					}

				});
			} catch (Exception e) {

				e.printStackTrace();
			}
		}

	}

	/**
	 * Disables the tool bar buttons.
	 */
	final void disableButtons() {
		// Leaves Load enabled, because during a send it serves as the stop button. syncExec lets
		// background threads call this as well.
		if (!getComposite().isDisposed()) {
			try {

				((FSwtApp) FApp.App).getDisplay().syncExec(new Runnable() {

					@Override
					public void run() {

						mNewTab.setEnabled(false);
						mOpen.setEnabled(false);
						mRead.setEnabled(false);
						mReadAll.setEnabled(false);
						mClear.setEnabled(false);
						mSave.setEnabled(false);
						mSaveAs.setEnabled(false);
						mCut.setEnabled(false);
						mCopy.setEnabled(false);
						mPaste.setEnabled(false);

					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	public void disableTabs() {
		// Single mode shows only the selected tab in the folder; enableTabs switches back.
		mTabFolder.setSingle(true);
	}

	public void doCopy() {

		// Re-points mRunningStyledText to the selected tab first, so cut, copy and paste always
		// act on the visible editor.
		getRunningTab();
		mRunningStyledText.copy();

	}

	public void doCut() {
		getRunningTab();
		mRunningStyledText.cut();

	}

	public void doPaste() {
		getRunningTab();
		mRunningStyledText.paste();

	}

	/**
	 * Parses the data and passes it to the up separator.
	 */
	@Override
	public void downLinkSend(String pString) {
		// Incoming text first goes to the config module, where getResponse and readConfig read it,
		// and is then passed on to the up separator; an IOException is only logged.
		try {

			((FEditorControl) getControl()).getConfigModule().parseAsciiData(pString);
			((FEditorControl) getControl()).getUpSeparator().send(pString);

		} catch (IOException tEx) {
			mLogger.error("Exception occured {}", tEx);
		}

	}

	final void enableAll() {
		((FSwtApp) FApp.App).getDisplay().syncExec(new Runnable() {

			@Override
			public void run() {
				// Enables Load and then the other buttons; enableButtons calls syncExec again,
				// which on the UI thread runs at once.
				mLoad.setEnabled(true);
				if (!getComposite().isDisposed()) {
					enableButtons();
				}
			}

		});

	}

	/**
	 * Enables the tool bar buttons.
	 */

	final void enableButtons() {
		if (!getComposite().isDisposed()) {
			try {

				((FSwtApp) FApp.App).getDisplay().syncExec(new Runnable() {
					@Override
					public void run() {
						mNewTab.setEnabled(true);
						mOpen.setEnabled(true);
						mRead.setEnabled(true);
						mReadAll.setEnabled(true);
						mClear.setEnabled(true);
						mSave.setEnabled(true);
						mSaveAs.setEnabled(true);
						mCut.setEnabled(true);
						mCopy.setEnabled(true);
						mPaste.setEnabled(true);

					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	private void enableButtonsAndLoad() {
		if (!getComposite().isDisposed()) {
			try {

				((FSwtApp) FApp.App).getDisplay().syncExec(new Runnable() {
					@Override
					public void run() {
						// Does nothing once the toolbar has been disposed, so it is safe to call
						// after the window closes; unlike enableButtons it also enables Load.
						if (!mDisposed) {
							mNewTab.setEnabled(true);
							mOpen.setEnabled(true);
							mRead.setEnabled(true);
							mReadAll.setEnabled(true);
							mClear.setEnabled(true);
							mSave.setEnabled(true);
							mSaveAs.setEnabled(true);
							mCut.setEnabled(true);
							mCopy.setEnabled(true);
							mPaste.setEnabled(true);
							mLoad.setEnabled(true);

						}

					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	public void enableTabs() {
		mTabFolder.setSingle(false);
	}

	/**
	 * Synchronized so that the UI thread and a send thread see the same command value.
	 */
	public synchronized String getCommand() {
		return this.mCommand;
	}

	public synchronized void setCommand(String pCommand) {
		this.mCommand = pCommand;
	}

	@Override
	public FLink getDownLink() {
		return ((FEditorControl) getControl()).getLinkFilter().getDownLink();
	}

	@Override
	public FDataConsumer getDownParser() {
		// No down parser is supplied.
		return null;
	}

	public int getEditorCount() {
		// Number of tabs stated by the saved "editors" property when the window was built.
		return this.mEditors;
	}

	public CTabFolder getFolder() {
		return this.mTabFolder;
	}

	public Color getMGRAY() {
		return mGRAY;
	}

	public void setMGRAY(Color mgray) {
		this.mGRAY = mgray;
	}

	final int getCaretLine() {
		// The caret line is read on the UI thread and stored in mPos; a disposed editor yields the
		// last stored mPos.
		if (!mRunningStyledText.isDisposed()) {
			((FSwtApp) FApp.App).getDisplay().syncExec(new Runnable() {
				@Override
				public void run() {
					int tCaret = mRunningStyledText.getCaretOffset();
					mPos = mRunningStyledText.getLineAtOffset(tCaret);
				}
			});
		}

		return this.mPos;
	}

	public Color getMYELLOW() {
		return mYELLOW;
	}

	public void setMYELLOW(Color myellow) {
		this.mYELLOW = myellow;
	}

	private void getRunningTab() {
		((FSwtApp) FApp.App).getDisplay().syncExec(new Runnable() {
			@Override
			public void run() {

				// Assumes a tab is selected; getSelection returns null when the folder is empty.
				mRunningStyledText = (StyledText) mTabFolder.getSelection().getControl();
			}
		});
	}

	final int getStartOffset() {
		StyledText tRunningStyledText = (StyledText) mTabFolder.getSelection().getControl();
		// mSelection.x is the start offset of the selection, so mSelPos becomes the line where the
		// selection begins; without a recorded selection the value set by the last click is
		// returned.
		if (mSelection != null)
			mSelPos = tRunningStyledText.getLineAtOffset(mSelection.x);
		return mSelPos;
	}

	public String getStringCommand() {
		return mStringCommand;
	}

	public void setStringCommand(String pStringCommand) {
		this.mStringCommand = pStringCommand;
	}

	public String getTabTitle() {
		if (mTabFolder.getItemCount() == 0) {
			return null;
		}
		final CTabItem tItem = mTabFolder.getSelection();
		// Strips the "*" markers that textChanged adds, so a modified tab titled "*a.pfal" returns
		// "a.pfal"; null when there is no tab.
		return FUtil.replace(tItem.getText(), "*", "");
	}

	@Override
	public void setTabTitle(final File pFile) {
		try {

			((FSwtApp) FApp.App).getDisplay().syncExec(new Runnable() {

				@Override
				public void run() {

					// Both overloads rename only the selected tab, through syncExec so that
					// background threads may call them.
					if (mRevisionName != null && mTabFolder.getItemCount() == 0) {
						return;
					}
					final CTabItem tItem = mTabFolder.getSelection();
					if (tItem != null) {
						tItem.setText(pFile.getName());
					}
				}
			});
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	@Override
	public void setTabTitle(final String pTitle) {
		try {

			((FSwtApp) FApp.App).getDisplay().syncExec(new Runnable() {
				@Override
				public void run() {
					if (mRevisionName != null && mTabFolder.getItemCount() == 0) {

						return;
					}
					final CTabItem tItem = mTabFolder.getSelection();
					if (tItem != null) {
						tItem.setText(pTitle);
					}
				}
			});
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * Returns the separator of the control.
	 * 
	 * @return the separator
	 */
	public String getTermination() {
		return ((FEditorControl) getControl()).getSeparator();
	}

	@Override
	public FLink getUpLink() {
		return ((FEditorControl) getControl()).getLinkFilter().getUpLink();
	}

	final boolean isConnected() {
		// Counts as connected when at least one link is attached to the down link; nothing is sent
		// to check it.
		return (((FEditorControl) getControl()).getLinkFilter().getDownLink().getAttachedLinks().size() > 0);
	}

	private synchronized void loadConfigFile() {

		FImageRegistry tRegistry = FImageRegistry.getInstance();

		((FSwtApp) FApp.App).getDisplay().syncExec(new Runnable() {

			@Override
			public void run() {

				// Everything inside runs on the UI thread: lines are recoloured, Load becomes a
				// stop button and the text is copied before the worker thread starts.
				final StyledText tEditor = (StyledText) mTabFolder.getSelection().getControl();

				// Selection colour saved so that finish can restore it after the run.
				final Color tCurrentColor = tEditor.getSelectionBackground();

				scannComment(tEditor);

				mRunning = true;
				mLoad.setImage(tRegistry.getImage("stop_loading"));
				mLoad.setHotImage(tRegistry.getImage("stop_loading_act"));
				mLoad.setToolTipText("Stop sending configuration");
				disableButtons();

				// the lines are read here, the sending thread must not access the widget
				StyledTextContent tContent = tEditor.getContent();
				final ArrayList<String> tLines = new ArrayList<String>();
				for (int i = 0; i < tEditor.getLineCount(); i++) {
					tLines.add(tContent.getLine(i));
				}
				// Reset because scannComment can leave the flag set when the text ends inside a
				// block comment.
				mComment = false;

				mRun = new Thread() {

					@Override
					public void run() {

						for (int tCurrentPos = 0; tCurrentPos < tLines.size(); tCurrentPos++) {

							// Checked before each line; stopLoading clears mRunning, so the run
							// ends at the next line and finish is then not called from this
							// thread.
							if (!mRunning) {
								return;
							}
							final int tPos = tCurrentPos;
							mPos = tCurrentPos;

							String tCommandsString = tLines.get(tCurrentPos);

							if (tCommandsString.length() == 0 || tCommandsString.startsWith("//")) {
								continue;
							}

							if (tCommandsString.startsWith("/*")) {
								mComment = true;
								continue;
							}
							if (tCommandsString.indexOf("*/") >= 0) {
								mComment = false;
								continue;
							}

							if (mComment) {
								continue;
							}

							if (!tCommandsString.toLowerCase().startsWith("$pfal")
									&& !tCommandsString.toLowerCase().startsWith("pfal")) {
								continue;
							}

							if (mPFALMode && tCommandsString.toLowerCase().startsWith("pfal")) {
								// In PFAL mode a missing "$" is added: "PFAL,Cnf.Set,X" is sent as
								// "$PFAL,Cnf.Set,X". Without PFAL mode the line goes out as
								// written.
								tCommandsString = "$" + tCommandsString;
							}

							setStringCommand(tCommandsString);
							selectLine(tPos, tEditor);

							if (mCRCMode) {
								sendWithCrc(tCommandsString, null, tPos, tEditor);
							} else {
								send(null, tPos, tEditor);
							}

							// send and sendWithCrc already wait mDelay before returning, so each
							// line takes about twice the delay: with the default of 5000
							// milliseconds, roughly 10 seconds per line.
							applyPause();
						}

						// Restores the toolbar and selection colour once every line has been
						// handled.
						finish(tEditor, tCurrentColor);
					}

				};
				mRun.start();
			}

		});

	}

	/**
	 * Sends the current string command and marks the line as sent.
	 * 
	 * @param pSleep
	 * @param pCurrentPos
	 * @param pRunningStyledText
	 */
	final void send(String pSleep, int pCurrentPos, StyledText pRunningStyledText) {
		try {

			// Sends the command stored by setStringCommand, not one passed in, with a carriage
			// return and line feed appended.
			getDownLink().send((getStringCommand() + "\r\n").getBytes());

			// Waits pSleep milliseconds when given, otherwise mDelay. The line is then coloured
			// SUCCESS whatever the device returned; a non-numeric pSleep throws after the send and
			// leaves the line uncoloured.
			Thread.sleep(pSleep == null ? mDelay : Integer.valueOf(pSleep));

			((FSwtApp) FApp.App).getDisplay().syncExec(new Runnable() {
				@Override
				public void run() {
					setLineColor(pCurrentPos, FEditorColors.SUCCESS, pRunningStyledText);

				}
			});

		} catch (NumberFormatException tEx) {

			tEx.printStackTrace();
		} catch (InterruptedException tEx) {
			tEx.printStackTrace();
		} catch (IOException tEx) {

			tEx.printStackTrace();
		}
	}

	/**
	 * A method to finish loading the configurations.
	 * 
	 * @param pStyledText
	 * @param pColor
	 */
	final void finish(final StyledText pStyledText, final Color pColor) {
		FImageRegistry tRegistry = FImageRegistry.getInstance();
		try {
			((FSwtApp) FApp.App).getDisplay().syncExec(new Runnable() {
				@Override
				public void run() {
					// Runs on the UI thread: Load becomes the send button again, the other buttons
					// are enabled and the saved selection colour is restored before
					// stopLoadingConf clears the remaining state.
					mLoad.setImage(tRegistry.getImage("send_config"));
					mLoad.setHotImage(tRegistry.getImage("send_config_act"));
					mLoad.setToolTipText("Start sending configuration");
					enableButtons();
					mRun.interrupt();
					mRunning = false;
					pStyledText.setSelectionBackground(pColor);
					stopLoadingConf();

				}
			});
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	final void sendWithCrc(final String pCommand, String pSleep, final int pPos, final StyledText pRunningStyledText) {
		String tSendCommand;

		// Builds the line from getStringCommand, not from pCommand. The checksum is computed
		// without a leading "$": "$PFAL,X" is sent as "$PFAL,X*" followed by the checksum of
		// "PFAL,X" and a line break.
		if (getStringCommand().startsWith("$")) {

			tSendCommand = getStringCommand() + "*" + FGpsUtil.calc_check_sum(getStringCommand().substring(1));

		}

		else {
			tSendCommand = getStringCommand() + "*" + FGpsUtil.calc_check_sum(getStringCommand());
		}
		// A line break is added only when it is missing, so no command ends up with two.
		if (!tSendCommand.endsWith("\r\n")) {
			tSendCommand = tSendCommand + "\r\n";
		}

		try {
			getDownLink().send(tSendCommand.getBytes());
			// Same wait and SUCCESS colouring as send, so the line is marked after the delay
			// whatever the device returned.
			Thread.sleep(pSleep == null ? mDelay : Integer.valueOf(pSleep));
			((FSwtApp) FApp.App).getDisplay().syncExec(new Runnable() {
				@Override
				public void run() {
					setLineColor(pPos, FEditorColors.SUCCESS, pRunningStyledText);

				}
			});

		} catch (IOException tEx1) {

			tEx1.printStackTrace();
		} catch (NumberFormatException tEx) {

			tEx.printStackTrace();
		} catch (InterruptedException tEx) {
			tEx.printStackTrace();
		}

	}

	final void loopCommand() {
		StyledTextContent tContent = mRunningStyledText.getContent();

		// Repeats only the line under the caret, as reported by getCaretLine.
		mLoopCommand = tContent.getLine(getCaretLine());

		mLoad.setImage(sRegistry.getImage("stop_loading"));
		mLoad.setHotImage(sRegistry.getImage("stop_loading_act"));
		mLoad.setToolTipText("Stop sending configuration");
		mRunning = true;
		mLooping = true;
		disableButtons();

		mLoopRun = new Thread() {
			@Override
			public void run() {

				while (mRunning) {
					mLooping = true;
					try {
						String tSentCommand = "";
						if (mCRCMode) {
							if (mLoopCommand.startsWith("$")) {
								tSentCommand = mLoopCommand + "*" + FGpsUtil.calc_check_sum(mLoopCommand.substring(1));
							} else {
								tSentCommand = mLoopCommand + "*" + FGpsUtil.calc_check_sum(mLoopCommand);
							}
							if (!tSentCommand.endsWith("\r\n")) {
								tSentCommand = tSentCommand + "\r\n";
							}
							getDownLink().send((tSentCommand.getBytes()));

						} else {
							// Without CRC the line break is appended to mLoopCommand itself once,
							// and later rounds send the stored string unchanged.
							if (!mLoopCommand.endsWith("\r\n")) {
								mLoopCommand = mLoopCommand + "\r\n";
							}

							getDownLink().send(mLoopCommand.getBytes());

						}

						if (mPFALMode && !tSentCommand.toUpperCase().startsWith("$PFAL")
								&& tSentCommand.toUpperCase().startsWith("PFAL")) {
							tSentCommand = "$" + tSentCommand;

						}

					} catch (IOException e) {

						e.printStackTrace();
					}

					// Each round waits mDelay milliseconds before sending the same line again.
					applyPause();
				}
			}
		};
		mLoopRun.start();

	}

	/**
	 * Method to send the commands of the editor repeatedly until stopped.
	 * 
	 * @param pStyledText
	 */
	private void loopCommands(final StyledText pStyledText) {

		// Lines are coloured and copied on the calling thread; the worker thread then goes through
		// the copy again and again while mRunning stays set.
		scannComment(pStyledText);
		mRunning = true;
		mLooping = true;
		mLoad.setImage(sRegistry.getImage("stop_loading"));
		mLoad.setHotImage(sRegistry.getImage("stop_loading_act"));
		mLoad.setToolTipText("Stop sending configuration");
		disableButtons();

		StyledTextContent tContent = pStyledText.getContent();

		final ArrayList<String> tData = new ArrayList<String>();
		for (int i = 0; i < pStyledText.getLineCount(); i++) {
			tData.add(tContent.getLine(i));
		}

		mRun = new Thread() {

			@Override
			public void run() {

				while (mRunning) {

					for (String tCmd : tData) {
						if (!mRunning) {
							return;
						}
						if (tCmd.equals("") || tCmd.startsWith("//")) {
							continue;
						} else {
							if (tCmd.startsWith("/*")) {
								mComment = true;
								continue;
							}
							if (tCmd.startsWith("*/")) {
								mComment = false;
								continue;
							}

							if (mComment) {
								continue;
							}

							else {

								if (!tCmd.toLowerCase().startsWith("$pfal")
										&& !tCmd.toLowerCase().startsWith("pfal")) {

									continue;
								} else {
									if (mComment) {
										continue;
									} else {
										// indexOf finds the first line with the same text, so when
										// two lines are identical, the earlier one is highlighted
										// for both.
										selectLine(tData.indexOf(tCmd), pStyledText);
										try {

											if (mCRCMode) {
												String tSentCommand;
												if (tCmd.startsWith("$")) {

													tSentCommand = tCmd + "*" + FGpsUtil.calc_check_sum(tCmd.substring(1));

												}

												else {
													tSentCommand = tCmd + "*" + FGpsUtil.calc_check_sum(tCmd);
												}
												if (!tSentCommand.endsWith("\r\n")) {
													tSentCommand = tSentCommand + "\r\n";
												}
												getDownLink().send((tSentCommand.getBytes()));

											} else if (!tCmd.endsWith("\r\n")) {
												// Without CRC the line is sent with a line break
												// appended; the flag check before it never applies
												// to lines taken from the editor, since they carry
												// no line break.
												getDownLink().send((tCmd + "\r\n").getBytes());
											}

										} catch (IOException e) {
										}
										// A single mDelay pause per line, half the time that
										// loadConfigFile spends on each line.
										applyPause();

									}

								}
							}
						}
					}
				}
			}
		};
		mRun.start();
	}

	@Override
	public void modifyText(ExtendedModifyEvent pEvent) {

		// After any edit the running editor becomes the selected tab again, so background output
		// follows the tab the user works in.
		if (!mTabFolder.isDisposed()) {

			((FSwtApp) FApp.App).getDisplay().syncExec(new Runnable() {

				@Override
				public void run() {
					if (mTabFolder != null) {

						if (mTabFolder.getSelection() != null
								&& mTabFolder.getSelection().getControl() != null) {
							mRunningStyledText = (StyledText) mTabFolder.getSelection().getControl();

						}
					}

				}
			});
		}
	}

	@Override
	public void mouseEnter(final MouseEvent pEvent) {

	}

	@Override
	public void mouseExit(final MouseEvent pEvent) {

	}

	@Override
	public void mouseHover(final MouseEvent pEvent) {

		// Maps the pointer to a text offset with the same clamping and fallback as the click
		// handler, then shows the response stored for that line as the tooltip.
		Point tLocation = new Point(pEvent.x, pEvent.y);
		tLocation.x = Math.max(0, tLocation.x);
		tLocation.y = Math.max(0, tLocation.y);
		try {
			mOffset = mRunningStyledText.getOffsetAtPoint(new Point(tLocation.x, tLocation.y));
		} catch (IllegalArgumentException ex) {
			int tMaxOffset = mRunningStyledText.getCharCount();

			mOffset = tMaxOffset;

			Point maxLocation = mRunningStyledText.getLocationAtOffset(tMaxOffset);

			if (tLocation.y >= maxLocation.y) {
				// pointer below text
				if (tLocation.x >= maxLocation.x) {
					// pointer beyond end of line: return position beyond
					// last
					// characters
					mOffset = tMaxOffset;
				} else {
					// pointer not behind a character: use character offset
					// for position of new line
					mOffset = mRunningStyledText.getOffsetAtPoint(new Point(tLocation.x, maxLocation.y));
				}
			} else {
				// pointer above text: stay put
				mOffset = tMaxOffset;
			}
		}

		if (mOffset < 0 || mOffset > mRunningStyledText.getCharCount()) {
			mOffset = mRunningStyledText.getCharCount();
		}

		// The show list holds reply messages keyed by the line under the pointer; a line without
		// an entry gets an empty tooltip.
		if (((FEditorControl) getControl()).getShowList() != null) {

			int tLine = mRunningStyledText.getLineAtOffset(mOffset);
			if (((FEditorControl) getControl()).getShowList().get(tLine) != null) {
				String tMessage = ((FEditorControl) getControl()).getShowList().get(tLine);
				if (tMessage != null) {
					mRunningStyledText.setToolTipText(tMessage);
				} else {
					mRunningStyledText
							.setToolTipText("No responce for commnad " + "\r\n" + mRunningStyledText.getContent().getLine(tLine));
				}
			} else {
				// clear tooltip

				mRunningStyledText.setToolTipText("");

			}

		}

	}

	/**
	 * Method to open a new tab, use the file dialog and open the folder of the
	 * configuration file
	 */
	@Override
	public void openFile() {


		// Starts the dialog in the folder of the last chosen file: a saved "path" of
		// "C:\cfg\a.pfal" gives "C:\cfg". A separator at index 0 or 1 is not cut off.
		String tResPath = "";
		if (getConfigNode().containsPropertyName("path")) {
			tResPath = getConfigNode().getProperty("path").toString();

			if (tResPath.lastIndexOf("\\") > 1) {
				tResPath = tResPath.substring(0, tResPath.lastIndexOf("\\"));
			} else {
				if (tResPath.lastIndexOf("/") > 1) {
					tResPath = tResPath.substring(0, tResPath.lastIndexOf("/"));
				}

			}

		} else {
			if (getConfigNode().containsPropertyName("path")) {
				tResPath = getConfigNode().getProperty("lastopendfile").toString();

			}

		}
		// Falls back to the user_app folder when no path is known or the saved folder no longer
		// exists.
		mDialog.setFilterPath(tResPath.length() != 0 && FFileUtils.fileExist(tResPath) ? tResPath
				: FApp.App.getPath("user_app"));

		mDialog.setFilterExtensions(new String[] { "*.pfal;*.conf;*.at;*.sh", "*.pfal", "*.conf", "*.at", "*.sh",
				"*.txt", "*.*" });

		String tName = mDialog.open();

		// Cancelling the dialog returns null, and nothing changes.
		if (tName == null || tName.length() == 0) {

			return;
		}
		// A missing or disposed editor, one that holds text, or no tab at all gets a new tab, so an
		// open file never overwrites existing content.
		if (mRunningStyledText == null || mRunningStyledText.getText() != ""
				|| mRunningStyledText.isDisposed() || mTabFolder.getItemCount() == 0) {
			addNewTab();
		}

		FileInputStream tStream = null;
		Reader tIn = null;
		String tTextString;
		try {
			mFile = new File(tName);
			// "lastopendfile" and "path" are saved before reading, so they are updated even if
			// reading then fails.
			getConfigNode().putProperty("lastopendfile", mFile.getPath());
			getConfigNode().putProperty("path", tName);
			tStream = new FileInputStream(mFile.getPath());
			tIn = new BufferedReader(new InputStreamReader(tStream));
			char[] tReadBuffer = new char[2048];
			// Reads in chunks of 2048 characters into a buffer sized from the file length.
			StringBuffer tBuffer = new StringBuffer((int) mFile.length());
			int tCount;
			while ((tCount = tIn.read(tReadBuffer)) > 0) {
				tBuffer.append(tReadBuffer, 0, tCount);
			}
			tTextString = tBuffer.toString();

			setTabTitle(mFile);
			// Records the file under the index of the selected tab and maps the tab to the file,
			// so save writes back to it and the tab is restored at the next start.
			getConfigNode().putProperty("files " + mTabFolder.getSelectionIndex(), mFile.getPath());
			getConfigNode().putProperty("editors", mTabFolder.getItemCount());

			((FEditorControl) getControl()).getFileList().put(mTabFolder.getItem(mTabFolder.getSelectionIndex()), mFile);

		} catch (IOException e) {

			// On a read error the dialog is shown and the editor keeps its old text.
			MessageDialog.openError(getShell(), "Error", "Error reading file:\n" + tName);

			return;
		} finally {
			try {

				if (null != tIn) {
					tIn.close();
				}
				if (null != tIn) {
					tIn.close();
				}
			} catch (IOException tEx) {

				tEx.printStackTrace();
			}
		}

		// setText fires textSet, which clears the show list and recolours every line.
		mRunningStyledText.setText(tTextString);

	}

	/**
	 * Method for reading the configuration in a separate thread.
	 */

	@Override
	public void readConfig() {

		((FSwtApp) FApp.App).getDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				// Makes sure there is an editor to receive the reply, adding a tab when none
				// exists or none is selected.
				if (mRunningStyledText == null) {
					addNewTab();
					mRunningStyledText = (StyledText) mTabFolder.getSelection().getControl();

				} else if (mTabFolder == null) {
					addNewTab();
					mRunningStyledText = (StyledText) mTabFolder.getSelection().getControl();
				} else if (mTabFolder.getSelection() == null) {
					addNewTab();
					mRunningStyledText = (StyledText) mTabFolder.getSelection().getControl();
				}

			}
		});
		ToolTip tTip = new ToolTip(getComposite().getShell(), 64);
		if (mReadConfig) {
			mReadType = "Device Setting";
			mReadCommand = "$PFAL,CNF.Show";
			tTip.setText("Reading current device configuration");
		} else {
			mReadType = "User Setting";
			mReadCommand = "$PFAL,CNF.ShowUser";
			tTip.setText("Reading current user configuration");
		}

		// The counters start from zero for each read; every button including Load stays disabled
		// until the read thread calls enableAll.
		mCommandCount = 0;
		mErrorCount = 0;
		mSuccessCount = 0;
		disableAll();

		// The tooltip stays visible until the read thread disposes of it.
		tTip.setVisible(true);
		tTip.setAutoHide(false);
		Thread tRun = new Thread() {
			@Override
			public void run() {
				// Clears earlier replies before sending, so the poll below only sees the answer to
				// this command.
				nullifyResponce();
				try {
					getDownLink().send((mReadCommand + "\r\n").getBytes());
				} catch (IOException tEx) {
					tEx.printStackTrace();
				}

				// wait for the end of the answer, at most the configured delay
				long tTimeout = System.currentTimeMillis() + mDelay;
				String tReadString = getResponse();
				while (System.currentTimeMillis() < tTimeout && (tReadString == null
						|| !tReadString.contains("!All sent") && !tReadString.contains("$NODATA"))) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException tE) {
						break;
					}
					tReadString = getResponse();
				}

				Vector<Object> tResponse = new Vector<Object>();
				boolean tNoData = false;
				if (tReadString != null) {
					// Keeps every trimmed reply line that starts with "$"; a "$NODATA" line only
					// sets the flag for the message instead.
					for (String tRead : tReadString.split("\n")) {
						String tLine = tRead.trim();
						if (tLine.equals("$NODATA")) {
							tNoData = true;
						} else if (tLine.startsWith("$")) {
							tResponse.add(tLine);
						}
					}
				}
				final boolean tShowNoData = tNoData;
				final int tCount = tResponse.size();
				// Appends the converted commands to the editor before the summary box opens; the
				// count shown is the number of "$" lines kept.
				sortResponse(tResponse);

				((FSwtApp) FApp.App).getDisplay().syncExec(new Runnable() {

					@Override
					public void run() {
						if (!tTip.isDisposed()) {
							tTip.dispose();
						}
						// After the window has closed, only the tooltip is disposed and no message
						// box is shown.
						if (mDisposed) {
							return;
						}
						FMessageBox tMessageBox = new FMessageBox(((FSwtApp) FApp.App).getMonitor(), getShell(),
								SWT.ICON_INFORMATION);
						if (tShowNoData) {
							tMessageBox.setMessage("NO DATA AVAILABLE FOR " + mReadType);
						} else {
							tMessageBox.setMessage("Read configuration from device\nnumber of parameters = " + tCount
									+ "\n");
						}
						tMessageBox.open();
					}
				});
				if (!mDisposed) {
					enableAll();
				}
			}
		};
		tRun.start();
		// Runs right after the thread starts, without waiting for it, so the next Read asks for
		// the user configuration again unless Read All is pressed.
		mRevisionName = "";
		mReadConfig = false;
	}

	/** Redo method not implemented. */
	public void redo() {
		((FSwtApp) FApp.App).getDisplay().syncExec(new Runnable() {

			@Override
			public void run() {
				// Only re-points the running editor to the selected tab; no change is reapplied.
				mRunningStyledText = (StyledText) mTabFolder.getSelection().getControl();
			}
		});
	}

	private void removeLineStylerListener(StyledText pEditor) {
		pEditor.removeLineStyleListener(sStyler);
	}

	public void removeScriptPane(StyledText pEditor) {
		if (mPane != null) {
			// Removes highlighting from the editor, recolours its lines and disposes of the pane;
			// the field keeps the disposed pane, and addScriptPane's isDisposed check allows a new
			// one.
			removeLineStylerListener(pEditor);
			scannComment(pEditor);
			mPane.dispose();
			mSash.layout();
		}
	}

	/**
	 * Method to save the changes in the selected tab.
	 * 
	 * @param pEditor
	 */
	@Override
	public void save(final StyledText pEditor) {

		// A tab mapped to a file is overwritten in place; an unsaved tab goes through saveAs
		// instead.
		if (((FEditorControl) getControl()).getFileList().get(mTabFolder.getItem(mTabFolder.getSelectionIndex())) != null) {

			PrintWriter tWriter;
			try {
				tWriter = new PrintWriter(new BufferedWriter(new FileWriter(((FEditorControl) getControl()).getFileList()
						.get(mTabFolder.getItem(mTabFolder.getSelectionIndex())))));
				String tText = pEditor.getText();
				// println adds one line separator after the editor text, so the saved file always
				// ends with a line break.
				tWriter.println(tText);
				tWriter.flush();
				tWriter.close();
				// PrintWriter keeps a failed write to itself until checkError is asked.
				if (tWriter.checkError()) {
					throw new IOException("Error writing the file");
				}
				// The "*" marker is removed only after a successful write; on an IOException the
				// tab stays marked as modified.
				setTabTitle(FUtil.replace(getTabTitle(), "*", ""));
				mFileHasChanged = false;

			} catch (IOException e) {

				e.printStackTrace();
			}
		} else {
			saveAs(pEditor);
		}

	}

	/**
	 * Method to save a new file for the selected tab .
	 * 
	 * @param pEditor
	 */
	@Override
	public void saveAs(StyledText pEditor) {
		PrintWriter tWriter;

		FileDialog tDialog = new FileDialog(getShell(), SWT.SAVE);
		tDialog.setFilterExtensions(new String[] { "*.pfal;*.conf", "*.pfal", "*.conf", "*.txt", "*.*" });
		String tSaveString = getTabTitle();
		// The tab title is offered as the file name with ":" replaced by "_".
		tSaveString = FUtil.replace(tSaveString, ":", "_");

		tDialog.setFileName(tSaveString);
		String tName = tDialog.open();

		if (tName != null) {
			mFile = new File(tName);
			try {
				tWriter = new PrintWriter(new BufferedWriter(new FileWriter(mFile)));

				String tText = pEditor.getText();
				tWriter.println(tText);
				// checkError flushes the text and reports a failed write, which keeps the tab's
				// title and marker.
				if (tWriter.checkError()) {
					tWriter.close();
					throw new IOException("Error writing " + tName);
				}
				// The tab is renamed after the chosen file and recorded under "files " plus the
				// tab index, so it is restored at the next start.
				String tTitel = FFileUtils.parseFileName(mFile.getPath());

				setTabTitle(FUtil.replace(tTitel, "*", ""));

				tWriter.flush();
				tWriter.close();
				mFileHasChanged = false;

				getConfigNode().putProperty("files " + mTabFolder.getSelectionIndex(), mFile.getPath());
				getConfigNode().putProperty("editors", mTabFolder.getItemCount());

			} catch (IOException e) {

				e.printStackTrace();
			}
		}

		if (tName != null) {

			((FEditorControl) getControl()).getFileList().put(mTabFolder.getItem(mTabFolder.getSelectionIndex()), mFile);
		}
	}

	/**
	 * Method to scann for comments.
	 */
	final void scannComment(StyledText pStyled) {
		int tCurrentPosition = 0;

		StyledTextContent tContent = mRunningStyledText.getContent();

		String tLineString;
		for (tCurrentPosition = 0; tCurrentPosition < mRunningStyledText.getLineCount(); tCurrentPosition++) {
			// Each syncExec blocks until the colour is set, so mPos still holds this line when the
			// runnable reads it.
			mPos = tCurrentPosition;
			try {

				tLineString = tContent.getLine(tCurrentPosition);
				if (tLineString == null)
					continue;
				if ((tLineString.startsWith("//"))) {

					((FSwtApp) FApp.App).getDisplay().syncExec(new Runnable() {

						@Override
						public void run() {
							setLineColor(mPos, FEditorColors.COMMENT);

						}
					});
					continue;
				}

				else {
					if (tLineString.indexOf("/*") >= 0) {
						// Leaves mComment set when the text ends inside a block, which is why the
						// send methods reset it afterwards.
						mComment = true;

						((FSwtApp) FApp.App).getDisplay().syncExec(new Runnable() {

							@Override
							public void run() {
								setLineColor(mPos, FEditorColors.COMMENT);

							}
						});
						continue;
					}

					else {
						if (tLineString.indexOf("*/") >= 0) {
							mComment = false;

							((FSwtApp) FApp.App).getDisplay().syncExec(new Runnable() {

								@Override
								public void run() {
									setLineColor(mPos, FEditorColors.COMMENT);

								}
							});

							continue;
						} else {
							if (mComment) {

								((FSwtApp) FApp.App).getDisplay().syncExec(new Runnable() {

									@Override
									public void run() {
										setLineColor(mPos, FEditorColors.COMMENT);

									}
								});

								continue;
							} else {
								if (!(tLineString.toLowerCase().startsWith("$pfal")
										|| tLineString.toLowerCase().startsWith("pfal")) || mComment) {

									((FSwtApp) FApp.App).getDisplay().syncExec(new Runnable() {

										@Override
										public void run() {
											setLineColor(mPos, FEditorColors.OTHERS);
										}
									});
									continue;
								} else {

									((FSwtApp) FApp.App).getDisplay().syncExec(new Runnable() {

										@Override
										public void run() {
											setLineColor(mPos, FEditorColors.PFAL);
										}
									});

								}

							}
						}
					}
				}
			} catch (Exception e) {

				e.printStackTrace();

			}
		}

	}

	private void scannCurrentLine(StyledText pStyledText) {

		// Recolours only the caret line, later on the UI thread; getCaretLine's syncExec then
		// runs at once because it is already on that thread.
		if (!mRunningStyledText.isDisposed()) {
			((FSwtApp) FApp.App).getDisplay().asyncExec(new Runnable() {

				@Override
				public void run() {
					if (mRunningStyledText.isDisposed()) {
						return;
					}
					StyledTextContent tContent = mRunningStyledText.getContent();

					int tCurrentPos = getCaretLine();
					mPos = tCurrentPos;

					String tCommandsString = tContent.getLine(tCurrentPos);

					if (tCommandsString == null || tCommandsString.length() == 0)
						return;

					if (tCommandsString.startsWith("//") || tCommandsString.startsWith("/*")) {
						setLineColor(tCurrentPos, FEditorColors.COMMENT);
					} else if (tCommandsString.toLowerCase().startsWith("$pfal")
							|| tCommandsString.toLowerCase().startsWith("pfal")) {
						setLineColor(tCurrentPos, FEditorColors.PFAL);
					} else {
						setLineColor(tCurrentPos, FEditorColors.OTHERS);
					}

				}

			});
		}

	}

	/**
	 * A method to select a line when or while the configuration file is
	 * loading.
	 * 
	 * @param pPos
	 *            as int
	 * @param pStyledText
	 *            as StyledText
	 */

	final void selectLine(final int pPos, final StyledText pStyledText) {
		// Moves the caret to the start of the line and selects the whole line. It runs
		// asynchronously, so the selection can appear after the send for that line has begun.
		if (!pStyledText.isDisposed()) {

			((FSwtApp) FApp.App).getDisplay().asyncExec(new Runnable() {
				@Override
				public void run() {

					StyledTextContent tContent = pStyledText.getContent();

					String tCommand = tContent.getLine(pPos);

					int tStart = pStyledText.getOffsetAtLine(pPos);
					int tEnd = tStart + tCommand.length();

					pStyledText.setCaretOffset(tStart);

					pStyledText.setSelection(tStart, tEnd);

				}
			});
		}

	}

	/** This method sends the selected text by users. */
	public void sendSelectedText() {
		System.out.println("sendSelectedText()");
		// Runs on the UI thread: an editor with no selection is fully selected, the selection is
		// copied and shaded grey, and the worker thread sends its lines.
		final StyledText tEditor = (StyledText) mTabFolder.getSelection().getControl();

		mRunning = true;
		scannComment(tEditor);

		mLoad.setImage(sRegistry.getImage("stop_loading"));
		mLoad.setHotImage(sRegistry.getImage("stop_loading_act"));
		mLoad.setToolTipText("Stop sending configuration");
		disableButtons();
		if (!tEditor.isTextSelected()) {
			tEditor.selectAll();
		}

		mSelectedText = tEditor.getSelectionText();

		mSelection = tEditor.getSelectionRange();
		mIsSendingSelected = true;
		final Color tCurrentColor = tEditor.getSelectionBackground();
		tEditor.setSelectionBackground(FEditorColors.GRAY);
		// getSelectionRange returns the start offset in x and the length in y, which map directly
		// to the style range.
		setSelectionGray(mSelection, FEditorColors.GRAY, tEditor);

		// Sets mSelPos to the line where the selection starts, so line i of the selection maps to
		// editor line mSelPos + i.
		getStartOffset();
		tEditor.getCaret().setVisible(true);

		mRun = new Thread() {
			@Override
			public void run() {
				String[] tLines = mSelectedText.split("\r\n|\r|\n");
				int tStartPoint = mSelPos;

				for (int i = 0; i < tLines.length; i++) {
					if (!mRunning) {
						return;
					}

					int tCurrentPos = tStartPoint + i;
					mPos = tCurrentPos;

					String tCommandsString = tLines[i];

					if (tCommandsString.length() == 0) {
						continue;
					}
					if (tCommandsString.startsWith("//") || tCommandsString.startsWith("/*")
							|| tCommandsString.startsWith("*/")) {
						continue;
					}

					if (!(tCommandsString.toUpperCase().startsWith("$PFAL")
							|| tCommandsString.toUpperCase().startsWith("PFAL"))) {
						continue;
					}

					if (!tCommandsString.startsWith("$")) {
						tCommandsString = "$" + tCommandsString;
					}
					setStringCommand(tCommandsString);

					selectLine(tCurrentPos, tEditor);

					if (mCRCMode) {
						sendWithCrc(tCommandsString, null, tCurrentPos, tEditor);
					} else {
						send(null, tCurrentPos, tEditor);
					}

					applyPause();
				}

				finish(tEditor, tCurrentColor);
			}

		};
		mRun.start();

	}

	final void sendToInterpret() {
		// Sends a source(...) command for the selected tab's file to the script pane; the tab must
		// be mapped to a file and a pane must exist.
		File tFile = ((FEditorControl) getControl()).getFileList()
				.get(mTabFolder.getItem(mTabFolder.getSelectionIndex()));

		String tPath = FUtil.replace(tFile.getPath(), System.getProperty("file.separator"), "/");

		String tSource = "source(\"" + tPath + "\");";

		mPane.sendCommand(tSource);

	}

	private void setEditorEnabled() {
		// Disables the editor while mRunning is set; the stop methods clear the flag first, so
		// their call enables it again.
		mRunningStyledText.setEnabled((!mRunning));

	}

	public void setFilterPath(String pFilePath) {
		// A null path leaves the dialog's folder as it was.
		if (pFilePath != null) {
			mDialog.setFilterPath(pFilePath);
		}

	}

	/**
	 * Method for selecting the lines in the text of the tab.
	 * 
	 * @param pPos
	 * @param pColor
	 */

	public void setLineColor(final int pPos, final Color pColor) {
		try {

			((FSwtApp) FApp.App).getDisplay().syncExec(new Runnable() {

				@Override
				public void run() {
					// Colours mRunningStyledText, not a given editor. The style covers the line's
					// text without its line break and sets only the foreground, replacing earlier
					// styles on that range.
					if (!mRunningStyledText.isDisposed()) {
						StyledTextContent tContent = mRunningStyledText.getContent();
						String tCommand = tContent.getLine(pPos);
						StyleRange tRange = new StyleRange();
						tRange.start = mRunningStyledText.getOffsetAtLine(pPos);
						tRange.length = tCommand.length();
						tRange.foreground = pColor;
						mRunningStyledText.setStyleRange(tRange);
					}
				}
			});
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * A method to set the line color.
	 * 
	 * @param pPos
	 * @param pColor
	 * @param pStyledText
	 */
	public void setLineColor(final int pPos, final Color pColor, final StyledText pStyledText) {

		((FSwtApp) FApp.App).getDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				// Same as the two-argument form, for an explicit editor; syncExec makes background
				// callers wait until the colour is applied.
				if (!pStyledText.isDisposed()) {
					StyledTextContent tContent = pStyledText.getContent();

					String tCommand = tContent.getLine(pPos);
					StyleRange tRange = new StyleRange();
					tRange.start = pStyledText.getOffsetAtLine(pPos);
					tRange.length = tCommand.length();
					tRange.foreground = pColor;
					pStyledText.setStyleRange(tRange);

				}
			}
		});
	}

	/**
	 * A method to set the font color for a given line and background.
	 * 
	 * @param pPos
	 * @param pColor
	 * @param pEditor
	 */
	public void setLineForeBackColor(final int pPos, final Color pColor, final StyledText pEditor) {

		((FSwtApp) FApp.App).getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				if (!pEditor.isDisposed()) {
					StyledTextContent tContent = pEditor.getContent();

					String tCommand = tContent.getLine(pPos);
					StyleRange tRange = new StyleRange();
					tRange.start = pEditor.getOffsetAtLine(pPos);
					tRange.length = tCommand.length();
					tRange.foreground = pColor;
					// The background is always a light grey; only the foreground comes from the
					// caller. This runs asynchronously, so the caller does not wait.
					tRange.background = new Color(((FSwtApp) FApp.App).getDisplay(), 225, 225, 225);

					pEditor.setStyleRange(tRange);

				}
			}
		});
	}

	private void setSelectionGray(Point pPos, Color pColor, StyledText pEditor) {
		if (!pEditor.isDisposed()) {
			StyleRange tRange = new StyleRange();
			tRange.start = pPos.x;
			tRange.length = pPos.y;
			tRange.background = pColor;
			pEditor.setStyleRange(tRange);
		}

	}

	final void setSelectionRange(final int pPos, final Color pColor, final StyledText pEditor) {
		if (!pEditor.isDisposed()) {
			StyledTextContent tContent = pEditor.getContent();
			// Moves the caret to the start of the line and shows that line bold with the given
			// background colour.
			pEditor.setCaretOffset(pEditor.getOffsetAtLine(pPos));

			String tCommand = tContent.getLine(pPos);
			StyleRange tRange = new StyleRange();
			tRange.start = pEditor.getOffsetAtLine(pPos);
			tRange.length = tCommand.length();
			tRange.fontStyle = SWT.BOLD;
			tRange.background = pColor;
			pEditor.setStyleRange(tRange);
		}
	}

	/**
	 * Method to set the file tab title.
	 */
	private void setTabTitle() {

		// Loads mFilePath into the selected tab and names the tab after the file; a missing file
		// leaves the tab empty and untitled.
		mFile = new File(mFilePath);

		if (!mFile.exists()) {
			return;
		}
		String tTextString;
		try {
			FileInputStream tStream = new FileInputStream(mFile.getPath());

			try {
				Reader tIn = new BufferedReader(new InputStreamReader(tStream));
				char[] tReadBuffer = new char[2048];
				StringBuffer tBuffer = new StringBuffer((int) mFile.length());
				String tTitel = FFileUtils.parseFileName(mFile.getPath());
				// The title is set before the content is read, so a read error still leaves the
				// tab named after the file.
				setTabTitle(tTitel);
				int tCount;
				while ((tCount = tIn.read(tReadBuffer)) > 0) {
					tBuffer.append(tReadBuffer, 0, tCount);
				}
				tTextString = tBuffer.toString();
				tStream.close();
			} catch (IOException e) {

				try {
					tStream.close();
				} catch (IOException tEx) {
					tEx.printStackTrace();
				}
				FMessageBox tBox = new FMessageBox(((FSwtApp) FApp.App).getMonitor(), getShell(), SWT.ICON_ERROR);
				tBox.setMessage("Error reading file:\n" + mFilePath);
				tBox.open();
				return;
			}
		} catch (FileNotFoundException e) {

			FMessageBox tBox = new FMessageBox(((FSwtApp) FApp.App).getMonitor(), getShell(), SWT.ICON_ERROR);
			tBox.setMessage("File not found:\n" + mFilePath);
			tBox.open();
			return;
		}

		final StyledText tEditor = (StyledText) mTabFolder.getSelection().getControl();
		setText(tEditor, tTextString);
		String tExtension = FFileUtils.parseFileExtention(mFile.getPath());
		// A ".bsh" file also gets the script pane below the editors.
		if (tExtension.toLowerCase().endsWith("bsh")) {
			addScriptPane(tEditor);
		}

	}

	@Override
	public void setText(StyledText pEditor, String pString) {
		pEditor.setText(pString);
	}

	public void setTimeout() {

	}

	final void showDialog() {
		final StyledText tRunningStyledText = (StyledText) mTabFolder.getSelection().getControl();

		// With a known file the user chooses between saving it and sending it to the script
		// interpreter; without one, save-as opens instead.
		if (mFile != null) {
			boolean tResponse = MessageDialog.openQuestion(getShell(), "Save Resource",
					mFile.getName() + " has benn modified.Save changes?");
			if (tResponse) {
				save(tRunningStyledText);
			} else {
				sendToInterpret();
			}

		} else {
			saveAs(tRunningStyledText);
		}

	}

	final void showNotConnectedDialog() {
		try {

			((FSwtApp) FApp.App).getDisplay().syncExec(new Runnable() {

				@Override
				public void run() {

					MessageDialog.openInformation(getShell(), "Information",
							"Editor is not connected. please check connections");
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	final void showPopup() {
		((FSwtApp) FApp.App).getDisplay().syncExec(new Runnable() {

			@Override
			public void run() {

				// In PFAL mode the delay is forced to 100 milliseconds and saved; the delay
				// spinner keeps showing its old value.
				if (mPFALMode) {

					mDelay = 100;

					getConfigNode().putProperty("delay", mDelay );

				}

			}
		});

	}

	/**
	 * A helper method to send one selected command at a time
	 * 
	 * @param pText
	 *            as StyledText
	 */
	final void sendSelectedOnce(final StyledText pText) {

		try {

			// Sends the whole editor text as it stands, with no line break or checksum added.
			getDownLink().send(pText.getText().getBytes());
			System.out.println("sendSelectedOnce() : " + pText.getText());

		} catch (Exception pE) {

			pE.printStackTrace();
		}

	}

	/**
	 * A helper method to sort the responses
	 * 
	 * @param pResponse
	 */
	final void sortResponse(final Vector<Object> pResponse) {
		if (pResponse == null || pResponse.size() == 0) {
			return;
		}
		List<String> tResponseData = new ArrayList<String>();

		for (Object tObject : pResponse) {
			tResponseData.add((String) tObject);
		}

		// Sorts the reply lines alphanumerically before converting them, so they appear in the
		// editor in sorted order.
		Collections.sort(tResponseData, new FAlphaNumericComparator());

		StringBuilder tBuilder = new StringBuilder();

		for (String tResponse : tResponseData) {
			// Each "$X" line becomes "$PFAL,CNF.Set,X": "$DEVICE.NAME=abc" turns into
			// "$PFAL,CNF.Set,DEVICE.NAME=abc". "$ALIAS" lines are appended one by one right away
			// and so end up above all the other lines, which are appended together at the end.
			if (tResponse.startsWith("$ALIAS")) {
				String tPfal = "$PFAL,CNF.Set," + tResponse.substring(1);
				append(tPfal + "\r\n");
				continue;

			}
			if (tResponse.startsWith("$")) {

				String tPfal = "$PFAL,CNF.Set," + tResponse.substring(1);
				tBuilder.append(tPfal + "\r\n");

			}

		}
		if (tBuilder.length() > 0) {
			append(tBuilder.toString());
		}
	}

	@Override
	public void startLoading(final StyledText pStyledText) {
		if (isConnected()) {

			// Order of choice: a non-empty selection or a selection send already under way starts
			// sendSelectedText; otherwise the Loop box picks loopCommands or loadConfigFile; a
			// running job is stopped.
			if (pStyledText.getSelectionText() != "" && !mRunning) {
				sendSelectedText();
				return;
			}
			if (mIsSendingSelected && !mRunning) {
				sendSelectedText();
				return;
			}

			if (!mRunning && mLoopButton.getSelection()) {

				loopCommands(pStyledText);
			}

			else {

				if (!mRunning && !mLoopButton.getSelection()) {

					loadConfigFile();
				}

				else {
					stopLoading();
				}
			}
		}

		else {
			showNotConnectedDialog();
		}

	}

	@Override
	public void stopLoading() {
		System.out.println("stopLoading()");
		// Clearing the flags and interrupting both threads ends the jobs at their next check of
		// mRunning; stopLoading also clears the captured selection text and moves the caret to the
		// start.
		mRunning = false;
		mLooping = false;
		if (this.mRun != null)
			this.mRun.interrupt();
		if (this.mLoopRun != null)
			this.mLoopRun.interrupt();
		setEditorEnabled();
		mIsSendingSelected = false;
		mSelectedText = "";
		mRunningStyledText.setSelectionBackground(mStandard);
		mRunningStyledText.setCaretOffset(0);
	}

	/**
	 * Method for stopping the loading configuration functionality.
	 */
	public void stopLoadingConf() {
		// Same as stopLoading but keeps mSelectedText and the caret; finish calls this at the end
		// of a completed run.
		mRunning = false;
		mLooping = false;
		if (this.mRun != null)
			this.mRun.interrupt();
		if (this.mLoopRun != null)
			this.mLoopRun.interrupt();
		setEditorEnabled();
		mIsSendingSelected = false;
		mRunningStyledText.setSelectionBackground(mStandard);

	}

	/** Method for changing the title of the tab. */
	@Override
	public void textChanged(TextChangedEvent pEvent) {
		mFileHasChanged = true;

		// getTabTitle strips earlier markers, so the title always carries a single "*" however
		// many edits follow.
		setTabTitle("*" + getTabTitle());

		mFileHasChanged = true;

		// Stored replies no longer match the lines after an edit, so the show list is cleared and
		// the caret line recoloured.
		if (!((FEditorControl) getControl()).getShowList().isEmpty()) {

			((FEditorControl) getControl()).getShowList().clear();
		}

		scannCurrentLine((StyledText) pEvent.widget);

	}


	@Override
	public void textChanging(TextChangingEvent pEvent) {

	}

	@Override
	public void textSet(TextChangedEvent pEvent) {
		((FEditorControl) getControl()).getShowList().clear();
		// Fires when the whole text is replaced, for example by openFile or clear, so every line
		// is recoloured.
		scannComment((StyledText) pEvent.widget);
	}

	@SuppressWarnings("unchecked")
	public void undo() {
		// Takes the running editor's own stack; nothing happens on an empty stack.
		mChanges = (Stack<TextChange>) mRunningStyledText.getData("changes");
		if (mChanges.empty())
			return;
		TextChange change = mChanges.pop();
		mIgnoreUndo = true;
		// Replaces the inserted range with the text it replaced: typing "ab" at offset 10 is
		// recorded as start 10, length 2, replaced text "", so undo removes those two characters.
		mRunningStyledText.replaceTextRange(change.getStart(), change.getLength(), change.getReplacedText());
		// Moves the caret to the restored spot and scrolls it to the top line; mIgnoreUndo keeps
		// this replay from being recorded again.
		mRunningStyledText.setCaretOffset(change.getStart());
		mRunningStyledText.setTopIndex(mRunningStyledText.getLineAtOffset(change.getStart()));
		mIgnoreUndo = false;
	}

	@Override
	public void updateMenu() {

	}

	final void updateScroll() {

		((FSwtApp) FApp.App).getDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				// Scrolls the caret line to the top of the running editor, through syncExec so
				// background threads can call it.
				mRunningStyledText.setTopIndex(
						mRunningStyledText.getLineAtOffset(mRunningStyledText.getCaretOffset()));
			}
		});

	}

	/**
	 * Sends the data to the down separator.
	 * 
	 * @param pString
	 */
	public void upLinkSend(String pString) {
		// Sends text to the down separator; any exception is only logged.
		try {
			((FEditorControl) getControl()).getDownSeparator().send(pString);
		} catch (Exception tEx) {
			mLogger.error("Exception occured {}", tEx);
		}

	}

	public int getNextEditor() {
		return mNextEditor;
	}

	public void setNextEditor(int pNextEditor) {
		// Number given to the next tab title; addNewTab resets it to 1 whenever the folder is
		// empty.
		this.mNextEditor = pNextEditor;
	}

	@Override
	public void addObserver(Observer pO) {

	}

	@Override
	public int countObservers() {
		// No observers are kept; the Observable methods do nothing and report zero observers and
		// no change.
		return 0;
	}

	@Override
	public void deleteObserver(Observer pO) {

	}

	@Override
	public void deleteObservers() {

	}

	@Override
	public boolean hasChanged() {
		return false;
	}

}
