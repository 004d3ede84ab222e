// Stand-in for the framework's WS-Notification producer.
package fr.belmerix.gind.event.producer;

import fr.belmerix.gind.event.helper.WSNHelper;
import fr.belmerix.gind.notifier.NotifierClient;
import fr.belmerix.gind.wsn.service.wsnproducer.*;

import gind.org.oasis_open.docs.wsn.b_2.*;
import gind.org.oasis_open.docs.wsn.t_1.*;
import gind.org.oasis_open.docs.wsrf.r_2.GJaxbResourceUnknownFaultType;

import jakarta.jws.WebService;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;

import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@WebService(endpointInterface = "fr.belmerix.gind.wsn.service.wsnproducer.NotificationProducer")
public class NotificationManagerImpl implements NotificationProducer {

	private String address = null;
	private Map<String, GJaxbSubscribe> subscriptions = new ConcurrentHashMap<>();
	private Notifier notifier = new Notifier();

	public NotificationManagerImpl(String address, String storageAddress, String collection, Map<QName, Class<?>> jaxbMapper,
			GJaxbTopicSetType topicSet, GJaxbTopicNamespaceType topicNamespace, ResourcesManager... resourcesManagers) throws Exception {
		this.address = address;
	}

	@Override
	public GJaxbSubscribeResponse subscribe(GJaxbSubscribe subscribeRequest)
			throws UnacceptableInitialTerminationTimeFault, TopicNotSupportedFault, UnrecognizedPolicyRequestFault,
			UnsupportedPolicyRequestFault, ResourceUnknownFault, SubscribeCreationFailedFault,
			NotifyMessageNotSupportedFault, InvalidFilterFault, InvalidTopicExpressionFault,
			InvalidProducerPropertiesExpressionFault, TopicExpressionDialectUnknownFault,
			InvalidMessageContentExpressionFault {
		String subscriptionId = address + "/subscription/" + UUID.randomUUID();
		subscriptions.put(subscriptionId, subscribeRequest);
		GJaxbSubscribeResponse response = new GJaxbSubscribeResponse();
		response.setSubscriptionReference(WSNHelper.getInstance().createEndpointReference(subscriptionId));
		return response;
	}

	@Override
	public GJaxbUnsubscribeResponse unsubscribe(GJaxbUnsubscribe unsubscribeRequest)
			throws ResourceUnknownFault, UnableToDestroySubscriptionFault {
		String subscriptionId = WSNHelper.getInstance().getSubscriptionId(unsubscribeRequest).getAddress().getValue();
		if (subscriptions.remove(subscriptionId) == null) {
			throw new ResourceUnknownFault("Unknown subscription: " + subscriptionId, new GJaxbResourceUnknownFaultType());
		}
		return new GJaxbUnsubscribeResponse();
	}

	public Notifier getNotifier() {
		return notifier;
	}

	public class Notifier {

		private String name = "notifier";

		public void setName(String name) {
			this.name = name;
		}

		public void sendNotificationOnTopic(Document payload, QName topic, Map<QName, String> context, boolean async) {
			subscriptions.forEach((subscriptionId, subscription) -> {
				if (!topic.equals(WSNHelper.getInstance().getTopicExpression(subscription.getFilter()))) {
					return;
				}
				GJaxbNotificationMessageHolderType message = new GJaxbNotificationMessageHolderType();
				message.setTopic(WSNHelper.getInstance().createTopicExpression(topic));
				message.setSubscriptionReference(WSNHelper.getInstance().createEndpointReference(subscriptionId));
				message.setProducerReference(WSNHelper.getInstance().createEndpointReference(address));
				message.setMessage(new GJaxbNotificationMessageHolderType.Message());
				message.getMessage().setAny(payload.getDocumentElement());
				GJaxbNotify notify = new GJaxbNotify();
				notify.getNotificationMessage().add(message);
				Element header = payload.createElementNS("http://www.gind.belmerix.fr", "context");
				context.forEach((key, value) -> header.appendChild(payload.createElementNS(key.getNamespaceURI(), key.getLocalPart()))
						.setTextContent(value));
				notify.getAny().add(header);
				JaxWsProxyFactoryBean factory = new JaxWsProxyFactoryBean();
				factory.setAddress(subscription.getConsumerReference().getAddress().getValue());
				Runnable send = () -> factory.create(NotifierClient.class).notify(notify);
				if (async) {
					new Thread(send, name).start();
				} else {
					send.run();
				}
			});
		}
	}
}
