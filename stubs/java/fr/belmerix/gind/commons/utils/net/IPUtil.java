// Stand-in for the framework's network helper.
package fr.belmerix.gind.commons.utils.net;

public class IPUtil {

	public enum TRANSPORT_PROTOCOL {
		HTTP
	}
}
