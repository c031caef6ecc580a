package com.tordetix.android;

import java.util.ArrayList;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * RobolectricTestRunner that also loads javax.microedition.* in Robolectric's sandbox. Robolectric
 * leaves every "javax." class to the JVM's class loader, where the J2ME layer would see the plain
 * android-all classes instead of the sandbox's (and a GameActivity of another loader).
 */
public class J2meTestRunner extends RobolectricTestRunner {

	public J2meTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		InstrumentationConfiguration.Builder b = new InstrumentationConfiguration.Builder(
				super.createClassLoaderConfig(method));
		// Starts from Robolectric's default configuration, so only shouldAcquire differs.
		return new J2meConfiguration(b);
	}

	static class J2meConfiguration extends InstrumentationConfiguration {

		J2meConfiguration(InstrumentationConfiguration.Builder b) {
			// A copy, so this configuration does not share the builder's package list.
			super(b.classNameTranslations, b.interceptedMethods, new ArrayList<String>(b.instrumentedPackages),
					b.instrumentedClasses, b.classesToNotAcquire, b.packagesToNotAcquire,
					b.classesToNotInstrument, b.packagesToNotInstrument, b.classesToNotInstrumentRegex);
		}

		public boolean shouldAcquire(String name) {
			// javax.microedition classes are loaded in the sandbox; every other name follows
			// Robolectric's own rule.
			return name.startsWith("javax.microedition.") || super.shouldAcquire(name);
		}

		// A sandbox made for the plain configuration must not be reused for this one.
		public boolean equals(Object o) {
			return o instanceof J2meConfiguration && super.equals(o);
		}

		public int hashCode() {
			// Keeps the hash apart from the plain configuration's, in line with equals.
			return super.hashCode() ^ 0x2e;
		}
	}
}
