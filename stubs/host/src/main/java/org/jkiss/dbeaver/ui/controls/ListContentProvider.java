// Stand-in for the host platform's content provider over a collection or an array.
package org.jkiss.dbeaver.ui.controls;

import java.util.Collection;

import org.eclipse.jface.viewers.IStructuredContentProvider;

public class ListContentProvider implements IStructuredContentProvider {

    @Override
    public Object[] getElements(Object inputElement) {
        if (inputElement instanceof Collection<?> collection) {
            return collection.toArray();
        }
        if (inputElement instanceof Object[] array) {
            return array;
        }
        return new Object[0];
    }
}
