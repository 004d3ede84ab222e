// Stand-in for the storage service's contract.
package fr.belmerix.gind.storage;

import jakarta.jws.WebService;

import java.io.IOException;

@WebService
public interface Storage {

	void put(GJaxbPut request) throws IOException;
}
