/*
 * Renders every root object of a resource, and recursively all objects it contains, as nested HTML
 * div boxes. Each box shows the object's class name and its set attributes. One StringBuilder is
 * shared through the depth-first recursion of box. The page goes to a single file named after the
 * resource's last URI segment plus ".html", in the "GpioCfgCode" output configuration.
 */
package com.st.stellar.pinmap.gpiocfg.htmlGenerator;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.xtext.generator.AbstractGenerator;
import org.eclipse.xtext.generator.IFileSystemAccess2;
import org.eclipse.xtext.generator.IGeneratorContext;

/**
 * Writes an HTML diagram of the model: each element a box with its type, attributes and children.
 */
public class HTMLDiagramGenerator extends AbstractGenerator {
	@Override
	public void doGenerate(Resource resource, IFileSystemAccess2 fsa, IGeneratorContext context) {
		StringBuilder html = new StringBuilder("<html><style>div{border:1px solid;margin:4px}</style><body>\n");
		for (EObject root : resource.getContents()) {
			box(root, html);
		}
		fsa.generateFile(resource.getURI().lastSegment() + ".html", "GpioCfgCode", html.append("</body></html>\n"));
	}

	private void box(EObject object, StringBuilder html) {
		html.append("<div><b>" + object.eClass().getName() + "</b>");
		for (EAttribute attribute : object.eClass().getEAllAttributes()) {
			// Only explicitly set attributes are printed, so an attribute left at its default
			// produces no text.
			if (object.eIsSet(attribute)) {
				// The ampersand is escaped first so that the "&" inside the inserted "&lt;" is not
				// escaped a second time.
				html.append(" " + attribute.getName() + "=" + String.valueOf(object.eGet(attribute)).replace("&", "&amp;").replace("<", "&lt;"));
			}
		}
		html.append("\n");
		for (EObject child : object.eContents()) {
			box(child, html);
		}
		// Closing after the children keeps the div nesting identical to the containment tree.
		html.append("</div>\n");
	}
}
