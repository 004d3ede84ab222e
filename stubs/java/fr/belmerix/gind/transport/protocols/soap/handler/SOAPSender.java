// Stand-in for the framework's SOAP sender, through a CXF dispatch.
package fr.belmerix.gind.transport.protocols.soap.handler;

import fr.belmerix.gind.transport.protocols.soap.handler.interceptor.SOAPInterceptor;

import jakarta.xml.ws.*;
import jakarta.xml.ws.soap.SOAPBinding;

import javax.xml.namespace.QName;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Document;

public class SOAPSender {

	public SOAPSender(SOAPInterceptor[] interceptors) {
	}

	public void sendSoapRequest(Document request, String address, String soapAction) {
		QName port = new QName("sender");
		Service service = Service.create(port);
		service.addPort(port, SOAPBinding.SOAP11HTTP_BINDING, address);
		Dispatch<Source> dispatch = service.createDispatch(port, Source.class, Service.Mode.PAYLOAD);
		dispatch.getRequestContext().put(BindingProvider.SOAPACTION_USE_PROPERTY, true);
		dispatch.getRequestContext().put(BindingProvider.SOAPACTION_URI_PROPERTY, soapAction);
		dispatch.invoke(new DOMSource(request));
	}
}
