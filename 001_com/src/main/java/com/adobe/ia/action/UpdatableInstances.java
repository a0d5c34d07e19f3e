/*
 * Works out which server instances still need this update and publishes the result in installer
 * variables. The candidates are a single default instance for the J2EE installer type, or else the
 * instances read from the server instance XML. For each candidate it reads the updates XML under
 * the instance root to find the highest installed update level and that update's build number.
 * Instances already at or beyond the installer's level and build are dropped. It then sets
 * UPDATED_ALREADY to true when none remain, or sets UPDABLE_INSTANCES to the remaining names
 * joined by commas.
 */
package com.adobe.ia.action;

import com.adobe.utils.InstanceList;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class UpdatableInstances extends CustomCodeAction {

	/**
	 * Maps instance name to root directory and shrinks during install as up-to-date instances are
	 * removed.
	 */
	Map<String, String> instMap = null;

	public String getInstallStatusMessage() {
		return null;
	}

	public String getUninstallStatusMessage() {
		return null;
	}

	public void install(final InstallerProxy ip)
			throws InstallException {

		final String installerType = ip.substitute("$INSTALLER_TYPE_1$");
		final String j2eeConst = ip.substitute("$J2EE_CONST$");
		final String defaultInstName = installerProxy
		.substitute("$CF_DEF_INST_NAME$");
		final String cfInstRoot = installerProxy.substitute("$CF_INSTANCE_ROOT$");
		
		if (j2eeConst.equals(installerType)) {
			instMap = new HashMap<String, String>();
			instMap.put(defaultInstName, cfInstRoot);
		} else {
			final String servInstXML = ip
					.substitute("$SERVER_INST_XML$");
			instMap = InstanceList.getInst(servInstXML);
		}

		DocumentBuilderFactory dbFactory = null;
		DocumentBuilder dBuilder = null;
		
		final String relUpdatesPath = ip
				.substitute("$HF_UPDATES_XML$");
		
    	final String installerUpdateLevel = ip
		.substitute("$HOTFIX_UPDATELEVEL$");
    	final String installerBuildNumber = installerProxy
		.substitute("$BUILD_NUMBER$");
		
		final Set<String> allInstSet = instMap.keySet();
		// Keys are copied to an array first because entries are removed from instMap inside the
		// loop, and removing while iterating keySet directly would throw
		// ConcurrentModificationException.
		final String[] allInstances = allInstSet.toArray(new String[0]);
		
		for (int i = 0; i < allInstances.length; i++) {
			final String instPath = instMap.get(allInstances[i]);
			final String updatesPath = instPath + "/" + relUpdatesPath;
			// Starting at "0" means a missing updates file, or one with no items, counts as level
			// 0 with build 0.
			String highestUpdateLevel = "0";
			String buildNoOfHighestUpdate = "0";
			if (new File(updatesPath).exists()) {

				try {
					dbFactory = DocumentBuilderFactory.newInstance();
					// Do not resolve external entities while reading the updates file
					dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					dbFactory.setXIncludeAware(false);
					dbFactory.setExpandEntityReferences(false);
					dBuilder = dbFactory.newDocumentBuilder();
					Document doc = dBuilder.parse(updatesPath);
					doc.getDocumentElement().normalize();
					NodeList nList = doc.getElementsByTagName("item");
					for (int temp = 0; temp < nList.getLength(); temp++) {
						Node nNode = nList.item(temp);
						if (nNode.getNodeType() == Node.ELEMENT_NODE) {
							Element eElement = (Element) nNode;
							final String updateLevel = getTagValue(
									"cfhf_updatelevel", eElement);
							// Only a strictly higher level replaces the record, so for levels 3,
							// 5, 5 the build number comes from the first item with level 5.
							if (Integer.parseInt(updateLevel) > Integer
									.parseInt(highestUpdateLevel)) {
								highestUpdateLevel = updateLevel;
								buildNoOfHighestUpdate = getTagValue(
										"cfhf_buildnumber", eElement);
							}
						}
					}
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (SAXException e) {
					e.printStackTrace();
				} catch (Exception e) {
					// Any failure, including a non-numeric level or a missing tag, stops reading
					// that file and keeps the highest values found so far.
					e.printStackTrace();
				}
			}
			// Set once per instance, so the value left is that of the last instance in HashMap
			// iteration order.
			installerProxy.setVariable("$INSTALLED_UPDATE_LEVEL$",
					highestUpdateLevel);
			// An instance is removed only if both the installer's level and its build are not
			// above the installed ones; e.g. installer 5/300 against installed 5/290 keeps the
			// instance. These parseInt calls are outside the try, so a non-numeric value ends
			// install with an exception.
			if ((Integer.parseInt(installerUpdateLevel) <= Integer
					.parseInt(highestUpdateLevel))
					&& (Integer.parseInt(installerBuildNumber) <= Integer
							.parseInt(buildNoOfHighestUpdate))) {
				instMap.remove(allInstances[i]);
			}

		}

		if (instMap.isEmpty()) {
			ip.setVariable("$UPDATED_ALREADY$", true);
		} else {
			final Set<String> instSet = instMap.keySet();
			final String[] instanceList = instSet.toArray(new String[0]);
			String instanceListSingle = "";
			// Names are joined with commas and no trailing comma, in HashMap iteration order.
			for (int i = 0; i < instanceList.length; i++) {
				if (i == (instanceList.length - 1)) {
					instanceListSingle = instanceListSingle + instanceList[i];
				} else {
					instanceListSingle = instanceListSingle + instanceList[i]
							+ ",";
				}
			}
			ip.setVariable("$UPDABLE_INSTANCES$", instanceListSingle);
		}

	}

	/**
	 * Returns the trimmed text of the first child of the first sTag element; a missing tag or
	 * empty element throws NullPointerException, which install's generic catch handles.
	 */
	private static String getTagValue(String sTag, Element eElement) {
		NodeList nlList = eElement.getElementsByTagName(sTag).item(0)
				.getChildNodes();

		Node nValue = nlList.item(0);

		return nValue.getNodeValue().trim();
	}

	public void uninstall(UninstallerProxy up)
			throws InstallException {
	}
}
