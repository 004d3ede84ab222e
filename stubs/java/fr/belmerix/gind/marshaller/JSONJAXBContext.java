// Stand-in for the framework's JSON marshaller, through org.json.
package fr.belmerix.gind.marshaller;

import fr.belmerix.gind.commons.utils.xml.XMLPrettyPrinter;

import org.json.XML;

public class JSONJAXBContext {

	private static final JSONJAXBContext INSTANCE = new JSONJAXBContext();

	public static JSONJAXBContext getInstance() {
		return INSTANCE;
	}

	public String marshallAnyElement(Object element) throws Exception {
		return XML.toJSONObject(XMLPrettyPrinter.print(XMLJAXBContext.getInstance().marshallAnyElement(element))).toString();
	}
}
