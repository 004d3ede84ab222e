// Stand-in for the framework's web-service container: publishes each implementation it is handed with CXF.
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
		if (context.get("proxy_port") != null) {
			proxyPort = Integer.parseInt(context.get("proxy_port").toString());
		}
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
		endpoints.put(createAddress(IPUtil.TRANSPORT_PROTOCOL.HTTP, host, port, proxyPort, name),
				Endpoint.publish(createAddress(IPUtil.TRANSPORT_PROTOCOL.HTTP, host, port, null, name), implementation));
	}

	protected String createAddress(IPUtil.TRANSPORT_PROTOCOL protocol, String host, int port, Integer proxyPort, String name) {
		return protocol.name().toLowerCase() + "://" + host + ":" + (proxyPort != null ? proxyPort : port) + "/" + name;
	}
}
