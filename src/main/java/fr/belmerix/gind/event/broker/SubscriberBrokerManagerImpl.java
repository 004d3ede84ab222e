/*
 * Acts as the notification producer that the broker's consumers subscribe to, keeping per-topic
 * records on top of the inherited subscription handling. subscribe and unsubscribe run the parent
 * operation first and then update the topic-to-id map. When a consumer's unsubscribe empties a
 * topic's id list, Unsubscribe requests go to the producers the broker had subscribed to on that
 * topic. The register operation also reads and changes both maps directly, and the notifier
 * manager republishes events through the inherited notifier.
 */
package fr.belmerix.gind.event.broker;

import fr.belmerix.gind.event.helper.WSNHelper;
import fr.belmerix.gind.event.producer.NotificationManagerImpl;
import fr.belmerix.gind.event.producer.ResourcesManager;
import fr.belmerix.gind.marshaller.XMLJAXBContext;
import fr.belmerix.gind.transport.protocols.soap.handler.SOAPSender;
import fr.belmerix.gind.transport.protocols.soap.handler.interceptor.SOAPInterceptor;
import fr.belmerix.gind.wsn.service.wsnproducer.InvalidFilterFault;
import fr.belmerix.gind.wsn.service.wsnproducer.InvalidMessageContentExpressionFault;
import fr.belmerix.gind.wsn.service.wsnproducer.InvalidProducerPropertiesExpressionFault;
import fr.belmerix.gind.wsn.service.wsnproducer.InvalidTopicExpressionFault;
import fr.belmerix.gind.wsn.service.wsnproducer.NotifyMessageNotSupportedFault;
import fr.belmerix.gind.wsn.service.wsnproducer.ResourceUnknownFault;
import fr.belmerix.gind.wsn.service.wsnproducer.SubscribeCreationFailedFault;
import fr.belmerix.gind.wsn.service.wsnproducer.TopicExpressionDialectUnknownFault;
import fr.belmerix.gind.wsn.service.wsnproducer.TopicNotSupportedFault;
import fr.belmerix.gind.wsn.service.wsnproducer.UnableToDestroySubscriptionFault;
import fr.belmerix.gind.wsn.service.wsnproducer.UnacceptableInitialTerminationTimeFault;
import fr.belmerix.gind.wsn.service.wsnproducer.UnrecognizedPolicyRequestFault;
import fr.belmerix.gind.wsn.service.wsnproducer.UnsupportedPolicyRequestFault;

import gind.org.oasis_open.docs.wsn.b_2.GJaxbSubscribe;
import gind.org.oasis_open.docs.wsn.b_2.GJaxbSubscribeResponse;
import gind.org.oasis_open.docs.wsn.b_2.GJaxbUnsubscribe;
import gind.org.oasis_open.docs.wsn.b_2.GJaxbUnsubscribeResponse;
import gind.org.oasis_open.docs.wsn.t_1.GJaxbTopicNamespaceType;
import gind.org.oasis_open.docs.wsn.t_1.GJaxbTopicSetType;
import gind.org.w3._2005._08.addressing.GJaxbEndpointReferenceType;

import jakarta.jws.WebService;
import jakarta.xml.ws.BindingType;
import jakarta.xml.ws.soap.SOAPBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.namespace.QName;

import org.w3c.dom.Document;

@WebService(
		portName = "producerServiceSOAP", 
		serviceName = "producerService", 
		targetNamespace = "http://www.gind.belmerix.fr/wsn/service/WsnProducer",
		wsdlLocation = "/wsdl/producer.wsdl",
		endpointInterface = "fr.belmerix.gind.wsn.service.wsnproducer.NotificationProducer")
@BindingType(SOAPBinding.SOAP11HTTP_BINDING)
public class SubscriberBrokerManagerImpl extends NotificationManagerImpl {
	
	/**
	 * Per topic, one list holding both the consumer subscription reference addresses added by
	 * subscribe and the producer subscription ids added by the register operation.
	 */
	private Map<QName, List<String>> subscriptionMapByTopics = new ConcurrentHashMap<QName, List<String>>();
	/**
	 * Per topic, each producer the broker subscribed to, with that subscription's id, used to
	 * cancel it.
	 */
	private Map<QName, List<EventProducerEndpoint>> eventProviderMapByTopics = new ConcurrentHashMap<QName, List<EventProducerEndpoint>>();
	/**
	 * SOAP client with no interceptors, used here only to send Unsubscribe requests to producers.
	 */
	private SOAPSender soapSender = null;
	
	public SubscriberBrokerManagerImpl(String address,
			String storageAddress, String collection) throws Exception {
		// The parent starts with an empty map, an empty topic set and topic namespace, and no
		// resource managers.
		super(address, storageAddress, collection, new HashMap<>(), new GJaxbTopicSetType(),
				 new GJaxbTopicNamespaceType(), (ResourcesManager[])null);
		soapSender = new SOAPSender(new SOAPInterceptor[0]);
	}

