// Stand-in for the host platform's source of application policies.
package org.jkiss.dbeaver.registry;

import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.Platform;
import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.utils.CommonUtils;

public class ApplicationPolicyProvider {

    private static volatile ApplicationPolicyProvider instance = new ApplicationPolicyProvider();

    @NotNull
    public static ApplicationPolicyProvider getInstance() {
        return instance;
    }

    public static void setInstance(@NotNull ApplicationPolicyProvider provider) {
        instance = provider;
    }

    @Nullable
    public Object getPolicyProperty(@NotNull String property) {
        IProduct product = Platform.isRunning() ? Platform.getProduct() : null;
        return product == null ? null : product.getProperty(property);
    }

    public boolean isPolicyEnabled(@NotNull String property) {
        return CommonUtils.toBoolean(getPolicyProperty(property));
    }
}
