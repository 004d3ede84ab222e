// Stand-in for the framework's WS-Notification helper.
package fr.belmerix.gind.event.helper;

import gind.org.oasis_open.docs.wsn.b_2.*;
import gind.org.w3._2005._08.addressing.GJaxbAttributedURIType;
import gind.org.w3._2005._08.addressing.GJaxbEndpointReferenceType;

import jakarta.xml.bind.JAXBElement;

import javax.xml.namespace.QName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WSNHelper {

	private static final WSNHelper INSTANCE = new WSNHelper();

	public static WSNHelper getInstance() {
		return INSTANCE;
	}

	public QName getTopicExpression(GJaxbFilterType filter) {
		return toTopic((GJaxbTopicExpressionType) ((JAXBElement<?>) filter.getAny().get(0)).getValue());
	}

	public QName getTopicInNotification(GJaxbNotify notify) {
		return toTopic(notify.getNotificationMessage().get(0).getTopic());
	}

	public Document getFirstMessageInNotification(GJaxbNotify notify) {
		return ((Element) notify.getNotificationMessage().get(0).getMessage().getAny()).getOwnerDocument();
	}

	public GJaxbEndpointReferenceType getSubscriptionId(GJaxbUnsubscribe unsubscribe) {
		return (GJaxbEndpointReferenceType) ((JAXBElement<?>) unsubscribe.getAny().get(0)).getValue();
	}

	public GJaxbUnsubscribe createUnSubscription(String subscriptionId) {
		GJaxbUnsubscribe unsubscribe = new GJaxbUnsubscribe();
		unsubscribe.getAny().add(new gind.org.w3._2005._08.addressing.ObjectFactory().createEndpointReference(createEndpointReference(subscriptionId)));
		return unsubscribe;
	}

	public GJaxbEndpointReferenceType createEndpointReference(String address) {
		GJaxbEndpointReferenceType reference = new GJaxbEndpointReferenceType();
		reference.setAddress(new GJaxbAttributedURIType());
		reference.getAddress().setValue(address);
		return reference;
	}

	public GJaxbTopicExpressionType createTopicExpression(QName topic) {
		GJaxbTopicExpressionType expression = new GJaxbTopicExpressionType();
		expression.setDialect("http://docs.oasis-open.org/wsn/t-1/TopicExpression/Simple");
		expression.getContent().add(topic.toString());
		return expression;
	}

	private QName toTopic(GJaxbTopicExpressionType expression) {
		return QName.valueOf(expression.getContent().get(0).toString().trim());
	}
}
