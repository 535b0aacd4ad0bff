/*
 * Lets the user pick one profile from FProfileManager's list in a read-only combo and shows that
 * profile's long description under it. The combo entries are added in the same order as mProfiles,
 * so a combo index is also a list index; updateProfile relies on this to set mSelectedProfile and
 * the description, then repacks the shell. JFace's create builds the contents and dialog area,
 * after which createContents centers the shell on the application's monitor; on Unix a deferred
 * update and recentering follow. OK stores the chosen profile as last used and saves the app
 * database, while any other button, Escape or the close button clears the selection, so getProfile
 * then returns null.
 */
package de.jallefen.project.workbench.app.profile;

import de.jallefen.app.FApp;
import de.jallefen.app.FAppDb;
import de.jallefen.app.FAppProfile;
import de.jallefen.app.swt.FSwtApp;
import de.jallefen.project.workbench.util.FSystem;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * This dialog provides a overview of all profiles which are available
 * in the app database.
 */
public class FProfileLoadDialog extends TitleAreaDialog
{
    
    /**
     * Read-only combo of short descriptions whose index i always stands for mProfiles.get(i).
     */
    protected Combo mComboProfile;
    
    private StyledText mTxtDescription;
    
    /**
     * Fetched once at construction; its order defines the combo entries, and the index mapping in
     * updateProfile would break if it changed while the dialog is open.
     */
    private final List<FAppProfile> mProfiles =
                FProfileManager.getInstance().getProfiles();
    
    /**
     * {@link #getProfile()}.
     */
    private FAppProfile mSelectedProfile;
    
