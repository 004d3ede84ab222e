/*
 * Runs an event broker as SOAP web services on a free local port, with a file-backed storage
 * endpoint in a temporary folder, and checks it from the outside through client proxies. The
 * one-time setup publishes the storage, starts the broker, registers a producer for two topics,
 * subscribes a consumer to one of them through the broker, and publishes one event whose relayed
 * notification several tests inspect. All tests share the static port, broker proxy, producer,
 * consumer and relayed message, so tests that add producers, subscribers or events change the
 * state that later tests see.
 */
package fr.belmerix.gind.event.broker;

import static org.junit.jupiter.api.Assertions.*;

import fr.belmerix.gind.commons.utils.lang.UncheckedException;
import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.event.broker.launcher.EventBrokerLauncher;
import fr.belmerix.gind.event.consumer.AbstractNotifierClient;
import fr.belmerix.gind.event.event_broker.EventBroker;
import fr.belmerix.gind.event.event_broker.data.*;
import fr.belmerix.gind.event.producer.NotificationManagerImpl;
import fr.belmerix.gind.storage.StorageServer;
import fr.belmerix.gind.wsn.service.wsnproducer.ResourceUnknownFault;

import gind.org.oasis_open.docs.wsn.b_2.GJaxbNotify;

import jakarta.jws.WebService;
import jakarta.xml.ws.Endpoint;

import java.io.ByteArrayInputStream;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;

import javax.xml.namespace.QName;

import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

class EventBrokerTest {

	/**
	 * Static, so JUnit creates one folder for the whole class, and the storage and the launcher's
	 * properties file share it.
	 */
	@TempDir
	static Path folder;
	static int port;
	static EventBroker broker;
	static NotificationManagerImpl producer;
	static Consumer consumer;
	/**
	 * Holds the first notification the consumer got within 10 seconds of the setup's publish, or
	 * null if none arrived, because poll returns null on timeout.
	 */
	static GJaxbNotify relayed;

	@WebService(endpointInterface = "fr.belmerix.gind.notifier.NotifierClient")
	public static class Consumer extends AbstractNotifierClient {

		/**
		 * notify is called by the published endpoint while the test thread waits in poll, so a
		 * blocking queue hands each notification across threads.
		 */
		BlockingQueue<GJaxbNotify> received = new LinkedBlockingQueue<>();
		String subscription = null;

		Consumer(String name, String topic) throws Exception {
			super(address(name));
			// Publishing before subscribing means the consumer's address already answers once the
			// broker holds the subscription.
			Endpoint.publish(address(name), this);
			subscription = subscribeOn(address("BrokerSubscriber"), topic(topic));
		}

		@Override
		public void notify(GJaxbNotify notify) {
			received.add(notify);
		}
	}

	@BeforeAll
	static void relayAnEvent() throws Exception {
		// Must run first, because address() builds every URL from this port.
		port = port();
		// Published before the broker starts, so the storage address handed to the broker already
		// answers.
		Endpoint.publish(address("storage"), new StorageServer(folder));
		new EventBrokerWebService().start(Map.of("host", "localhost", "port", port, "storage", address("storage"), "save_events_in_database", "true"));
		JaxWsProxyFactoryBean factory = new JaxWsProxyFactoryBean();
		factory.setAddress(address("BrokerRegister"));
		broker = factory.create(EventBroker.class);
		// Needs the broker proxy, because producer() registers through it.
		producer = producer("Producer", "temperature", "wind");
		consumer = new Consumer("Consumer", "temperature");
		publish(producer, "temperature");
		relayed = consumer.received.poll(10, TimeUnit.SECONDS);
	}

	/**
	 * Binding port 0 lets the system pick a free port; the socket is closed and only the number is
	 * kept for the endpoints.
	 */
	static int port() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	static String address(String name) {
		return "http://localhost:" + port + "/" + name;
	}

	static QName topic(String name) {
		return new QName("urn:test", name);
	}

	static NotificationManagerImpl producer(String name, String... topics) throws Exception {
		NotificationManagerImpl producer = new NotificationManagerImpl(address(name), null, null, null, null, null);
		Endpoint.publish(address(name), producer);
		GJaxbRegister request = new GJaxbRegister();
		request.setAddress(address(name));
		for (String topic : topics) {
			request.getTopic().add(new GJaxbTopic());
			// Sets the name on the topic just appended, which is the last element of the list.
			request.getTopic().get(request.getTopic().size() - 1).setName(topic(topic));
		}
		// Registering the same request twice is what
		// registerSubscribesTheBrokerOncePerProducerAndTopic checks: a second broker subscription
		// for the producer and topic would make the consumer get the event twice.
		broker.register(request);
		broker.register(request);
		return producer;
	}

	static void publish(NotificationManagerImpl producer, String topic) throws Exception {
		producer.getNotifier().sendNotificationOnTopic(DOMUtil.getInstance().parse(new ByteArrayInputStream(
				"<e:event xmlns:e=\"urn:e\">hello</e:event>".getBytes())), topic(topic), Map.of(topic("user"), "alice"), false);
	}

	static List<QName> topics() throws Exception {
		return broker.getAllTopics(new GJaxbGetAllTopics()).getTopic().stream().map(GJaxbTopic::getName).toList();
	}

