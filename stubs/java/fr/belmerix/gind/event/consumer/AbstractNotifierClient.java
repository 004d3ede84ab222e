// Stand-in for the framework's WS-Notification consumer.
package fr.belmerix.gind.event.consumer;

import fr.belmerix.gind.event.helper.WSNHelper;
import fr.belmerix.gind.notifier.NotifierClient;
import fr.belmerix.gind.wsn.service.wsnproducer.NotificationProducer;

import gind.org.oasis_open.docs.wsn.b_2.*;

import javax.xml.namespace.QName;

import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;

public abstract class AbstractNotifierClient implements NotifierClient {

	private String address = null;

	public AbstractNotifierClient(String address) {
		this.address = address;
	}

	public String subscribeOn(String producerAddress, QName topic) throws Exception {
		GJaxbSubscribe request = new GJaxbSubscribe();
		request.setConsumerReference(WSNHelper.getInstance().createEndpointReference(address));
		request.setFilter(new GJaxbFilterType());
		request.getFilter().getAny().add(new ObjectFactory().createTopicExpression(WSNHelper.getInstance().createTopicExpression(topic)));
		return getProducer(producerAddress).subscribe(request).getSubscriptionReference().getAddress().getValue();
	}

	public void unsubscribeOn(String producerAddress, String subscriptionId) throws Exception {
		getProducer(producerAddress).unsubscribe(WSNHelper.getInstance().createUnSubscription(subscriptionId));
	}

	private NotificationProducer getProducer(String producerAddress) {
		JaxWsProxyFactoryBean factory = new JaxWsProxyFactoryBean();
		factory.setAddress(producerAddress);
		return factory.create(NotificationProducer.class);
	}
}
