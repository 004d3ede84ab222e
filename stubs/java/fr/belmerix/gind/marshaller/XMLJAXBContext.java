// Stand-in for the framework's XML marshaller.
package fr.belmerix.gind.marshaller;

import jakarta.xml.bind.JAXBContext;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class XMLJAXBContext {

	private static final XMLJAXBContext INSTANCE = new XMLJAXBContext();

	public static XMLJAXBContext getInstance() {
		return INSTANCE;
	}

	public Document marshallAnyElement(Object element) throws Exception {
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		JAXBContext.newInstance(element.getClass()).createMarshaller().marshal(element, document);
		return document;
	}
}
