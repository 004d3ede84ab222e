// Stand-in for the framework's DOM helper.
package fr.belmerix.gind.commons.utils.xml;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DOMUtil {

	private static final DOMUtil INSTANCE = new DOMUtil();

	public static DOMUtil getInstance() {
		return INSTANCE;
	}

	public List<Element> getElements(Element parent) {
		List<Element> elements = new ArrayList<>();
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element) {
				elements.add((Element) child);
			}
		}
		return elements;
	}

	public Document parse(InputStream input) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(input);
	}
}
