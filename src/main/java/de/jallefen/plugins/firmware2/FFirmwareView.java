/*
 * Presents a window for uploading resources from a resource package to a device over the control's
 * link. The user picks a package file, each resource in it becomes an FResourceItem row, and
 * transmission options (packet size, timeout, retries, slots, channel) are edited in a collapsible
 * panel whose values go both to the upload configuration and to the persisted config node.
 * Starting an item validates the attached link, locks the options, takes exclusive sender access
 * and hands the resource data to the upload. The upload reports back through the IUploadObserver
 * callbacks, which route progress to the active item and restore the view when it ends. Dialogs
 * raised from callbacks run on the SWT display thread through syncExec.
 */
package de.jallefen.plugins.firmware2;

import de.jallefen.app.FApp;
import de.jallefen.app.i18n.FLocalizer;
import de.jallefen.app.swt.FSwtApp;
import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.module.deviceserver.FDeviceServerException;
import de.jallefen.module.deviceserver.command.transmitter.ETransmissionMode;
import de.jallefen.module.deviceserver.resources.data.FResourceData;
import de.jallefen.module.deviceserver.resources.resource.FPackageResource;
import de.jallefen.module.deviceserver.resources.resourcepackage.FResourcePackage;
import de.jallefen.module.deviceserver.resources.resourcepackage.reader.FResourceReader;
import de.jallefen.module.deviceserver.upload.job.EUploadState;
import de.jallefen.module.deviceserver.upload.observer.IUploadObserver;
import de.jallefen.module.deviceserver.upload.observer.message.EUserResponse;
import de.jallefen.module.deviceserver.upload.observer.message.FUploadMessage;
import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FControl;
import de.jallefen.project.workbench.util.FFonts;
import de.jallefen.util.FFileUtils;
import de.jallefen.util.FImageRegistry;
import de.jallefen.view.widgets.FGroup;
import de.jallefen.view.widgets.FSimpleView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Widget;

/**
 * Implements the upload observer callbacks; they act on this view's widgets and on its active
 * item.
 */
public class FFirmwareView extends FSimpleView implements IUploadObserver {

    private final FLogger mLogger = FLoggerFactory.getLogger(getClass());

    private static final int MAX_RETRIES = 3;
    private static final int MAX_PACKETSIZE = 2048;
    private static final int MAX_SLOTS = 12;
    private static final int MAX_TIMEOUT = 10000;

    private static final FLocalizer sLocalizer = new FLocalizer("i18n.workbench");

    /**
     * Display modes handed to each resource item; loadResources always sets PROGRESS_PACKETS.
     */
    public enum EViewMode {
        PROGRESS_SIMPLE,
        PROGRESS_PACKETS
    }

    private static final String LIVE_SCHEMA_URL =
            "http://updates.vendor.example/resource-package_v4.xsd";

