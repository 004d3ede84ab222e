// Stand-in for the storage server: one file a document, in a folder a collection.
package fr.belmerix.gind.storage;

import jakarta.jws.WebService;
import jakarta.xml.ws.Endpoint;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

@WebService(endpointInterface = "fr.belmerix.gind.storage.Storage")
public class StorageServer implements Storage {

	private Path folder = null;

	public StorageServer(Path folder) {
		this.folder = folder;
	}

	@Override
	public void put(GJaxbPut request) throws IOException {
		Path collection = Files.createDirectories(folder.resolve(request.collection));
		Files.writeString(collection.resolve(UUID.randomUUID() + ".json"), request.any.getTextContent());
	}

	public static void main(String[] args) {
		Endpoint.publish(args[0], new StorageServer(Path.of(args[1])));
	}
}
