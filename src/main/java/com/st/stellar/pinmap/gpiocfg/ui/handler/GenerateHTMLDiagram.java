/*
 * Runs the injected code generator on a model file picked in the workbench selection. execute
 * takes the first selected element and only acts when it is a file. It makes sure the project's
 * first configured output folder exists, sets up a file system access that writes to ./src-gen,
 * and loads the file through the project's resource set. It then passes the resource to the
 * generator and refreshes the workspace. Every @Inject field is used by execute, so the handler
 * must be built by an injector.
 */
package com.st.stellar.pinmap.gpiocfg.ui.handler;

import com.google.inject.Inject;
import com.google.inject.Provider;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.xtext.builder.EclipseResourceFileSystemAccess2;
import org.eclipse.xtext.generator.GeneratorContext;
import org.eclipse.xtext.generator.IGenerator2;
import org.eclipse.xtext.generator.IOutputConfigurationProvider;
import org.eclipse.xtext.ui.resource.IResourceSetProvider;
import org.eclipse.xtext.util.CancelIndicator;
import org.eclipse.xtext.xbase.lib.IterableExtensions;

/**
 * Command handler that runs the generator on the selected model file
 * and refreshes the project of the active editor afterwards.
 */
public class GenerateHTMLDiagram extends AbstractHandler {
	@Inject
	private IGenerator2 generator;
	
	@Inject
	private Provider<EclipseResourceFileSystemAccess2> fileAccessProvider;

	@Inject
	private IResourceSetProvider resourceSetProvider;
	
	@Inject
	private IOutputConfigurationProvider outputCfgProvider;
	
	
    /**
     * Its isCanceled always returns false, so a generation run started here cannot be stopped part
     * way.
     */
    public static class GenerateHTMLDiagramCancelIndicator implements CancelIndicator {
		public boolean isCanceled() {
			return false;
		}
	}

  @Override
  public Object execute(ExecutionEvent event) throws ExecutionException {
    ISelection currentSelection = HandlerUtil.getCurrentSelection(event);
    if ((currentSelection instanceof IStructuredSelection)) {
      final Object element = ((IStructuredSelection) currentSelection).getFirstElement();
      if ((element instanceof IFile)) {
    	  
    	// Get the output path to generate to
    	
        IProject project = ((IFile)element).getProject();
        
        // Takes the first output configuration only; an empty set of configurations makes get(0)
        // throw. The directory is relative to the project root.
        String folder = 
        		IterableExtensions.toList(outputCfgProvider.getOutputConfigurations()).get(0).getOutputDirectory();
        IFolder srcGenFolder= project.getFolder(folder);
        
        // Missing parent folders are created too, top down, by createRecursive.
        if (!srcGenFolder.exists()) {
        	createRecursive(srcGenFolder);
        }
        
        // Generate to the folder "./src-gen" in project
        
      	EclipseResourceFileSystemAccess2 fsa = fileAccessProvider.get();
      	// Both the default output and the output named GpioCfgCode go to ./src-gen, independent of
      	// the folder found above.
      	fsa.setOutputPath("./src-gen");
      	fsa.setOutputPath("GpioCfgCode", "./src-gen");
      	
      	// Set all fsa configs, including Monitor
        
        IProgressMonitor monitor= new NullProgressMonitor();
      	// The generated files are written into the selected file's project, with no progress
      	// shown.
      	fsa.setMonitor(monitor);
      	fsa.setProject(project);
      	
      	//Parse the Xtext file
      	
		URI uri = URI.createPlatformResourceURI(((IFile)element).getFullPath().toString(), true);
	
      	// The resource set comes from the project, so the model's references resolve within that
      	// project's scope.
      	ResourceSet rs= resourceSetProvider.get(project);
        
        // Passing true loads and parses the file on demand if the resource set does not already
        // hold it.
        Resource r = rs.getResource(uri, true);
               
      	
      	//Generate FILE(s) for the resource, using the file system access created above
      	GeneratorContext genContext = new GeneratorContext();
      	
      	GenerateHTMLDiagramCancelIndicator cancelIndicator= new GenerateHTMLDiagramCancelIndicator();
      	genContext.setCancelIndicator(cancelIndicator);
      	
        // The generator writes its output through fsa, so every file lands under the paths set
        // above.
        generator.doGenerate(r, fsa, genContext);
                
        // Runs after generation so the written files show up in the workspace views.
        refreshProject();
      } 
    } 
    return null;
  }
  
  /**
   * Walks up to the nearest existing ancestor and creates folders on the way back down; for a/b
   * with neither present, a is created first, then b. Containers that are not folders are never
   * created here.
   */
  public void createRecursive(IContainer container) {
	if (!container.exists()) {
    	//does the parent exists?
    	if (!container.getParent().exists()) {
    		//recursively create the parent
    		createRecursive(container.getParent());
    	}
	    if (container instanceof IFolder) {
	    	try {
	    		IProgressMonitor monitor= new NullProgressMonitor();
		        ((IFolder) container).create(false, true, monitor);
	    	}
	    	catch (CoreException e) {}
	    }    	
    }
  }
  
  public Object refreshProject() {
    IWorkbench workbench = PlatformUI.getWorkbench();
    if (workbench != null) {
      IWorkbenchWindow activeWorkbenchWindow = workbench.getActiveWorkbenchWindow();
      if (activeWorkbenchWindow != null) {
        IWorkbenchPage activePage = activeWorkbenchWindow.getActivePage();
        if (activePage != null) {
          IEditorPart activeEditor = activePage.getActiveEditor();
          if (activeEditor != null) {
            IEditorInput editorInput = activeEditor.getEditorInput();
            if (editorInput instanceof IFileEditorInput) {
              final IFileEditorInput fileInput = (IFileEditorInput) editorInput;
              IProject project = fileInput.getFile().getProject();
              try {
				// DEPTH_INFINITE syncs the whole project tree with the file system, including
				// generated subfolders.
				project.refreshLocal(IResource.DEPTH_INFINITE, null);
              } catch (CoreException e) {
              }
            }
          }
        }
      }
    }
    return null;
  }
  
  @Override
  public boolean isEnabled() {
	  // Always enabled; execute simply returns null when the selection holds no file.
	  return true;
  }
}
