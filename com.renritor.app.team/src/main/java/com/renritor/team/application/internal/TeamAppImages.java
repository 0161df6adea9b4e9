/*
 * Resolves image descriptors for paths inside the plug-in identified by PLUGIN_ID.
 */
package com.renritor.team.application.internal;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class TeamAppImages {

    private static final String PLUGIN_ID = "com.renritor.app.team";

    public static ImageDescriptor getImageDescriptor(String path) {
        return AbstractUIPlugin.imageDescriptorFromPlugin(PLUGIN_ID, path);
    }

}
