package game;

import java.io.File;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.classloader.MIDletClassLoaderConfig;

/**
 * Runs a test class as the host runs the game: MicroEmulator starts headless, and the test class is
 * loaded by a MicroEmulator MIDlet class loader over the game's and the tests' classes, so that
 * resources, record stores and images behave as on the phone. JUnit itself stays with the parent.
 */
public class Emulated extends BlockJUnit4ClassRunner {

	private static MIDletClassLoader loader;

	public Emulated(Class<?> test) throws InitializationError {
		super(load(test));
	}

	private static synchronized Class<?> load(Class<?> test) throws InitializationError {
		try {
			if (loader == null) {
				System.setProperty("java.awt.headless", "true");
				String path = new File("target/classes").getAbsolutePath() + File.pathSeparator
						+ new File("target/test-classes").getAbsolutePath();
				Headless.main(new String[] { "--rms", "memory", "--appclasspath", path,
						"--resizableDevice", "240", "320", HostMidlet.class.getName() });
				loader = new MIDletClassLoader(Emulated.class.getClassLoader()) {
					public boolean classLoadByParent(String name) {
						return name.startsWith("org.junit.") || name.startsWith("org.hamcrest.") || name.startsWith("org.microemu.")
								|| super.classLoadByParent(name);
					}
				};
				MIDletClassLoaderConfig config = new MIDletClassLoaderConfig();
				config.addAppClassPath(path);
				loader.configure(config, true);
			}
			return loader.loadClass(test.getName());
		} catch (Exception e) {
			throw new InitializationError(e);
		}
	}
}
