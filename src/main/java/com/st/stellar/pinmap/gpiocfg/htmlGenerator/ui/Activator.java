/*
 * Plugin activator that holds a static reference to the running instance from start to stop. It
 * also builds, on first request, a Guice injector that mixes Xtext's shared state module with
 * local bindings. Those bindings make HTMLDiagramGenerator the IGenerator2, supply a simple
 * resource set provider and fix the language name.
 */
package com.st.stellar.pinmap.gpiocfg.htmlGenerator.ui;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.name.Names;
import com.st.stellar.pinmap.gpiocfg.htmlGenerator.HTMLDiagramGenerator;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.eclipse.xtext.Constants;
import org.eclipse.xtext.generator.IGenerator2;
import org.eclipse.xtext.ui.resource.IResourceSetProvider;
import org.eclipse.xtext.ui.resource.SimpleResourceSetProvider;
import org.eclipse.xtext.ui.shared.SharedStateModule;
import org.eclipse.xtext.util.Modules2;
import org.osgi.framework.BundleContext;

public class Activator extends AbstractUIPlugin {
	/**
	 * Null before start and again after stop, so getInstance returns null outside the plugin's
	 * active period.
	 */
	private static Activator INSTANCE;

	private Injector injector;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Assigned only after super.start succeeds, so a failed start leaves no published
		// instance.
		INSTANCE = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		INSTANCE = null;
		super.stop(context);
	}

	public static Activator getInstance() {
		return INSTANCE;
	}

	/**
	 * Synchronized so that concurrent first calls build the injector once and every caller gets
	 * the same instance.
	 */
	public synchronized Injector getInjector() {
		if (injector == null) {
			injector = Guice.createInjector(Modules2.mixin(new SharedStateModule(), new AbstractModule() {
				@Override
				protected void configure() {
					bind(IGenerator2.class).to(HTMLDiagramGenerator.class);
					bind(IResourceSetProvider.class).to(SimpleResourceSetProvider.class);
					// Any consumer injecting a String named with Constants.LANGUAGE_NAME receives
					// this language identifier.
					bindConstant().annotatedWith(Names.named(Constants.LANGUAGE_NAME)).to("com.st.stellar.pinmap.gpiocfg.GpioCfg");
				}
			}));
		}
		return injector;
	}
}
