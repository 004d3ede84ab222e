// Stand-in for the framework's resources manager.
package fr.belmerix.gind.event.producer;

public interface ResourcesManager {
}
