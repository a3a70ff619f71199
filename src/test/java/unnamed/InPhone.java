package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;

import javax.microedition.midlet.MIDlet;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs each test method inside the phone: MicroEmulator is started headless once per test JVM
 * with the program as its MIDlet, and the test class is loaded again through the MIDlet's class
 * loader, where the program's classes see their resources and the emulator's device. That loader
 * has its own copy of every class but java.* and javax.*, so the host is handed to Phone there.
 */
public class InPhone extends BlockJUnit4ClassRunner {

	static MIDlet midlet;

	public InPhone(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	static synchronized MIDlet host() {
		if (midlet == null) {
			Headless.main(new String[] { "--resizableDevice", "128", "128", "--appclasspath", System.getProperty("appclasspath"), "unnamed.DisplayHost" });
			midlet = MIDletBridge.getCurrentMIDlet();
		}
		return midlet;
	}

	@Override
	protected Statement methodInvoker(final FrameworkMethod method, Object test) {
		return new Statement() {
			@Override
			public void evaluate() throws Throwable {
				ClassLoader phone = host().getClass().getClassLoader();
				Field host = phone.loadClass("unnamed.Phone").getDeclaredField("host");
				host.setAccessible(true);
				host.set(null, midlet);
				Class<?> inPhone = phone.loadClass(method.getDeclaringClass().getName());
				try {
					inPhone.getMethod(method.getName()).invoke(inPhone.getDeclaredConstructor().newInstance());
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
			}
		};
	}
}
