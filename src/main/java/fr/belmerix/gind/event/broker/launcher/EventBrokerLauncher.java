/*
 * Runs an EventBrokerWebService under the launcher lifecycle: startRunner builds and starts it
 * with a copy of the configuration properties, getInfo reports its addresses plus that copy, and
 * stopRunner stops it.
 */
package fr.belmerix.gind.event.broker.launcher;

import fr.belmerix.gind.event.broker.EventBrokerWebService;
import fr.belmerix.gind.launcher.AbstractLauncher;
import fr.belmerix.gind.launcher.Configuration;

import java.util.HashMap;
import java.util.Map;

public class EventBrokerLauncher extends AbstractLauncher {

    /**
     * Stays null until startRunner runs, so getInfo and stopRunner must only be called after a
     * start.
     */
    private EventBrokerWebService eps = null;
    private Map<String, Object> map = new HashMap<>();

    @Override
    public String getInfo() {
        StringBuffer res = new StringBuffer();
        res.append("Event Broker Service.\n");
        res.append("Number of services exposed: " + eps.getAllAddresses().size() + "\n");
        res.append("\nList of services:\n");
        for (String address : eps.getAllAddresses()) {
            res.append("\t- " + address + "\n");
        }
        // The configuration section is printed only when the last start supplied at least one
        // property.
        if (!map.isEmpty()) {
            res.append("\nConfiguration:\n");
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                res.append("\t" + entry.getKey() + " = " + entry.getValue() + "\n");
            }
        }
        return res.toString();
    }

    @Override
    public String getName() {
        return "Collaboration Gov Service";
    }

    @Override
    public String getPromptName() {
        return "collab-gov";
    }

    @Override
    public void startRunner(Configuration conf) throws Exception {
        eps = new EventBrokerWebService();
        // Clearing first means a restart keeps only the new configuration's properties, not ones
        // left from an earlier start.
        map.clear();
        map.putAll(conf.getProperties());
        eps.start(map);
    }

    @Override
    public void stopRunner() throws Exception {
        eps.stop();
    }

    public static void main(String[] args) throws Exception {
        new EventBrokerLauncher().launch(args);
    }
}
