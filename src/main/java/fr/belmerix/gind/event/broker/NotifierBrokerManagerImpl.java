/*
 * Receives notifications from producers the broker is subscribed to and republishes each one on
 * the same topic through the subscriber manager's notifier, which reaches the broker's own
 * consumers. Values found in the notification's context header travel along with the payload. When
 * the save option is on, each notification is also stored as JSON in the storage service on a
 * background thread, queued only after forwarding.
 */
package fr.belmerix.gind.event.broker;

import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.commons.utils.xml.XMLPrettyPrinter;
import fr.belmerix.gind.event.consumer.AbstractNotifierClient;
import fr.belmerix.gind.event.helper.WSNHelper;
import fr.belmerix.gind.marshaller.JSONJAXBContext;
import fr.belmerix.gind.storage.GJaxbPut;
import fr.belmerix.gind.storage.Storage;
import fr.belmerix.gind.storage.client.StorageClient;

import gind.org.oasis_open.docs.wsn.b_2.GJaxbNotify;

import jakarta.jws.WebService;
import jakarta.xml.ws.BindingType;
import jakarta.xml.ws.soap.SOAPBinding;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@WebService(
		portName = "NotifierClientEndpoint", 
		serviceName = "NotifierClientService", 
		targetNamespace = "http://www.gind.belmerix.fr/notifier",
		wsdlLocation = "/wsdl/notifier.wsdl",
		endpointInterface = "fr.belmerix.gind.notifier.NotifierClient")
@BindingType(SOAPBinding.SOAP11HTTP_BINDING)
public class NotifierBrokerManagerImpl extends AbstractNotifierClient {

	private static Logger LOG = LoggerFactory.getLogger(NotifierBrokerManagerImpl.class);

	private SubscriberBrokerManagerImpl subscribeBroker = null;
	private Storage storageClient = null;
	/**
	 * Stays false unless the context's save_events_in_database value reads as true, ignoring case,
	 * under Boolean.parseBoolean.
	 */
	private Boolean saveEventsInDatabase = false;
	/**
	 * A cached pool, so database writes run off the thread handling notify; threads are created as
	 * needed and reused when idle.
	 */
	private ExecutorService service = Executors.newCachedThreadPool();

	private static int cpt = 0;
	
	public NotifierBrokerManagerImpl(String address, SubscriberBrokerManagerImpl subscribeBroker, String storageAddress, Map<String, Object> context) throws Exception {
		super(address);
		this.subscribeBroker = subscribeBroker;
		this.subscribeBroker.getNotifier().setName("broker");
		this.storageClient = StorageClient.createClient(storageAddress);
		if (context.get("save_events_in_database") != null) {
			saveEventsInDatabase = Boolean.parseBoolean(context.get("save_events_in_database").toString());
		}
	}

	@Override
	public void notify(GJaxbNotify notify) {
		try {
			Document payload = WSNHelper.getInstance().getFirstMessageInNotification(notify);
			QName topic = WSNHelper.getInstance().getTopicInNotification(notify);
			LOG.debug("event receive on broker: \n" + XMLPrettyPrinter.print(payload));

			/* mapper les champs de l'entête dans un context */
			Map<QName, String> context = new HashMap<QName, String>();
			// Only elements named context in the gind namespace are read, and each child's
			// qualified name maps to its text, with a later child of the same name overwriting an
			// earlier one. Each header entry is cast to Element, so an entry of any other kind
			// ends in the catch below and nothing is forwarded.
			for (Object obj : notify.getAny()) {
				Element elmt = (Element) obj;
				if (elmt.getLocalName().equals("context") && elmt.getNamespaceURI().equals("http://www.gind.belmerix.fr")) {
					List<Element> childs = DOMUtil.getInstance().getElements(elmt);
					childs.forEach(e -> {
						QName qname = new QName(e.getNamespaceURI(), e.getLocalName());
						String value = e.getTextContent();
						context.put(qname, value);
					});
				}
			}

			// Forwarding runs before the database save is queued, so a storage failure cannot hold
			// back delivery.
			subscribeBroker.getNotifier().sendNotificationOnTopic(payload, topic, context, true);

			/* Enregistrement dans la base */
			if (saveEventsInDatabase) {
				service.execute(new Runnable() {
					@Override
					public void run() {
						try {
							saveInDatabase(notify);
						} catch (Exception e) {
							e.printStackTrace();
							LOG.error(e.getMessage(), e);
						}
					}
				});
			}

		} catch (Exception e) {
			// Every error is logged and swallowed, so the sending producer gets no fault from this
			// method.
			LOG.error(e.getMessage(), e);
		}
	}

	private void saveInDatabase(GJaxbNotify notify) throws Exception {
		GJaxbPut request = new GJaxbPut();
		request.setCollection("primitive_events");
		String json = JSONJAXBContext.getInstance().marshallAnyElement(notify);
		// The JSON text goes into a CDATA section of a jgind:json element so it can be stored as
		// the XML payload of a put into primitive_events.
		String document = "<jgind:json xmlns:jgind=\"http://www.gind.belmerix.fr/json\"><![CDATA[" + json + "]]></jgind:json>";
		Document doc = DOMUtil.getInstance().parse(new ByteArrayInputStream(document.getBytes("UTF-8")));
		request.setAny(doc.getDocumentElement());
		
		this.storageClient.put(request);
	}
}
