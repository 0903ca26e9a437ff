/*
 * Runs the GenerateHTMLDiagram handler without Eclipse, creating it through
 * ExecutableExtensionFactory as the platform would. Static mocks stand in for the workspace, the
 * workbench and Xtext's shared activator, and the plugin Activator is started once for the whole
 * class. The run helper wraps a selected resource in an evaluation context and executes the
 * handler. One test writes a real Ecore file and checks the nested HTML written into a newly
 * created src-gen folder; the other checks that selecting a folder returns null and leaves the
 * project untouched.
 */
package com.st.stellar.pinmap.gpiocfg.ui.handler;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import com.google.inject.Injector;
import com.st.stellar.pinmap.gpiocfg.htmlGenerator.ui.internals.ExecutableExtensionFactory;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.core.resources.*;
import org.eclipse.core.runtime.*;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.plugin.EcorePlugin;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.xmi.impl.EcoreResourceFactoryImpl;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.*;
import org.eclipse.xtext.ui.shared.internal.Activator;
import org.junit.*;
import org.mockito.ArgumentCaptor;
import org.osgi.framework.BundleContext;

// Stands in for Eclipse, which can't run here: Mockito plays the workbench, the workspace and Xtext's shared state.
public class GenerateHTMLDiagramTest {
	/**
	 * Static because the class-level PlatformUI mock returns it; deep stubs let a test stub the
	 * whole chain down to the active editor's input.
	 */
	static IWorkbench workbench = mock(IWorkbench.class, RETURNS_DEEP_STUBS);
	IProject project = mock(IProject.class, RETURNS_DEEP_STUBS);

	@BeforeClass
	public static void startPlugin() throws Exception {
		mockStatic(ResourcesPlugin.class).when(ResourcesPlugin::getWorkspace).thenReturn(mock(IWorkspace.class));
		mockStatic(PlatformUI.class).when(PlatformUI::getWorkbench).thenReturn(workbench);
		Activator shared = mock(Activator.class);
		mockStatic(Activator.class).when(Activator::getDefault).thenReturn(shared);
		// The injector mock answers any call with a mock of the class passed as its first
		// argument, so each requested service is itself a mock.
		when(shared.getInjector()).thenReturn(mock(Injector.class, call -> mock((Class<?>) call.getArgument(0), RETURNS_MOCKS)));
		BundleContext context = mock(BundleContext.class, RETURNS_DEEP_STUBS);
		// Classes loaded through the mocked bundle resolve from the test classpath.
		when(context.getBundle().loadClass(anyString())).thenAnswer(call -> Class.forName(call.getArgument(0)));
		new com.st.stellar.pinmap.gpiocfg.htmlGenerator.ui.Activator().start(context);
	}

	Object run(IResource selected) throws Exception {
		ExecutableExtensionFactory factory = new ExecutableExtensionFactory();
		// The initialization data is the class name the factory instantiates.
		factory.setInitializationData(null, null, GenerateHTMLDiagram.class.getName());
		EvaluationContext state = new EvaluationContext(null, selected);
		// The resource is both the context's default variable and the current selection.
		state.addVariable(ISources.ACTIVE_CURRENT_SELECTION_NAME, new StructuredSelection(selected));
		return ((GenerateHTMLDiagram) factory.create()).execute(new ExecutionEvent(null, Map.of(), null, state));
	}

	@Test
	public void generatesNestedDiagramIntoNewSrcGen() throws Exception {
		var dir = Files.createTempDirectory("pins");
		Files.writeString(dir.resolve("board.ecore"), "<e:EPackage xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'"
				+ " xmlns:e='http://www.eclipse.org/emf/2002/Ecore' name='board'><eClassifiers xsi:type='e:EClass' name='Pin'>"
				+ "<eStructuralFeatures xsi:type='e:EAttribute' name='port'/></eClassifiers>"
				+ "<eClassifiers xsi:type='e:EDataType' name='Level'/></e:EPackage>");
		// Maps the platform project "pins" to the temp directory, so "/pins/board.ecore" resolves
		// to the file just written.
		EcorePlugin.getPlatformResourceMap().put("pins", URI.createFileURI(dir + "/"));
		// Registers the Ecore XMI factory so ".ecore" files can be loaded.
		Resource.Factory.Registry.INSTANCE.getExtensionToFactoryMap().put("ecore", new EcoreResourceFactoryImpl());
		IFile model = mock(IFile.class);
		IFolder srcGen = project.getFolder("./src-gen");
		Path name = new Path("board.ecore.html");
		IFile html = srcGen.getFile(name);
		when(html.getFullPath()).thenReturn(name);
		when(model.getProject()).thenReturn(project);
		when(model.getFullPath()).thenReturn(new Path("/pins/board.ecore"));
		when(project.exists()).thenReturn(true);
		// Any IPath lookup returns the same folder mock that the string lookup produced.
		when(project.getFolder(any(IPath.class))).thenReturn(srcGen);
		// Consecutive answers: the first two exists checks report the folder missing, and the
		// third and every later check report it present.
		when(srcGen.exists()).thenReturn(false, false, true);
		when(srcGen.getParent()).thenReturn(project);
		when(html.getCharset(true)).thenReturn("UTF-8");
		IFileEditorInput input = mock(IFileEditorInput.class);
		when(input.getFile()).thenReturn(model);
		// Makes the active editor show the same model file as the selection.
		when(workbench.getActiveWorkbenchWindow().getActivePage().getActiveEditor().getEditorInput()).thenReturn(input);

		run(model);

		// Expects create with force false and local true.
		verify(srcGen).create(eq(false), eq(true), any());
		verify(project).refreshLocal(IResource.DEPTH_INFINITE, null);
		ArgumentCaptor<InputStream> written = ArgumentCaptor.forClass(InputStream.class);
		verify(html).create(written.capture(), eq(true), any());
		String text = new String(written.getValue().readAllBytes(), "UTF-8");
		System.out.println(text);
		// Worked example: EPackage "board" contains EClass "Pin", which holds EAttribute "port",
		// and also EDataType "Level". Only set attributes such as name appear, and each div closes
		// after its children.
		assertTrue(text.contains("<body>\n<div><b>EPackage</b> name=board\n<div><b>EClass</b> name=Pin\n"
				+ "<div><b>EAttribute</b> name=port\n</div>\n</div>\n<div><b>EDataType</b> name=Level\n</div>\n</div>\n</body>"));
	}

	@Test
	public void ignoresSelectedFolder() throws Exception {
		IFolder folder = mock(IFolder.class);
		when(folder.getProject()).thenReturn(project);
		assertNull(run(folder));
		// A folder selection must not reach the project at all.
		verifyNoInteractions(project);
	}
}
