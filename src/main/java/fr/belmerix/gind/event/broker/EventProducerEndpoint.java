/*
 * Holds, without setters, a producer's address together with the id of the subscription the broker
 * holds on that producer.
 */
package fr.belmerix.gind.event.broker;

public class EventProducerEndpoint {
	
	private String address = null;
	private String subscriptionId = null;

	public EventProducerEndpoint(String address, String subscriptionId) {
		super();
		this.address = address;
		this.subscriptionId = subscriptionId;
	}

	public String getAddress() {
		return address;
	}

	public String getSubscriptionId() {
		return subscriptionId;
	}	
}
