// Stand-in for the framework's launcher.
package fr.belmerix.gind.launcher;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public abstract class AbstractLauncher {

	public abstract String getInfo();

	public abstract String getName();

	public abstract String getPromptName();

	public abstract void startRunner(Configuration conf) throws Exception;

	public abstract void stopRunner() throws Exception;

	public void launch(String[] args) throws Exception {
		Configuration conf = new Configuration(args[0]);
		startRunner(conf);
		System.out.println(getName());
		System.out.println(getInfo());
		BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
		System.out.print(getPromptName() + "> ");
		for (String command = input.readLine(); command != null; command = input.readLine()) {
			switch (command.trim()) {
			case "info" -> System.out.println(getInfo());
			case "restart" -> {
				stopRunner();
				startRunner(conf);
			}
			case "quit" -> {
				stopRunner();
				System.exit(0);
			}
			}
			System.out.print(getPromptName() + "> ");
		}
	}
}