    /**
     * Converts a resource package whose content.xml references the old schema URL
     * into a temporary copy with content.xml pointing to {@link #LIVE_SCHEMA_URL}.
     * Returns the original file unchanged if no replacement is needed or on I/O errors.
     */
    private static File fixDeadSchemaUrl(final File pFile) {
        // ZipFile gives random access to content.xml, so its text can be checked before any copy
        // is made.
        try (final ZipFile tZip = new ZipFile(pFile)) {
            final ZipEntry tContent = tZip.getEntry("content.xml");
            if (tContent == null) {
                return pFile;
            }
            String tContentXml;
            try (final InputStream tIn = tZip.getInputStream(tContent)) {
                tContentXml = new String(tIn.readAllBytes(), StandardCharsets.UTF_8);
            }
            if (!tContentXml.contains("vendor-old.example")) {
                return pFile;
            }

            // The pattern replaces every http or https schema location under that host's schemas
            // path, stopping at the closing quote, so the surrounding attribute quotes stay
            // intact.
            tContentXml = tContentXml.replaceAll(
                    "https?://www\\.vendor-old\\.example/schemas/[^\"']+",
                    LIVE_SCHEMA_URL);

            // The copy lives in a temporary file removed when the JVM exits; the input file itself
            // is never modified.
            final File tFixed = File.createTempFile("workbench-", ".frp");
            tFixed.deleteOnExit();
            // A second, sequential pass copies the archive; each entry is written with its name
            // only, so ZipOutputStream computes sizes and CRCs itself, which matters because
            // content.xml changes length.
            try (final ZipInputStream tIn = new ZipInputStream(new FileInputStream(pFile));
                    final ZipOutputStream tOut = new ZipOutputStream(new FileOutputStream(tFixed))) {
                byte[] tBuf = new byte[8192];
                ZipEntry tEntry;
                while ((tEntry = tIn.getNextEntry()) != null) {
                    tOut.putNextEntry(new ZipEntry(tEntry.getName()));
                    // The original bytes of content.xml are never read here; getNextEntry skips
                    // the unread remainder before moving to the next entry.
                    if (tEntry.getName().equals("content.xml")) {
                        tOut.write(tContentXml.getBytes(StandardCharsets.UTF_8));
                    } else {
                        int tLen;
                        // read returns -1 at the end of the current entry, which ends the copy of
                        // that entry.
                        while ((tLen = tIn.read(tBuf)) > 0) {
                            tOut.write(tBuf, 0, tLen);
                        }
                    }
                    tOut.closeEntry();
                }
            }
            return tFixed;
        } catch (final IOException pE) {
            return pFile;
        }
    }

    /**
     * Shared localizer used for upload message keys and response button labels.
     */
    public static final synchronized FLocalizer getLocalizer() {
        return sLocalizer;
    }

    /**
     * A fresh view (no saved node) records its plugin and creation keys; a saved node may carry
     * the last package path, which is reloaded at once without a file dialog.
     */
    public FFirmwareView(final FControl pControl, final FNode pSaved) {
        super(pControl, pSaved, SWT.BORDER | SWT.TITLE | SWT.CLOSE);

        setText("Resource upload");

        if (pSaved == null) {
            getConfigNode().putProperty("plugin", pControl.getPlugin().getName());
            getConfigNode().putProperty("create", "firmware_show");
        }

        final String tPath = getConfigNode().property("path");
        if (tPath != null) {
            loadResources(tPath);
        }

        FSwtApp.SwtApp.getShell().forceFocus();
        FSwtApp.SwtApp.getShell().forceActive();

        // Enforces a width of at least 280 pixels, while the one-pixel minimum height leaves the
        // height to pack.
        setMinimumSize(280, 1);
    }

    FGroup mGrpOptions;
    CLabel mLblOptions;
    Composite mComOptions;
    Label mLblSummary;
    Spinner mSpinPacketSize;
    Spinner mSpinTimeout;
    Spinner mSpinMaxRetries;
    Spinner mSpinMaxSlots;
    Combo mCbTransmissionMode;
    Composite mCompResourceItems;
    private FImageRegistry mImageRegistry;

    private EViewMode mViewMode = EViewMode.PROGRESS_PACKETS;
    private List<FResourceItem> mResourceItems;
    /**
     * Item whose upload is running, null when idle; onProgress ignores updates while it is null.
     */
    private FResourceItem mActiveResourceItem;

    /**
     * Created by the public loadResources before each browse; the path-taking overload reads it
     * only when its path is null.
     */
    private FileDialog mDialog;

    Label mLblHint;
    private Button mBtnLoadResource;

