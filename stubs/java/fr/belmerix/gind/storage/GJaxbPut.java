// Stand-in for the storage service's put request.
package fr.belmerix.gind.storage;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAnyElement;

import org.w3c.dom.Element;

@XmlAccessorType(XmlAccessType.FIELD)
public class GJaxbPut {

	String collection = null;
	@XmlAnyElement
	Element any = null;

	public void setCollection(String collection) {
		this.collection = collection;
	}

	public void setAny(Element any) {
		this.any = any;
	}
}
