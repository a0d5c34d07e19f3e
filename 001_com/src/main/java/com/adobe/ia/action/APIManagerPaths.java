/*
 * Detects whether an API manager installation sits beside the server instance and records the
 * results as installer variables for later actions. install first sets three existence flags to
 * "false" and reads apim.home from bin/apim.config under $CF_INSTANCE_ROOT$. It then scans
 * bin/jvm.config for java.args lines to set $APIMANAGER_INVM$. Next it probes marker files under
 * the resolved home. When the hotfix targets the API manager and it exists, install publishes the
 * home path, backup path and backup directory name, which InstallData reads during install and
 * uninstall. uninstall does nothing.
 */
package com.adobe.ia.action;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

public class APIManagerPaths extends CustomCodeAction
{
    @Override
    public String getInstallStatusMessage(){ return null; }
    
    @Override
    public String getUninstallStatusMessage(){ return null; }

    @Override
	public void install(InstallerProxy proxy) throws InstallException {

        // The flags are preset so later substitutions see a definite "false" when no config or
        // marker file is found; below, only the true case is ever written.
        installerProxy.setVariable("$APIMANAGER_EXISTS$","false");
        installerProxy.setVariable("$ANALYTICS_EXISTS$","false");
        installerProxy.setVariable("$DATASTORE_EXISTS$","false");
        String apiManagerRootPath = "";
        try {
            String cfRootPath = installerProxy.substitute("$CF_INSTANCE_ROOT$");
            String apiManagerConfigPath = cfRootPath + "/bin/apim.config";
            String apimEntryinCfJvm = cfRootPath + "/bin/jvm.config";

            File aFile = new File(apiManagerConfigPath);
            // Canonicalising first means the existence check and the load below use the same
            // resolved path, with any ".." or symbolic links already resolved.
            apiManagerConfigPath = aFile.getCanonicalPath();

            FileInputStream in = null;
            Properties properties = new Properties();
            // When apim.config is missing the properties stay empty, so apim.home comes back null
            // and the marker-file probes further down are skipped.
            if(new File(apiManagerConfigPath).exists()) {
                in = new FileInputStream(apiManagerConfigPath);
                properties.load(in);
                in.close();
            }

            apiManagerRootPath = properties.getProperty("apim.home");
            if(apiManagerRootPath != null)
            {
                apiManagerRootPath =  new File(apiManagerRootPath).getCanonicalPath();
            }

            BufferedReader br = new BufferedReader(new FileReader(new File(apimEntryinCfJvm)));
            String line = "";
            // Every line whose trimmed text starts with java.args overwrites $APIMANAGER_INVM$, so
            // the last such line decides the value. If there is no such line, the variable is not
            // set here.
            while ((line = br.readLine()) != null) {
                if (line.trim().startsWith("java.args")) {
                    if (line.contains("-Dapim.home=")){
                        installerProxy.setVariable("$APIMANAGER_INVM$","true");
                    } else {
                        installerProxy.setVariable("$APIMANAGER_INVM$","false");
                    }
                }
            }
            br.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            installerProxy.setVariable("$APIMANAGER_INVM$", "false");
            e.printStackTrace();
        }

        if (apiManagerRootPath != null) {
            // Each component counts as present only if its marker file exists under the home:
            // lib/core.jar for the API manager, database/datastore/redis-cli for the datastore and
            // database/analytics/bin/elasticsearch for analytics.
            boolean apiManagerExists = new File(apiManagerRootPath+"/lib/core.jar").exists();
            boolean datastoreExists = new File(apiManagerRootPath+"/database/datastore/redis-cli").exists();
            boolean analyticsExists = new File(apiManagerRootPath+"/database/analytics/bin/elasticsearch").exists();
            if (apiManagerExists) installerProxy.setVariable("$APIMANAGER_EXISTS$",apiManagerExists);
            if (analyticsExists) installerProxy.setVariable("$ANALYTICS_EXISTS$",analyticsExists);
            if (datastoreExists) installerProxy.setVariable("$DATASTORE_EXISTS$",datastoreExists);
        }

        String backupDirName = installerProxy.substitute("$HOTFIX_NAME$");
        // Both tests are string comparisons against "true". For example, with $HOTFIX_NAME$ "hf1"
        // and home /apim, the backup path becomes /apim/hf-backups/hf1.
        if (installerProxy.substitute("$HOTFIX_APIMANAGER$").equals("true") &&
                installerProxy.substitute("$APIMANAGER_EXISTS$").equals("true")) {
            installerProxy.setVariable("$APIMANAGER_PATH$",apiManagerRootPath);
            installerProxy.setVariable("$APIMANAGER_BACKUP_PATH$",apiManagerRootPath+"/hf-backups/"+backupDirName);
            installerProxy.setVariable("$APIMANAGER_BACKUP_DIRNAME$",backupDirName);
        }
    }

    @Override
	public void uninstall(UninstallerProxy uninstallerProxy) throws InstallException {
       
    }
}