    @Override
    protected void createContents() {

        // The item list is created here, before anything can load resources into it.
        mResourceItems = new ArrayList<>();
        mImageRegistry = FImageRegistry.getInstance();
        // Arrow images registered under the two keys that collapseOptions switches between.
        mImageRegistry.addImage("hideOptions", FApp.App.getPath("data") + "images/arrow_down_black.gif");
        mImageRegistry.addImage("showOptions", FApp.App.getPath("data") + "images/arrow_right_black.gif");

        GridLayout tGridLayout = new GridLayout(1, false);
        GridData tGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
        tGridData.widthHint = 220;

        setLayout(tGridLayout);
        setLayoutData(tGridData);
        setFont(FFonts.getDefaultFont(7, SWT.NONE));

        createContentUpload();
        createContentOptions();

        // Closing the window is vetoed by setting doit to false while the control's upload reports
        // running.
        addShellListener(new ShellListener() {
            @Override
            public void shellClosed(final ShellEvent pE) {
                if (getControl().getUpload().isRunning()) {
                    MessageDialog.openInformation(getShell(), "Error", "Please stop all running update processes before closing.");
                    pE.doit = false;
                }
            }

            @Override
            public void shellActivated(final ShellEvent pE) {

            }

            @Override
            public void shellDeactivated(final ShellEvent pE) {

            }

            @Override
            public void shellDeiconified(final ShellEvent pE) {

            }

            @Override
            public void shellIconified(final ShellEvent pE) {

            }
        });

        // One listener serves all option widgets and dispatches on the event's source widget; each
        // spinner branch pushes the new value into the upload configuration, saves it in the
        // config node for the next session, and refreshes the summary line.
        Listener tListener = new Listener() {
            @Override
            public void handleEvent(final Event pEvent) {
                Widget tComp = pEvent.widget;

                if (tComp == mSpinMaxRetries) {
                    getControl().getUpload().getConfig().setMaxRetries((byte) mSpinMaxRetries.getSelection());

                    getConfigNode().putProperty("maxretries", mSpinMaxRetries.getSelection());

                    updateOptions();

                } else if (tComp == mSpinTimeout) {
                    getControl().getUpload().getConfig().setTimeout(
                            mSpinTimeout.getSelection());
                    getConfigNode().putProperty("timeout", mSpinTimeout.getSelection());
                    updateOptions();
                } else if (tComp == mSpinPacketSize) {

                    // A new packet size changes how many packets every loaded resource needs, so
                    // counts are recomputed before the summary refresh.
                    getControl().getUpload().getConfig().setPacketSize(mSpinPacketSize.getSelection());
                    getConfigNode().putProperty("packetsize", mSpinPacketSize.getSelection());
                    adjustPacketCount();
                    updateOptions();

                } else if (tComp == mSpinMaxSlots) {

                    getControl().getUpload().getConfig().setSlots(
                            (byte) mSpinMaxSlots.getSelection());
                    getConfigNode().putProperty("maxslots", mSpinMaxSlots.getSelection());
                    updateOptions();
                } else if (tComp == mCbTransmissionMode) {

                    // The combo index doubles as the enum ordinal because the items were added in
                    // values() order; only the config node is updated here, and the mode reaches
                    // the upload when start passes it.
                    getConfigNode().putProperty("transmissionmode", ETransmissionMode.values()[mCbTransmissionMode.getSelectionIndex()]);
                    updateOptions();

                } else if (tComp == mLblOptions) {
                    // Passing the current visibility toggles the panel: a visible panel is
                    // collapsed, a hidden one expanded.
                    collapseOptions(mComOptions.isVisible());
                } else if (tComp == mBtnLoadResource) {
                    loadResources();
                }

            }

        };

        mLblOptions.addListener(SWT.MouseDown, tListener);

        mSpinMaxSlots.addListener(SWT.Selection, tListener);
        mSpinPacketSize.addListener(SWT.Selection, tListener);
        mSpinTimeout.addListener(SWT.Selection, tListener);
        mSpinMaxRetries.addListener(SWT.Selection,
                tListener);
        mCbTransmissionMode.addListener(SWT.Selection, tListener);
        mBtnLoadResource.addListener(SWT.Selection, tListener);

        // Starts collapsed, showing only the one-line summary.
        collapseOptions(true);
        pack();

    }

    private void createContentUpload() {

        // Column that holds one FResourceItem row per resource in the loaded package.
        mCompResourceItems = new Composite(this, SWT.NONE);
        GridLayout tGridLayout = new GridLayout(1, false);
        tGridLayout.verticalSpacing = 0;
        tGridLayout.horizontalSpacing = 0;
        tGridLayout.marginWidth = 0;
        tGridLayout.marginHeight = 0;
        mCompResourceItems.setLayout(tGridLayout);
        mCompResourceItems
                .setLayoutData(new GridData(
                        SWT.FILL, SWT.FILL, true, true));

        // Browse button shown while no package with at least one resource is loaded; loadResources
        // hides it while rows exist.
        mBtnLoadResource = new Button(this, SWT.PUSH);
        mBtnLoadResource.setText("Browse");
        GridData tGridData = new GridData(
                SWT.FILL, SWT.CENTER, true, true);
        tGridData.verticalSpan = 1;

        mBtnLoadResource.setLayoutData(tGridData);
    }

