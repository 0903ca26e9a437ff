/*
 * Hands the Activator singleton's OSGi bundle and Guice injector to the Xtext base factory, so
 * executable extensions created through this factory get their @Inject members filled.
 */
package com.st.stellar.pinmap.gpiocfg.htmlGenerator.ui.internals;

import com.google.inject.Injector;
import com.st.stellar.pinmap.gpiocfg.htmlGenerator.ui.Activator;

import org.eclipse.xtext.ui.guice.AbstractGuiceAwareExecutableExtensionFactory;
import org.osgi.framework.Bundle;

@SuppressWarnings("all")
public class ExecutableExtensionFactory extends AbstractGuiceAwareExecutableExtensionFactory {
  @Override
  protected Bundle getBundle() {
    return Activator.getInstance().getBundle();
  }

  @Override
  protected Injector getInjector() {
    return Activator.getInstance().getInjector();
  }
}
