/*
 * Installer action that adds or removes a hotfix entry in each selected server instance's updates
 * XML file. Install reads the target file and an item template as text, inserts the template right
 * after the "<updates>" tag when the hotfix ID is not yet present, fills the $…$ placeholders with
 * installer values and rewrites the file. Uninstall parses the same file as a DOM, finds the first
 * item whose cfhf_id equals the hotfix ID and removes it. Both find each instance's file by
 * swapping the default instance root in the configured path for that instance's root. That root
 * comes from a one-entry map when the installer type equals the J2EE constant, and from
 * InstanceList otherwise.
 */
package com.adobe.utils;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XMLUpdate extends CustomCodeAction {

	/**
	 * These three values are read once, when the action object is created, and are shared by
	 * install and uninstall.
	 */
	String itemXML = installerProxy.substitute("$UPDATEITEM_XML$");
	String hotfixID = installerProxy.substitute("$HOTFIX_NAME$");
	String servInstXML = installerProxy.substitute("$SERVER_INST_XML$");
	
	@Override
	public String getInstallStatusMessage() {
		return null;
	}

	@Override
	public String getUninstallStatusMessage() {
		return null;
	}

	@Override
	public void install(InstallerProxy preproxy) throws InstallException {
		
		String cfVersion = preproxy.substitute("$COLDFUSION_VERSION$");
		String hfShortUIName = preproxy.substitute("$HOTFIX_UI_NAME$");
		String installTimeDate = preproxy.substitute("$INSTALL_TIMEDATE$");
		String hotfixUpdateLevel = preproxy.substitute("$HOTFIX_UPDATELEVEL$");
		String buildNumber = preproxy.substitute("$BUILD_NUMBER$");
		String hotfixTechnoteUrl = preproxy.substitute("$HOTFIX_TECHNOTE_URL$");
		String hotfixType = preproxy.substitute("$HOTFIX_TYPE$");
		String hotfixDescription = preproxy.substitute("$HOTFIX_DESCRIPTION$");		
		Map instMap = null;
		
		String installerType = preproxy.substitute("$INSTALLER_TYPE_1$");
		String j2eeConst = preproxy.substitute("$J2EE_CONST$");
		String cfInstRoot = preproxy.substitute("$CF_INSTANCE_ROOT$");
		String defaultInstName = preproxy.substitute("$CF_DEF_INST_NAME$");
		String installStatus = preproxy.substitute("$INSTALL_SUCCESS$");
		
		// Stops without touching any file when the install-success variable is null or equals
		// FATAL_ERROR.
		if (installStatus == null || installStatus.equals("FATAL_ERROR")) {
			return;
		}
		
		// In the J2EE case only the default instance name is known, and it maps to the configured
		// root. Otherwise names map to roots read from servInstXML.
		if(j2eeConst.equals(installerType)) {			
			instMap = new HashMap();
			instMap.put(defaultInstName, cfInstRoot);
		} else {
			instMap = InstanceList.getInst(servInstXML);		
		}			
		
		String instList = preproxy.substitute("$INSTANCE_LIST$");
		// The instance list is comma-separated and each name is trimmed, so "a, b" yields a and b.
		StringTokenizer instTokens = new StringTokenizer(instList,",");
		
		NODE_L1: while (instTokens.hasMoreTokens()) {
			String updatesXML = preproxy.substitute("$UPDATES_XML$");
			String installLogDir = preproxy.substitute("$INSTALL_LOG_DIR$");
			String instanceName = instTokens.nextToken().trim();
			String currentInstRoot = (String)instMap.get(instanceName);
			// For example, root "/opt/cf/cfusion" and instance root "/opt/cf/inst2" turn
			// "/opt/cf/cfusion/lib/updates.xml" into "/opt/cf/inst2/lib/updates.xml"; the log
			// directory is shifted the same way.
			updatesXML = updatesXML.replace(cfInstRoot, currentInstRoot);
			installLogDir = installLogDir.replace(cfInstRoot, currentInstRoot);					
			
			File file = new File(updatesXML);
			File item = new File(itemXML);			
			StringBuffer sb = null;
			FileReader filereader;
			BufferedReader buff = null;
			
			// If the file cannot be opened, buff stays null, and the read loop below breaks at
			// once with an empty buffer.
			try
	        {
				filereader = new FileReader(file);
		        buff = new BufferedReader(filereader);
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
			
			sb = new StringBuffer();
			String line = null;			
			
	        // Each line is re-terminated with "\n", so the rewritten file uses "\n" line endings
	        // throughout.
	        while (true)
	        {
	        	try {
		            if (buff != null) {
		            	line = buff.readLine();
		            }
	        	}catch (IOException e) {
	                e.printStackTrace();
	            }
	            if (line == null) {
	                break;
	            }
	            sb.append(line + "\n");
	        }
	        
	        try {
	        	if (buff != null) {
	        		buff.close();
	        	}
	        	FileReader itemreader = new FileReader(item);
	        	BufferedReader itembuff = new BufferedReader(itemreader);
	        	// Opening the FileWriter empties the file, so from here on the old content
	        	// survives only in sb until the write completes.
	        	FileWriter fstream = new FileWriter(file);
	        	BufferedWriter outobj = new BufferedWriter(fstream);
	        	StringBuffer itemsb = new StringBuffer();
	        	
	        	while(true) {
	        		String line1 = itembuff.readLine();
	        		if(line1 == null) {
	        			break;
	        		}
	        		itemsb.append(line1 + "\n");
	        	}
	        	itembuff.close();
	        	
	        	// The whole text is searched for the hotfix ID, so a rerun does not add a second
	        	// entry. The offset 9 is the length of "<updates>", which places the template just
	        	// after the opening tag.
	        	if(!sb.toString().contains(hotfixID)) {
	        		int index = sb.indexOf("<updates>");
		        	sb.insert(index+9, itemsb.toString());
	        	}
	        		
	        	String xml = sb.toString();
	        	// Placeholders are replaced across the whole file, not only in the new entry. Each
	        	// replace is literal, not a regex, and covers every occurrence.
	        	xml = xml.replace("$COLDFUSION_VERSION$", cfVersion);
	    		xml = xml.replace("$HOTFIX_UI_NAME$", hfShortUIName);
	    		xml = xml.replace("$HOTFIX_NAME$", hotfixID);
	    		xml = xml.replace("$HOTFIX_UPDATELEVEL$", hotfixUpdateLevel);
	    		xml = xml.replace("$BUILD_NUMBER$", buildNumber);
	    		xml = xml.replace("$HOTFIX_TECHNOTE_URL$", hotfixTechnoteUrl);
	    		xml = xml.replace("$HOTFIX_TYPE$", hotfixType);
	    		xml = xml.replace("$HOTFIX_DESCRIPTION$", hotfixDescription);
	    		xml = xml.replace("$INSTALL_TIMEDATE$", installTimeDate);
	    		xml = xml.replace("$INSTALL_LOG_DIR$", installLogDir);
	        	outobj.write(xml);
	        	outobj.close();
	        	
	        } catch (Exception e){
	        	// Any failure is printed and the loop moves on to the next instance.
	        	System.err.println("Error: " + e.getMessage());
	        	continue NODE_L1;
	        }
		}		
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public void uninstall(UninstallerProxy preproxy) throws InstallException {
		
		Map instMap = null;
		
		String installerType = installerProxy.substitute("$INSTALLER_TYPE_1$");
		String j2eeConst = installerProxy.substitute("$J2EE_CONST$");
		String cfInstRoot = installerProxy.substitute("$CF_INSTANCE_ROOT$");
		String defaultInstName = installerProxy.substitute("$CF_DEF_INST_NAME$");		
		
		if(j2eeConst.equals(installerType)) {			
			instMap = new HashMap();
			instMap.put(defaultInstName, cfInstRoot);
		} else {
			instMap = InstanceList.getInst(servInstXML);		
		}					
		
		String instList = installerProxy.substitute("$INSTANCE_LIST$");
		StringTokenizer instTokens = new StringTokenizer(instList,",");
		
		while (instTokens.hasMoreTokens()) {
			String updatesXML = installerProxy.substitute("$UPDATES_XML$");
			String instanceName = instTokens.nextToken().trim();
			String currentInstRoot = (String)instMap.get(instanceName);
			updatesXML = updatesXML.replace(cfInstRoot, currentInstRoot);
			
			try {

				File fXmlFile = new File(updatesXML);
				DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
				// Do not resolve external entities or DTDs
				dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				dbFactory.setExpandEntityReferences(false);
				DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
				Document doc = dBuilder.parse(fXmlFile);
				doc.getDocumentElement().normalize();
				
				NodeList itemlists = doc.getElementsByTagName("item");
				Element eElement = null;
				Node nNode = null;
				boolean hasNode = false;
				
				// Items are scanned in document order and the loop stops at the first match, so at
				// most one entry is removed per file.
				for (int temp = 0; temp < itemlists.getLength(); temp++) {
					 nNode = itemlists.item(temp);
					 eElement = (Element) nNode;				
					String chf_id = getTagValue("cfhf_id",eElement);
					if((chf_id != null) && chf_id.equals(hotfixID)) {
						hasNode =  true;
						break;
					}						
				}
				
				if(hasNode) {
					// removeChild is called on the root element, so the matched item must be a
					// direct child of the root. The file is rewritten only when an entry was
					// removed.
					doc.getDocumentElement().removeChild(nNode);
					writeXmlFile(doc, updatesXML);
				}
				
			}  catch (ParserConfigurationException e) {
				e.printStackTrace();
			}  catch (SAXException e) {
				e.printStackTrace();
			}  catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		
	}
	
	/**
	 * Serialises the DOM to the named file with a default transformer, overwriting the file.
	 * Transformer errors are caught and dropped.
	 */
	public static void writeXmlFile(Document doc, String filename) {
        try {
            Source source = new DOMSource(doc);
            File file = new File(filename);
            Result result = new StreamResult(file);
            Transformer xformer = TransformerFactory.newInstance().newTransformer();
            xformer.transform(source, result);        
        } catch (TransformerConfigurationException e) {       
        } catch (TransformerException e) {        
        }	
	}
	
	/**
	 * Returns the text of the first child of the first sTag element under eElement, e.g.
	 * <cfhf_id>hf-11</cfhf_id> gives "hf-11".
	 */
	private static String getTagValue(String sTag, Element eElement) {
		NodeList nlList = eElement.getElementsByTagName(sTag).item(0).getChildNodes();  
		Node nValue = nlList.item(0); 
         
		return nValue.getNodeValue(); 
		}
}