    private void createContentOptions() {

        Composite tOptionArea = new Composite(this, SWT.NONE);
        tOptionArea.setFont(FFonts.getDefaultFont(7, SWT.NONE));
        GridLayout tGridLayout = new GridLayout();
        tGridLayout.verticalSpacing = 0;
        tGridLayout.marginBottom = 0;
        tGridLayout.marginHeight = 0;
        tOptionArea.setLayout(tGridLayout);
        GridData tGridData = new GridData(SWT.FILL, SWT.TOP, true, false);
        tGridData.widthHint = 220;
        tOptionArea.setLayoutData(tGridData);

        mLblOptions = new CLabel(tOptionArea, SWT.NONE);
        mLblOptions.setText("Transmission options");

        mGrpOptions = new FGroup(tOptionArea, SWT.SHADOW_IN);
        tGridLayout = new GridLayout(1, false);
        mGrpOptions.setLayout(tGridLayout);
        mGrpOptions.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        mComOptions = new Composite(mGrpOptions, SWT.NONE);
        tGridLayout = new GridLayout(2, false);
        tGridLayout.verticalSpacing = 3;
        tGridLayout.horizontalSpacing = 10;
        tGridLayout.marginWidth = 0;
        tGridLayout.marginHeight = 0;
        mComOptions.setLayout(tGridLayout);
        mComOptions.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        Label tLbl = new Label(mComOptions, SWT.NONE);
        tLbl.setText("Packet size [byte]");
        mSpinPacketSize = new Spinner(mComOptions, SWT.BORDER);
        // Maximum is set before minimum because SWT ignores a minimum that is not below the
        // current maximum, which defaults to 100.
        mSpinPacketSize.setMaximum(4096);
        mSpinPacketSize.setIncrement(32);
        mSpinPacketSize.setMinimum(256);
        mSpinPacketSize.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        // A missing or malformed saved value makes parseInt throw, falling back to 2048 bytes;
        // setSelection clamps a saved value to the range, so 5000 becomes 4096. The other spinners
        // follow the same pattern with 10000 ms, 3 retries and 12 slots.
        try {
            mSpinPacketSize.setSelection(Integer.parseInt(getConfigNode().property("packetsize")));
        } catch (Exception tE) {
            mSpinPacketSize.setSelection(MAX_PACKETSIZE);

        }

        tLbl = new Label(mComOptions, SWT.NONE);
        tLbl.setText("Timeout [ms]");
        mSpinTimeout = new Spinner(mComOptions, SWT.BORDER);
        mSpinTimeout.setMaximum(120000);
        mSpinTimeout.setIncrement(1000);
        mSpinTimeout.setMinimum(2000);
        mSpinTimeout.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        try {
            mSpinTimeout.setSelection(Integer.parseInt(getConfigNode().property("timeout")));
        } catch (Exception tE) {
            mSpinTimeout.setSelection(MAX_TIMEOUT);

        }

        tLbl = new Label(mComOptions, SWT.NONE);
        tLbl.setText("Maximum retries");

        mSpinMaxRetries = new Spinner(mComOptions, SWT.BORDER);
        mSpinMaxRetries.setMinimum(0);
        mSpinMaxRetries.setMaximum(100);
        mSpinMaxRetries.setIncrement(1);

        mSpinMaxRetries.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        try {
            mSpinMaxRetries.setSelection(Integer.parseInt(getConfigNode().property("maxretries")));
        } catch (Exception tE) {
            mSpinMaxRetries.setSelection(MAX_RETRIES);
        }

        tLbl = new Label(mComOptions, SWT.NONE);
        tLbl.setText("Maximum slots");
        mSpinMaxSlots = new Spinner(mComOptions, SWT.BORDER);
        mSpinMaxSlots.setMinimum(1);
        mSpinMaxSlots.setMaximum(50);
        mSpinMaxSlots.setIncrement(1);
        mSpinMaxSlots.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        try {
            mSpinMaxSlots.setSelection(Integer.parseInt(getConfigNode().property("maxslots")));
        } catch (Exception tE) {
            mSpinMaxSlots.setSelection(MAX_SLOTS);
        }

        tLbl = new Label(mComOptions, SWT.NONE);
        tLbl.setText("Channel");

        mCbTransmissionMode = new Combo(mComOptions, SWT.READ_ONLY | SWT.FLAT);
        mCbTransmissionMode.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // Items follow values() order so a selection index maps straight back into
        // ETransmissionMode.values().
        for (ETransmissionMode tMode : ETransmissionMode.values()) {
            mCbTransmissionMode.add(tMode.toString());
        }
        // A saved mode is restored by its enum name; without one the serial mode is preselected.
        mCbTransmissionMode.select((getConfigNode().containsPropertyName("transmissionmode")
                ? ETransmissionMode.valueOf(getConfigNode().property("transmissionmode"))
                        : ETransmissionMode.SERIAL)
                .ordinal());

        // Summary label sits in the group beside the options composite; collapseOptions shows
        // exactly one of the two.
        mLblSummary = new Label(mGrpOptions, SWT.NONE);
        mLblSummary.setFont(FFonts.getDefaultFont(7, SWT.NONE));

        tGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
        mLblSummary.setLayoutData(tGridData);

    }

