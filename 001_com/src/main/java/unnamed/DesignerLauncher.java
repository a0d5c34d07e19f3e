/*
 * Starts the designer and shuts it down. launchDesignerWithProject prepares a temp directory under
 * the class-path entry ending in "resource". It then either opens the given project file into a
 * frame behind a splash, or shows a platform-dependent splash and an empty design frame.
 * closeFrame stops a project's background build, cleans up its controller, and exits the process
 * once the shared openFrames list is empty. Version strings come from a binary BuildVersion file
 * found through the same class-path lookup.
 */
package unnamed;

import com.zerog.ia.designer.build.BuildSettings;
import com.zerog.ia.designer.gui.DialogAboutIA;
import com.zerog.ia.designer.update.UpdateFacade;
import com.zerog.ia.installer.Installer;
import com.zerog.util.ZGUtil;

import java.awt.Frame;
import java.beans.Beans;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.util.StringTokenizer;
import java.util.Vector;

public class DesignerLauncher {

    /**
     * Frames tracked by closeFrame; the process exits when removing one leaves the list empty.
     */
    public static Vector openFrames = new Vector(3, 1);

    public static boolean closeFrame(Frame frame, Installer set){
        if (set != null) {
            BuildSettings bs = (BuildSettings)set.getBuildSettings();
            // A live background build is stopped before the controller is cleaned up; Thread.sleep
            // is static, so the one-second pause runs on the calling thread.
            Thread t = bs.getBackgroundBuilder();
            if (t != null) {
                if (t.isAlive()) {
                    t.stop();
                }
                try {
                    t.sleep(1000);
                } catch (InterruptedException ex) {
                }
            }

            ((ProjectController) ProjectController.forInstaller(set)).cleanUp();
        }
        // The exit check runs even when removeElement returns false, so closing an untracked frame
        // while the list is empty still ends the process.
        boolean result = openFrames.removeElement(frame);
        if (openFrames.isEmpty()) {
            UpdateFacade.getInstance().reportIAAboutToQuit();
            System.exit(0);
        }
        return result;
    }

    /**
     * Returns the first class-path entry whose slash-stripped form ends with the slash-stripped
     * argument. For example, with "lib/a.jar" and "lib/resource/", the argument "resource" returns
     * "lib/resource/" unchanged. With no match the last entry is returned, and an empty class path
     * gives null.
     */
    public static String findClassPathEntry(String endsWith) {
        StringTokenizer st = new StringTokenizer(System.getProperty("java.class.path"), System.getProperty("path.separator"));
        String el = null;
        for (; st.hasMoreElements();) {
            el = (String) st.nextElement();
            if (ZGUtil.removeTrailingSlashes(el).endsWith(ZGUtil.removeTrailingSlashes(endsWith))) {
                break;
            }
        }
        return el;
    }

    public static String getBuildString() {
        return getVersionString(false);
    }

    /**
     * Only numbered builds get the prefix: 1234 becomes "Build 1234", while "Development build",
     * with or without a timestamp suffix, is returned as is.
     */
    public static String getVersionString(boolean includeTimestamp) {
        String buildString = readBuildVersion(includeTimestamp);
        if (buildString.startsWith("Development build")) {
            return buildString;
        } else {
            return "Build " + buildString;
        }
    }

    /**
     * Reads one big-endian int from resource/BuildVersion; any exception, such as a missing file
     * or short read, keeps the "Development build" default. A non-blank timestamp is appended in
     * parentheses, e.g. "1234 (ts)".
     */
    public static String readBuildVersion(boolean includeTimestamp) {
        String buildString = "Development build";
        try {
            DataInputStream dis = new DataInputStream(new FileInputStream(findClassPathEntry("resource")+File.separator+"BuildVersion"));
            int rv = dis.readInt();
            buildString = Integer.toString(rv);
            dis.close();
        } catch (Exception e) {
        }
        
        if(includeTimestamp){
            String ds = BuildInfo.getBuildTimestamp();
            if(ds != null && !ds.trim().equals("")){
                buildString += " ("+ds+")";
            }
        }
        return buildString;
    }

    public static void launchDesigner() {
        launchDesignerWithProject(null);
    }

    /**
     * Shared with the splash thread of the last platform branch, which spins on it before hiding
     * its dialog; the finally block clears it.
     */
    public static boolean splashActive = true;

