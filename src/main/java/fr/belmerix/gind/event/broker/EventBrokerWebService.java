/*
 * Sets up the broker at startup: onInit reads the storage address from the context, builds the
 * subscriber and notifier managers on local HTTP addresses, and registers both with a register
 * endpoint that shares them.
 */
package fr.belmerix.gind.event.broker;

import fr.belmerix.gind.commons.utils.lang.UncheckedException;
import fr.belmerix.gind.commons.utils.net.IPUtil;
import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;
import fr.belmerix.gind.commons.utils.ws.SPIWebServicePrimitives;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

public class EventBrokerWebService extends SPIWebServicePrimitives {

	private String storageAddress = null;
	@SuppressWarnings("unused")
	private String topicSet = null;
	@SuppressWarnings("unused")
	private Map<QName, Class<?>> jaxbMapper = new HashMap<QName, Class<?>>();

	public EventBrokerWebService() throws Exception {
		super();
	}

	@Override
	public void onInit(Map<String, Object> context) {
		// A missing storage entry stops initialisation with an UncheckedException before any
		// endpoint is created.
		if (context.get("storage") != null) {
			this.storageAddress = (String) context.get("storage");
		} else {
			throw new UncheckedException("Configuration Error: storage cannot be null!!!");
		}

		try {
			// The subscriber manager is built first because the notifier manager takes it. Its
			// storage collection name comes from the host: host a.b becomes BrokerSubscriber_ plus
			// a_b passed through toRegexFriendlyName.
			SubscriberBrokerManagerImpl subscriberBroker = new SubscriberBrokerManagerImpl(
					createAddress(IPUtil.TRANSPORT_PROTOCOL.HTTP, this.host, this.port, this.proxyPort, "BrokerSubscriber"),
					storageAddress, "BrokerSubscriber_" + RegExpHelper.toRegexFriendlyName(getHost().replace(".", "_")));
			// The whole context is passed on so the notifier can read its save_events_in_database
			// option.
			NotifierBrokerManagerImpl notifierBroker = new NotifierBrokerManagerImpl(
					createAddress(IPUtil.TRANSPORT_PROTOCOL.HTTP, this.host, this.port, this.proxyPort, "BrokerNotifier"),
					subscriberBroker, storageAddress, context);

			registerWSImplementation("BrokerSubscriber", subscriberBroker);
			registerWSImplementation("BrokerNotifier", notifierBroker);
			registerWSImplementation("BrokerRegister", new EventBrokerRegisterImpl(subscriberBroker, notifierBroker));
		} catch (Exception e) {
			throw new UncheckedException(e);
		}
	}
}