    /**
     * Builds the summary from the live widget values; with the defaults it reads the mode's text
     * followed by " mode 12 slots 2048 byte 10000 ms 3 retries".
     */
    void updateOptions() {

        String tS = ETransmissionMode.values()[mCbTransmissionMode.getSelectionIndex()] + " mode " + mSpinMaxSlots.getSelection()
                + " slots" + " " + mSpinPacketSize.getSelection()
                + " byte "
                + mSpinTimeout.getSelection() + " ms " + mSpinMaxRetries.getSelection() + " retries";

        mLblSummary.setText(tS);

    }

    void collapseOptions(final boolean pCollapse) {

        // Setting exclude together with visibility removes the hidden control from the grid layout
        // so it takes no space; pack then resizes the window to fit.
        mLblOptions.setImage(mImageRegistry.getImage(pCollapse ? "showOptions" : "hideOptions"));
        ((GridData) mComOptions.getLayoutData()).exclude = pCollapse;
        mComOptions.setVisible(!pCollapse);

        ((GridData) mLblSummary.getLayoutData()).exclude = !pCollapse;
        mLblSummary.setVisible(pCollapse);
        updateOptions();
        pack();
    }

    boolean isGroupCollapsed(final Composite pGroup) {
        return !pGroup.isVisible();
    }

    /**
     * Creates a fresh file dialog and passes null to the other overload, which means ask the user
     * for a path.
     */
    public void loadResources() {
        mDialog = new FileDialog(getShell(), SWT.OPEN);
        loadResources(null);
    }

