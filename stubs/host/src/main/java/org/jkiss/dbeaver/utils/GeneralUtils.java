// Stand-in for the host platform's general helpers.
package org.jkiss.dbeaver.utils;

import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.Platform;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.utils.CommonUtils;

public class GeneralUtils {

    private static final String ILLEGAL_NAME_CHARS = "/\\:*?\"<>|";

    public static <T> T adapt(Object object, Class<T> adapter) {
        return DBUtils.getAdapter(adapter, object);
    }

    public static String getProductTitle() {
        IProduct product = Platform.getProduct();
        return product == null || CommonUtils.isEmpty(product.getName()) ? "Team Edition" : product.getName();
    }

    public static void validateResourceNameUnconditionally(String name) throws DBException {
        if (CommonUtils.isEmptyTrimmed(name) || name.equals(".") || name.equals("..")) {
            throw new DBException("Empty resource name");
        }
        if (!name.equals(name.trim())) {
            throw new DBException("Resource name '" + name + "' starts or ends with a space");
        }
        for (char c : name.toCharArray()) {
            if (Character.isISOControl(c) || ILLEGAL_NAME_CHARS.indexOf(c) >= 0) {
                throw new DBException("Resource name '" + name + "' contains illegal character '" + c + "'");
            }
        }
    }
}