	@Override
	public GJaxbSubscribeResponse subscribe(GJaxbSubscribe subscribeRequest)
			throws UnacceptableInitialTerminationTimeFault, TopicNotSupportedFault, UnrecognizedPolicyRequestFault,
			UnsupportedPolicyRequestFault, ResourceUnknownFault, SubscribeCreationFailedFault,
			NotifyMessageNotSupportedFault, InvalidFilterFault, InvalidTopicExpressionFault,
			InvalidProducerPropertiesExpressionFault, TopicExpressionDialectUnknownFault,
			InvalidMessageContentExpressionFault {
		
		// The parent creates the subscription first; if it throws, its fault propagates and no
		// topic record is made.
		GJaxbSubscribeResponse response = super.subscribe(subscribeRequest);

		try {
			QName topic = WSNHelper.getInstance().getTopicExpression(subscribeRequest.getFilter());
			// Both lists are created together for a topic that is not yet in the id map.
			if (this.subscriptionMapByTopics.get(topic) == null) {
				this.subscriptionMapByTopics.put(topic, new CopyOnWriteArrayList<>());
				this.eventProviderMapByTopics.put(topic, new CopyOnWriteArrayList<>());
			}
			this.subscriptionMapByTopics.get(topic).add(response.getSubscriptionReference().getAddress().getValue());
			return response;
		} catch (Exception e) {
			e.printStackTrace();
			// A failure here is reported as SubscribeCreationFailedFault, although the parent has
			// already handled the request.
			throw new SubscribeCreationFailedFault(e.getMessage(),  null, e);
		}
	}

	@Override
	public GJaxbUnsubscribeResponse unsubscribe(GJaxbUnsubscribe unsubscribeRequest)
			throws ResourceUnknownFault, UnableToDestroySubscriptionFault {
		GJaxbUnsubscribeResponse response = super.unsubscribe(unsubscribeRequest);

		try {
			QName topicToUnsubscribe = null;
			// A request without a reference address yields null, which no list contains, so only
			// the parent's unsubscribe takes effect.
			GJaxbEndpointReferenceType subscriptionId = WSNHelper.getInstance().getSubscriptionId(unsubscribeRequest);
			// subscriptions are registered by their reference address
			String subscriptionAddress = (subscriptionId != null && subscriptionId.getAddress() != null)
					? subscriptionId.getAddress().getValue() : null;
			// The address is removed from each list that contains it until one list becomes empty;
			// that topic is the one cleaned up, and the scan stops there.
			for (Map.Entry<QName, List<String>> registeredSubscriptionIdList : this.subscriptionMapByTopics.entrySet()) {
				if (!registeredSubscriptionIdList.getValue().contains(subscriptionAddress)) {
					continue;
				}
				registeredSubscriptionIdList.getValue().remove(subscriptionAddress);
				if (registeredSubscriptionIdList.getValue().isEmpty()) {
					topicToUnsubscribe = registeredSubscriptionIdList.getKey();
					break;
				}
			}
			// Only an emptied topic triggers cleanup: it leaves the id map, and each producer on
			// it is sent an Unsubscribe carrying the id the broker holds there.
			if (topicToUnsubscribe != null) {
				this.subscriptionMapByTopics.remove(topicToUnsubscribe);
				List<EventProducerEndpoint> epeToRemove = new ArrayList<EventProducerEndpoint>();
				for (EventProducerEndpoint epe : this.eventProviderMapByTopics.get(topicToUnsubscribe)) {
					GJaxbUnsubscribe request = WSNHelper.getInstance().createUnSubscription(epe.getSubscriptionId());
					Document doc = XMLJAXBContext.getInstance().marshallAnyElement(request);
					try {
						soapSender.sendSoapRequest(doc, epe.getAddress(), "http://www.gind.belmerix.fr/wsn/service/WsnProducer/Unsubscribe");
						// An endpoint is dropped only after its request succeeds; if the request
						// fails, the endpoint stays listed and the error is only printed.
						epeToRemove.add(epe);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Removal comes after the loop, and the topic's endpoint list stays in the map
				// even when it ends up empty.
				for(EventProducerEndpoint epeRem : epeToRemove) {
					this.eventProviderMapByTopics.get(topicToUnsubscribe).remove(epeRem);
				}
			}
			return response;
		} catch (Exception e) {
			e.printStackTrace();
			// Any other failure, including building or marshalling a request, is reported as
			// ResourceUnknownFault after the parent has already unsubscribed.
			throw new ResourceUnknownFault(e.getMessage(),  null, e);
		}
	}

	/**
	 * Returns the live map, not a copy; the register operation changes it through this getter.
	 */
	public Map<QName, List<String>> getSubscriptionMapByTopics() {
		return subscriptionMapByTopics;
	}
	
	/**
	 * Returns the live map, which register adds to and unregister removes from.
	 */
	public Map<QName, List<EventProducerEndpoint>> getEventProviderMapByTopics() {
		return eventProviderMapByTopics;
	}	
}