    /**
     * Replaces all resource rows with those of the chosen package; a cancelled dialog (null path)
     * just clears the rows.
     */
    void loadResources(final String pPath) {

        String tPath = pPath;
        if (tPath == null) {
            String tResPath = "";
            if (getConfigNode().containsPropertyName("path")) {
                tResPath = getConfigNode().getProperty("path").toString();
            }
            // Trims the saved file path to its folder for the dialog start, e.g. C:\fw\pkg.frp
            // becomes C:\fw; a separator at index 0 or 1 is left in place, so /pkg.frp stays as
            // is.
            if (tResPath.lastIndexOf("\\") > 1) {
                tResPath = tResPath.substring(0, tResPath.lastIndexOf("\\"));
            } else if (tResPath.lastIndexOf("/") > 1) {
                tResPath = tResPath.substring(0, tResPath.lastIndexOf("/"));
            }

            mDialog.setFilterExtensions(new String[] {
                    "*.frp", "*.*"
            });
            // An empty or no longer existing folder falls back to the application's user_app path.
            mDialog.setFilterPath(
                    tResPath.length() == 0 || !FFileUtils.fileExist(tResPath)
                            ? FApp.App.getPath("user_app") : tResPath);

            tPath = mDialog.open();
        }

        if (tPath != null) {

            // Old rows are disposed before the new package is read, so a package that fails to
            // load leaves no rows, only the browse button.
            for (FResourceItem tItem : mResourceItems) {
                tItem.dispose();
            }
            mResourceItems.clear();

            try {
                // The package may be replaced by a temporary copy with a rewritten content.xml
                // before it is parsed.
                File tFile = fixDeadSchemaUrl(new File(tPath));
                FResourcePackage tPackage = FResourcePackage.createResourcePackage(tFile);
                FResourceReader tReader = FResourceReader.getReader(tPackage);
                for (FPackageResource tResource : tReader.readResources()) {
                    // Each resource is read on its own, so an unreadable resource shows a dialog
                    // and is skipped while the others still get rows.
                    try {
                        FResourceData tData = tResource.getResourceData();

                        FResourceItem tItem = new FResourceItem(this, mCompResourceItems, SWT.NONE);
                        tItem.setResource(tResource, tData);
                        tItem.setLayoutData(
                                new GridData(SWT.FILL, SWT.TOP, true, false));
                        mResourceItems.add(tItem);
                    } catch (Exception pE) {
                        showDialog("Error occured while reading resource data: \r\n" + pE);
                    }
                }
            } catch (FDeviceServerException tException) {
                mLogger.error("Failed to load resource package: {}", tException);
                showDialog("Error occured while loading resource package: \r\n" + tException.getMessage());
            }

            // Packet counts and the saved path are updated even when loading failed, so the next
            // browse starts in this folder.
            adjustPacketCount();
            getConfigNode().putProperty("path", tPath);
        } else {
            for (FResourceItem tItem : mResourceItems) {
                tItem.dispose();
            }
            mResourceItems.clear();
        }

        mViewMode = EViewMode.PROGRESS_PACKETS;

        for (FResourceItem tItem : mResourceItems) {
            tItem.setViewMode(mViewMode);

        }

        // While rows exist the browse button is hidden and out of the layout, and the items' own
        // load buttons take over; with no rows (cancelled or failed load) it shows again.
        ((GridData) mBtnLoadResource.getLayoutData()).exclude = !mResourceItems.isEmpty();
        mBtnLoadResource.setVisible(mResourceItems.isEmpty());

        layout(true);
        pack(true);

    }

    /**
     * Asks each item's resource data for its packet count at the current spinner size; a failing
     * item is printed to stderr and the rest are still updated.
     */
    public void adjustPacketCount() {

        for (FResourceItem tItem : mResourceItems) {
            try {

                int tCnt;

                tCnt = tItem.getResourceData().computePacketCount(mSpinPacketSize.getSelection());

                tItem.setPacketCount(tCnt);

            } catch (Exception tE) {
                tE.printStackTrace();
            }
        }
        pack();

    }

