/*
 * Robolectric runner whose sandbox leaves classes under org.apache.http. to the test classpath
 * instead of instrumenting and loading android-all's own copy.
 */
package com.daldavel.wrapper.module;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/** Robolectric, with org.apache.http left to httpclient instead of android-all's older part of it. */
public class NoticeTestRunner extends RobolectricTestRunner {

	public NoticeTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// doNotAcquirePackage keeps the whole prefix, subpackages included, out of the sandbox
		// loader.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.").build();
	}
}
