/*
 * Robolectric set-up for the app and the game-server stand-in: android-all's old org.apache.http
 * classes give way to httpclient 4.5, and the stand-in is loaded once for the whole JVM.
 */
package stubs;

import org.robolectric.config.AndroidConfigurer;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptors;
import org.robolectric.internal.bytecode.ShadowProviders;

public class SandboxConfigurer extends AndroidConfigurer {
	public SandboxConfigurer(ShadowProviders shadowProviders) {
		super(shadowProviders);
	}

	@Override
	public void configure(InstrumentationConfiguration.Builder builder, Interceptors interceptors) {
		super.configure(builder, interceptors);
		builder.doNotAcquirePackage("org.apache.http.");
		builder.doNotAcquireClass("stubs.GameServer");
	}
}