    /**
     * Checks run in order, and any failure shows a dialog and starts nothing: exactly one link
     * must be attached, its caption must agree with the chosen channel, exclusive sender access
     * must be possible, and the item must have data.
     */
    public synchronized void start(final FResourceItem pItem) {

        if (isConnected()) {

            // The uploader must be attached to exactly one port view
            if (getControl().getLink().getAttachedLinks().size() > 1) {
                MessageDialog.openWarning(getShell(), "Information", "The Resource uploader is connected with "
                        + getControl().getLink().getAttachedLinks().size() + "views.\nPlease connect the Resource uploader only with the Port View.");
                return;
            }
            // A caption containing "com" in any case clashes with a TCP selection, and a caption
            // containing "tcp" clashes with any non-TCP selection; e.g. caption COM3 with TCP
            // selected is refused.
            if (getControl().getLink().getAttachedLinks().size() != 0 && ((getControl().getLink().getAttachedLinks().get(0).getCaption().toLowerCase().contains("COM".toLowerCase())
                    && mCbTransmissionMode.getText().toLowerCase().contains(ETransmissionMode.TCP.name().toLowerCase())) || getControl().getLink().getAttachedLinks().get(0).getCaption().toLowerCase().contains("TCP".toLowerCase())
                    && !mCbTransmissionMode.getText().toLowerCase().contains(ETransmissionMode.TCP.name().toLowerCase()))) {
                MessageDialog.openWarning(getShell(), "Information", "Selected transmission mode does't match with the selected port !");
                return;
            }

            if (!getControl().getLink().canMakeOnlySender()) {
                showDialog("Updater has problems to establish an exclusive connection.");
                return;
            }
            if (pItem.getResourceData() == null) {
                showDialog("No resource data found.");
                return;
            }
            // Only the chosen item stays visible and marked running; the others are excluded from
            // the layout until finishUpdate shows them again.
            mActiveResourceItem = pItem;
            for (FResourceItem tItem : mResourceItems) {
                tItem.setRunning(tItem.equals(mActiveResourceItem));
                tItem.setActive(tItem.equals(mActiveResourceItem));
                GridData tData = (GridData) tItem.getLayoutData();
                tData.exclude = !tItem.equals(pItem);
                tItem.setVisible(tItem.equals(pItem));
            }

            // Slots, packet size and channel are locked for the run; timeout and retries stay
            // editable, and their listener keeps writing to the upload configuration.
            mSpinMaxSlots.setEnabled(false);
            mSpinPacketSize.setEnabled(false);
            mCbTransmissionMode.setEnabled(false);
            mActiveResourceItem.mBtnLoadResource.setEnabled(false);
            pack();
            // All spinner values are copied into the configuration just before starting, so the
            // upload uses what is on screen even when a value was restored from the config node
            // without a selection event.
            getControl().getUpload().getConfig().setPacketSize(mSpinPacketSize.getSelection());
            getControl().getUpload().getConfig().setTimeout(mSpinTimeout.getSelection());
            getControl().getUpload().getConfig().setMaxRetries((byte) mSpinMaxRetries.getSelection());
            getControl().getUpload().getConfig().setSlots((byte) mSpinMaxSlots.getSelection());
            // Exclusive sender mode is taken before the upload starts and released in finishUpdate
            // on abort, completion or failure.
            getControl().getLink().makeOnlySender();

            getControl().getUpload().startUpload(pItem.getResourceData(), ETransmissionMode.values()[mCbTransmissionMode.getSelectionIndex()]);
        } else {
            showDialog("Updater is not connected. please check connections");
        }
    }

    /**
     * Only interrupts the upload; the view is restored through the observer callbacks that call
     * finishUpdate, not here.
     */
    public synchronized void abort() {

        getControl().getUpload().interrupt();

    }

    /**
     * Connected means at least one link is attached to the control's link.
     */
    private boolean isConnected() {
        return getControl().getLink().getAttachedLinks().size() > 0;
    }

    /**
     * Shows an information box on the display thread and blocks the caller until it is dismissed;
     * a null message shows nothing, and a disposed view is skipped.
     */
    private void showDialog(final String pMessage) {
        if (pMessage == null) {
            return;
        }
        try {
            ((FSwtApp) FApp.App).getDisplay().syncExec(new Runnable() {
                @Override
                public void run() {
                    if (!isDisposed()) {
                        MessageDialog.openInformation(getShell(), "Information", pMessage);
                    }
                }
            });
        } catch (Exception tE) {
            tE.printStackTrace();
        }
    }

