/*
 * Handles the broker's producer registry: register subscribes the broker, through the notifier
 * manager, to each topic a producer announces, unregister cancels those subscriptions, and
 * getAllTopics lists the topics now advertised. The per-topic state sits in two maps owned by the
 * subscriber manager, one of subscription ids by topic and one of producer endpoints by topic, and
 * both operations read and change them. The supported-topic list kept here is a third view:
 * register grows it, and unregister shrinks it once a topic has no producer endpoint left.
 */
package fr.belmerix.gind.event.broker;

import fr.belmerix.gind.event.event_broker.EventBroker;
import fr.belmerix.gind.event.event_broker.FaultMessage;
import fr.belmerix.gind.event.event_broker.data.GJaxbGetAllTopics;
import fr.belmerix.gind.event.event_broker.data.GJaxbGetAllTopicsResponse;
import fr.belmerix.gind.event.event_broker.data.GJaxbRegister;
import fr.belmerix.gind.event.event_broker.data.GJaxbRegisterResponse;
import fr.belmerix.gind.event.event_broker.data.GJaxbTopic;
import fr.belmerix.gind.event.event_broker.data.GJaxbUnregister;
import fr.belmerix.gind.event.event_broker.data.GJaxbUnregisterResponse;

import jakarta.jws.WebService;
import jakarta.xml.ws.BindingType;
import jakarta.xml.ws.soap.SOAPBinding;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebService(
		portName = "event-broker-serviceSOAP", 
		serviceName = "event-broker-service", 
		targetNamespace = "http://www.gind.belmerix.fr/event/event_broker/",
		wsdlLocation = "wsdl/event-broker.wsdl",
		endpointInterface = "fr.belmerix.gind.event.event_broker.EventBroker")
@BindingType(SOAPBinding.SOAP11HTTP_BINDING)
public class EventBrokerRegisterImpl implements EventBroker {
	private static final Logger LOG = LoggerFactory.getLogger(EventBrokerRegisterImpl.class.getName());

	private SubscriberBrokerManagerImpl subscriberBroker = null;
	private NotifierBrokerManagerImpl notifierBroker = null;
	/**
	 * Topics returned by getAllTopics, unique by name; a copy-on-write list, so readers iterate a
	 * snapshot while register and unregister change it.
	 */
	private List<GJaxbTopic> supportedTopics = new CopyOnWriteArrayList<>();

	public EventBrokerRegisterImpl(SubscriberBrokerManagerImpl subscriberBroker, NotifierBrokerManagerImpl notifierBroker) {
		this.subscriberBroker = subscriberBroker;
		this.notifierBroker = notifierBroker;
	}

	@Override
	public GJaxbRegisterResponse register(GJaxbRegister parameters) throws FaultMessage {
		LOG.info("Executing operation register");
		try {
			for (GJaxbTopic topic : parameters.getTopic()) {
				// Both per-topic lists are created the first time a topic is seen, so the lookups
				// below never get null.
				if (subscriberBroker.getSubscriptionMapByTopics().get(topic.getName()) == null) {
					subscriberBroker.getSubscriptionMapByTopics().put(topic.getName(), new CopyOnWriteArrayList<>());
				}
				if (subscriberBroker.getEventProviderMapByTopics().get(topic.getName()) == null) {
					subscriberBroker.getEventProviderMapByTopics().put(topic.getName(), new CopyOnWriteArrayList<>());
				}

				// A producer counts as already subscribed on a topic when any stored id there
				// starts with its address, e.g. address A with stored id A/s1 matches, so a
				// repeated register for the same topic sends no new subscription.
				if (subscriberBroker.getSubscriptionMapByTopics().get(topic.getName()).//
						stream().filter(subscription -> subscription.startsWith(parameters.getAddress())).//
						count() == 0) {
					// if the producer was not yet registered on this topic, register it
					String subscriptionId = notifierBroker.subscribeOn(parameters.getAddress(), topic.getName());
					// The id from subscribeOn goes into the topic's id list and also, paired with
					// the address, into the endpoint list that unregister uses to cancel it.
					subscriberBroker.getSubscriptionMapByTopics().get(topic.getName()).add(subscriptionId);
					EventProducerEndpoint epe = new EventProducerEndpoint(parameters.getAddress(), subscriptionId);
					subscriberBroker.getEventProviderMapByTopics().get(topic.getName()).add(epe);
				}

				// Topics are compared by name only, so a second topic object with a name already
				// present is not added.
				if (supportedTopics.stream().filter(t -> t.getName().equals(topic.getName())).count() == 0) {
					supportedTopics.add(topic);
				}
			}
			return new GJaxbRegisterResponse();
		} catch (Exception ex) {
			// Any failure, including one from subscribeOn, leaves the topics handled earlier in
			// the loop registered and reaches the caller as a RuntimeException, not a
			// FaultMessage.
			throw new RuntimeException(ex);
		}
	}

	@Override
	public GJaxbUnregisterResponse unregister(GJaxbUnregister parameters) throws FaultMessage {
		LOG.info("Executing operation unregister");
		try {
			String producerAddress = parameters.getAddress();

			// Every topic is scanned; an endpoint matches only when its address equals the given
			// one exactly.
			for (Map.Entry<QName, List<EventProducerEndpoint>> epes : subscriberBroker.getEventProviderMapByTopics().entrySet()) {
				List<EventProducerEndpoint> epesToRemove = new ArrayList<>();
				for (EventProducerEndpoint epe : epes.getValue()) {
					if (epe.getAddress().equals(producerAddress)) {
						epesToRemove.add(epe);
						// Each matched subscription is cancelled on the producer first, then its
						// id is removed from every topic's id list, not only this topic's.
						notifierBroker.unsubscribeOn(producerAddress, epe.getSubscriptionId());
						// Now search and remove this subscription id from every topic
						for (List<String> subscriptionIds : subscriberBroker.getSubscriptionMapByTopics().values()) {
							List<String> subscriptionIdsToRemove = new ArrayList<>();
							for (String subscriptionId : subscriptionIds) {
								if (epe.getSubscriptionId().equals(subscriptionId)) {
									// Every equal occurrence is collected, so duplicate ids are
									// all removed even though each remove call drops only one
									// occurrence.
									subscriptionIdsToRemove.add(subscriptionId);
								}
							}
							for (String subscriptionId : subscriptionIdsToRemove) {
								subscriptionIds.remove(subscriptionId);
							}
						}
					}
				}

				for (EventProducerEndpoint epe : epesToRemove) {
					epes.getValue().remove(epe);
				}

				// Any topic whose endpoint list is empty after this pass stops being advertised,
				// whether or not this producer was on it.
				if (epes.getValue().size() == 0) {
					supportedTopics.removeIf(t -> t.getName().equals(epes.getKey()));
				}
			}

			return new GJaxbUnregisterResponse();
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new RuntimeException(ex);
		}
	}

	@Override
	public GJaxbGetAllTopicsResponse getAllTopics(GJaxbGetAllTopics parameters) throws FaultMessage {
		GJaxbGetAllTopicsResponse resp = new GJaxbGetAllTopicsResponse();
		// Copies the current topics into the response; topics added or removed later do not show
		// in it.
		resp.getTopic().addAll(supportedTopics);
		return resp;
	}
}