    /**
     * Default constructor.
     * @param pShell Shell of parent application dialog.
     */
    public FProfileLoadDialog(final Shell pShell)
    {
        super(pShell);
    }
    
    
    /* (non-Javadoc)
     * @see org.eclipse.jface.dialogs.TitleAreaDialog#createContents(org.eclipse.swt.widgets.Composite)
     */
    @Override
    protected Control createContents( final Composite pParent )
    {
        // super.createContents builds the title area, the dialog area and the button bar, so all
        // widgets exist before the title, message and packing below are applied.
        Control tContents = super.createContents(pParent);
        this.getShell().setText(FApp.App.getVersion().getName());
        setTitle("Load profile");
        setMessage("Please choose a desired start profile.", IMessageProvider.INFORMATION);
        // Packing first gives the shell its preferred size, which the centering below reads.
        getShell().pack();
        
        // Center dialog on the monitor of the application
        Point tSize = getShell().getSize();
        // Example: monitor at x=0 with width 1920 and a 600-pixel-wide shell gives x = 0 + (1920 -
        // 600) / 2 = 660; y is computed the same way. The cast requires FApp.App to be an FSwtApp.
        Rectangle tScreen = ((FSwtApp) FApp.App).getMonitor().getBounds();
        this.getShell().setBounds(tScreen.x + (tScreen.width - tSize.x) / 2,
                tScreen.y + (tScreen.height - tSize.y) / 2, tSize.x, tSize.y);
        
        return tContents;
    }
    
    
    /* (non-Javadoc)
     * @see org.eclipse.jface.window.Window#create()
     */
    @Override
    public void create( )
    {
        super.create();
        
        if (FSystem.IS_UNIX)
        {
            // Update profile information (especially pack() is required)
            Display tDisplay = this.getShell().getDisplay();
            // asyncExec runs this once the event loop processes it, after create has returned;
            // updateProfile repacks and so changes the shell size, which is why the dialog is
            // centered again with the new size.
            tDisplay.asyncExec( new Runnable()
            {
                @Override
                public void run( )
                {
                    // The dialog may already be closed by the time the runnable runs, so the work
                    // is skipped for a missing or disposed shell.
                    if (FProfileLoadDialog.this.getShell() != null &&
                        !FProfileLoadDialog.this.getShell().isDisposed())
                    {
                        FProfileLoadDialog.this.updateProfile();
                        
                        // Center dialog on the monitor of the application
                        Point tSize = FProfileLoadDialog.this.getShell().getSize();
                        Rectangle tScreen = ((FSwtApp) FApp.App).getMonitor().getBounds();
                        FProfileLoadDialog.this.getShell().setBounds(
                                tScreen.x + (tScreen.width - tSize.x) / 2,
                                tScreen.y + (tScreen.height - tSize.y) / 2,
                                tSize.x, tSize.y);
                    }
                }
            });
        }
    }
    
    
    /* (non-Javadoc)
     * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
     */
    @Override
    protected Control createDialogArea( final Composite pParent )
    {
        Composite tArea = (Composite)super.createDialogArea(pParent);
        Composite tContent = new Composite(tArea, SWT.NONE);
        
        // Top criteria
        GridLayout tGridLayout = new GridLayout(2, false);
        tGridLayout.marginTop = 2;
        tGridLayout.horizontalSpacing = 20;
        tGridLayout.verticalSpacing = 8;
        GridData tGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
        tContent.setLayout(tGridLayout);
        tContent.setLayoutData(tGridData);
        
        new Label(tContent, SWT.FLAT).setText("Profiles");
        
        mComboProfile = new Combo(tContent, SWT.FLAT | SWT.READ_ONLY);
        GridData tComboData = new GridData(SWT.FILL, GridData.CENTER, true, true);
        if (FSystem.IS_UNIX)
        {
            tComboData.widthHint = 400;
        }
        mComboProfile.setLayoutData(tComboData);
        
        // Adding in list order is what keeps combo index and mProfiles index equal.
        for (FAppProfile tProfile : mProfiles)
        {
            mComboProfile.add(tProfile.getShortDescription());
        }
        FAppProfile tProfile =
                FProfileManager.getInstance().getActiveProfile();
        // indexOf returns -1 when the active profile's short description is not in the combo, and
        // with duplicate descriptions the first match wins; no active profile or no match selects
        // entry 0.
        int tIndex = (tProfile != null) ?
                mComboProfile.indexOf(tProfile.getShortDescription()) : 0;
        mComboProfile.select( (tIndex >= 0) ? tIndex : 0 );
        
        // Empty label fills the first grid column so the description lands in the second column,
        // under the combo.
        Label tLblDesc = new Label(tContent, SWT.FLAT);
        tLblDesc.setText("");
        tLblDesc.setLayoutData(new GridData(
                SWT.LEFT, SWT.TOP, false, false));
        mTxtDescription = new StyledText(tContent,
                SWT.FLAT | SWT.MULTI);
        mTxtDescription.setWordWrap(true);
        mTxtDescription.setEditable(false);
        // Neither editable nor enabled, and given the parent's background, so the text acts as a
        // read-only label.
        mTxtDescription.setEnabled(false);
        mTxtDescription.setBackground(tContent.getBackground());
        
        // Calculate minimal size of control (in number of rows and columns)
        int width;
        int height;
        // The size hint is measured in characters: e.g. an average width of 7.6 truncates to 7,
        // giving 50 * 7 = 350 pixels, and a line height of 15 gives 5 * 15 = 75 pixels. The GC
        // must be disposed after use.
        GC gc = new GC(mTxtDescription);
        FontMetrics fm = gc.getFontMetrics();
        width = 50 * (int) fm.getAverageCharacterWidth();
        height = 5 * fm.getHeight();
        gc.dispose();
        
        tGridData = new GridData(SWT.FILL, SWT.TOP, true, true);
        tGridData.heightHint = height;
        tGridData.widthHint = width;
        mTxtDescription.setLayoutData(tGridData);
        
        Listener tListener = new Listener()
        {
            @Override
            public void handleEvent( final Event pEvent )
            {
                switch (pEvent.type)
                {
                    case SWT.Selection:
                        if (pEvent.widget.equals(mComboProfile))
                        {
                            updateProfile();
                        }
                        break;
                }
            }
            
        };
        mComboProfile.addListener(SWT.Selection, tListener);
        // Initial call sets mSelectedProfile for the preselected entry, so OK without touching the
        // combo still yields a profile.
        updateProfile();
        
        return tArea;
    }
    
    
    /**
     * Update profile information.
     */
    protected void updateProfile( )
    {
        // With an empty profile list nothing is selected, getSelectionIndex returns -1 and get
        // throws IndexOutOfBoundsException.
        mSelectedProfile = mProfiles.get(mComboProfile.getSelectionIndex());
        String tDescription = mSelectedProfile.getLongDescription();
        // An empty long description is replaced by a placeholder text.
        mTxtDescription.setText((tDescription.length() > 0) ? tDescription :
            "Description is not available.");
        
        // Update size of dialog window
        getShell().pack();
    }
    
    
    /* (non-Javadoc)
     * @see org.eclipse.jface.dialogs.Dialog#buttonPressed(int)
     */
    @Override
    public void buttonPressed( final int pId )
    {
        if (pId == IDialogConstants.OK_ID)
        {
            FProfileManager.getInstance()
                    .setLastUsedProfile(mSelectedProfile);
        
            // Save the profile properties
            FApp.AppDb.save(FAppDb.SAVE_SETTINGS);
        }
        else
        {
            // Cancel or closing the dialog leaves no selection, so callers see null from
            // getProfile.
            mSelectedProfile = null;
        }
        
        // Dialog.buttonPressed calls okPressed or cancelPressed, which set the return code and
        // close the dialog; the profile is stored before that.
        super.buttonPressed(pId);
    }
    
    
    /* (non-Javadoc)
     * @see org.eclipse.jface.window.Window#handleShellCloseEvent()
     */
    @Override
    protected void handleShellCloseEvent( )
    {
        // Escape or the window's close button cancel without a button, so the selection is
        // cleared here as for Cancel.
        mSelectedProfile = null;
        super.handleShellCloseEvent();
    }
    
    
    /**
     * @return the selectedProfile
     */
    public synchronized FAppProfile getProfile( )
    {
        // Null after cancel; otherwise the profile last shown by updateProfile or set with
        // setProfile.
        return mSelectedProfile;
    }
    
    
    /**
     * Sets the profile returned by {@link #getProfile()}.
     * @param pProfile the selectedProfile to set
     */
    public synchronized void setProfile( final FAppProfile pProfile )
    {
        mSelectedProfile = pProfile;
    }
    
}