    public static void launchDesignerWithProject(String appPath) {
        FontWrangler.createSharedInstance();
        Beans.setDesignTime(true);
        // mkdirs on the child path creates designerTemp along with the leaf; deleting the leaf
        // leaves designerTemp in place.
        File currentTemp = new File(findClassPathEntry("resource"), "designerTemp");
        File currentTempDummyFile = new DesignerFile(currentTemp.getPath(), "dummy.txt");
        currentTempDummyFile.mkdirs();
        currentTempDummyFile.delete();

        Installer project = null;
        File appFile = null;
        if (appPath != null) {
            // Run through File to get the absolute path
            File rawAppFile = new File(appPath);
            appFile = new File(rawAppFile.getAbsolutePath());
        }

        Frame parentFrame = null;
        // A failed open is logged and leaves project null, which routes control to the
        // empty-designer branch below.
        if (appFile != null && appFile.exists()) {
            parentFrame = new Frame();
            parentFrame.addNotify();
            FrameRegistry.setDefaultParent(parentFrame);
            try {
                project = ProjectController.openProject(parentFrame, appFile, true, true);
            } catch (Exception oe) {
                System.err.println("IADesigner: error attempting to load project file: " + appPath);
                oe.printStackTrace();
            }
        }
        if (appPath != null && appFile.exists() && project != null) {
            DialogAboutIA splash = new DialogAboutIA(null, true);
            splash.setVisible(true);
            DesignFrame mainFrame = new DesignFrame(false);
            mainFrame.initialize();
            mainFrame.setProject(project);
            splash.block();
            splash.setVisible(false);
            mainFrame.setVisible(true);
            project.setSaveDirty(false);
        } else {
            if (appPath != null) {
                if (!appFile.exists()) {
                    System.err.println("InstallAnywhere: " + appPath + " doesn't exist.");
                } else {
                    System.err.println("InstallAnywhere: error occurred while loading: " + appPath);
                }
            }
            DesignFrame nf = null;
            parentFrame = new Frame();
            parentFrame.addNotify();
            try {
                    // On macOS the splash is shown on this thread; on Unix and Solaris, and
                    // elsewhere, it runs on its own thread, and the 200 ms sleep lets that thread
                    // start before the design frame is built.
                    if (ZGUtil.MACOS || ZGUtil.MACOSX) {
                        (new DesignerSplash()).showSplash(true, 2000);
                    } else if(ZGUtil.UNIX_LINUX || ZGUtil.SOLARIS){
                        Runnable r = new Runnable() {
                            public void run() {
                                (new DesignerSplash()).showSplash(true, 5000);
                            }
                        };
                        new Thread(r).start();
                        Thread.currentThread().sleep(200);
                    } else {
                        Runnable r = new Runnable() {
                            public void run() {
                                final DesignerSplash dlg = new DesignerSplash();
                                dlg.showSplash(false, 8000);
                                // Keep the splash up until the designer frame has been created
                                while (splashActive) {
                                }
                                dlg.setVisible(false);
                                if (dlg != null) {
                                    dlg.dispose();
                                }
                            }
                        };
                        new Thread(r).start();
                        Thread.currentThread().sleep(200);
                    }
                    nf = new DesignFrame();
                    nf.initialize();
                    openFrames.addElement(nf);
                } catch (Exception exce) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    exce.printStackTrace(new PrintWriter(baos, true));
                    exce.printStackTrace();
                    TwoButtonDialog dialog = new TwoButtonDialog(nf,
                            "InstallAnywhere Designer Error",
                            "An error has occurred. Please report the following information to Example Vendor (support@vendor.example):\n\n"+
                            baos.toString() +
                            "\n\nYou may be able to continue working, but you should save and quit the program to avoid data loss.");
                    dialog.setDefaultButtonLabel("Quit now");
                    dialog.setCancelButtonLabel("Continue");
                    dialog.setCancelButtonVisible(true);
                    dialog.setVisible(true);
                    // Button index 1 deletes designerTemp, which File.delete removes only if
                    // empty, calls stopAndExitFNCService and exits with status 1; any other choice
                    // keeps the designer running.
                    if (dialog.getLastButtonPressed() == 1) {
                        currentTemp.delete();
                        UpdateFacade.getInstance().stopAndExitFNCService();
                        System.exit(1);
                    }
                } finally {
                    // Clearing the flag here releases the spinning splash thread whether or not
                    // frame creation threw.
                    splashActive = false;
                }
            }
        }
}