    /**
     * Shared end-of-upload path: releases exclusive sender mode and resets every row to idle,
     * visible and at zero progress, then re-enables the locked controls on the display thread.
     */
    private void finishUpdate() {
        getControl().getLink().unsetOnlySender();
        for (FResourceItem tItem : mResourceItems) {
            tItem.setRunning(false);
            tItem.setActive(true);
            tItem.show(true);// Make all items visible again
            tItem.setProgress(0);
        }

        // asyncExec does not wait, so mActiveResourceItem is already null when this runs; the
        // disposed check covers a window closed in between.
        FSwtApp.SwtApp.getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
                if (!isDisposed()) {
                    mSpinMaxSlots.setEnabled(true);
                    mSpinPacketSize.setEnabled(true);
                    mCbTransmissionMode.setEnabled(true);
                    for (FResourceItem tItem : mResourceItems) {
                        tItem.mBtnLoadResource.setEnabled(true);
                    }
                    pack();
                }
            }

        });

        // Clearing the active item turns later onProgress calls into no-ops.
        mActiveResourceItem = null;

    }

    @Override
    public void onUploadAborted() {
        finishUpdate();
    }

    @Override
    public void onUploadCompleted() {
        finishUpdate();
    }

    @Override
    public void onUploadFailed() {
        finishUpdate();
    }

    @Override
    public void onUploadStarted() {

    }

    @Override
    public void onUploadSucceed() {

    }

    @Override
    public void onStateChange(final EUploadState pState) {

    }

    /**
     * Progress arrives as a fraction and is truncated to a percent, e.g. 0.427 becomes 42; the
     * message also updates the active item's state.
     */
    @Override
    public void onProgress(final FUploadMessage pMessage, final double pProgress) {

        onProgress(pMessage);

        int tProgress = (int) (pProgress * 100);

        if (mActiveResourceItem != null) {
            mActiveResourceItem.setProgress(tProgress);
        }

    }

    public void onProgress(final FUploadMessage pMessage) {
        if (pMessage == null) {
            return;
        }
        if (mActiveResourceItem != null) {
            mActiveResourceItem.setState(pMessage);
        }

    }

    /**
     * Messages flagged to suppress dialogs are dropped; others are shown by their localized text.
     */
    @Override
    public void onMessage(final FUploadMessage pMessage) {
        if (pMessage == null || pMessage.getUploadMessage().isSuppressDialog()) {
            return;
        }

        String tKey = pMessage.getUploadMessage().getLocalizationKey();

        showDialog(sLocalizer.getL10nValue(tKey));
    }

    /**
     * Asks the user to pick one of the offered responses and blocks until answered; the holder
     * starts at ABORT, so a disposed view, an exception, or a dialog closed without a button (a
     * return outside the array, such as -1) all yield ABORT.
     */
    @Override
    public EUserResponse onRequest(
            final FUploadMessage pMessage, final EUserResponse[] pResponses) {

        FResponse tResponse = new FResponse(EUserResponse.ABORT);

        try {
            ((FSwtApp) FApp.App).getDisplay().syncExec(new Runnable() {
                @Override
                public void run() {
                    if (!isDisposed()) {

                        // Button labels are localized in the same order as pResponses, so the
                        // dialog's return index picks the matching response; the first button is
                        // the default.
                        String[] tButtons = new String[pResponses.length];

                        for (int i = 0; i < pResponses.length; i++) {
                            tButtons[i] = getLocalizer().getL10nValue(
                                    pResponses[i].getLocalizationKey());
                        }
                        MessageDialog tDialog = new MessageDialog(
                                getShell(), "Question", null,
                                getLocalizer().getL10nValue(
                                        pMessage.getUploadMessage().getLocalizationKey()),
                                MessageDialog.QUESTION, tButtons, 0);

                        int tRc = tDialog.open();
                        tResponse.value = tRc >= 0 && tRc < pResponses.length ? pResponses[tRc]
                                : EUserResponse.ABORT;

                    }
                }
            });
        } catch (Exception tE) {
            tE.printStackTrace();
        }
        return tResponse.value;
    }

    /**
     * Forwards the packet state table to the running item.
     */
    @Override
    public void setPackets(final int[] pPackets) {
        mActiveResourceItem.setPackets(pPackets);

    }

    @Override
    public void setPacket(final int pPacketNo, final int pState) {
        mActiveResourceItem.setPacket(pPacketNo, pState);

    }

    @Override
    public FFirmwareControl getControl() {
        return (FFirmwareControl) super.getControl();
    }

    @Override
    public void clear() {

    }

    /**
     * Mutable holder, because the anonymous Runnable may only capture effectively final locals yet
     * must hand back the chosen response.
     */
    private class FResponse {

        public EUserResponse value;

        public FResponse(final EUserResponse pDefault) {
            this.value = pDefault;
        }
    }

}