	static int status(String address) throws Exception {
		// Returns 200 while a service is published and 404 once it is stopped; getResponseCode
		// gives the code for a 404 rather than throwing.
		return ((HttpURLConnection) new URL(address + "?wsdl").openConnection()).getResponseCode();
	}

	@Test
	void launcherStartsTakesCommandsAndStopsEveryEndpoint() throws Exception {
		int launched = port();
		// Uses a second free port, so the launched broker does not clash with the one from the
		// setup.
		Path file = Files.writeString(folder.resolve("broker.properties"), "host=localhost\nport=" + launched + "\nstorage=x");
		// Standard input ends after an info and a restart, so launch can finish reading commands
		// and return.
		System.setIn(new ByteArrayInputStream("info\nrestart\n".getBytes()));
		EventBrokerLauncher launcher = new EventBrokerLauncher();
		launcher.launch(new String[] { file.toString() });
		String service = "http://localhost:" + launched + "/Broker";
		assertTrue(launcher.getInfo().contains("\t- " + service + "Register\n") && launcher.getInfo().contains("storage = x"));
		assertEquals(200, status(service + "Register"));
		launcher.stopRunner();
		// Every one of the three broker services must be gone after stopRunner.
		for (String name : List.of("Subscriber", "Notifier", "Register")) {
			assertEquals(404, status(service + name));
		}
	}

	@Test
	void configurationWithoutStorageIsRefused() {
		// Lacks the storage entry, which the broker requires.
		Exception e = assertThrows(UncheckedException.class, () -> new EventBrokerWebService().start(Map.of("host", "localhost", "port", port())));
		assertEquals("Configuration Error: storage cannot be null!!!", e.getMessage());
	}

	@Test
	void registerSubscribesTheBrokerOncePerProducerAndTopic() throws Exception {
		assertNotNull(relayed);
		// A duplicate relay of the setup's single event would show up here within one second.
		assertNull(consumer.received.poll(1, TimeUnit.SECONDS));
	}

	@Test
	void getAllTopicsListsTheRegisteredTopics() throws Exception {
		// Uses containsAll because other tests register more topics on the same broker.
		assertTrue(topics().containsAll(List.of(topic("temperature"), topic("wind"))));
	}

	@Test
	void subscribeAnswersAReferenceOfTheBroker() {
		assertTrue(consumer.subscription.startsWith(address("BrokerSubscriber/")));
	}

	@Test
	void relayCarriesTheMessageAndTheContext() {
		assertEquals("hello", ((Element) relayed.getNotificationMessage().get(0).getMessage().getAny()).getTextContent());
		Element user = DOMUtil.getInstance().getElements((Element) relayed.getAny().get(0)).get(0);
		// Compares as "{urn:test}user=alice", which checks the namespace, local name and value of
		// the context entry together.
		assertEquals(topic("user") + "=alice", new QName(user.getNamespaceURI(), user.getLocalName()) + "=" + user.getTextContent());
	}

	@Test
	void eventsAreSavedAsJson() throws Exception {
		Path saved = folder.resolve("primitive_events");
		publish(producer, "wind");
		// Waits up to 100 × 100 ms = 10 s for at least two saved files, the setup's temperature
		// event and this wind event.
		for (int i = 0; i < 100 && (!Files.isDirectory(saved) || Files.list(saved).count() < 2); i++) {
			Thread.sleep(100);
		}
		assertTrue(Files.readString(Files.list(saved).findFirst().get()).matches("\\{.*\"content\":\"hello\".*"));
		// Threads from the default executor thread factory are named "pool-N-thread-M", so this
		// asserts that exactly one such thread is alive.
		assertEquals(1, Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("pool-")).count());
	}

	@Test
	void unsubscribeEndsNotificationsAndAnUnknownIdIsRefused() throws Exception {
		Consumer leaving = new Consumer("Leaving", "wind");
		leaving.unsubscribeOn(address("BrokerSubscriber"), leaving.subscription);
		publish(producer, "wind");
		// Two seconds without a notification is taken to mean the wind event was not relayed after
		// the unsubscribe.
		assertNull(leaving.received.poll(2, TimeUnit.SECONDS));
		assertThrows(ResourceUnknownFault.class, () -> leaving.unsubscribeOn(address("BrokerSubscriber"), leaving.subscription));
	}

	@Test
	void unregisterUnsubscribesAndDropsOnlyTheTopicsNoProducerServes() throws Exception {
		// Registers wind, which the shared producer also serves, and rain, which only this
		// producer serves.
		NotificationManagerImpl leaving = producer("LeavingProducer", "rain", "wind");
		Consumer consumer = new Consumer("RainConsumer", "rain");
		GJaxbUnregister request = new GJaxbUnregister();
		request.setAddress(address("LeavingProducer"));
		broker.unregister(request);
		// Wind stays because the shared producer still serves it; rain goes because no registered
		// producer is left for it.
		assertTrue(topics().contains(topic("wind")));
		assertFalse(topics().contains(topic("rain")));
		publish(leaving, "rain");
		// Nothing arrives because unregistering removed the broker's subscription to the leaving
		// producer.
		assertNull(consumer.received.poll(2, TimeUnit.SECONDS));
	}
}
