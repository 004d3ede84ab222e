// Stand-in for the framework's web-service container.
package fr.belmerix.gind.commons.utils.ws;

import fr.belmerix.gind.commons.utils.net.IPUtil;

import jakarta.xml.ws.Endpoint;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class SPIWebServicePrimitives {

	protected String host = null;
	protected int port = 0;
	protected Integer proxyPort = null;
	private Map<String, Endpoint> endpoints = new LinkedHashMap<>();

	public abstract void onInit(Map<String, Object> context);

	public void start(Map<String, Object> context) {
		host = (String) context.get("host");
		port = Integer.parseInt(context.get("port").toString());
		onInit(context);
	}

	public void stop() {
		endpoints.values().forEach(Endpoint::stop);
		endpoints.clear();
	}

	public List<String> getAllAddresses() {
		return List.copyOf(endpoints.keySet());
	}

	public String getHost() {
		return host;
	}

	protected void registerWSImplementation(String name, Object implementation) {
		String address = createAddress(IPUtil.TRANSPORT_PROTOCOL.HTTP, host, port, proxyPort, name);
		endpoints.put(address, Endpoint.publish(address, implementation));
	}

	protected String createAddress(IPUtil.TRANSPORT_PROTOCOL protocol, String host, int port, Integer proxyPort, String name) {
		return protocol.name().toLowerCase() + "://" + host + ":" + port + "/" + name;
	}
}
