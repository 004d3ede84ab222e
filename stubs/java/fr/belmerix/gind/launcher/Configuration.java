// Stand-in for the framework's launcher settings.
package fr.belmerix.gind.launcher;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class Configuration {

	private Map<String, String> properties = new HashMap<>();

	public Configuration(String path) throws IOException {
		Properties file = new Properties();
		try (Reader reader = new FileReader(path)) {
			file.load(reader);
		}
		file.forEach((key, value) -> properties.put(key.toString(), value.toString()));
	}

	public Map<String, String> getProperties() {
		return properties;
	}
}
