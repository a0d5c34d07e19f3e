package com.adobe.utils;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The local server instances listed in instances.xml: each &lt;server&gt; with its &lt;name&gt; and
 * &lt;directory&gt;; a server marked remote="true" is no local instance.
 */
public class InstanceList {

	/**
	 * @return instance name to instance directory, in the order of the file; empty where the file can't be read
	 */
	public static Map<String, String> getInst(String instancesXmlPath) {
		Map<String, String> instances = new LinkedHashMap<String, String>();
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document doc = dbFactory.newDocumentBuilder().parse(new File(instancesXmlPath));
			NodeList servers = doc.getElementsByTagName("server");
			for (int i = 0; i < servers.getLength(); i++) {
				Element server = (Element) servers.item(i);
				if ("true".equalsIgnoreCase(server.getAttribute("remote")))
					continue;
				String name = childText(server, "name");
				String directory = childText(server, "directory");
				if (name != null && directory != null)
					instances.put(name, directory);
			}
		} catch (Exception e) {
			System.err.println("Error: " + instancesXmlPath + ": " + e.getMessage());
		}
		return instances;
	}

	private static String childText(Element parent, String tag) {
		NodeList nodes = parent.getElementsByTagName(tag);
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
	}
}
