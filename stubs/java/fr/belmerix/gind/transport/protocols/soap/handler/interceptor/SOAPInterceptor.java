// Stand-in for the framework's SOAP interceptor.
package fr.belmerix.gind.transport.protocols.soap.handler.interceptor;

public interface SOAPInterceptor {
}
