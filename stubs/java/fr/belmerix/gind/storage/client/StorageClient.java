// Stand-in for the storage service's client.
package fr.belmerix.gind.storage.client;

import fr.belmerix.gind.storage.Storage;

import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;

public class StorageClient {

	public static Storage createClient(String address) {
		JaxWsProxyFactoryBean factory = new JaxWsProxyFactoryBean();
		factory.setAddress(address);
		return factory.create(Storage.class);
	}
}
