/*
 * Copies the resolved $CF_HOME_FOLDER$ value into $USER_INSTALL_DIR$ at install time. Uninstall
 * does nothing, and both status messages are empty strings.
 */
package com.adobe.ia.action;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

/**
 * Sets the install location from the ColdFusion home folder.
 * 
 */
public class SilentInstallAction extends CustomCodeAction {

    @Override
    public void install(InstallerProxy ip) throws InstallException {

        String installFolder = ip.substitute("$CF_HOME_FOLDER$");

        // The stored value is the text resolved at this moment, so a later change to
        // $CF_HOME_FOLDER$ is not picked up.
        ip.setVariable("$USER_INSTALL_DIR$", installFolder);
    }

    @Override
    public void uninstall(UninstallerProxy up) throws InstallException {
    }

    @Override
    public String getInstallStatusMessage() {
        return "";
    }

    @Override
    public String getUninstallStatusMessage() {
        return "";
    }
      

}
