/*
 * Keeps one shared list of AppItem entries, built by parsing an XML stream. loadFromXml empties
 * the list, then adds one AppItem per "app" element, in document order. Each item gets the
 * element's name, img and pckg attributes and its text content. getItems returns the live list, so
 * callers see later reloads.
 */
package cz.dorvaria.game;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class InfoDefinition {

	private static InfoDefinition mInstance = new InfoDefinition();
	private ArrayList<AppItem> mItems = new ArrayList<AppItem>();
	
	private InfoDefinition() {}
	
	public static InfoDefinition getInstance() {
		return mInstance;
	}

	public void loadFromXml(Context context, InputStream xmlStream, GameInfoActivity.LoadInfoDefinitionTask asyncTask)
		throws ParserConfigurationException, IOException, SAXException {
			
			// Clearing first makes a reload replace the list rather than append to it. If parsing
			// then throws, the list stays empty.
			clearAllData();
			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder;

			builder = factory.newDocumentBuilder();
			Document dom = builder.parse(xmlStream);

			// getElementsByTagName matches "app" elements at any depth, not only the root's
			// children.
			NodeList appList = dom.getElementsByTagName("app");

			for(int a = 0; a < appList.getLength(); a++) {

				Element el = (Element) appList.item(a);
				AppItem appItem = new AppItem(context, 
						el.getAttribute("name"),	
						el.getAttribute("img"),
						el.getAttribute("pckg"),
						el.getTextContent());
				
				mItems.add(appItem);
			}
		}

	private void clearAllData() {
		mItems.clear();
	}
	
	public ArrayList<AppItem> getItems() {
		return mItems;
	}
}
