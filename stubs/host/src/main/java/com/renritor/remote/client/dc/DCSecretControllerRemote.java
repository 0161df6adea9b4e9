// Stand-in for the maker's secret controller that keeps secrets on the Team server.
package com.renritor.remote.client.dc;

import com.renritor.remote.client.AbstractRemoteClient;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.secret.DBSSecretController;
import org.jkiss.dbeaver.model.secret.DBSSecretObject;

public class DCSecretControllerRemote extends AbstractRemoteClient implements DBSSecretController {

    public DCSecretControllerRemote(@NotNull DCClientConfiguration clientConfig) {
        super(clientConfig.getApiUrl(), clientConfig.getCredentialsProvider());
    }

    @Nullable
    @Override
    public String getPrivateSecretValue(@NotNull String secretId) throws DBException {
        return call("secret.getPrivateSecretValue", String.class, secretId);
    }

    @Override
    public void setPrivateSecretValue(@NotNull String secretId, @Nullable String secretValue) throws DBException {
        call("secret.setPrivateSecretValue", Void.class, secretId, secretValue);
    }

    @Nullable
    @Override
    public String getSharedSecretValue(@NotNull String secretId) throws DBException {
        return call("secret.getSharedSecretValue", String.class, secretId);
    }

    @Nullable
    @Override
    public String getSubjectSecretValue(@NotNull String subjectId, @NotNull String secretId) throws DBException {
        return call("secret.getSubjectSecretValue", String.class, subjectId, secretId);
    }

    @Override
    public void setSubjectSecretValue(@NotNull String subjectId, @NotNull String secretId, @Nullable String secretValue) throws DBException {
        call("secret.setSubjectSecretValue", Void.class, subjectId, secretId, secretValue);
    }

    @Override
    public void deleteSubjectSecrets(@NotNull String subjectId) throws DBException {
        call("secret.deleteSubjectSecrets", Void.class, subjectId);
    }

    @Override
    public void deleteObjectSecrets(@NotNull DBSSecretObject secretObject) throws DBException {
        call("secret.deleteObjectSecrets", Void.class, secretObject.getSecretObjectId());
    }

    @Override
    public long getSupportedFeatures() {
        return FEATURE_MANAGE_SHARED_CREDENTIALS;
    }
}
