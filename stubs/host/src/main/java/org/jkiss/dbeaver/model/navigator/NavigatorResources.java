// Stand-in for the host platform's lookup of navigator nodes by Eclipse resource.
package org.jkiss.dbeaver.model.navigator;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;

public class NavigatorResources {

    @Nullable
    public static DBNProject getProjectNode(@NotNull DBNNode root, @Nullable IProject project) {
        if (project == null) {
            return null;
        }
        try {
            for (DBNNode child : root.getChildren(null)) {
                if (child instanceof DBNProject projectNode && project.equals(projectNode.getAdapter(IProject.class))) {
                    return projectNode;
                }
            }
        } catch (DBException e) {
            return null;
        }
        return null;
    }

    @Nullable
    public static DBNResource findResource(@Nullable DBNProject projectNode, @NotNull IResource resource) {
        return findResourceNode(projectNode, resource) instanceof DBNResource node ? node : null;
    }

    // Walks only children that are already loaded: a node that was never shown has nothing to refresh.
    @Nullable
    static DBNNode findResourceNode(@NotNull DBNNode root, @NotNull IResource resource) {
        DBNProject projectNode = getProjectNode(root, resource.getProject());
        return projectNode == null ? null : findResourceNode(projectNode, resource);
    }

    @Nullable
    private static DBNNode findResourceNode(@Nullable DBNProject projectNode, @NotNull IResource resource) {
        IContainer rootResource = projectNode == null ? null : projectNode.getRootResource();
        if (rootResource == null || !rootResource.getFullPath().isPrefixOf(resource.getFullPath())) {
            return null;
        }
        IPath relative = resource.getFullPath().makeRelativeTo(rootResource.getFullPath());
        DBNNode node = projectNode;
        for (String segment : relative.segments()) {
            var children = node.getCachedChildren();
            if (children == null) {
                return null;
            }
            node = children.stream()
                .filter(c -> c instanceof DBNResource r && r.getResource().getName().equals(segment))
                .findFirst().orElse(null);
            if (node == null) {
                return null;
            }
        }
        return node;
    }
}
